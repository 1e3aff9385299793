// Stand-in for the Confluence host API: the HTTP methods an action method accepts.
package com.atlassian.xwork;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface PermittedMethods {
    HttpMethod[] value();
}

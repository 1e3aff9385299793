// Stand-in for the Confluence host API: marks an action method that needs the XSRF token.
package com.atlassian.xwork;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface RequireSecurityToken {
    boolean value();
}

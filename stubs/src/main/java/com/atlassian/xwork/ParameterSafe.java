// Stand-in for the Confluence host API: marks an action member request parameters may set.
package com.atlassian.xwork;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ParameterSafe {}

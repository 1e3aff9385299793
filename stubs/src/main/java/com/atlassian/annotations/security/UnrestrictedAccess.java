// Stand-in for the Confluence host API: marks a servlet or resource open to anonymous callers.
package com.atlassian.annotations.security;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface UnrestrictedAccess {}

// Stand-in for the Confluence host API: marks a method whose result templates print unescaped.
package com.atlassian.velocity.htmlsafe;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface HtmlSafe {}

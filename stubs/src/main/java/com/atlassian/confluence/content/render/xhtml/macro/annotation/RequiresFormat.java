// Stand-in for the Confluence host API: marks the body format a macro method expects.
package com.atlassian.confluence.content.render.xhtml.macro.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface RequiresFormat {
    Format[] value();
}

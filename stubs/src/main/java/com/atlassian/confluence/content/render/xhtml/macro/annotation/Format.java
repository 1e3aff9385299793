// Stand-in for the Confluence host API: body formats a macro can ask for.
package com.atlassian.confluence.content.render.xhtml.macro.annotation;

public enum Format {
    Storage, View
}

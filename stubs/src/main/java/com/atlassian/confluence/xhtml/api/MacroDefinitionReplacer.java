// Stand-in for the Confluence host API: gives the storage text that replaces a macro.
package com.atlassian.confluence.xhtml.api;

import com.atlassian.confluence.content.render.xhtml.XhtmlException;

public interface MacroDefinitionReplacer {
    String replace(MacroDefinition macroDefinition) throws XhtmlException;
}

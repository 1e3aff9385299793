// Stand-in for the Confluence host API: receives each macro found in a storage-format body.
package com.atlassian.confluence.xhtml.api;

public interface MacroDefinitionHandler {
    void handle(MacroDefinition macroDefinition);
}

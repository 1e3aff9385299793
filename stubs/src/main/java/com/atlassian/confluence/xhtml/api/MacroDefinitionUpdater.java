// Stand-in for the Confluence host API: gives the changed definition that is written back for a macro.
package com.atlassian.confluence.xhtml.api;

public interface MacroDefinitionUpdater {
    MacroDefinition update(MacroDefinition macroDefinition);
}

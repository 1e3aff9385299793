// Stand-in for the Confluence host API: a declared parameter of a user macro.
package com.atlassian.confluence.macro.browser.beans;

public class MacroParameter {
    private final String name;
    private final String defaultValue;

    public MacroParameter(String name, String defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    public String getDefaultValue() {
        return defaultValue;
    }
}

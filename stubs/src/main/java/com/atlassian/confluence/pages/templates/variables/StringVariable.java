// Stand-in for the Confluence host API: a named text value for a page template variable.
package com.atlassian.confluence.pages.templates.variables;

public class StringVariable {
    private final String name;
    private final String value;

    public StringVariable(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}

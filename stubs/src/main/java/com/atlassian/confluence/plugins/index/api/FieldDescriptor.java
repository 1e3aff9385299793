// Stand-in for the Confluence host API: one index field (name, value, store and index modes).
package com.atlassian.confluence.plugins.index.api;

public class FieldDescriptor {
    public enum Store {
        YES
    }

    public enum Index {
        ANALYZED
    }

    private final String name;
    private final String value;

    public FieldDescriptor(String name, String value, Store store, Index index) {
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

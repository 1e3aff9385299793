// Stand-in for the Confluence host API: one index field (the host's index keeps its value as text).
package com.atlassian.confluence.plugins.index.api;

public class FieldDescriptor {
    public enum Store {
        YES
    }

    public enum Index {
        ANALYZED
    }

    private final String value;

    /**
     * Only the value is kept in this stub; the host's descriptor also keeps name, store and index.
     */
    public FieldDescriptor(String name, String value, Store store, Index index) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

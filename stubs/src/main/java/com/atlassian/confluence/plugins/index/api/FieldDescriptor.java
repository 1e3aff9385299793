// Stand-in for the Confluence host API: one index field (name, value, store and index modes).
package com.atlassian.confluence.plugins.index.api;

public class FieldDescriptor {
    public enum Store {
        YES
    }

    public enum Index {
        ANALYZED
    }

    public FieldDescriptor(String name, String value, Store store, Index index) {
    }
}

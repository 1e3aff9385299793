// Stand-in for the Confluence host API: a label (global, or personal "my:" with its owner).
package com.atlassian.confluence.labels;

import java.util.Objects;

public class Label {
    private final String name;
    private final String owner;

    public Label(String name) {
        this(name, null);
    }

    public Label(String name, String owner) {
        this.name = name;
        this.owner = owner;
    }

    public String getName() {
        return name;
    }

    public String getOwner() {
        return owner;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Label && Objects.equals(name, ((Label) o).name) && Objects.equals(owner, ((Label) o).owner);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, owner);
    }

    @Override
    public String toString() {
        return name;
    }
}

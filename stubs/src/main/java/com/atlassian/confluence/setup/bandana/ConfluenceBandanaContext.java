// Stand-in for the Confluence host API: the global Bandana context (equal to every other global context).
package com.atlassian.confluence.setup.bandana;

public class ConfluenceBandanaContext {
    @Override
    public boolean equals(Object o) {
        return o instanceof ConfluenceBandanaContext;
    }

    @Override
    public int hashCode() {
        return ConfluenceBandanaContext.class.hashCode();
    }

    @Override
    public String toString() {
        return "_GLOBAL";
    }
}

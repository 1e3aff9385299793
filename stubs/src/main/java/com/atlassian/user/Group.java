// Stand-in for the Confluence host API: a user group.
package com.atlassian.user;

public class Group {
    private final String name;

    public Group(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}

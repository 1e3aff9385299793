// Stand-in for the Confluence host API: a user held in memory (key = user name).
package com.atlassian.confluence.user;

import com.atlassian.sal.api.user.UserKey;

public class ConfluenceUserImpl implements ConfluenceUser {
    private final String name;
    private final String fullName;
    private final String email;

    public ConfluenceUserImpl(String name, String fullName, String email) {
        this.name = name;
        this.fullName = fullName;
        this.email = email;
    }

    @Override
    public UserKey getKey() {
        // The key is simply the name here; Confluence assigns a separate generated key that
        // survives renaming.
        return new UserKey(name);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getFullName() {
        return fullName;
    }

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ConfluenceUser && getKey().equals(((ConfluenceUser) o).getKey());
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}

// Stand-in for the Confluence host API: the organisation a plug-in licence is issued to.
package com.atlassian.upm.api.license.entity;

public class Organization {
    private final String name;

    public Organization(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}

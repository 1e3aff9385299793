// Stand-in for the Confluence host API: a space in a cloud migration.
package com.atlassian.migration.app;

public class ConfluenceSpaceContainerV1 extends ContainerV1 {
    private final String key;

    public ConfluenceSpaceContainerV1(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}

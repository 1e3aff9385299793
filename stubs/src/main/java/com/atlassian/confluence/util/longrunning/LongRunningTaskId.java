// Stand-in for the Confluence host API: the id of a started long-running task.
package com.atlassian.confluence.util.longrunning;

import java.util.UUID;

public class LongRunningTaskId {
    private final String id = UUID.randomUUID().toString();

    @Override
    public String toString() {
        return id;
    }
}

// Stand-in for the Confluence host API: a unit of work for MultiQueueTaskManager.
package com.atlassian.core.task;

public interface Task {
    void execute() throws Exception;
}

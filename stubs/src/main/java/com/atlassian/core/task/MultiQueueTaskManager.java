// Stand-in for the Confluence host API: task queues; a task runs when added, its failure is logged, not thrown.
package com.atlassian.core.task;

import org.slf4j.LoggerFactory;

public class MultiQueueTaskManager {
    public void addTask(String queueName, Task task) {
        try {
            task.execute();
        } catch (Exception e) {
            LoggerFactory.getLogger(MultiQueueTaskManager.class).error("Task in queue '" + queueName + "' failed", e);
        }
    }
}

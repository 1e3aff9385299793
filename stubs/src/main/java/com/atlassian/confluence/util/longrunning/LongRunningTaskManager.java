// Stand-in for the Confluence host API: runs long-running tasks on their own thread as the starting user.
package com.atlassian.confluence.util.longrunning;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LongRunningTaskManager {
    private final Map<String, ConfluenceAbstractLongRunningTask> tasks = new ConcurrentHashMap<>();

    public LongRunningTaskId startLongRunningTask(ConfluenceUser user, ConfluenceAbstractLongRunningTask task) {
        LongRunningTaskId id = new LongRunningTaskId();
        tasks.put(id.toString(), task);
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        Thread thread = new Thread(() -> {
            AuthenticatedUserThreadLocal.set(user);
            try {
                task.run();
            } finally {
                AuthenticatedUserThreadLocal.set(null);
            }
        }, "long-running-task-" + id);
        thread.setContextClassLoader(loader);
        thread.setDaemon(true);
        thread.start();
        return id;
    }

    public ConfluenceAbstractLongRunningTask getLongRunningTask(LongRunningTaskId id) {
        return tasks.get(id.toString());
    }
}

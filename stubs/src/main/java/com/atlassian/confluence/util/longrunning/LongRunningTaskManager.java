// Stand-in for the Confluence host API: runs long-running tasks on their own thread as the starting user.
package com.atlassian.confluence.util.longrunning;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;

public class LongRunningTaskManager {
    public LongRunningTaskId startLongRunningTask(ConfluenceUser user, ConfluenceAbstractLongRunningTask task) {
        LongRunningTaskId id = new LongRunningTaskId();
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
}

// Stand-in for the Confluence host API: base of long-running tasks, with their progress meter.
package com.atlassian.confluence.util.longrunning;

import com.atlassian.core.util.ProgressMeter;

public abstract class ConfluenceAbstractLongRunningTask implements Runnable {
    protected ProgressMeter progress = new ProgressMeter();

    public abstract String getName();

    public String getNameKey() {
        return getName();
    }

    protected abstract void runInternal();

    @Override
    public void run() {
        runInternal();
    }
}

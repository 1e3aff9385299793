// Stand-in for the Confluence host API: progress of a long-running task (only the total is read back).
package com.atlassian.core.util;

public class ProgressMeter {
    private volatile int total;

    public void setPercentage(int percentage) {
    }

    public void setCurrentCount(int currentCount) {
    }

    public void setTotalObjects(int total) {
        this.total = total;
    }

    public int getTotal() {
        return total;
    }

    public void setCompletedSuccessfully(boolean completedSuccessfully) {
    }

    public void setStatus(String status) {
    }
}

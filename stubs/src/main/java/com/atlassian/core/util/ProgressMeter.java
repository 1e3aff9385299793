// Stand-in for the Confluence host API: progress of a long-running task.
package com.atlassian.core.util;

public class ProgressMeter {
    private volatile int percentage;
    private volatile int currentCount;
    private volatile int total;
    private volatile boolean completedSuccessfully;
    private volatile String status;

    public void setPercentage(int percentage) {
        this.percentage = percentage;
    }

    public void setCurrentCount(int currentCount) {
        this.currentCount = currentCount;
    }

    public int getCurrentCount() {
        return currentCount;
    }

    public void setTotalObjects(int total) {
        this.total = total;
    }

    public int getTotal() {
        return total;
    }

    public void setCompletedSuccessfully(boolean completedSuccessfully) {
        this.completedSuccessfully = completedSuccessfully;
    }

    public boolean isCompletedSuccessfully() {
        return completedSuccessfully;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}

// Stand-in for the Confluence host API: a workbox notification.
package com.atlassian.mywork.model;

/**
 * Holds only a title, a description and a grouping id, fewer fields than the host's notification
 * has.
 */
public class Notification {
    private final String title;
    private final String description;
    private final String groupingId;

    public Notification(String title, String description, String groupingId) {
        this.title = title;
        this.description = description;
        this.groupingId = groupingId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getGroupingId() {
        return groupingId;
    }
}

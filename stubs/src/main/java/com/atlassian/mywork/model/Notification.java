// Stand-in for the Confluence host API: a workbox notification.
package com.atlassian.mywork.model;

public class Notification {
    private final String application;
    private final String title;
    private final String itemTitle;
    private final String description;
    private final String groupingId;

    public Notification(String application, String title, String itemTitle, String description, String groupingId) {
        this.application = application;
        this.title = title;
        this.itemTitle = itemTitle;
        this.description = description;
        this.groupingId = groupingId;
    }

    public String getApplication() {
        return application;
    }

    public String getTitle() {
        return title;
    }

    public String getItemTitle() {
        return itemTitle;
    }

    public String getDescription() {
        return description;
    }

    public String getGroupingId() {
        return groupingId;
    }
}

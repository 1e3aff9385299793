// Stand-in for the Confluence host API: builds a workbox notification.
package com.atlassian.mywork.model;

public class NotificationBuilder {
    private String title;
    private String description;
    private String groupingId;

    /**
     * The application is ignored in this stub, and so is itemTitle, while the host's builder keeps
     * both on the notification.
     */
    public NotificationBuilder application(String application) {
        return this;
    }

    public NotificationBuilder title(String title) {
        this.title = title;
        return this;
    }

    public NotificationBuilder itemTitle(String itemTitle) {
        return this;
    }

    public NotificationBuilder description(String description) {
        this.description = description;
        return this;
    }

    public NotificationBuilder groupingId(String groupingId) {
        this.groupingId = groupingId;
        return this;
    }

    public Notification createNotification() {
        return new Notification(title, description, groupingId);
    }
}

// Stand-in for the Confluence host API: content watches held in memory (no space watches are made here).
package com.atlassian.confluence.mail.notification;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

public class NotificationManager {
    private final List<Notification> notifications = new CopyOnWriteArrayList<>();

    public void addContentNotification(ConfluenceUser user, ContentEntityObject content) {
        if (getNotificationByUserAndContent(user, content) == null) {
            notifications.add(new Notification(user, content));
        }
    }

    public Notification getNotificationByUserAndContent(ConfluenceUser user, ContentEntityObject content) {
        return notifications.stream().filter(n -> n.getReceiver().equals(user) && n.getContent().getId() == content.getId())
                .findFirst().orElse(null);
    }

    public List<Notification> getNotificationsByContent(ContentEntityObject content) {
        return notifications.stream().filter(n -> n.getContent().getId() == content.getId()).collect(Collectors.toList());
    }

    /**
     * This stub always returns an empty list, unlike Confluence, which returns the users watching
     * the space for that content type.
     */
    public List<Notification> getNotificationsBySpaceAndType(Space space, ContentTypeEnum type) {
        return new ArrayList<>();
    }

    public void removeNotification(Notification notification) {
        notifications.remove(notification);
    }
}

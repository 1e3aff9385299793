// Stand-in for the Confluence host API: workbox notifications per user, kept in memory (same grouping id: replaced).
package com.atlassian.mywork.service;

import com.atlassian.mywork.model.Notification;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;

public class NotificationService {
    private final Map<String, List<Notification>> notifications = new ConcurrentHashMap<>();

    public Future<Notification> createOrUpdate(String userName, Notification notification) {
        List<Notification> list = notifications.computeIfAbsent(userName, u -> new CopyOnWriteArrayList<>());
        list.removeIf(n -> n.getGroupingId() != null && n.getGroupingId().equals(notification.getGroupingId()));
        list.add(notification);
        return CompletableFuture.completedFuture(notification);
    }

    public List<Notification> findAll(String userName) {
        return notifications.getOrDefault(userName, List.of());
    }
}

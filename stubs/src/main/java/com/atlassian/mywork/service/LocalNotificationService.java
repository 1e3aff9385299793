// Stand-in for the Confluence host API: the local (same-node) workbox notification service.
package com.atlassian.mywork.service;

public class LocalNotificationService extends NotificationService {
}

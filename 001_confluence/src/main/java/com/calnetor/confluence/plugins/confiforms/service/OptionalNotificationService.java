/*
 * Tracks the mywork NotificationService through OptionalService, so lookups yield null when that
 * service is absent.
 */
package com.calnetor.confluence.plugins.confiforms.service;

import com.atlassian.mywork.service.NotificationService;

public class OptionalNotificationService extends OptionalService<NotificationService> {

    public OptionalNotificationService(Class<NotificationService> type) {
        super(type);
    }
}

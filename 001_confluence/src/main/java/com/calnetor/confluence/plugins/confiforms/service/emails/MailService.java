package com.calnetor.confluence.plugins.confiforms.service.emails;

import com.atlassian.mail.queue.MailQueueItem;

/**
 * Implementations only queue the message, so a return means the email is scheduled, not that it
 * was delivered.
 */
public interface MailService {
    /**
     * Sends an email.
     * In this case this is an asynchronous operation - the message is placed in a task manager to be executed at some point in the future.
     *
     * @param mailQueueItem Object containing the information about the email that should be sent.
     */
    void sendEmail(MailQueueItem mailQueueItem);
}

// Stand-in for the Confluence host API: a queued e-mail.
package com.atlassian.mail.queue;

import com.atlassian.mail.MailException;

public interface MailQueueItem {
    void send() throws MailException;
}

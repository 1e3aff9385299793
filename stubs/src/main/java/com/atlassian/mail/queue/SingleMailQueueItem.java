// Stand-in for the Confluence host API: one queued e-mail, sent through the default SMTP server.
package com.atlassian.mail.queue;

import com.atlassian.mail.Email;
import com.atlassian.mail.MailException;
import com.atlassian.mail.MailFactory;

public class SingleMailQueueItem implements MailQueueItem {
    private final Email email;

    public SingleMailQueueItem(Email email) {
        this.email = email;
    }

    public void send() throws MailException {
        MailFactory.getServerManager().getDefaultSMTPMailServer().send(email);
    }
}

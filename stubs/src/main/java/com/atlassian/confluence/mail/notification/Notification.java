// Stand-in for the Confluence host API: a user's watch on a piece of content.
package com.atlassian.confluence.mail.notification;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.user.ConfluenceUser;

public class Notification {
    private final ConfluenceUser receiver;
    private final ContentEntityObject content;

    public Notification(ConfluenceUser receiver, ContentEntityObject content) {
        this.receiver = receiver;
        this.content = content;
    }

    public ConfluenceUser getReceiver() {
        return receiver;
    }

    public ContentEntityObject getContent() {
        return content;
    }
}

// Stand-in for the Confluence host API: a page was copied to a new page.
package com.atlassian.confluence.event.events.content.page;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.user.ConfluenceUser;

public class PageCopyEvent extends ConfluenceEvent {
    /**
     * The pages and initiator are dropped; Confluence exposes them.
     */
    public PageCopyEvent(Object source, Page origin, Page destination, ConfluenceUser initiator, boolean suppressNotifications) {
        super(source);
    }
}

// Stand-in for the Confluence host API: a page was created.
package com.atlassian.confluence.event.events.content.page;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.pages.Page;

public class PageCreateEvent extends ConfluenceEvent {
    /**
     * page is dropped; Confluence exposes it.
     */
    public PageCreateEvent(Object source, Page page) {
        super(source);
    }
}

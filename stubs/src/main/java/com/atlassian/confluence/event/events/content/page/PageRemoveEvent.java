// Stand-in for the Confluence host API: a page was removed.
package com.atlassian.confluence.event.events.content.page;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.pages.Page;

public class PageRemoveEvent extends ConfluenceEvent {
    private final Page page;

    public PageRemoveEvent(Object source, Page page) {
        super(source);
        this.page = page;
    }

    public Page getPage() {
        return page;
    }
}

// Stand-in for the Confluence host API: a comment on a page.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.spaces.Space;

public class Comment extends ContentEntityObject {
    private ContentEntityObject container;

    public ContentEntityObject getContainer() {
        return container;
    }

    public void setContainer(ContentEntityObject container) {
        this.container = container;
    }

    public Space getSpace() {
        return container instanceof AbstractPage ? ((AbstractPage) container).getSpace() : null;
    }
}

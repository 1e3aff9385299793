// Stand-in for the Confluence host API: a comment on a page.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.spaces.Space;

public class Comment extends ContentEntityObject {
    private ContentEntityObject container;
    private Comment parent;

    public ContentEntityObject getContainer() {
        return container;
    }

    public void setContainer(ContentEntityObject container) {
        this.container = container;
    }

    public Comment getParent() {
        return parent;
    }

    public void setParent(Comment parent) {
        this.parent = parent;
    }

    public Space getSpace() {
        return container instanceof AbstractPage ? ((AbstractPage) container).getSpace() : null;
    }
}

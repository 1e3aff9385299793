// Stand-in for the Confluence host API: a page in the page tree (parent and children).
package com.atlassian.confluence.pages;

import java.util.ArrayList;
import java.util.List;

public class Page extends AbstractPage {
    private Page parent;
    private List<Page> children = new ArrayList<>();

    public String getType() {
        return "page";
    }

    public Page getParent() {
        return parent;
    }

    public void setParentPage(Page parent) {
        this.parent = parent;
    }

    public List<Page> getChildren() {
        return children;
    }

    public void addChild(Page child) {
        if (!children.contains(child)) {
            children.add(child);
        }
        child.setParentPage(this);
    }

    /**
     * Ignored here; Confluence stores them.
     */
    public void setAncestors(List<? extends AbstractPage> ancestors) {
    }
}

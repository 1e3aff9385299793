// Stand-in for the Confluence host API: an unpublished draft (this host makes none; the plug-in only casts to it).
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

public class Draft extends ContentEntityObject {
    /**
     * Always null, unlike Confluence.
     */
    public String getDraftSpaceKey() {
        return null;
    }
}

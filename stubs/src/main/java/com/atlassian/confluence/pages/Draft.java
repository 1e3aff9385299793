// Stand-in for the Confluence host API: an unpublished draft in a space.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

public class Draft extends ContentEntityObject {
    private String draftSpaceKey;

    public String getDraftSpaceKey() {
        return draftSpaceKey;
    }
}

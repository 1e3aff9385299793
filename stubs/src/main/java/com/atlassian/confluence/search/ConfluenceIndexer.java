// Stand-in for the Confluence host API: search indexing (the stand-in search reads the page store directly).
package com.atlassian.confluence.search;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Page;

public class ConfluenceIndexer {
    public void index(Page page) {
    }

    public void reIndex(ContentEntityObject content) {
    }
}

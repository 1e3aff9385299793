// Stand-in for the Confluence host API: one search hit (a page or blog post).
package com.atlassian.confluence.search.v2;

import com.atlassian.confluence.pages.AbstractPage;
import java.util.Date;
import org.apache.commons.lang.StringUtils;

public class SearchResult {
    private final AbstractPage page;

    public SearchResult(AbstractPage page) {
        this.page = page;
    }

    public String getDisplayTitle() {
        return page.getDisplayTitle();
    }

    public String getSpaceKey() {
        return page.getSpaceKey();
    }

    public String getType() {
        return page.getType();
    }

    public String getUrlPath() {
        return page.getUrlPath();
    }

    public Date getCreationDate() {
        return page.getCreationDate();
    }

    /**
     * The excerpt here is just the start of the plain body, cut to at most 255 characters, with no
     * highlighting of matched terms.
     */
    public String getResultExcerptWithHighlights() {
        return StringUtils.abbreviate(page.getBodyAsStringWithoutMarkup(), 255);
    }
}

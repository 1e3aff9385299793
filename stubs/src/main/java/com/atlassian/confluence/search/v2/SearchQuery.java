// Stand-in for the Confluence host API: a search condition over stored content.
package com.atlassian.confluence.search.v2;

import com.atlassian.confluence.pages.AbstractPage;

public interface SearchQuery {
    boolean matches(AbstractPage page);
}

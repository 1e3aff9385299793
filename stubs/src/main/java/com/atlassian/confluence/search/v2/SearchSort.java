// Stand-in for the Confluence host API: the order of search results.
package com.atlassian.confluence.search.v2;

import java.util.Comparator;
import com.atlassian.confluence.pages.AbstractPage;

public interface SearchSort {
    Comparator<AbstractPage> comparator();

    enum Order {
        ASCENDING, DESCENDING
    }
}

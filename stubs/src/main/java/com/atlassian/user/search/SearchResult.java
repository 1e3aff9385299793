// Stand-in for the Confluence host API: result of a user search.
package com.atlassian.user.search;

import com.atlassian.user.search.page.Pager;

import java.util.List;

public class SearchResult<T> {
    private final Pager<T> pager;

    public SearchResult(List<T> items) {
        this.pager = new Pager<>(items);
    }

    public Pager<T> pager() {
        return pager;
    }
}

// Stand-in for the Confluence host API: one page of search hits and the total hit count.
package com.atlassian.confluence.search.v2;

import java.util.Iterator;
import java.util.List;

public class SearchResults implements Iterable<SearchResult> {
    private final List<SearchResult> results;
    private final int unfilteredResultsCount;

    public SearchResults(List<SearchResult> results, int unfilteredResultsCount) {
        this.results = results;
        this.unfilteredResultsCount = unfilteredResultsCount;
    }

    public List<SearchResult> getAll() {
        return results;
    }

    public int size() {
        return results.size();
    }

    public int getUnfilteredResultsCount() {
        return unfilteredResultsCount;
    }

    public Iterator<SearchResult> iterator() {
        return results.iterator();
    }
}

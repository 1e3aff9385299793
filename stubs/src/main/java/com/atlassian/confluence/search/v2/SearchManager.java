// Stand-in for the Confluence host API: runs searches over the stored pages and blog posts.
package com.atlassian.confluence.search.v2;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import java.util.ArrayList;
import java.util.List;

public class SearchManager {
    private final PageManager pageManager;

    public SearchManager(PageManager pageManager) {
        this.pageManager = pageManager;
    }

    /**
     * Matches by testing every stored page one by one, whereas Confluence answers searches from
     * its search index.
     */
    public SearchResults search(ISearch search) throws InvalidSearchException {
        if (search.getQuery() == null) {
            throw new InvalidSearchException("No query");
        }
        List<AbstractPage> hits = new ArrayList<>();
        for (AbstractPage page : pageManager.getAllContent()) {
            if (search.getQuery().matches(page)) {
                hits.add(page);
            }
        }
        if (search.getSort() != null) {
            hits.sort(search.getSort().comparator());
        }
        List<SearchResult> results = new ArrayList<>();
        for (int i = Math.max(0, search.getStartOffset()); i < hits.size() && results.size() < search.getLimit(); i++) {
            results.add(new SearchResult(hits.get(i)));
        }
        return new SearchResults(results, hits.size());
    }
}

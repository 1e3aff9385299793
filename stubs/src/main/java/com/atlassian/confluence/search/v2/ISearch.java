// Stand-in for the Confluence host API: a search request.
package com.atlassian.confluence.search.v2;

public interface ISearch {
    SearchQuery getQuery();

    SearchSort getSort();

    int getStartOffset();

    int getLimit();
}

// Stand-in for the Confluence host API: orders search results by last modification date.
package com.atlassian.confluence.search.v2.sort;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.search.v2.SearchSort;
import java.util.Comparator;
import java.util.Date;

public class ModifiedSort implements SearchSort {
    private final Order order;

    public ModifiedSort(Order order) {
        this.order = order;
    }

    public Comparator<AbstractPage> comparator() {
        Comparator<AbstractPage> byDate = Comparator.comparing(page -> page.getLastModificationDate() == null ? new Date(0) : page.getLastModificationDate());
        return order == Order.DESCENDING ? byDate.reversed() : byDate;
    }
}

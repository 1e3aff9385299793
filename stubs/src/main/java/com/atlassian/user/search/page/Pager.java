// Stand-in for the Confluence host API: the items of a user search.
package com.atlassian.user.search.page;

import java.util.Iterator;
import java.util.List;

public class Pager<T> implements Iterable<T> {
    private final List<T> items;

    public Pager(List<T> items) {
        this.items = items;
    }

    @Override
    public Iterator<T> iterator() {
        return items.iterator();
    }
}

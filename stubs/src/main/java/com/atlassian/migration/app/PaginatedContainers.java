// Stand-in for the Confluence host API: the migration's containers, page by page (next() moves to the next page).
package com.atlassian.migration.app;

import java.util.List;

public class PaginatedContainers {
    private final List<ContainerV1> all;
    private final int pageSize;
    private int start = -1;

    public PaginatedContainers(List<ContainerV1> all, int pageSize) {
        this.all = all;
        this.pageSize = Math.max(1, pageSize);
    }

    public boolean next() {
        start = start < 0 ? 0 : start + pageSize;
        return start < all.size();
    }

    public List<ContainerV1> getContainers() {
        return all.subList(start, Math.min(all.size(), start + pageSize));
    }
}

// Stand-in for the Confluence host API: server-to-cloud id mappings of a namespace, page by page (next() moves on).
package com.atlassian.migration.app;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PaginatedMapping {
    private final List<Map.Entry<String, String>> all;
    private final int pageSize;
    private int start = -1;

    public PaginatedMapping(Map<String, String> mapping, int pageSize) {
        // Pages are cut from a copy of the map taken here, not fetched page by page from the
        // migration service as on the host.
        this.all = new ArrayList<>(mapping.entrySet());
        this.pageSize = Math.max(1, pageSize);
    }

    public boolean next() {
        start = start < 0 ? 0 : start + pageSize;
        return start < all.size();
    }

    public Map<String, String> getMapping() {
        Map<String, String> page = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : all.subList(start, Math.min(all.size(), start + pageSize))) {
            page.put(e.getKey(), e.getValue());
        }
        return page;
    }
}

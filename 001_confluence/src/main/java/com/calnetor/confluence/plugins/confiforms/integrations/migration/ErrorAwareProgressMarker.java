/*
 * Collects per-page migration errors in the order they are reported and turns them into a report
 * string, leaving progress handling to subclasses. Errors go into one insertion-ordered map that
 * the flag, the read-only view and the report all read.
 */
package com.calnetor.confluence.plugins.confiforms.integrations.migration;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class ErrorAwareProgressMarker implements ProgressMarker {

    /**
     * Keyed by page id. A second error for the same page replaces the message but keeps the page's
     * first position.
     */
    final Map<Long, String> errorPages = new LinkedHashMap<>();

    @Override
    public void onError(long pageId, String errorMessage) {
        this.errorPages.put(pageId, errorMessage);
    }

    @Override
    public boolean hasErrors() {
        return !this.errorPages.isEmpty();
    }

    @Override
    public Map<Long, String> getErrorPageIds() {
        // The view reads the live map, so errors added later still show through it.
        return Collections.unmodifiableMap(this.errorPages);
    }

    @Override
    public String getErrorReport() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Long, String> entry : errorPages.entrySet()) {
            // The separator goes before each entry but the first, e.g. "Page id = 5 -> Error:
            // a;Page id = 9 -> Error: b". An empty map gives "".
            if(sb.length() > 0) sb.append(";");
            sb.append("Page id = ").append(entry.getKey()).append(" -> Error: ").append(entry.getValue());
        }
        return sb.toString();
    }
}

/*
 * Callback contract through which a migration job reports progress counts, per-page and fatal
 * errors, and exposes the collected errors and the total.
 */
package com.calnetor.confluence.plugins.confiforms.integrations.migration;

import java.util.Map;

public interface ProgressMarker {
    void onProgress(int current, int total);

    void onError(long pageId, String errorMessage);

    boolean hasErrors();

    Map<Long, String> getErrorPageIds();

    String getErrorReport();

    void onFatalError(String errorMessage);

    int getTotal();
}

/*
 * Holds shared timeout and chunk-size constants, plus renderer callbacks, for parallel loading and
 * rendering; implementing classes such as the two async helpers use the constants unqualified.
 */
package com.calnetor.confluence.plugins.confiforms.util;

import com.calnetor.confluence.plugins.confiforms.model.RegEntry;

import java.util.List;

public interface AsyncProcessHelper {

    long PROCESS_TIMEOUT_SECONDS = 110L;

    int ROWS_PER_PARALLEL_RENDER = 400;
    int ROWS_PER_PARALLEL_RENDER_LIST = 150;
    int ROWS_PER_PARALLEL_FILTER = 1000;
    int ROWS_PER_PARALLEL_LOADER = 1000;

    interface RegEntryRenderer {

        List<String> renderRows(final List<RegEntry> partition);
    }

    interface RenderResultCallback {

        void result(List<String> renderedRows);
    }
}

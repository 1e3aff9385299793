/*
 * Renders all entries in one renderRows call and hands the output to the callback before render
 * returns, with TYPE naming this strategy.
 */
package com.calnetor.confluence.plugins.confiforms.util;

import com.calnetor.confluence.plugins.confiforms.model.RegEntry;

import java.util.List;

public class SequentialRenderer implements AsyncProcessHelper {
    public static final String TYPE = "sequential";

    public static void render(List<RegEntry> entries, RegEntryRenderer renderer, RenderResultCallback result) {
        result.result(renderer.renderRows(entries));
    }
}

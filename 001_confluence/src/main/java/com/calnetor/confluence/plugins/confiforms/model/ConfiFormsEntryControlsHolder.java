/*
 * Stores rendered entry-control HTML keyed by entry id, in insertion order. Ids pass through
 * unnullify on both add and lookup so a null id matches, and an unknown id yields "".
 */
package com.calnetor.confluence.plugins.confiforms.model;

import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.util.LinkedHashMap;
import java.util.Map;

public class ConfiFormsEntryControlsHolder {
    Map<String, String>  renders = new LinkedHashMap<>();
    public void add(final String entryId, String html) {
        renders.put(GeneralUtils.unnullify(entryId), html);
    }

    @HtmlSafe
    public String getHtml(final String entryId) {
        return renders.getOrDefault(GeneralUtils.unnullify(entryId), "");
    }
}

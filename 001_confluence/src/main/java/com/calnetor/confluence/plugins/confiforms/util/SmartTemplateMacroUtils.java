/*
 * Renders the body of the smart-template macro to view output and caches the result in
 * ConfiLocalCache by macro name, parameters and body text. A cache hit returns the stored text.
 * Otherwise the macro definition is flagged for raw storage output, converted to view format
 * through MacroUtils, and the result is stored.
 */
package com.calnetor.confluence.plugins.confiforms.util;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.calnetor.confluence.plugins.confiforms.service.db.cache.CachedEntry;
import com.calnetor.confluence.plugins.confiforms.service.db.cache.ConfiLocalCache;

import java.util.HashMap;
import java.util.Map;

public class SmartTemplateMacroUtils {
    public static final String MACRO_NAME = "calnetor-smart-template";
    private static final String OUTPUT_RAW_STORAGE = "smart-template-raw-output";
    private static final String SKIP_VALIDATION = "skip-validation";

    public static boolean isSmartTemplateMacro(String macroName) {
        return MACRO_NAME.equals(macroName);
    }

    public static String extractBody(MacroDefinition macroDefinition, ConversionContext conversionContext, XhtmlContent xhtmlUtils) throws Exception {
        Map<String, String> parameters = macroDefinition.getParameters();
        if (parameters == null) {
            parameters = new HashMap<>();
        } else {
            parameters = new HashMap<>(parameters);
        }
        // The key is built before the raw-output flag is added, so it reflects only the parameters
        // the caller supplied.
        String cacheKey = macroDefinition.getName() + MacroUtils.signature(parameters) + macroDefinition.getBodyText();
        CachedEntry<String> cachedEntry = (CachedEntry<String>) ConfiLocalCache.getCache().get(cacheKey);
        // An unexpired entry holding null falls through to a fresh render; an expired entry is
        // evicted first.
        if (cachedEntry != null && !cachedEntry.isExpired()) {
            String cachedTemplateBody = cachedEntry.get();
            if (cachedTemplateBody != null) {
                return cachedTemplateBody;
            }
        } else if (cachedEntry != null) {
            ConfiLocalCache.getCache().remove(cacheKey);
        }
        parameters.put(OUTPUT_RAW_STORAGE, String.valueOf(true));
        // Changes the caller's macro definition: its parameters are replaced by the copy carrying
        // the raw-output flag, and the flag stays set after return.
        macroDefinition.setParameters(parameters);
        macroDefinition.setTypedParameter(OUTPUT_RAW_STORAGE, String.valueOf(true));
        String templateBody = MacroUtils.convertStorageToView(xhtmlUtils, MacroUtils.toMacroXhtml(macroDefinition, xhtmlUtils, conversionContext), conversionContext);
        ConfiLocalCache.getCache().put(cacheKey, CachedEntry.create(templateBody, 120000));
        return templateBody;
    }
}

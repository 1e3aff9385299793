/*
 * Caches, per thread, the id collections of multi-value fields under a key built from the
 * definition name, entry id and raw value. On a miss, the ids are taken from the MultiValueHolder
 * returned by the definition's getOriginalFieldValue, and later calls return the same collection.
 * Calling reset discards the thread's map and installs an empty one.
 */
package com.calnetor.confluence.plugins.confiforms.model;

import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

// Per-thread cache of the ids parsed from multi-value field values.
public class MultiValueHolderThreadLocalCache {

    private static final ThreadLocal<Map<String, Collection<String>>> idsThreadLocal = new ThreadLocal<>();

    public static Collection<String> getIds(String entryId, RegEntryDef def, String fieldValue) {
        Map<String, Collection<String>> cache = idsThreadLocal.get();
        if (cache == null) {
            cache = new HashMap<>();
            idsThreadLocal.set(cache);
        }
        // The three parts are joined with no separator between them.
        String key = def.getName() + entryId + fieldValue;
        if (!cache.containsKey(key)) {
            cache.put(key, ((MultiValueHolder) def.getOriginalFieldValue(fieldValue)).getIds());
        }
        return cache.get(key);
    }

    public static void reset() {
        idsThreadLocal.remove();
        idsThreadLocal.set(new HashMap<>());
    }
}

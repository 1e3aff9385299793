/*
 * Caches lists of field definitions keyed by body text plus the lazy flag; each entry is created
 * with a lifetime of 60000 passed to CachedEntry.create. The map is kept as the "field-defs-cache"
 * attribute of the current request when there is one, and otherwise in a ThreadLocal. add purges
 * expired entries before storing, and get skips expired ones. get returns a copy of the list.
 */
package com.calnetor.confluence.plugins.confiforms.model;

import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.db.cache.CachedEntry;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class FieldDefsThreadLocalCache {

    private static final ThreadLocal<Map<String, CachedEntry>> fieldDefsThreadLocal = new ThreadLocal<>();

    /**
     * The copy lets callers change the list without affecting the cache, but the definition
     * objects are shared. Definitions marked initialized without values are reset so that callers
     * initialize them again.
     */
    public static List<RegEntryDef> get(final String body, final boolean lazy) {
        final Map<String, CachedEntry> cache = getOrInitCache();
        final CachedEntry cachedEntry = cache.get(getKey(body, lazy));
        final List<RegEntryDef> defs = cachedEntry == null || cachedEntry.isExpired() ? null : (List<RegEntryDef>) cachedEntry.get();
        if (defs != null) {
            for (final RegEntryDef def : defs) {
                if (def.isInitialized() && !def.hasValues()) {
                    // initialized without values, force it to initialize again
                    def.setInitialized(false);
                }
            }
            return new ArrayList<>(defs);
        } else {
            return null;
        }
    }

    /**
     * For example, a null body with lazy true gives "_true", and "abc" with lazy false gives
     * "abc_false".
     */
    private static String getKey(final String body, final boolean lazy) {
        return (body == null ? "" : body) + "_" + lazy;
    }

    /**
     * A null defs list is never stored, but expired entries are still purged.
     */
    public static void add(final String body, final boolean lazy, final List<RegEntryDef> defs) {
        clearObsolete();
        if (defs != null) {
            getOrInitCache().put(getKey(body, lazy), CachedEntry.create(defs,60000));
        }
    }

    /**
     * The request attribute is preferred; the thread-local map is used only when there is no
     * current request.
     */
    private static Map<String, CachedEntry> getOrInitCache() {
        Map<String, CachedEntry> cache = null;
        final HttpServletRequest request = GeneralUtils.getRequest();
        if (request != null) {
            cache = (Map<String, CachedEntry>) request.getAttribute("field-defs-cache");
            if (cache == null) {
                cache = new HashMap<>();
                request.setAttribute("field-defs-cache", cache);
            }
        }
        if (cache == null) {
            cache = fieldDefsThreadLocal.get();
            if (cache == null) {
                cache = new HashMap<>();
                fieldDefsThreadLocal.set(cache);
            }
        }
        return cache;
    }

    /**
     * Replaces the thread-local map with an empty one and drops the request attribute;
     * getOrInitCache recreates the attribute on next use.
     */
    public static void clearCache() {
        fieldDefsThreadLocal.remove();
        fieldDefsThreadLocal.set(new HashMap<String, CachedEntry>());
        final HttpServletRequest request = GeneralUtils.getRequest();
        if (request != null) {
            request.removeAttribute("field-defs-cache");
        }
    }

    public static void clearObsolete() {
        final Map<String, CachedEntry> cache = getOrInitCache();
        final Set<String> keys = cache.keySet();
        // Removing through the keySet iterator deletes the entry from the backing map.
        for (final Iterator<String> iterator = keys.iterator(); iterator.hasNext(); ) {
            final String key = iterator.next();
            final CachedEntry cachedEntry = cache.get(key);
            if (cachedEntry != null && cachedEntry.isExpired()){
                iterator.remove();
            }
        }
    }
    
}

/*
 * Reads form entries for a page through two caches in front of StorageManager: a shared one from
 * ConfiFormsRegEntriesCacheManager and a map stored as a servlet request attribute. findAll tries
 * the shared cache first, then findEntries, which tries the request map before storage. findById
 * searches cached entries before a direct storage lookup and writes what it finds back into the
 * request map. clearCacheFor drops both layers for one page and form.
 */
package com.calnetor.confluence.plugins.confiforms.service;

import com.atlassian.confluence.core.ContentEntityObject;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.service.cache.ConfiFormsRegEntriesCacheManager;
import com.calnetor.confluence.plugins.confiforms.service.storage.FormStorage;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.util.StopWatch;

public class ResultCacheableStorageManager {

    private final StorageManager storageManager;
    private final ConfiFormsRegEntriesCacheManager confiFormsRegEntriesCacheManager;

    public ResultCacheableStorageManager(UserServiceContext userServiceContext) {
        this.storageManager = userServiceContext.getStorageManager();
        this.confiFormsRegEntriesCacheManager = userServiceContext.getConfiFormsRegEntriesCacheManager();
    }

    public ResultCacheableStorageManager(StorageManager storageManager) {
        this.storageManager = storageManager;
        this.confiFormsRegEntriesCacheManager = storageManager.getConfiFormsRegEntriesCacheManager();
    }

    public FormStorage findAll(ContentEntityObject contentObject, String formName) {
        return findAll(contentObject, formName, true);
    }

    /**
     * Empty results are never served from the shared cache or added to it, so a form with no
     * entries goes to findEntries on every call.
     */
    public FormStorage findAll(ContentEntityObject contentObject, String formName, boolean useCache) {
        if (contentObject == null) return FormStorage.createEmpty(formName);

        if (useCache && confiFormsRegEntriesCacheManager != null) {
            List<RegEntry> loadedFromCache = confiFormsRegEntriesCacheManager.getContents(getCacheKey(contentObject, formName), 20);
            if (loadedFromCache != null && !loadedFromCache.isEmpty()) {
                // Entries are copied into a new list with each one replaced by
                // RegEntry.createCopy, so the returned FormStorage does not share its list with
                // the cache.
                List<RegEntry> entries = new ArrayList<>(loadedFromCache);
                entries.replaceAll(RegEntry::createCopy);
                return new FormStorage(formName, contentObject.getId(), entries, 0L, new StopWatch());
            }
        }

        FormStorage formStorage = findEntries(contentObject, formName);

        // Only non-empty results are cached, again as a new list of createCopy results. The
        // FormStorage from findEntries itself is what gets returned.
        if (useCache && formStorage != null && confiFormsRegEntriesCacheManager != null && !formStorage.isEmpty()) {
            List<RegEntry> entries = new ArrayList<>(formStorage.getEntries());
            entries.replaceAll(RegEntry::createCopy);
            confiFormsRegEntriesCacheManager.addToCache(getCacheKey(contentObject, formName), entries);
        } else if (formStorage != null) {
            List<RegEntry> entries = new ArrayList<>(formStorage.getEntries());
            entries.replaceAll(RegEntry::createCopy);
        }
        return formStorage;
    }

    private static String getCacheKey(ContentEntityObject contentObject, String formName) {
        return getCacheKey(contentObject.getId(), formName);
    }

    /**
     * Page id and form name are joined without a separator: page 123 and form orders give
     * cf_entries:123orders.
     */
    public static String getCacheKey(long pageId, String formName) {
        return "cf_entries:" + pageId + formName;
    }

    /**
     * With direct false, the entries from findAll are tried first, then the per-entry request
     * item. With direct true, both are skipped and storage is queried.
     */
    public RegEntry findById(ContentEntityObject contentObject, String formName, String entryId, boolean direct) {
        if (!direct) {
            // search in cache if exists first
            List<RegEntry> entries = findAll(contentObject, formName, true).getEntries();
            for (RegEntry entry : entries) {
                if (entry.getId().equals(entryId)) {
                    return entry;
                }
            }
        }

        if (contentObject == null || StringUtils.isBlank(entryId)) return null;
        String key = "confiforms_" + contentObject.getId() + "_" + formName + "_" + entryId;

        Map<String, FormStorage> innerCache = getOrInitCache();
        // A key that holds an empty list records an earlier miss, so a repeated non-direct lookup
        // of an unknown id returns null without querying storage.
        if (!direct && innerCache.containsKey(key)) {
            List<RegEntry> entries = innerCache.get(key).getEntries();
            if (!entries.isEmpty()) {
                for (RegEntry entry : entries) {
                    if (entry.getId().equals(entryId)) {
                        return entry;
                    }
                }
            }
            return null;
        }

        RegEntry byId = storageManager.findById(contentObject, formName, entryId);
        if (byId != null) {
            // Caches a one-element list under the per-entry key, for example
            // confiforms_123_orders_e1 for page 123, form orders and entry e1.
            innerCache.put(key, new FormStorage(formName, contentObject.getId(), Collections.nCopies(1, byId), 0L, new StopWatch()));
            // When the request map already holds this form's full list, the fresh entry replaces
            // the one with the same id or is appended, so later reads in the same request see it.
            String allEntriesKey = "confiforms_" + contentObject.getId() + "_" + formName;
            Map<String, FormStorage> cache = getOrInitCache();
            FormStorage formStorage = cache.get(allEntriesKey);
            List<RegEntry> entries = formStorage == null ? null : formStorage.getEntries();
            if (entries != null) {
                boolean replaced = false;
                for (int i = 0; i < entries.size(); i++) {
                    if (entryId.equals(entries.get(i).getId())) {
                        entries.set(i, byId);
                        replaced = true;
                        break;
                    }
                }
                if (!replaced) {
                    // entry not yet in the request-cached list of all entries, add it there
                    entries.add(byId);
                }
                return byId;
            }
        } else {
            // A storage miss is stored as an empty list so that later non-direct lookups stop
            // early.
            innerCache.put(key, new FormStorage(formName, contentObject.getId(), Collections.emptyList(), 0L, new StopWatch()));
        }
        return byId;
    }

    public boolean isOwnEntry(ContentEntityObject contentObject, String formName, RegEntry regEntry, String username) {
        // An absent or unsaved entry counts as the user's own. Otherwise ownership is checked on a
        // direct storage read, so cached copies do not decide it.
        if (regEntry == null || regEntry.isUnsaved()) {
            return true;
        } else {
            RegEntry byId = findById(contentObject, formName, regEntry.getId(), true);
            return byId != null && byId.isOwnedBy(username);
        }
    }

    private FormStorage findEntries(ContentEntityObject contentObject, String formName) {
        if (contentObject == null) return FormStorage.createEmpty(formName);
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        String key = "confiforms_" + contentObject.getId() + "_" + formName;
        Map<String, FormStorage> cache = getOrInitCache();
        FormStorage formStorage = cache.get(key);
        // A cached empty storage is treated like a miss and reloaded. If storage still returns
        // nothing, the empty result is returned but not cached.
        if (formStorage == null || formStorage.isEmpty()) {
            // load from storage when not in the request cache or cached as empty
            formStorage = storageManager.findAll(contentObject, formName);
            if (!formStorage.isEmpty()) {
                cache.put(key, formStorage);
                return formStorage.createCopy();
            }
        }
        stopWatch.stop();
        return formStorage.createCopyWithStopWatch(stopWatch);
    }

    /**
     * Within a request, the map lives in the request attribute confiforms_request_cache and is
     * shared by every instance. Without a request, a new HashMap is returned on each call, so
     * nothing is remembered.
     */
    private Map<String, FormStorage> getOrInitCache() {
        HttpServletRequest request = GeneralUtils.getRequest();
        if (request != null) {
            Map<String, FormStorage> requestBoundCache = (Map<String, FormStorage>) request.getAttribute("confiforms_request_cache");
            if (requestBoundCache == null) {
                requestBoundCache = new LinkedHashMap<>();
                request.setAttribute("confiforms_request_cache", requestBoundCache);
            }
            return requestBoundCache;
        } else {
            return new HashMap<>();
        }
    }

    /**
     * Removes this page and form's all-entries and per-entry items from the request cache, and
     * clears the shared cache for this page and form.
     */
    public void clearCacheFor(ContentEntityObject contentObject, String formName) {
        HttpServletRequest request = GeneralUtils.getRequest();
        if (request != null && contentObject != null) {
            String key = "confiforms_" + contentObject.getId() + "_" + formName;
            // Removes the all-entries key and every per-entry key: for page 123 and form orders,
            // both confiforms_123_orders and confiforms_123_orders_e1 are removed.
            getOrInitCache().keySet().removeIf(k -> k.equals(key) || k.startsWith(key + "_"));
        }
        if (confiFormsRegEntriesCacheManager != null && contentObject != null) {
            confiFormsRegEntriesCacheManager.invalidateCache(getCacheKey(contentObject, formName));
        }
    }
}

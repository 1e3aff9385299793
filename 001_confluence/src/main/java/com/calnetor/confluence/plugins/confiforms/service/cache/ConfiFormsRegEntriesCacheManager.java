package com.calnetor.confluence.plugins.confiforms.service.cache;

import com.calnetor.confluence.plugins.confiforms.model.RegEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * Shared cache of the entries of a form on a page (keys from ResultCacheableStorageManager.getCacheKey);
 * saving or deleting entries invalidates the key.
 */
@Component
public class ConfiFormsRegEntriesCacheManager {
    private final Map<String, Entry> cache = new ConcurrentHashMap<String, Entry>();

    /**
     * The entries stored under the key if they are at most ttl minutes old; null otherwise.
     */
    public List<RegEntry> getContents(String key, int ttl) {
        Entry entry = key == null ? null : cache.get(key);
        if (entry == null) {
            return null;
        }
        // A negative ttl skips this check, so the entries are returned at any age, as in
        // ConfiFormsCacheManager.
        if (ttl >= 0 && System.currentTimeMillis() - entry.created > ttl * 60000L) {
            cache.remove(key, entry);
            return null;
        }
        // Each call gets its own list, so callers can change it without touching the cached one;
        // the RegEntry objects themselves are shared.
        return new ArrayList<RegEntry>(entry.entries);
    }

    public void addToCache(String key, List<RegEntry> entries) {
        if (key != null && entries != null) {
            // Copied on store so later changes to the caller's list do not reach the cache.
            cache.put(key, new Entry(new ArrayList<RegEntry>(entries)));
        }
    }

    public void invalidateCache(String key) {
        if (key != null) {
            cache.remove(key);
        }
    }

    private static class Entry {
        private final List<RegEntry> entries;
        private final long created = System.currentTimeMillis();

        Entry(List<RegEntry> entries) {
            this.entries = entries;
        }
    }
}

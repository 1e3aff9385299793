package com.calnetor.confluence.plugins.confiforms.service.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * Shared text cache: rendered live views by macro hash, and the time of last use per DB/WS
 * configuration id.
 */
@Component
public class ConfiFormsCacheManager {
    private final Map<String, Entry> cache = new ConcurrentHashMap<String, Entry>();

    /**
     * The value stored under the key if it is at most ttl minutes old (any age for a negative ttl);
     * null otherwise.
     */
    public String getContents(String key, int ttl) {
        Entry entry = key == null ? null : cache.get(key);
        if (entry == null) {
            return null;
        }
        // ttl * 60000L is computed in long, so a large ttl cannot overflow int; a ttl of 5 accepts
        // entries up to 300000 ms old.
        if (ttl >= 0 && System.currentTimeMillis() - entry.created > ttl * 60000L) {
            // Removes only this stale entry, so a newer value another thread stored under the key
            // meanwhile is kept.
            cache.remove(key, entry);
            return null;
        }
        return entry.value;
    }

    public void addToCache(String key, String value) {
        if (key != null && value != null) {
            cache.put(key, new Entry(value));
        }
    }

    private static class Entry {
        private final String value;
        private final long created = System.currentTimeMillis();

        Entry(String value) {
            this.value = value;
        }
    }
}

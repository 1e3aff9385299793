/*
 * Wraps a cached value with its creation time and a time-to-live in milliseconds. INFINITE marks
 * an entry that never expires. get returns the value cast unchecked to the caller's type.
 */
package com.calnetor.confluence.plugins.confiforms.service.db.cache;

import java.io.Serializable;

public class CachedEntry<E> implements Serializable {

    public final static int INFINITE = -1;

    private final long created;
    private final long ttl;
    private final Object cacheObj;

    private CachedEntry(Object cacheObj, long ttl) {
        this.cacheObj = cacheObj;
        this.ttl = ttl;
        // The clock starts at construction, not when the entry is put into a cache.
        this.created = System.currentTimeMillis();
    }

    public static CachedEntry<?> create(Object objectToCache, int ttl) {
        return new CachedEntry<>(objectToCache, ttl);
    }

    public static CachedEntry<?> create(Object objectToCache) {
        return new CachedEntry<>(objectToCache, INFINITE);
    }

    public boolean isExpired() {
        if (ttl == INFINITE) {
            return false;
        }

        // Created at 1000 with ttl 500, the entry is still live at 1500 and expired from 1501. A
        // ttl of 0 expires one millisecond after creation.
        return created + ttl < System.currentTimeMillis();
    }

    @SuppressWarnings("unchecked")
    public E get() {
        return (E) cacheObj;
    }
}

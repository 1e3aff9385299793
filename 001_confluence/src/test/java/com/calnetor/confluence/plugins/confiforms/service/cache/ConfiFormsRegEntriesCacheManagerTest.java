/*
 * Checks that the cache managers keep content per key and that invalidating one form's key leaves
 * another form's entries in place. The second argument of getContents acts as a maximum age: after
 * a short sleep, 0 gives null, while -1 still returns the stored value.
 */
package com.calnetor.confluence.plugins.confiforms.service.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.service.ResultCacheableStorageManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ConfiFormsRegEntriesCacheManagerTest {

    @Test
    void entriesOfAFormAreServedUntilTheFormIsInvalidatedOrTooOld() throws Exception {
        ConfiFormsRegEntriesCacheManager cacheManager = new ConfiFormsRegEntriesCacheManager();
        // Both keys share page id 42 and differ only by form name, so invalidation is shown to be
        // per form.
        String key = ResultCacheableStorageManager.getCacheKey(42L, "f");
        String otherForm = ResultCacheableStorageManager.getCacheKey(42L, "g");
        List<RegEntry> entries = new ArrayList<>(List.of(new RegEntry(), new RegEntry()));
        cacheManager.addToCache(key, entries);
        cacheManager.addToCache(otherForm, entries);
        // Clearing the caller's list after caching still leaves two entries readable below.
        entries.clear();

        assertEquals(2, cacheManager.getContents(key, 20).size());
        cacheManager.invalidateCache(key);
        assertNull(cacheManager.getContents(key, 20));
        assertEquals(2, cacheManager.getContents(otherForm, 20).size());
        Thread.sleep(5);
        // After 5 ms have passed, a maximum age of 0 treats the entry as too old.
        assertNull(cacheManager.getContents(otherForm, 0));

        ConfiFormsCacheManager textCache = new ConfiFormsCacheManager();
        textCache.addToCache("db-config", "1700000000000");
        Thread.sleep(5);
        assertEquals("1700000000000", textCache.getContents("db-config", -1));
        assertNull(textCache.getContents("db-config", 0));
    }
}

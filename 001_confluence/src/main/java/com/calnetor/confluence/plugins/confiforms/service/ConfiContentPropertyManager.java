/*
 * Wraps Confluence's ContentPropertyManager with a small write-through cache, so a text property
 * read right after it is written comes from memory. A write goes to the cache and then to the
 * underlying manager. A read uses a cached entry only while it is no more than 1000 ms old;
 * otherwise it drops the entry and reads from the manager. Cache keys join the content id string
 * and the property key. removeProperty clears both layers, and with no manager set, uncached reads
 * return an empty string.
 */
package com.calnetor.confluence.plugins.confiforms.service;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConfiContentPropertyManager
{
    /**
     * Eviction runs before insertion and only when the size exceeds this, so the map holds up to
     * 21 entries. At 20 nothing is removed and the put makes 21; at 21 one is removed and the put
     * restores 21.
     */
    public static final int MAX_ENTRIES_IN_CACHE = 20;

    ContentPropertyManager contentPropertyManager;
    ConfiFormsAppSettingsManager confiFormsAppSettingsManager;

    @Autowired
    public ConfiContentPropertyManager(@ComponentImport ContentPropertyManager contentPropertyManager, @Autowired ConfiFormsAppSettingsManager confiFormsAppSettingsManager)
    {
        this.contentPropertyManager = contentPropertyManager;
        this.confiFormsAppSettingsManager = confiFormsAppSettingsManager;
    }

    // this allows us to remember values which are being set within 1 sec interval
    private final Map<String, CachedStorage> cache = Collections.synchronizedMap(new LinkedHashMap<String, CachedStorage>());

    public void setContentPropertyManager(ContentPropertyManager contentPropertyManager) {
        this.contentPropertyManager = contentPropertyManager;
    }

    public void setConfiFormsAppSettingsManager(ConfiFormsAppSettingsManager confiFormsAppSettingsManager) {
        this.confiFormsAppSettingsManager = confiFormsAppSettingsManager;
    }

    public void setTextProperty(ContentEntityObject contentObject, String key, String value)
    {
        // The explicit lock makes the size check, eviction and put one atomic step, since the
        // synchronized map alone locks only each single call.
        synchronized (this.cache)
        {
            if (this.cache.size() > MAX_ENTRIES_IN_CACHE) {
                // A LinkedHashMap iterates in insertion order, so this drops the oldest inserted
                // key; re-putting an existing key keeps its old position.
                String firstKey = this.cache.keySet().iterator().next();
                this.cache.remove(firstKey);
            }

            this.cache.put(contentObject.getIdAsString() + key, new CachedStorage(value));
        }
        if (this.contentPropertyManager != null)
            this.contentPropertyManager.setTextProperty(contentObject, key, value);
    }

    public String getTextProperty(ContentEntityObject contentObject, String key)
    {
        CachedStorage value = this.cache.get(contentObject.getIdAsString() + key);

        // A stale entry is removed here, so later reads go straight to the underlying manager
        // until the next write.
        boolean obsolete = value != null && value.isObsolete();
        if (value != null && !obsolete)
            return value.getContent();
        else
        {
            // remove old value
            if (obsolete)
                this.cache.remove(contentObject.getIdAsString() + key);
            return this.contentPropertyManager != null ? this.contentPropertyManager.getTextProperty(contentObject, key) : "";
        }
    }

    public void removeProperty(ContentEntityObject contentObject, String key)
    {
        this.cache.remove(contentObject.getIdAsString() + key);
        if (this.contentPropertyManager != null)
            this.contentPropertyManager.removeProperty(contentObject, key);
    }

    public boolean isExpired(String serverId)
    {
        // Ignores serverId and always reports not expired.
        return false;
    }

    private static class CachedStorage
    {
        private final long when = System.currentTimeMillis();
        private final String content;

        public CachedStorage(String content)
        {
            this.content = content;
        }

        public String getContent() {
            return content;
        }

        public boolean isObsolete()
        {
            // An entry is obsolete only after strictly more than 1000 ms, so one exactly 1000 ms
            // old still counts as fresh.
            return System.currentTimeMillis() - when > 1000;
        }
    }
}

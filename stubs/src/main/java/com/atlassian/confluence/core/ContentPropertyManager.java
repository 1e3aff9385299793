// Stand-in for the Confluence host API: text properties per (content id, key), in memory.
package com.atlassian.confluence.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Properties live only in this object's map, keyed by the content id and the property key, so they
 * are lost with the object, unlike Confluence, which stores content properties with the content.
 */
public class ContentPropertyManager {
    private final Map<String, String> properties = new ConcurrentHashMap<>();

    public String getTextProperty(ContentEntityObject content, String key) {
        return properties.get(content.getId() + "/" + key);
    }

    public void setTextProperty(ContentEntityObject content, String key, String value) {
        if (value == null) {
            removeProperty(content, key);
        } else {
            properties.put(content.getId() + "/" + key, value);
        }
    }

    public void removeProperty(ContentEntityObject content, String key) {
        properties.remove(content.getId() + "/" + key);
    }
}

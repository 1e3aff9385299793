// Stand-in for the Confluence host API: one plug-in's key/value settings.
package com.atlassian.sal.api.pluginsettings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PluginSettings {
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public Object get(String key) {
        return values.get(key);
    }

    public Object put(String key, Object value) {
        return value == null ? values.remove(key) : values.put(key, value);
    }
}

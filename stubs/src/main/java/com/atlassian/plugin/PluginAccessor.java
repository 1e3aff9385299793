// Stand-in for the Confluence host API: the installed plug-ins (the runner adds the one it loads).
package com.atlassian.plugin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PluginAccessor {
    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();

    public void addPlugin(Plugin plugin) {
        plugins.put(plugin.getKey(), plugin);
    }

    public Plugin getEnabledPlugin(String key) {
        return plugins.get(key);
    }
}

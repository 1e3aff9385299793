// Stand-in for the Confluence host API: an installed plug-in (key, name, install date, version and description).
package com.atlassian.plugin;

import java.util.Date;

public class Plugin {
    private final String key;
    private final String name;
    private final Date dateInstalled;
    private final PluginInformation pluginInformation;

    public Plugin(String key, String name, Date dateInstalled, PluginInformation pluginInformation) {
        this.key = key;
        this.name = name;
        this.dateInstalled = dateInstalled;
        this.pluginInformation = pluginInformation;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public Date getDateInstalled() {
        return dateInstalled;
    }

    public PluginInformation getPluginInformation() {
        return pluginInformation;
    }
}

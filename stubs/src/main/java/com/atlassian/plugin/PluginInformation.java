// Stand-in for the Confluence host API: a plug-in's version and description (from its descriptor).
package com.atlassian.plugin;

public class PluginInformation {
    private final String version;
    private final String description;

    public PluginInformation(String version, String description) {
        this.version = version;
        this.description = description;
    }

    public String getVersion() {
        return version;
    }

    public String getDescription() {
        return description;
    }
}

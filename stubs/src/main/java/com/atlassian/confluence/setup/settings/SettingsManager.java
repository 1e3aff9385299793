// Stand-in for the Confluence host API: global settings (settings "confluence.baseUrl", "confluence.siteTitle").
package com.atlassian.confluence.setup.settings;

public class SettingsManager {
    private final Settings settings = new Settings();

    public SettingsManager() {
        settings.setBaseUrl(System.getProperty("confluence.baseUrl", "http://127.0.0.1:8090"));
        settings.setSiteTitle(System.getProperty("confluence.siteTitle", "Confluence"));
    }

    public Settings getGlobalSettings() {
        return settings;
    }
}

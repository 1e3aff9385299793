// Stand-in for the Confluence host API: the site's global settings.
package com.atlassian.confluence.setup.settings;

public class Settings {
    private String baseUrl;
    private String siteTitle;
    private int maxAttachmentsInUI = 100;

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getSiteTitle() {
        return siteTitle;
    }

    public void setSiteTitle(String siteTitle) {
        this.siteTitle = siteTitle;
    }

    public int getMaxAttachmentsInUI() {
        return maxAttachmentsInUI;
    }
}

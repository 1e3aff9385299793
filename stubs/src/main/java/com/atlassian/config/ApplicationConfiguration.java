// Stand-in for the Confluence host API: application configuration properties, read from system properties.
package com.atlassian.config;

public class ApplicationConfiguration {
    public Object getProperty(String key) {
        return System.getProperty(key);
    }
}

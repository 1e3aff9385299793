// Stand-in for the Confluence host API: bad plug-in module configuration.
package com.atlassian.plugin;

public class PluginParseException extends RuntimeException {
    public PluginParseException(String message) {
        super(message);
    }
}

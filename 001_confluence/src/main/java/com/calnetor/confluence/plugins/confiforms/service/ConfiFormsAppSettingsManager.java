/*
 * Reads and writes plugin-wide settings, preferring SAL plugin settings under the plugin's
 * namespace and falling back to Bandana's global Confluence context. getValue returns the plugin
 * setting when it is non-null and otherwise the Bandana value. setValue writes to Bandana only
 * when no settings object is available, so a value held only in Bandana stays readable until the
 * same key is set in plugin settings.
 */
package com.calnetor.confluence.plugins.confiforms.service;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConfiFormsAppSettingsManager
{
    PluginSettingsFactory pluginSettingsFactory;
    BandanaManager bandanaManager;

    @Autowired
    public ConfiFormsAppSettingsManager(@ComponentImport PluginSettingsFactory pluginSettingsFactory, @ComponentImport BandanaManager bandanaManager)
    {
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.bandanaManager = bandanaManager;
    }

    public Object getValue(String key) {
        PluginSettings appSettings = this.pluginSettingsFactory.createSettingsForKey("com.calnetor.confluence.plugins.confiforms");
        if (appSettings != null) {
            Object value = appSettings.get(key);
            if (value != null)
                return value;
        }
        return this.bandanaManager.getValue(new ConfluenceBandanaContext(), key);
    }

    public void setValue(String key, String value)
    {
        PluginSettings appSettings = this.pluginSettingsFactory.createSettingsForKey("com.calnetor.confluence.plugins.confiforms");
        if (appSettings != null) {
            appSettings.put(key, value);
        }
        else
            this.bandanaManager.setValue(new ConfluenceBandanaContext(), key, value);
    }
}

/*
 * Web-interface condition that shows its item only while the allow-user-connections setting is
 * enabled. The setting is read again from the settings manager on every check.
 */
package com.calnetor.confluence.plugins.confiforms.action.config;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.calnetor.confluence.plugins.confiforms.service.settings.ConfiFormsSettingsManager;

public class AllowUserConnectionsCondition extends BaseConfluenceCondition {
    /**
     * Set by setter injection, and shouldDisplay dereferences it, so it must be set before the
     * condition is first evaluated.
     */
    ConfiFormsSettingsManager confiFormsSettingsManager;

    public void setConfiFormsSettingsManager(ConfiFormsSettingsManager confiFormsSettingsManager) {
        this.confiFormsSettingsManager = confiFormsSettingsManager;
    }

    @Override
    protected boolean shouldDisplay(WebInterfaceContext webInterfaceContext) {
        return confiFormsSettingsManager.isAllowUserConnectionsEnabled();
    }
}

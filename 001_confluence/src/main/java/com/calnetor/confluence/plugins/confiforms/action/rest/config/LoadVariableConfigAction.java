/*
 * Renders the edit form for a stored variable configuration as HTML, which getReadyHtml then
 * returns. Only administrators get the config loaded by id. Everyone else, and any unknown id,
 * gets an empty VarConfig. A variable marked secret has its value decrypted with CryptoTools
 * before rendering, so the form shows the plain value.
 */
package com.calnetor.confluence.plugins.confiforms.action.rest.config;

import com.atlassian.confluence.pages.PageManager;
import com.atlassian.xwork.ParameterSafe;
import com.atlassian.xwork.RequireSecurityToken;
import com.calnetor.confluence.plugins.confiforms.ConfiFormMacro;
import com.calnetor.confluence.plugins.confiforms.action.BaseUrlAwareConfluenceActionSupport;
import com.calnetor.confluence.plugins.confiforms.action.config.VarConfig;
import com.calnetor.confluence.plugins.confiforms.service.StorageManager;
import com.calnetor.confluence.plugins.confiforms.util.CryptoTools;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.PerformanceTrackingVelocityRenderer;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Service to load edit variable config page
 *
 */
public class LoadVariableConfigAction extends BaseUrlAwareConfluenceActionSupport {

    /**
     * Classpath location of varconfigEdit.vm, derived from the ConfiFormMacro package with dots
     * replaced by slashes.
     */
    static final String TEMPLATE_VARS_CONFIG_EDIT = ConfiFormMacro.class.getPackage().getName().replaceAll("\\.", "/") + "/config/varconfigEdit.vm";

    protected StorageManager storageManager;

    protected PageManager pageManager;

    protected String id;

    protected String readyHtml;

    public void setStorageManager(StorageManager storageManager) {
        this.storageManager = storageManager;
    }

    public void setPageManager(PageManager pageManager) {
        this.pageManager = pageManager;
    }

    @ParameterSafe
    public void setId(String id) {
        this.id = id;
    }

    public String getReadyHtml() {
        return readyHtml;
    }

    @Override
    @RequireSecurityToken(true)
    public String execute() throws Exception {
        VarConfig config = null;

        if (StringUtils.isNotBlank(id) && isAdmin()) {
            config = storageManager.loadVarConfig(id, true);
        }

        if (config == null) {
            config = new VarConfig();
        } else if (!MacroUtils.isHasAdministrativeAccess(permissionManager, userAccessor)) {
            config = new VarConfig();
        } else if (config.isSecret()) {
            config.setVariableValue(CryptoTools.decrypt(config.getVariableValue()));
        }

        Map<String, Object> context = GeneralUtils.createDefaultVelocityContext();
        context.put("config", config);

        // The page is kept in readyHtml for getReadyHtml, and execute itself returns SUCCESS.
        readyHtml = PerformanceTrackingVelocityRenderer.getRenderedTemplate(TEMPLATE_VARS_CONFIG_EDIT, context);
        return SUCCESS;

    }

    protected boolean isAdmin() {
        return MacroUtils.isHasAdministrativeAccess(permissionManager, userAccessor);
    }

}

/*
 * Renders the edit form for a database connection configuration as HTML, which getReadyHtml then
 * returns. execute loads the stored config by id only for administrators. It turns a single plain
 * query into a one-element list of named queries. Any other case falls back to an empty config.
 * With resetId set, it clears the id and password and suffixes the name so that the form shows a
 * copy.
 */
package com.calnetor.confluence.plugins.confiforms.action.rest.config;

import com.atlassian.confluence.pages.PageManager;
import com.atlassian.xwork.ParameterSafe;
import com.atlassian.xwork.RequireSecurityToken;
import com.calnetor.confluence.plugins.confiforms.ConfiFormMacro;
import com.calnetor.confluence.plugins.confiforms.action.BaseUrlAwareConfluenceActionSupport;
import com.calnetor.confluence.plugins.confiforms.action.config.DBConfig;
import com.calnetor.confluence.plugins.confiforms.service.StorageManager;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.PerformanceTrackingVelocityRenderer;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Service to load edit DB config page
 *
 */
public class LoadDBConfigAction extends BaseUrlAwareConfluenceActionSupport {

    /**
     * Classpath location of the template, built from the ConfiFormMacro package with dots replaced
     * by slashes, followed by /config/dbconfigEdit.vm.
     */
    static final String TEMPLATE_DB_CONFIG_EDIT = ConfiFormMacro.class.getPackage().getName().replaceAll("\\.", "/") + "/config/dbconfigEdit.vm";

    protected StorageManager storageManager;

    protected PageManager pageManager;

    protected String id;

    private boolean resetId;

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

    @ParameterSafe
    public void setResetId(boolean resetId) {
        this.resetId = resetId;
    }

    public String getReadyHtml() {
        return readyHtml;
    }

    @Override
    @RequireSecurityToken(true)
    public String execute() throws Exception {
        DBConfig config = null;

        if (StringUtils.isNotBlank(id) && isAdmin()) {
            config = storageManager.loadDbConfig(id, true);

            // A null config from an unknown id leaves configQuery null, so the normalisation below
            // is skipped.
            String configQuery = config != null ? config.getQuery() : null;
            if (StringUtils.isNotBlank(configQuery)) {
                if (GeneralUtils.isJSONArray(configQuery)) {
                    config.setQuery(configQuery);
                } else {
                    // A legacy single query becomes a JSON array holding one object, e.g. SELECT *
                    // FROM t becomes an entry with name Query 1 and query SELECT * FROM t.
                    config.setQuery(new JSONArray().put(new JSONObject().put("name", "Query 1").put("query", configQuery)).toString());
                }
            }
        }

        // The template receives a non-null config in every case, and a user without administrative
        // access gets an empty one, so no stored values reach the page.
        if (config == null) {
            config = new DBConfig();
        } else if (!MacroUtils.isHasAdministrativeAccess(permissionManager, userAccessor)) {
            config = new DBConfig();
        }
        Map<String, Object> context = GeneralUtils.createDefaultVelocityContext();
        context.put("config", config);

        if (resetId) {
            config.setId(null);
            config.setPassword(null);

            // A config named Sales is shown as Sales cloned, while a blank name is left unchanged.
            if (StringUtils.isNotBlank(config.getName())) {
                config.setName((GeneralUtils.unnullify(config.getName())) + " cloned");
            }
        }

        readyHtml = PerformanceTrackingVelocityRenderer.getRenderedTemplate(TEMPLATE_DB_CONFIG_EDIT, context);
        return SUCCESS;

    }

    protected boolean isAdmin() {
        return MacroUtils.isHasAdministrativeAccess(permissionManager, userAccessor);
    }

}

/*
 * Takes a form post for a database config, builds a new DBConfig from the bound request fields,
 * and saves it. The setters marked ParameterSafe receive the form values, and doDefault checks the
 * token and admin access before it uses them. Query name and SQL pairs are read straight from the
 * request parameters and joined into the JSON array form that DBConfig parses.
 */
package com.calnetor.confluence.plugins.confiforms.action.config;

import com.atlassian.xwork.ParameterSafe;
import com.atlassian.xwork.RequireSecurityToken;
import com.calnetor.confluence.plugins.confiforms.service.ValuesHolder;
import com.calnetor.confluence.plugins.confiforms.service.db.DBConnectionFactory;
import com.calnetor.confluence.plugins.confiforms.util.AppActionContext;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;

import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also the base of DbConfigRemoveAction, which uses only configId from these fields.
 */
public class DbConfigUpdateAction extends ConfigAction {

    /**
     * Blank for a new config; a set id makes the save replace that config and evicts its cached
     * connections.
     */
    private String configId;
    private String configName;
    private String configConnectionUrl;
    private String configUsername;
    private String configPassword;
    private String configDriver;
    private String configRestrictions;
    private String configEditRestrictions;
    private String configValidationQuery;
    private String configConnectionProperties;

    public String getConfigId() {
        return configId;
    }

    @ParameterSafe
    public void setConfigId(String configId) {
        this.configId = configId;
    }

    public String getConfigName() {
        return configName;
    }

    @ParameterSafe
    public void setConfigName(String configName) {
        this.configName = configName;
    }

    public String getConfigConnectionUrl() {
        return configConnectionUrl;
    }

    @ParameterSafe
    public void setConfigConnectionUrl(String configConnectionUrl) {
        this.configConnectionUrl = configConnectionUrl;
    }

    public String getConfigUsername() {
        return configUsername;
    }

    @ParameterSafe
    public void setConfigUsername(String configUsername) {
        this.configUsername = configUsername;
    }

    public String getConfigPassword() {
        return configPassword;
    }

    @ParameterSafe
    public void setConfigPassword(String configPassword) {
        this.configPassword = configPassword;
    }

    public String getConfigDriver() {
        return configDriver;
    }

    @ParameterSafe
    public void setConfigDriver(String configDriver) {
        this.configDriver = configDriver;
    }

    public String getConfigRestrictions() {
        return configRestrictions;
    }

    @ParameterSafe
    public void setConfigRestrictions(String configRestrictions) {
        this.configRestrictions = configRestrictions;
    }

    public String getConfigValidationQuery() {
        return configValidationQuery;
    }

    @ParameterSafe
    public void setConfigValidationQuery(String configValidationQuery) {
        this.configValidationQuery = configValidationQuery;
    }

    public String getConfigEditRestrictions() {
        return configEditRestrictions;
    }

    @ParameterSafe
    public void setConfigEditRestrictions(String configEditRestrictions) {
        this.configEditRestrictions = configEditRestrictions;
    }

    public String getConfigConnectionProperties() {
        return configConnectionProperties;
    }

    @ParameterSafe
    public void setConfigConnectionProperties(String configConnectionProperties) {
        this.configConnectionProperties = configConnectionProperties;
    }

    @Override
    @RequireSecurityToken(true)
    public String doDefault() {
        if (!GeneralUtils.isAtlTokenValid()) {
            return ERROR;
        }
        if (MacroUtils.isHasAdministrativeAccess(permissionManager, userAccessor)) {
            // A new object is built on each save, so fields the form does not send (selected,
            // lastTimeUsed) start at their defaults rather than being merged from the stored
            // config.
            final DBConfig config = new DBConfig();
            config.setId(configId);
            config.setConnectionUrl(configConnectionUrl);
            config.setDriver(configDriver);
            config.setName(configName);
            config.setPassword(configPassword);
            config.setUsername(configUsername);
            config.setRestrictions(configRestrictions);
            config.setEditRestrictions(configEditRestrictions);
            config.setValidationQuery(configValidationQuery);
            config.setConnectionProperties(configConnectionProperties);

            // query name/SQL pairs come in as configQueryName<N> / configQuery<N> request parameters
            JSONArray queries = new JSONArray();
            ValuesHolder valuesHolder = ValuesHolder.create(AppActionContext.getRequest().getParameterMap());
            Set<String> queryConfigNames = valuesHolder.getFields("configQueryName");
            for (String queryFieldName : queryConfigNames) {
                String queryName = valuesHolder.getValue(queryFieldName);
                // Takes the number after the prefix, so "configQueryName2" gives 2, which is then
                // used to read "configQuery2".
                int index = GeneralUtils.toNumber(queryFieldName.substring("configQueryName".length()));
                String query = valuesHolder.getValue("configQuery" + index);
                // Pairs with blank SQL are dropped even if they have a name.
                if (StringUtils.isNotBlank(query)) {
                    queries.put(new JSONObject()
                            .put("name", StringUtils.isBlank(queryName)? ("Query " + (index + 1)) :queryName)
                            .put("query", query)
                    );
                }
            }
            // With no usable pair the query is stored as an empty string, so hasQuery is false and
            // the config has no queries.
            if (!queries.isEmpty()) {
                config.setQuery(queries.toString());
            } else {
                config.setQuery("");
            }

            // Evicting before the save drops any connection DBConnectionFactory holds under this
            // id.
            if (!config.isNew()) {
                DBConnectionFactory.evict(config.getId());
            }

            storageManager.saveDbConfig(config);
            // A new token is issued only after an admin save.
            GeneralUtils.generateAtlToken();
        }
        return SUCCESS;
    }

}

/*
 * Builds the administrative configuration page and renders it into configHtml. It loads the
 * database, variable and web-service configurations, keeping only the web-service entries the
 * current user owns, and sorts each list by name. Database and web-service entries also get a
 * last-used time from the cache when one is available. It adds the global settings, the limits,
 * the field-type and rule catalogues, and the list of spaces marked by restriction. The Velocity
 * template is rendered before control passes to the parent action's doDefault.
 */
package com.calnetor.confluence.plugins.confiforms.action.config;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.xwork.ParameterSafe;
import com.calnetor.confluence.plugins.confiforms.ConfiFormMacro;
import com.calnetor.confluence.plugins.confiforms.action.BaseUrlAwareConfluenceActionSupport;
import com.calnetor.confluence.plugins.confiforms.action.UserSettingsAction;
import com.calnetor.confluence.plugins.confiforms.integrations.migration.MigrationRoutineService;
import com.calnetor.confluence.plugins.confiforms.model.IFTTTRule;
import com.calnetor.confluence.plugins.confiforms.model.types.ConfiFormFieldRules;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.StorageManager;
import com.calnetor.confluence.plugins.confiforms.service.cache.ConfiFormsCacheManager;
import com.calnetor.confluence.plugins.confiforms.service.settings.ConfiFormsSettingsManager;
import com.calnetor.confluence.plugins.confiforms.util.ComparatorFactory;
import com.calnetor.confluence.plugins.confiforms.util.ConfiFormFieldValuesFormatter;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.Option;
import com.calnetor.confluence.plugins.confiforms.util.PerformanceTrackingVelocityRenderer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class ConfigAction extends BaseUrlAwareConfluenceActionSupport {
    /**
     * The template path is built from the package of ConfiFormMacro with dots turned into slashes,
     * so a package a.b.c gives "a/b/c/config/configContent.vm".
     */
    static final String TEMPLATE_CONFIG_CONTENT = ConfiFormMacro.class.getPackage().getName().replaceAll("\\.", "/") + "/config/configContent.vm";

    protected StorageManager storageManager;
    protected SpaceManager spaceManager;
    ConfiFormsSettingsManager confiFormsSettingsManager;
    /**
     * Optional collaborator; when it is null, no last-used times are filled in.
     */
    private ConfiFormsCacheManager confiFormsCacheManager;

    private String configHtml;
    private boolean invalidToken;
    private String tab;

    public String getConfigHtml() {
        return configHtml;
    }

    public void setStorageManager(StorageManager storageManager) {
        this.storageManager = storageManager;
    }

    public void setConfiFormsSettingsManager(ConfiFormsSettingsManager confiFormsSettingsManager) {
        this.confiFormsSettingsManager = confiFormsSettingsManager;
    }

    public void setConfiFormsCacheManager(ConfiFormsCacheManager confiFormsCacheManager) {
        this.confiFormsCacheManager = confiFormsCacheManager;
    }

    public void setSpaceManager(SpaceManager spaceManager) {
        this.spaceManager = spaceManager;
    }

    @ParameterSafe
    public void setInvalidToken(boolean invalidToken) {
        this.invalidToken = invalidToken;
    }

    @ParameterSafe
    public void setTab(String tab) {
        this.tab = tab;
    }

    public String execute() throws Exception {
        return doDefault();
    }

    @Override
    public String doDefault() throws Exception {
        // A true invalidToken request flag returns ERROR before anything is loaded or rendered.
        if (invalidToken) return ERROR;
        Map<String, Object> context = GeneralUtils.createDefaultVelocityContext();

        List<DBConfig> dbConfigs = storageManager.loadDbConfigs();
        // Sorts in place, so loadDbConfigs must return a mutable list.
        dbConfigs.sort(ComparatorFactory.getComparator("name"));
        context.put("dbConfigs", dbConfigs);
        if (confiFormsCacheManager != null)
            for (DBConfig cfg : dbConfigs) {
                // The cache entry is keyed by the config id and is used only when it parses as a
                // long; for example, "12345" sets 12345, while null or non-numeric text leaves the
                // entry unchanged.
                String date = confiFormsCacheManager.getContents(cfg.getId(), -1);
                if (GeneralUtils.isLongNumber(date))
                    cfg.setLastTimeUsed(GeneralUtils.toLong(date));
            }

        List<VarConfig> vars = storageManager.loadVarConfigs();
        vars.sort(ComparatorFactory.getComparator("name"));
        context.put("vars", vars);

        List<WSConfig> wsConfigs = storageManager.loadWsConfigs(true);
        // Drops, in place, every web-service configuration that UserSettingsAction.isOwner rejects
        // for the current user.
        wsConfigs.removeIf(cfg -> !UserSettingsAction.isOwner(cfg, permissionManager, userAccessor));
        wsConfigs.sort(ComparatorFactory.getComparator("name"));
        context.put("wsConfigs", wsConfigs);
        if (confiFormsCacheManager != null)
            for (WSConfig cfg : wsConfigs) {
                String date = confiFormsCacheManager.getContents(cfg.getId(), -1);
                if (GeneralUtils.isLongNumber(date))
                    cfg.setLastTimeUsed(GeneralUtils.toLong(date));
            }

        context.put("settings", confiFormsSettingsManager.loadSettings());

        String restrictedSpaces = confiFormsSettingsManager.loadRestrictedSpaces();
        context.put("restrictedSpaces", restrictedSpaces);

        context.put("availableSpaces", getSpaces(restrictedSpaces));

        // Choices offered for the record-count settings, with the empty string listed first.
        context.put("records", Arrays.asList("", "1", "5", "10", "20", "50", "100", "200", "500", "1000", "2000"));

        context.put("recsInView", confiFormsSettingsManager.getMaxRecordsInView());
        context.put("maxInsightObjects", confiFormsSettingsManager.getMaxInsightObjectsPerRequest());
        context.put("maxJiraIssues", confiFormsSettingsManager.getMaxIssuesPerRequest());
        context.put("maxAcceptedSize", confiFormsSettingsManager.getMaxAcceptedSize());
        context.put("connectionTimeout", confiFormsSettingsManager.getConnectionTimeout());
        context.put("maxIFTTTsPerAction", confiFormsSettingsManager.getMaxIFTTTsPerAction());
        context.put("maxSpacesCount", confiFormsSettingsManager.getMaxSpacesCount());
        context.put("defaultSender", confiFormsSettingsManager.getDefaultSender());
        context.put("storageEditors", confiFormsSettingsManager.getStorageEditors());
        context.put("defaultFooter", confiFormsSettingsManager.getDefaultFooter());
        context.put("apiToken", confiFormsSettingsManager.getApiToken());

        context.put("activeMigrations", MigrationRoutineService.activeMigrations);
        context.put("baseUrl", GeneralUtils.getBaseUrl());
        // A blank or missing tab parameter opens the "settings" tab.
        context.put("tab", StringUtils.isBlank(tab) ? "settings" : tab);
        context.put("fsm", new ConfiFormFieldValuesFormatter(storageManager.getFormatSettingsManager(), storageManager.getLocaleManager()));
        context.put("availableFieldTypes", RegEntryDef.getAvailableTypes());
        context.put("availableFieldRules", ConfiFormFieldRules.getAvailableRules());
        context.put("availableIFTTTRules", IFTTTRule.getAvailableIFTTTRules());
        // The enabled type and rule lists go to the template as JSON array strings, not as Java
        // collections.
        context.put("enabledFieldTypes", Option.asJSONArray(confiFormsSettingsManager.getEnabledFieldTypes()).toString());
        context.put("enabledIFTTTRules", Option.asJSONArray(confiFormsSettingsManager.getEnabledIFTTTRules()).toString());
        context.put("enabledFieldRules", Option.asJSONArray(confiFormsSettingsManager.getEnabledFieldRules()).toString());
        context.put("availableConfiFormsServers", confiFormsSettingsManager.getAvailableConfiFormsServers());
        context.put("confiServerUrl", confiFormsSettingsManager.getConfiFormsServer());

        // Rendered here so that getConfigHtml already has the markup when the result view produced
        // by super.doDefault reads it.
        configHtml = PerformanceTrackingVelocityRenderer.getRenderedTemplate(TEMPLATE_CONFIG_CONTENT, context);

        return super.doDefault();
    }

    private List<SelectedSpace> getSpaces(String restrictedSpaces) {
        // A null setting gives an empty set, so no space is marked selected; otherwise the value
        // is split on commas, so "A,B" gives {"A", "B"}.
        Set<String> restrictedSpacesSet = restrictedSpaces == null ? new HashSet<>() : new HashSet<>(Arrays.asList(GeneralUtils.splitWithTrim(restrictedSpaces, ",")));
        List<SelectedSpace> spaces = new ArrayList<>();

        @SuppressWarnings("deprecation")
        List<Space> allSpaces = spaceManager.getAllSpaces();
        for (Space space : allSpaces) {
            SelectedSpace selected = new SelectedSpace(space);
            // Membership is an exact, case-sensitive match on the space key.
            selected.setSelected(restrictedSpacesSet.contains(space.getKey()));
            spaces.add(selected);
        }

        return spaces;
    }

    // display class
    public static class SelectedSpace {
        /**
         * The wrapped space; the key and name are read from it each time they are requested.
         */
        private final Space space;
        /**
         * Starts false and is set by getSpaces from the restricted-spaces setting.
         */
        private boolean selected;

        public SelectedSpace(Space space) {
            this.space = space;
        }

        public String getKey() {
            return space.getKey();
        }

        public String getName() {
            return space.getName();
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }
}

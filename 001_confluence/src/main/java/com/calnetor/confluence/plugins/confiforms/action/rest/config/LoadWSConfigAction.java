/*
 * Renders the edit form for a web service connection configuration as HTML, which getReadyHtml
 * then returns. execute loads the config by id and replaces it with an empty WSConfig unless the
 * user is an administrator or an owner. When a new config is opened from user settings by a
 * non-admin, its restrictions are set to the current user. The Velocity context gets the config
 * and the authentication choices built from the application links. When user connections are
 * enabled in the settings, it also gets owner group options and owner lookup data.
 */
package com.calnetor.confluence.plugins.confiforms.action.rest.config;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.xwork.ParameterSafe;
import com.atlassian.xwork.RequireSecurityToken;
import com.calnetor.confluence.plugins.confiforms.ConfiFormMacro;
import com.calnetor.confluence.plugins.confiforms.action.BaseUrlAwareConfluenceActionSupport;
import com.calnetor.confluence.plugins.confiforms.action.UserSettingsAction;
import com.calnetor.confluence.plugins.confiforms.action.config.WSConfig;
import com.calnetor.confluence.plugins.confiforms.action.config.WsAuthOption;
import com.calnetor.confluence.plugins.confiforms.model.UserFromEntry;
import com.calnetor.confluence.plugins.confiforms.model.types.MultiUserSelectRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.AppLinkService;
import com.calnetor.confluence.plugins.confiforms.service.JiraConnectionManager;
import com.calnetor.confluence.plugins.confiforms.service.StorageManager;
import com.calnetor.confluence.plugins.confiforms.service.settings.ConfiFormsSettingsManager;
import com.calnetor.confluence.plugins.confiforms.util.ConfiFormFieldValuesFormatter;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.PerformanceTrackingVelocityRenderer;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Service to load edit WS config page
 *
 */
public class LoadWSConfigAction extends BaseUrlAwareConfluenceActionSupport {

    /**
     * Classpath location of wsconfigEdit.vm, derived from the ConfiFormMacro package with dots
     * replaced by slashes.
     */
    static final String TEMPLATE_WS_CONFIG_EDIT = ConfiFormMacro.class.getPackage().getName().replaceAll("\\.", "/") + "/config/wsconfigEdit.vm";

    protected StorageManager storageManager;

    protected PageManager pageManager;

    JiraConnectionManager jiraConnectionManager;
    ConfiFormsSettingsManager confiFormsSettingsManager;

    protected String id;

    /**
     * resetId turns the shown config into a copy. userSettings marks a request from the user
     * settings page and is passed on to the template.
     */
    private boolean resetId;
    private boolean userSettings;

    protected String readyHtml;

    public void setStorageManager(StorageManager storageManager) {
        this.storageManager = storageManager;
    }

    public void setConfiFormsSettingsManager(ConfiFormsSettingsManager confiFormsSettingsManager) {
        this.confiFormsSettingsManager = confiFormsSettingsManager;
    }

    public void setPageManager(PageManager pageManager) {
        this.pageManager = pageManager;
    }

    public void setJiraConnectionManager(JiraConnectionManager jiraConnectionManager) {
        this.jiraConnectionManager = jiraConnectionManager;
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

    @ParameterSafe
    public void setUserSettings(boolean userSettings) {
        this.userSettings = userSettings;
    }

    @Override
    @RequireSecurityToken(true)
    public String execute() throws Exception {
        WSConfig config = null;

        if (StringUtils.isNotBlank(id)) {
            // The config is loaded for any user, and access is decided afterwards by admin rights
            // or ownership.
            config = storageManager.loadWsConfig(id, true, false);
        }

        boolean hasAdministrativeAccess = MacroUtils.isHasAdministrativeAccess(permissionManager, userAccessor);

        if (config == null) {
            config = new WSConfig();
        } else if (!hasAdministrativeAccess && !UserSettingsAction.isOwner(config, permissionManager, userAccessor)) {
            config = new WSConfig();
        }

        if (config.isNew() && userSettings && !hasAdministrativeAccess) {
            config.setRestrictions(AuthenticatedUserThreadLocal.getUsername());
        }

        Map<String, Object> context = GeneralUtils.createDefaultVelocityContext();
        context.put("config", config);

        // This runs after the config is put into the context, but the context holds the same
        // object, so the cleared id and password and the cloned name still reach the template.
        if (resetId) {
            config.setId(null);
            config.setPassword(null);

            if (StringUtils.isNotBlank(config.getName())) {
                config.setName((GeneralUtils.unnullify(config.getName())) + " cloned");
            }
        }

        context.put("wsAuthOptions", loadAuthOptions(config));

        boolean allowUserConnectionsEnabled = confiFormsSettingsManager.isAllowUserConnectionsEnabled();
        context.put("withOwners", allowUserConnectionsEnabled);

        if (allowUserConnectionsEnabled) {
            List<String> groupsNames = new ArrayList<String>();

            if (!AuthenticatedUserThreadLocal.isAnonymousUser()) {
                // An empty prefix with offset 0 and limit Integer.MAX_VALUE asks for every group
                // name. Anonymous users get an empty list, so only the blank option is rendered.
                Iterable<String> groups = storageManager.getUserManager().findGroupNamesByPrefix("", 0, Integer.MAX_VALUE);
                for (String group : groups) {
                    groupsNames.add(group);
                }
            }
            context.put("securityGroupsHtml", renderSecurityGroupsOptions(groupsNames, config.getOwnerGroups()));

            JSONArray ownersData = new JSONArray();
            String owners = config.getOwners();

            if (StringUtils.isNotBlank(owners)) {
                // Owners are a comma-separated list of usernames. Blank entries are skipped and
                // each name is trimmed, e.g. "a, ,b" yields lookups for a and b only.
                String[] ownersArray = owners.split(",");

                for (String username : ownersArray) {
                    if (StringUtils.isNotBlank(username)) {
                        // loadUserValue yields null when the lookup fails, so userToJSONLookup may
                        // receive the name with a null user.
                        ownersData.put(new JSONObject(MultiUserSelectRegEntryDef.userToJSONLookup(username.trim(), loadUserValue(username.trim()))));
                    }
                }
            }

            context.put("ownersJSON", ownersData.toString());
        }
        context.put("userSettings", userSettings);

        // The template gets a formatter built from the storage manager's format settings and
        // locale.
        context.put("fsm", new ConfiFormFieldValuesFormatter(storageManager.getFormatSettingsManager(), storageManager.getLocaleManager()));

        readyHtml = PerformanceTrackingVelocityRenderer.getRenderedTemplate(TEMPLATE_WS_CONFIG_EDIT, context);
        return SUCCESS;

    }

    /**
     * Builds the owner groups option list: a leading empty option, then one option per group in
     * the given order. Selected groups come from the comma-separated selectedOwnerGroups, trimmed
     * and with blanks dropped. Matching is exact and case-sensitive, so Dev does not select dev.
     * The value attribute goes through xssSafe and the label through escapeXml.
     */
    public String renderSecurityGroupsOptions(List<String> groups, String selectedOwnerGroups) {
        StringBuilder sb = new StringBuilder();

        Set<Object> selectedOwnerGroupsSet = new LinkedHashSet<Object>();
        if (StringUtils.isNotBlank(selectedOwnerGroups)) {
            String[] ownerGroups = selectedOwnerGroups.split(",");
            for (String ownerGroup : ownerGroups) {
                if (StringUtils.isNotBlank(ownerGroup)) {
                    selectedOwnerGroupsSet.add(ownerGroup.trim());
                }
            }
        }

        sb.append("<option value=\"\"></option>");

        for (String group : groups) {
            sb.append("<option ").append(selectedOwnerGroupsSet.contains(group) ? " selected=\"selected\" " : "")
                    .append(" value=\"").append(GeneralUtils.xssSafe(group)).append("\">").append(GeneralUtils.escapeXml(group)).append("</option>");
        }

        return sb.toString();
    }

    /**
     * Returns null for a null, empty or blank name, and also when the lookup throws, so a bad
     * owner name does not abort rendering.
     */
    private UserFromEntry loadUserValue(String value) {
        if (value == null) {
            value = "";
        }

        if (StringUtils.isNotBlank(value)) {
            try {
                return storageManager.lookupUserByUserNameOrUserKey(value.trim(), true);
            } catch (Exception e) {
                return null;
            }
        }

        return null;
    }

    /**
     * The first option, with an empty value, is selected when the config does not use an
     * application link. Each application link adds an option that is selected only when the config
     * uses a link of that exact name. A link with a null name is never selected.
     */
    private List<WsAuthOption> loadAuthOptions(WSConfig config) {
        List<WsAuthOption> authOptions = new ArrayList<WsAuthOption>();

        authOptions.add(WsAuthOption.create("", !config.isApplink(), "Custom authentication"));

        List<AppLinkService> appLinkServices = lookupAllServices();

        for (AppLinkService appLinkService : appLinkServices) {
            authOptions.add(WsAuthOption.create(appLinkService.getName(),
                    config.isApplink() && appLinkService.getName() != null && appLinkService.getName().equals(config.getApplinkName()),
                    "Application link: " + appLinkService.getName()));
        }

        return authOptions;
    }

    /**
     * Wraps each application link, by name, into an AppLinkService with false as the second
     * argument, keeping the order of lookupAllAppLinks.
     */
    private List<AppLinkService> lookupAllServices() {
        List<AppLinkService> appLinkServices = new ArrayList<AppLinkService>();

        Iterable<ApplicationLink> applicationLinks = jiraConnectionManager.lookupAllAppLinks();

        for (ApplicationLink appLink : applicationLinks) {
            appLinkServices.add(new AppLinkService(appLink.getName(), false));
        }

        return appLinkServices;
    }

    protected boolean isAdmin() {
        return MacroUtils.isHasAdministrativeAccess(permissionManager, userAccessor);
    }
}

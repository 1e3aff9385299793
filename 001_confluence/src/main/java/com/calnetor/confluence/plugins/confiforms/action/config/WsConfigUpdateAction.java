/*
 * Saves a web-service configuration from request parameters, either creating a new one or
 * replacing an existing one by id. After the token check, only administrators, or owners of the
 * stored config when user connections are enabled, get past the permission test. The config is
 * rebuilt from scratch from the bound fields and the raw request, so any value not sent is stored
 * as null or false. Owner fields and a user-name prefix are adjusted for non-admin callers before
 * the config is saved and a new token is generated.
 */
package com.calnetor.confluence.plugins.confiforms.action.config;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.xwork.ParameterSafe;
import com.atlassian.xwork.RequireSecurityToken;
import com.calnetor.confluence.plugins.confiforms.action.UserSettingsAction;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

public class WsConfigUpdateAction extends ConfigAction {
  private String configId;
  private String configName;
  private String configConnectionUrl;
  private String configAppLink;
  private String configUsername;
  private String configPassword;
  private String configHeaders;
  private String configHost;
  private String configDomain;
  private String configRestrictions;
  private String configEditRestrictions;
  private String configOwners;
  private String configOwnerGroups;
  /**
   * When true, doDefault returns "successUser" instead of "success", which chooses the
   * user-settings result over the admin one.
   */
  private boolean userSettings;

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

  public String getConfigHeaders() {
      return configHeaders;
  }

  @ParameterSafe
  public void setConfigHeaders(String configHeaders) {
      this.configHeaders = configHeaders;
  }

  public String getConfigRestrictions() {
    return configRestrictions;
  }

  @ParameterSafe
  public void setConfigRestrictions(String configRestrictions) {
    this.configRestrictions = configRestrictions;
  }

  public String getConfigHost() {
    return configHost;
  }

  @ParameterSafe
  public void setConfigHost(String configHost) {
    this.configHost = configHost;
  }

  public String getConfigDomain() {
    return configDomain;
  }

  @ParameterSafe
  public void setConfigDomain(String configDomain) {
    this.configDomain = configDomain;
  }

  public String getConfigAppLink() {
    return configAppLink;
  }

  @ParameterSafe
  public void setConfigAppLink(String configAppLink) {
    this.configAppLink = configAppLink;
  }

  public String getConfigOwners() {
    return configOwners;
  }

  @ParameterSafe
  public void setConfigOwners(String configOwners) {
    this.configOwners = configOwners;
  }

  public String getConfigOwnerGroups() {
    return configOwnerGroups;
  }

  @ParameterSafe
  public void setConfigOwnerGroups(String configOwnerGroups) {
    this.configOwnerGroups = configOwnerGroups;
  }

  @ParameterSafe
  public void setUserSettings(boolean userSettings) {
      this.userSettings = userSettings;
  }

  @ParameterSafe
  public void setConfigEditRestrictions(String configEditRestrictions) {
    this.configEditRestrictions = configEditRestrictions;
  }

  public String getConfigEditRestrictions() {
    return configEditRestrictions;
  }

  @Override
  @RequireSecurityToken(true)
  public String doDefault() {
    if (!GeneralUtils.isAtlTokenValid()) {
      return "error";
    }

    boolean allowUserConnections = confiFormsSettingsManager.isAllowUserConnectionsEnabled();
    // This is computed once and reused for the permission test, the owner defaulting and the name
    // prefixing below.
    boolean isAdmin = MacroUtils.isHasAdministrativeAccess(permissionManager, userAccessor);
    String userName = AuthenticatedUserThreadLocal.getUsername();
    if (isAdmin
            || (allowUserConnections && UserSettingsAction.isOwner(storageManager.loadWsConfig(configId), permissionManager, userAccessor))) {
      // A fresh object is built rather than an edit of the loaded one, so selected is false and
      // lastTimeUsed is 0 on what gets saved.
      WSConfig conf = new WSConfig();
      conf.setId(configId);
      conf.setConnectionUrl(configConnectionUrl);
      conf.setName(configName);
      conf.setPassword(configPassword);
      conf.setUsername(configUsername);
      conf.setRestrictions(configRestrictions);
      conf.setEditRestrictions(configEditRestrictions);
      conf.setHeaders(configHeaders);
      conf.setHost(configHost);
      conf.setDomain(configDomain);
      conf.setApplinkName(configAppLink);
      HttpServletRequest request = GeneralUtils.getRequest();
      // This is read straight from the request instead of through a setter. The checkbox value
      // "on" and the text "true" in any letter case both count as true, and a missing parameter
      // counts as false.
      final boolean configFallbackForJira = "on".equals(request.getParameter("configFallbackForJira")) || Boolean.parseBoolean(request.getParameter("configFallbackForJira"));
      conf.setFallbackForJira(configFallbackForJira);
      // Owner fields are set only when user connections are enabled; otherwise they stay null in
      // the saved config.
      if (allowUserConnections) {
          conf.setOwners(configOwners);
          conf.setOwnerGroups(configOwnerGroups);
        // When a non-admin caller gives neither owners nor owner groups, the caller's user name is
        // stored as the owner.
        if (!conf.hasOwners() && !isAdmin) {
            if (StringUtils.isNotBlank(configOwnerGroups)) {
                if (!UserSettingsAction.isOwner(conf, permissionManager, userAccessor)) {
                    conf.setOwners(userName);
                }
            } else {
                conf.setOwners(userName);
            }
        }
      }
     // Names of new configs created by non-admins get the prefix "user - ", unless they already
     // start with it. For example, user "ann" saving "Orders" stores "ann - Orders", and saving
     // "ann - Orders" leaves it unchanged. getName never returns null, so an empty name becomes
     // "ann - ".
     if(!isAdmin && conf.isNew() && !StringUtils.startsWith(GeneralUtils.unnullify(conf.getName()), userName + " - ")) {
        conf.setName(userName + " - " + conf.getName());
    }
      // The token is regenerated only after a successful save; a denied request falls through to
      // the same success result without saving anything.
      storageManager.saveWsConfig(conf);
      GeneralUtils.generateAtlToken();
    }
    return userSettings ? "successUser" : "success";
  }
}

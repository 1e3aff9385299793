/*
 * Deletes a stored web-service configuration once the request token is valid and the caller has
 * permission. A new token is generated after each deletion, and the userSettings flag chooses
 * which success result is returned.
 */
package com.calnetor.confluence.plugins.confiforms.action.config;

import com.atlassian.xwork.ParameterSafe;
import com.atlassian.xwork.RequireSecurityToken;
import com.calnetor.confluence.plugins.confiforms.action.UserSettingsAction;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;

public class WsConfigRemoveAction extends DbConfigUpdateAction {
  private boolean userSettings;

  @ParameterSafe
  public void setUserSettings(boolean userSettings) {
      this.userSettings = userSettings;
  }

  @Override
  @RequireSecurityToken(true)
  public String doDefault() {
    if (!GeneralUtils.isAtlTokenValid()) {
      return "error";
    }

    boolean allowUserConnections = confiFormsSettingsManager.isAllowUserConnectionsEnabled();
    String id = getConfigId();
    // Administrators may delete any config. Other users may delete one only when user connections
    // are enabled and they own the stored config; short-circuit evaluation means the config is
    // loaded only in that case.
    if (MacroUtils.isHasAdministrativeAccess(permissionManager, userAccessor)
            || (allowUserConnections && UserSettingsAction.isOwner(storageManager.loadWsConfig(id), permissionManager, userAccessor))) {
      storageManager.removeWsConfig(id);
      GeneralUtils.generateAtlToken();
    }
    return userSettings ? "successUser": "success";
  }


}

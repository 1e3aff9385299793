/*
 * Handles a request to delete a stored database config: a bad token gives ERROR, and an admin's
 * request drops any cached connection for the config and then removes it. Users without admin
 * access get SUCCESS and nothing changes.
 */
package com.calnetor.confluence.plugins.confiforms.action.config;

import com.atlassian.xwork.RequireSecurityToken;
import com.calnetor.confluence.plugins.confiforms.service.db.DBConnectionFactory;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;

public class DbConfigRemoveAction extends DbConfigUpdateAction {

    @Override
    @RequireSecurityToken(true)
    public String doDefault() {
        if (!GeneralUtils.isAtlTokenValid()) {
            return ERROR;
        }
        if (MacroUtils.isHasAdministrativeAccess(permissionManager, userAccessor)) {
            // The config is loaded first so the connection cache is evicted by the stored id;
            // removal is still attempted when nothing is loaded.
            DBConfig config = storageManager.loadDbConfig(getConfigId());
            if (config != null) {
                DBConnectionFactory.evict(config.getId());
            }
            storageManager.removeDbConfig(getConfigId());
            // A fresh token is issued only after an admin removal.
            GeneralUtils.generateAtlToken();
        }
        return SUCCESS;
    }

}

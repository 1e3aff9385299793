/*
 * Handles a request to delete a stored variable by id. It returns ERROR on a bad token, and
 * otherwise returns SUCCESS whether or not anything was removed.
 */
package com.calnetor.confluence.plugins.confiforms.action.config;

import com.atlassian.xwork.ParameterSafe;
import com.atlassian.xwork.RequireSecurityToken;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;

import org.apache.commons.lang.StringUtils;

public class VarsConfigRemoveAction extends ConfigAction {

    private String varId;

    public String getVarId() {
        return varId;
    }

    @ParameterSafe
    public void setVarId(String varId) {
        this.varId = varId;
    }

    @Override
    @RequireSecurityToken(true)
    public String doDefault() {
        if (!GeneralUtils.isAtlTokenValid()) {
            return ERROR;
        }
        // Removal needs both admin access and a non-blank varId; a new token is issued only when
        // removal runs.
        if (MacroUtils.isHasAdministrativeAccess(permissionManager, userAccessor) && StringUtils.isNotBlank(getVarId())) {
            storageManager.removeVarConfig(getVarId());
            GeneralUtils.generateAtlToken();
        }
        return SUCCESS;
    }

}

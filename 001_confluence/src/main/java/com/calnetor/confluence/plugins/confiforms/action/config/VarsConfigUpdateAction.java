/*
 * Takes a form post for a variable, copies the bound fields into a new VarConfig and saves it. The
 * save happens only for an admin and a non-blank name; otherwise it returns SUCCESS without
 * changes, and a bad token gives ERROR.
 */
package com.calnetor.confluence.plugins.confiforms.action.config;

import com.atlassian.xwork.ParameterSafe;
import com.atlassian.xwork.RequireSecurityToken;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;

import org.apache.commons.lang.StringUtils;

public class VarsConfigUpdateAction extends ConfigAction {

    private String varId;
    private String varName;
    private String varValue;
    /**
     * Stays false unless the request sets it, so an omitted flag saves the variable as not secret.
     */
    private boolean secret;
    private String varRestrictions;

    public String getVarId() {
        return varId;
    }

    @ParameterSafe
    public void setVarId(String varId) {
        this.varId = varId;
    }

    public String getVarName() {
        return varName;
    }

    @ParameterSafe
    public void setVarName(String varName) {
        this.varName = varName;
    }

    public String getVarValue() {
        return varValue;
    }

    @ParameterSafe
    public void setVarValue(String varValue) {
        this.varValue = varValue;
    }

    public boolean isSecret() {
        return secret;
    }

    @ParameterSafe
    public void setSecret(boolean secret) {
        this.secret = secret;
    }

    public String getVarRestrictions() {
        return varRestrictions;
    }

    @ParameterSafe
    public void setVarRestrictions(String varRestrictions) {
        this.varRestrictions = varRestrictions;
    }

    @Override
    @RequireSecurityToken(true)
    public String doDefault() {
        if (!GeneralUtils.isAtlTokenValid()) {
            return ERROR;
        }
        if (MacroUtils.isHasAdministrativeAccess(permissionManager, userAccessor)) {
            // A blank name skips the save and leaves the token unchanged.
            if (StringUtils.isNotBlank(varName)) {
                final VarConfig config = new VarConfig();
                // A blank varId makes a new variable according to VarConfig.isNew.
                config.setId(varId);
                config.setName(varName);
                config.setVariableValue(varValue);
                config.setSecret(secret);
                config.setRestrictions(varRestrictions);
                storageManager.saveVarConfig(config);
                GeneralUtils.generateAtlToken();
            }
        }
        return SUCCESS;
    }

}

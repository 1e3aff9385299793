/*
 * Validation-only endpoint. execute runs the inherited save flow with locking turned off and
 * getValidateOnly returning true. It then returns the action errors and the record id, empty when
 * there is no record, as JSON, and clears the session errors.
 */
package com.calnetor.confluence.plugins.confiforms.action;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.calnetor.confluence.plugins.confiforms.util.AppActionContext;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

@UnrestrictedAccess
public class ValidateAction extends SaveAction {

    @Override
    public String execute() throws Exception {
        
        ConfiLogger.log("Executing 'validate.action' with params: " + GeneralUtils.dumpParameters(GeneralUtils.getRequest()) 
            + " by user = " + AuthenticatedUserThreadLocal.getUsername());
        
        // setNoLock has to come before super.execute to apply to that run.
        super.setNoLock();
        super.execute();
        readyHtml = new JSONObject()
            .put("errors", validationAwareSupport.getActionErrors())
            .put("id", getRegEntryId())
            .toString();
        clearActionErrorsInSession();
        // Passing force=true overwrites any Content-Type left by the save flow, so this response
        // is always sent as JSON.
        setHeaders(true);
        return SUCCESS;
    }

    private String getRegEntryId() {
        return getRegEntry() == null ? "" : getRegEntry().getId();
    }
    
    protected void setHeaders(boolean force) {
        HttpServletResponse response = AppActionContext.getResponse();
        if (response != null && (force || !response.containsHeader("Content-Type"))) {
            response.setHeader("Content-Type", "application/json");
            response.setHeader("Content-Disposition", "inline");
        }
    }

    @Override
    protected boolean getValidateOnly() {
        return true;
    }

}

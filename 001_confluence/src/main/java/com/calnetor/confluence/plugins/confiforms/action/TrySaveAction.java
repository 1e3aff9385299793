/*
 * Runs the inherited SaveAction flow and reports its outcome as JSON in readyHtml. The report
 * holds the action errors, fields, field errors, executed rules, duplicate messages, warnings and
 * record id. execute always returns SUCCESS, so the caller has to read any failure from the JSON.
 */
package com.calnetor.confluence.plugins.confiforms.action;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.calnetor.confluence.plugins.confiforms.model.IFTTTRule;
import com.calnetor.confluence.plugins.confiforms.util.AppActionContext;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

@UnrestrictedAccess
public class TrySaveAction extends SaveAction {

    @Override
    public String execute() throws Exception {
        
        ConfiLogger.log("Executing 'trysave.action' with params: " + GeneralUtils.dumpParameters(GeneralUtils.getRequest()) 
            + " by user = " + AuthenticatedUserThreadLocal.getUsername()
            + " is validate only?: " + getValidateOnly());
        try {
            // phase I. Submitting
            super.execute();
            List<IFTTTRule> executedRules = new ArrayList<>();
            // savedEvent is null when nothing was saved, which gives an empty executedRules array.
            if (savedEvent != null) {
                executedRules.addAll(savedEvent.getExecutedRules());
            }
            // phase II. Formulate report
            readyHtml = new JSONObject()
                .put("errors", validationAwareSupport.getActionErrors())
                .put("fields", fields)
                .put("fieldsWithError", fieldsWithError)
                .put("fieldErrors", reportFieldErrors ? validationAwareSupport.getFieldErrors() : Collections.emptyMap())
                .put("executedRules", executedRules)
                .put("duplicateMessages", duplicateMessages)
                .put("warnings", getWarnings())
                .put("id", getRegEntryId()).toString();
            
            // Session warnings are cleared only when there were errors, while session errors are
            // cleared on every call.
            if (hasErrors()) {
                clearActionWarningsInSession();
            }
            clearActionErrorsInSession();
            setHeaders();
            return SUCCESS;
        } finally {
            ConfiLogger.log("Finished processing 'trysave.action'");
        }
    }

    /**
     * Returns an empty string when there is no record, so the "id" key is always present in the
     * JSON.
     */
    private String getRegEntryId() {
        return getRegEntry() == null ? "" : getRegEntry().getId();
    }
    
    /**
     * Unlike the other setHeaders variants, this one overwrites any Content-Type that is already
     * set.
     */
    protected void setHeaders() {
        HttpServletResponse response = AppActionContext.getResponse();
        if (response != null) {
            response.setHeader("Content-Type", "text/plain");
            response.setHeader("Content-Disposition", "inline");
        }
    }

    @Override
    protected boolean getValidateOnly() {
        return false;
    }

    public boolean isViewPermissionRequired() {
        return false;
    }

    public boolean isPermitted() {
        return true;
    }
    
}

/*
 * Accepts form values as request parameters or as a POST body, runs the inherited
 * validate-and-save flow and replies with JSON. A non-blank POST body is turned into parameter
 * arrays by RegEntryMapper and merged over the request parameters; a mapping error is returned as
 * the reply text. The overrides force a real save rather than validation only, with context
 * variables applied, the multipart check skipped and locking on.
 */
package com.calnetor.confluence.plugins.confiforms.action.rest;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.calnetor.confluence.plugins.confiforms.action.ValidateAction;
import com.calnetor.confluence.plugins.confiforms.model.RegEntryMapper;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

@UnrestrictedAccess
public class SaveOrUpdateAction extends ValidateAction {

    @Override
    public String execute() throws Exception {
        final HttpServletRequest request = GeneralUtils.getRequest();
        Map parameters = getParameters();

        ConfiLogger.log("Executing 'save-or-update.action' with params: " +
                GeneralUtils.dumpParameters(request) + " by user = " + AuthenticatedUserThreadLocal.getUsername());

        if (request != null) {
            // The body is read only for POST; a blank body leaves the request parameters as they
            // are.
            String mappingContents = "post".equalsIgnoreCase(request.getMethod()) ? IOUtils.toString(request.getInputStream(), StandardCharsets.UTF_8) : null;
            if (StringUtils.isNotBlank(mappingContents)) {
                try {
                    Map<String, String[]> params = RegEntryMapper.create(mappingContents);
                    // putAll lets body values replace request parameters of the same name.
                    parameters.putAll(params);
                } catch (IllegalArgumentException e) {
                    readyHtml = e.getMessage();
                    setHeaders(false);
                    return "success";
                }
            }
        }
        // "f" works as a short alias for registrationFormName, and an explicit
        // registrationFormName takes precedence.
        if (parameters.containsKey("f") && !parameters.containsKey("registrationFormName")) {
            parameters.put("registrationFormName", parameters.get("f"));
        }
        // _skipIfParamIsEmpty=true switches the inherited save into inline-edit mode.
        if (Boolean.parseBoolean(getParameterValue("_skipIfParamIsEmpty"))) {
            parameters.put("inlineEdit", new String[] { "true" });
        }

        tryTranformMultiSelectValues(false);
        setAPICall(true);
        // The return value is ignored; the outcome is read from the action errors and the saved
        // entry.
        super.execute();

        // E.g. a clean save gives {"errors":[],"status":"success","id":"<entry id>"}; with no
        // entry the id is an empty string.
        readyHtml = new JSONObject().put("errors", validationAwareSupport.getActionErrors())
                .put("status", validationAwareSupport.getActionErrors().isEmpty() ? "success" : "error")
                .put("id", getRegEntryId())
                .toString();
        // Session errors and messages are cleared once they have been copied into the reply.
        clearActionErrorsInSession();
        clearActionMessagesInSession();
        setHeaders(true);
        return "success";
    }

    private String getRegEntryId() {
        return getRegEntry() == null ? "" : getRegEntry().getId();
    }

    @Override
    protected boolean getValidateOnly() {
        return false;
    }

    @Override
    protected boolean applyContextVars() {
        return true;
    }

    @Override
    protected boolean getNoCheckForMultipart() {
        return true;
    }

    @Override
    protected boolean isUseLock() {
        return true;
    }
}

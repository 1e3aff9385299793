/*
 * Saves a single administrative setting, named by "parameter", with the value in "paramState". A
 * request first passes an XSRF token check, then may have several paramState values joined into
 * one string. Only a user with administrative access can save, and only when the parameter is
 * known to the settings manager. Saving the parallel-loading or physical-delete settings also
 * pushes the new state into the storage manager. A new token is generated after each save.
 */
package com.calnetor.confluence.plugins.confiforms.action.config;

import com.atlassian.xwork.ParameterSafe;
import com.calnetor.confluence.plugins.confiforms.action.BaseUrlAwareConfluenceActionSupport;
import com.calnetor.confluence.plugins.confiforms.service.StorageManager;
import com.calnetor.confluence.plugins.confiforms.service.settings.ConfiFormsSettingsManager;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

public class ConfiFormsSettingsAction extends BaseUrlAwareConfluenceActionSupport {

    ConfiFormsSettingsManager confiFormsSettingsManager;
    StorageManager storageManager;

    private String parameter;
    private String paramState;
    private boolean skipTokenCheck = false;

    @ParameterSafe
    public void setParameter(String parameter) {
        this.parameter = parameter;
    }

    @ParameterSafe
    public void setParamState(String paramState) {
        this.paramState = paramState;
    }

    /**
     * Array overload for multi-valued binding; a null array leaves the current paramState as it
     * was.
     */
    @ParameterSafe
    public void setParamState(String[] paramState) {
        if (paramState != null) {
            setParameterStateFromArray(paramState);
        }
    }

    @ParameterSafe
    public void setSkipTokenCheck(boolean skipTokenCheck) {
        this.skipTokenCheck = skipTokenCheck;
    }

    public void setConfiFormsSettingsManager(ConfiFormsSettingsManager confiFormsSettingsManager) {
        this.confiFormsSettingsManager = confiFormsSettingsManager;
    }

    public void setStorageManager(StorageManager storageManager) {
        this.storageManager = storageManager;
    }

    @Override
    public String doDefault() throws Exception {
        return execute();
    }

    public String execute() throws Exception {
        HttpServletRequest request = GeneralUtils.getRequest();
        // The skip flag counts only when it did not come from the client: if the request itself
        // carries "skipTokenCheck", the token is still checked. For example, skipTokenCheck=true
        // sent by the client gives skipRequestedByClient=true, so an invalid token still returns
        // ERROR.
        boolean skipRequestedByClient = request != null && request.getParameter("skipTokenCheck") != null;
        if ((!skipTokenCheck || skipRequestedByClient) && !GeneralUtils.isAtlTokenValid()) {
            return ERROR;
        }
        // With two or more raw values, they are joined again from the request, replacing whatever
        // the setters bound; a single value keeps its bound form.
        if (request != null && request.getParameterValues("paramState") != null && request.getParameterValues("paramState").length > 1) {
            setParameterStateFromArray(request.getParameterValues("paramState"));
        }
        // Users without administrative access fall through to SUCCESS with nothing saved.
        if (MacroUtils.isHasAdministrativeAccess(permissionManager, userAccessor)) {
            if (StringUtils.isNotBlank(parameter) && confiFormsSettingsManager.isKnownParameter(parameter)) {
                // The literal text "null" is stored as an empty string.
                if ("null".equals(paramState)) {
                    paramState = "";
                }
                confiFormsSettingsManager.saveSettings(parameter, paramState);

                // The short parameter name is expanded to its full key before it is compared with
                // the settings-manager constants.
                if (ConfiFormsSettingsManager.parallelLoadingEnabled.equals(ConfiFormsSettingsManager.toFullParameter(parameter))) {
                    storageManager.setParallelLoadingState(confiFormsSettingsManager.isParallelLoadingEnabled());
                }
                if (ConfiFormsSettingsManager.actualDeleteSupportEnabled.equals(ConfiFormsSettingsManager.toFullParameter(parameter))) {
                    storageManager.setPhysicalDeletionsEnabled(confiFormsSettingsManager.isActualDeleteSupportEnabled());
                }
                GeneralUtils.generateAtlToken();
            }
        }

        return SUCCESS;
    }

    /**
     * Joins the non-null values with ", ", so ["a", null, "b"] gives "a, b" and an empty array
     * gives "".
     */
    private void setParameterStateFromArray(String[] parameterValues) {
        StringBuilder builder = new StringBuilder();
        for (String s : parameterValues) {
            if (s != null) {
                if (builder.length() > 0) {
                    builder.append(", ");
                }
                builder.append(s);
            }
        }
        paramState = builder.toString();
    }
}

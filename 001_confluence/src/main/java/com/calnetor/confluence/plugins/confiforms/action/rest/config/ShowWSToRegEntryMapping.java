/*
 * Exposes a web-service configuration as form-entry JSON: execute loads the WSConfig named by the
 * inherited id, checks that the caller may use it, queries the service, and turns each returned
 * row into an entry. The root and fieldId parameters become a WSMapping that shapes how each row
 * is read and serialised. Every outcome, errors included, is written to readyHtml and returns
 * SUCCESS. The response Content-Type is plain text for messages and JSON only when the mapping
 * succeeds.
 */
package com.calnetor.confluence.plugins.confiforms.action.rest.config;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.xwork.ParameterSafe;
import com.calnetor.confluence.plugins.confiforms.action.BaseAction;
import com.calnetor.confluence.plugins.confiforms.action.config.WSConfig;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.WsBackedRegEntry;
import com.calnetor.confluence.plugins.confiforms.service.ValueFinder;
import com.calnetor.confluence.plugins.confiforms.service.db.JSONResult;
import com.calnetor.confluence.plugins.confiforms.service.db.WSMapping;
import com.calnetor.confluence.plugins.confiforms.util.AppActionContext;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.util.Collections;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("serial")
public class ShowWSToRegEntryMapping extends LoadWSConfigAction {
    /**
     * Request parameters: the service URL to query, plus the root and field id that feed
     * createMapping and asJSON.
     */
    private String serviceUrl;
    private String root;
    private String fieldId;

    @ParameterSafe
    public void setServiceUrl(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    @ParameterSafe
    public void setRoot(String root) {
        this.root = root;
    }

    @ParameterSafe
    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    @Override
    public String execute() throws Exception {
        JSONResult jsonResult = null;
        try {
            if (StringUtils.isNotBlank(id) ) {
                WSConfig config = storageManager.loadWsConfig(id);
                if (config != null) {
                    // Admins always pass; other users must not be anonymous and must match the
                    // edit restrictions when the config has any, or else its general restrictions.
                    if (isAdmin()
                        || ((config.hasEditRestrictions() ? BaseAction.hasAccessToConfig(config.getEditRestrictionsSet(), userAccessor,
                                AuthenticatedUserThreadLocal.getUsername()) : BaseAction.hasAccessToConfig(config.getRestrictionsSet(),
                                userAccessor, AuthenticatedUserThreadLocal.getUsername())) && !(AuthenticatedUserThreadLocal
                                .isAnonymousUser()))) {
                        // Configurations whose connection URL holds an entry reference are refused
                        // here, with a plain-text message.
                        if (ValueFinder.hasEntryRef(config.getConnectionUrl()) || ValueFinder.hasEntryRef(config.getConnectionUrl())) {
                            readyHtml = "Showing mapping for proxy enabled configurations is not supported";
                            setHeaders("text");
                            return SUCCESS;
                        }
                        UserServiceContext userServiceContext = getUserServiceContext();
                        // A blank URL is normalised to "" so context-variable substitution always
                        // gets a non-null string; it is resolved against an empty RegEntry and the
                        // current user.
                        if (StringUtils.isBlank(serviceUrl)) {
                            serviceUrl = "";
                        }
                        serviceUrl = ValueFinder.applyContextDataVars(serviceUrl, new RegEntry(), AuthenticatedUserThreadLocal.get(),
                                Collections.<String> emptyList(), false, false, userServiceContext, true);
                        jsonResult = storageManager.queryWebService(config.getId(), serviceUrl, userServiceContext, null, true);
                        WSMapping m = createMapping(root, fieldId);
                        JSONArray result = new JSONArray();
                        // Record ids are assigned 1, 2, 3 and so on in row order, so they are only
                        // stable for the same response.
                        int i = 0;
                        for (JSONObject jo : jsonResult.getRows()) {
                            RegEntry wsRegEntry = RegEntry.createFromJson(jo, m);
                            // Rows without a "label" field get one copied from the value at field
                            // index 1.
                            if (!wsRegEntry.hasField("label")) {
                                wsRegEntry.addFieldValue("label", wsRegEntry.getFieldValueByIndex(1));
                            }
                            i++;
                            wsRegEntry.setRecordId(i);
                            wsRegEntry.setCreated(System.currentTimeMillis());
                            // The cast relies on createFromJson returning a WsBackedRegEntry; any
                            // other type throws here and lands in the catch below.
                            result.put(((WsBackedRegEntry) wsRegEntry).asJSON(root));
                        }
                        readyHtml = result.toString();
                    } else {
                        readyHtml = "You must have Confluence administrator permissions or have access to this configuration to use this service";
                        setHeaders("text");
                        return SUCCESS;
                    }
                } else {
                    readyHtml = "Configuration was not found. Configuration id is incorrect";
                    setHeaders("text");
                    return SUCCESS;
                }
            } else {
                readyHtml = "Configuration was not found";
                setHeaders("text");
                return SUCCESS;
            }
            // Only reached on the success path, since every refusal branch has already returned
            // with a text header.
            setHeaders("application/json;charset=utf-8");
        } catch (Throwable e) {
            // The raw service response is appended, passed through xssSafe, only when the query
            // itself returned before the failure.
            readyHtml = "Could not create mappings, as the request has resulted in an error. "
                    + (StringUtils.isBlank(e.getMessage()) ? "" : e.getMessage()) + (jsonResult != null ? " Response: " + GeneralUtils.xssSafe(jsonResult.getRAWResponse()) : "")
                    + " Please see Confluence server logs for the detailed information";
            setHeaders("text");
            ConfiLogger.log("Web-service connection mappings creation has failed.", e);
        }
        return SUCCESS;
    }

    /**
     * Returns null when both parts are blank; otherwise joins them as "root|fieldId|", so root
     * "items" with no field id gives "items||".
     */
    private WSMapping createMapping(String root, String fieldId) {
        if (StringUtils.isBlank(root) && StringUtils.isBlank(fieldId)) {
            return null;
        }
        return WSMapping.create(GeneralUtils.unnullify(root) + "|" + GeneralUtils.unnullify(fieldId) + "|");
    }

    protected void setHeaders(String type) {
        // Without a current response, for example outside a request, headers are silently skipped.
        HttpServletResponse response = AppActionContext.getResponse();
        if (response != null) {
            response.setHeader("Content-Type", type);
            response.setHeader("Content-Disposition", "inline");
        }
    }

    public UserServiceContext getUserServiceContext() {
        // Only the page and storage managers are supplied; all other collaborators are null.
        return new UserServiceContext(null, pageManager, storageManager, null, null, null, null, null, null, null, null);
    }
}

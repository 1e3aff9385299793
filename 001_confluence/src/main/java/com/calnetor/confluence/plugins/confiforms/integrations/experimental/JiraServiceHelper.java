/*
 * Fetches Jira issue-type and field-configuration metadata over paged REST calls and flattens the
 * pages into one result. getIssueTypesMap builds a project-specific createmeta URL, fills in
 * context variables and queries it through a stored web-service config with caching.
 * queryFieldConfiguration resolves the same timeout and config, then falls back to a direct
 * application-link GET when no config is loaded. Both loaders call themselves once per page,
 * adding each page to an accumulator the caller owns (a map or a JSON array) and advancing startAt
 * by the server's maxResults. Paging stops when total is reached, when the run cap is hit, or when
 * a response is not a JSON object.
 */
package com.calnetor.confluence.plugins.confiforms.integrations.experimental;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.sal.api.net.Request;
import com.calnetor.confluence.plugins.confiforms.action.config.WSConfig;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.service.JiraConnectionManager;
import com.calnetor.confluence.plugins.confiforms.service.ValueFinder;
import com.calnetor.confluence.plugins.confiforms.service.cache.ConfiFormsCacheManager;
import com.calnetor.confluence.plugins.confiforms.service.db.JSONResult;
import com.calnetor.confluence.plugins.confiforms.service.db.RequestCacheableWSConnector;
import com.calnetor.confluence.plugins.confiforms.service.settings.ConfiFormsSettingsManager;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class JiraServiceHelper {
    /**
     * Page size requested on each call; the offset step uses the maxResults value the server
     * returns, not this constant.
     */
    private final static int MAX_RESULTS = 200;
    /**
     * Caps follow-up requests: run starts at 0 and recursion happens only while run < 20, so at
     * most 21 requests are sent per lookup.
     */
    private final static int MAX_RUNS = 20;
    /**
     * Returns issue-type name mapped to id across all pages; if two entries share a name, the
     * later put overwrites the earlier id. No request is sent when wsConfigId is blank or loads no
     * config.
     */
    public static Map<String, String> getIssueTypesMap(UserServiceContext userServiceContext, String wsConfigId, String projectKey) throws Exception {
        Map<String, String> issueTypesMap = new HashMap<>();
        loadIssueTypes(userServiceContext, issueTypesMap, wsConfigId, projectKey, 0, 0);

        ConfiLogger.log("Found " + issueTypesMap.size() + " issue types for the project = '" + projectKey+"'");

        return issueTypesMap;
    }

    private static void loadIssueTypes(
            UserServiceContext userServiceContext,
            Map<String, String> issueTypesMap,
            String wsConfigId,
            String projectKey,
            int startAt,
            int run
    ) throws Exception
    {
        // The project key is URL-encoded before paging is added, e.g. startAt 200 yields
        // ".../issuetypes?maxResults=200&startAt=200".
        String serviceUrl =  "/rest/api/2/issue/createmeta/"+ GeneralUtils.urlEncode(projectKey)+"/issuetypes?maxResults="+MAX_RESULTS+"&startAt="+startAt;
        // Context variables are substituted into the already-encoded URL, using a fresh RegEntry
        // copy bound to the context and the current thread's user.
        serviceUrl = ValueFinder.applyContextDataVars(
                serviceUrl,
                ValueFinder.createCopyWithContext(new RegEntry(), userServiceContext),
                AuthenticatedUserThreadLocal.get(),
                new ArrayList<>(),
                false,
                true,
                userServiceContext
        );

        JiraConnectionManager jiraConnectionManager = userServiceContext.getJiraConnectionManager();
        ConfiFormsCacheManager confiFormsCacheManager = userServiceContext.getStorageManager().getConfiFormsCacheManager();
        ConfiFormsSettingsManager confiFormsSettingsManager = userServiceContext.getStorageManager().getConfiFormsSettingsManager();

        // The setting is in seconds and is converted to milliseconds; without a settings manager
        // the timeout is 30000 ms.
        int timeout = (confiFormsSettingsManager != null ? confiFormsSettingsManager.getConnectionTimeout() * 1000 : 30000);

        WSConfig wsConfig =  (StringUtils.isBlank(wsConfigId) ? null : userServiceContext.getStorageManager().loadWsConfig(wsConfigId));
        JSONResult jsonResult = wsConfig == null ? JSONResult.createEmpty() : RequestCacheableWSConnector.query(wsConfig, serviceUrl, jiraConnectionManager, confiFormsCacheManager, timeout);

        // Both checks must pass, so a JSON array or non-JSON reply ends the lookup with whatever
        // earlier pages collected.
        if (jsonResult.isJSON() && GeneralUtils.isJSONObject(jsonResult.getRAW())) {

            JSONObject issueTypesJO = (JSONObject) jsonResult.getAsJSON();
            // The issue-type list may come under "issueTypes" or "values"; both are read the same
            // way, and both are used if both are present.
            if (issueTypesJO.has("issueTypes")) {
                JSONArray issueTypes = issueTypesJO.getJSONArray("issueTypes");
                for (int i = 0; i < issueTypes.length(); i++) {
                    JSONObject issueType = issueTypes.getJSONObject(i);
                    // getString throws if an entry lacks "name" or "id", which aborts the whole
                    // lookup.
                    issueTypesMap.put(issueType.getString("name"), issueType.getString("id"));
                }
            }
            if (issueTypesJO.has("values")) {
                JSONArray issueTypes = issueTypesJO.getJSONArray("values");
                for (int i = 0; i < issueTypes.length(); i++) {
                    JSONObject issueType = issueTypes.getJSONObject(i);
                    issueTypesMap.put(issueType.getString("name"), issueType.getString("id"));
                }
            }

            // Fetch the next page, limited to MAX_RUNS additional requests
            if (run < MAX_RUNS && issueTypesJO.has("maxResults") && issueTypesJO.has("total")) {
                int maxResults = issueTypesJO.getInt("maxResults");
                int total = issueTypesJO.getInt("total");
                // Example: startAt 0, server maxResults 50, total 120 gives requests at 0, 50 and
                // 100; the next offset, 150, is not below 120, so paging stops.
                startAt = startAt + maxResults;

                if (startAt < total) {
                    run++;
                    loadIssueTypes(userServiceContext, issueTypesMap, wsConfigId, projectKey, startAt, run);
                }
            }
        }
    }


    /**
     * Resolves the cache, timeout and web-service config from the context, then delegates;
     * applinkName matters only when no config is loaded.
     */
    public static JSONObject queryFieldConfiguration(
            UserServiceContext userServiceContext,
            String serviceUrl,
            String wsConfigId,
            String applinkName
    ) throws Exception {

        JiraConnectionManager jiraConnectionManager = userServiceContext.getJiraConnectionManager();
        ConfiFormsCacheManager confiFormsCacheManager = userServiceContext.getStorageManager().getConfiFormsCacheManager();
        ConfiFormsSettingsManager confiFormsSettingsManager = userServiceContext.getStorageManager().getConfiFormsSettingsManager();

        int timeout = (confiFormsSettingsManager != null ? confiFormsSettingsManager.getConnectionTimeout() * 1000 : 30000);

        WSConfig wsConfig =  (StringUtils.isBlank(wsConfigId) ? null : userServiceContext.getStorageManager().loadWsConfig(wsConfigId));

        return queryFieldConfiguration(
                wsConfig,
                serviceUrl,
                applinkName,
                jiraConnectionManager,
                confiFormsCacheManager,
                timeout
        );
    }

    /**
     * Every page's entries end up in one array returned under "fields", whichever key the server
     * used.
     */
    public static JSONObject queryFieldConfiguration(
            WSConfig wsConfig,
            String serviceUrl,
            String applinkName,
            JiraConnectionManager jiraConnectionManager,
            ConfiFormsCacheManager confiFormsCacheManager,
            int timeout
    ) throws Exception {

        JSONArray fieldConfigurations = new JSONArray();
        loadFieldConfigurations(wsConfig, serviceUrl, applinkName, jiraConnectionManager, confiFormsCacheManager, timeout, fieldConfigurations, 0, 0);

        ConfiLogger.log("Found " + fieldConfigurations.length() + " field configurations (" + serviceUrl+")");

        return new JSONObject().put("fields", fieldConfigurations);
    }

    private static void loadFieldConfigurations(
            WSConfig config,
            String url,
            String applinkName,
            JiraConnectionManager jiraConnectionManager,
            ConfiFormsCacheManager confiFormsCacheManager,
            int timeout,
            JSONArray fieldConfiguration,
            int startAt,
            int run
    ) throws Exception {
        // Paging parameters are appended starting with '?', for example url +
        // "?maxResults=200&startAt=0".
        String serviceUrl = url + "?maxResults=" + MAX_RESULTS + "&startAt=" + startAt;
        String issueTypeIdDetails = "";
        // With a config the request goes through the caching connector and its raw response text
        // is used.
        if (config != null) {
            JSONResult query = RequestCacheableWSConnector.query(config, serviceUrl, jiraConnectionManager, confiFormsCacheManager, timeout);
            issueTypeIdDetails = query.getRAWResponse();
        } else {
            // Without a config the request is a direct GET through the application link named
            // applinkName, with no caching.
            issueTypeIdDetails = jiraConnectionManager.sendRequestToService(applinkName, serviceUrl, null, Request.MethodType.GET);
        }

        // The full raw response is logged for each page.
        ConfiLogger.log("Field configurations for '" + serviceUrl + "': " + issueTypeIdDetails);

        // A reply that is not a JSON object ends paging here without adding anything from this
        // page.
        if (GeneralUtils.isJSONObject(issueTypeIdDetails)) {
            JSONObject fieldsJO = new JSONObject(issueTypeIdDetails);

            if (fieldsJO.has("fields")) {
                JSONArray fieldsJA = fieldsJO.getJSONArray("fields");
                for (int i = 0, l = fieldsJA.length(); i < l; i++) {
                    JSONObject field = fieldsJA.getJSONObject(i);
                    // Entries are appended unchanged and in server order, after those from earlier
                    // pages.
                    fieldConfiguration.put(field);
                }
            }
            // Servers may return fields under "values" instead of "fields"; both keys are merged
            // into the same array.
            if (fieldsJO.has("values")) {
                JSONArray fieldsJA = fieldsJO.getJSONArray("values");
                for (int i = 0, l = fieldsJA.length(); i < l; i++) {
                    JSONObject field = fieldsJA.getJSONObject(i);
                    fieldConfiguration.put(field);
                }
            }

            // Fetch the next page, limited to MAX_RUNS additional requests
            if (run < MAX_RUNS && fieldsJO.has("maxResults") && fieldsJO.has("total")) {
                int maxResults = fieldsJO.getInt("maxResults");
                int total = fieldsJO.getInt("total");
                // Same offset arithmetic as for issue types: the next startAt is the current one
                // plus the returned maxResults, and recursion continues only while it is below
                // total.
                startAt = startAt + maxResults;

                if (startAt < total) {
                    run++;
                    loadFieldConfigurations(config, url, applinkName, jiraConnectionManager, confiFormsCacheManager, timeout, fieldConfiguration, startAt, run);
                }
            }
        }
    }
}

/*
 * Answers requests for Jira metadata over an application link with one of three payloads, chosen
 * in doGet by which parameters are set: the project list, a project's issue types, or a field
 * mapping for one issue type. Project and issue type lookups call Jira REST paths through
 * JiraConnectionManager and collect the JSON into arrays, which are written back indented. The
 * mapping text comes from JiraIssueMappingAction, using the cache manager and a timeout taken from
 * the settings manager. Both managers are injected by setters after construction and may be unset.
 * Each branch writes through writeToClient, which sends UTF-8 bytes and closes the stream.
 */
package com.calnetor.confluence.servlet;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.sal.api.net.Request;
import com.calnetor.confluence.plugins.confiforms.integrations.experimental.JiraIssueMappingAction;
import com.calnetor.confluence.plugins.confiforms.integrations.experimental.model.JiraProjectMeta;
import com.calnetor.confluence.plugins.confiforms.service.JiraConnectionManager;
import com.calnetor.confluence.plugins.confiforms.service.cache.ConfiFormsCacheManager;
import com.calnetor.confluence.plugins.confiforms.service.db.JSONResult;
import com.calnetor.confluence.plugins.confiforms.service.settings.ConfiFormsSettingsManager;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ConfiFormsJiraProjectsServlet extends HttpServlet {

    /**
     * Page size sent as maxResults on each issue type request, and also added to the reported
     * startAt to get the next page's offset.
     */
    public static final int ISSUE_TYPES_PER_PAGE = 50;
    /**
     * Caps issue type paging: run starts at 0 and another page is requested only while run is
     * below this, so one lookup makes at most 101 paged requests.
     */
    private static final int MAX_RUNS = 100;
    protected JiraConnectionManager jiraConnectionManager;
    private ConfiFormsSettingsManager confiFormsSettingsManager;
    /**
     * Set through its setter after construction and possibly null; generateMapping passes it on as
     * it is.
     */
    private ConfiFormsCacheManager confiFormsCacheManager;

    public ConfiFormsJiraProjectsServlet(JiraConnectionManager jiraConnectionManager) {
        this.jiraConnectionManager = jiraConnectionManager;
    }

    public void setConfiFormsSettingsManager(ConfiFormsSettingsManager confiFormsSettingsManager) {
        this.confiFormsSettingsManager = confiFormsSettingsManager;
    }

    public void setConfiFormsCacheManager(ConfiFormsCacheManager confiFormsCacheManager) {
        this.confiFormsCacheManager = confiFormsCacheManager;
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // POST is answered exactly like GET and reads the same parameters.
        doGet(req, resp);
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String jiraAppLink = req.getParameter("appLink");
        String projectKey = req.getParameter("projectKey");
        String issueType = req.getParameter("issueType");
        // Boolean.parseBoolean is true only for "true" in any case, so a missing parameter gives
        // false.
        boolean mandatoryOnly = Boolean.parseBoolean(req.getParameter("mandatoryOnly"));
        // Without appLink nothing is written and the response body stays empty.
        if (StringUtils.isNotBlank(jiraAppLink)) {
            // The most specific request wins: projectKey plus issueType gives mapping text,
            // projectKey alone gives issue types, and anything else gives all projects, so an
            // issueType without a projectKey still returns the project list.
            if (StringUtils.isNotBlank(projectKey) && StringUtils.isNotBlank(issueType)) {
                writeToClient(resp, generateMapping(jiraAppLink, projectKey, issueType, mandatoryOnly));
            } else if (StringUtils.isNotBlank(projectKey)) {
                writeToClient(resp, lookupProjectIssueTypes(jiraAppLink, projectKey).toString(4));
            } else {
                writeToClient(resp, lookupProjects(jiraAppLink).toString(4));
            }
        }
    }

    /**
     * Returns an empty array for a blank link, a non-JSON or blank reply, or a
     * JiraStorageException; the exception is logged and not rethrown, so callers get no failure
     * signal.
     */
    public JSONArray lookupProjects(String appLink) {
        JSONArray projects = new JSONArray();
        if (StringUtils.isNotBlank(appLink)) {
            String url = "/rest/api/2/project";
            try {
                JSONResult jsonResult = new JSONResult(jiraConnectionManager.sendRequestToService(appLink, url, null, Request.MethodType.GET));
                if (jsonResult.isJSON() && StringUtils.isNotBlank(jsonResult.getRAWResponse())) {
                    // The reply is parsed as a top-level JSON array, and its elements are appended
                    // to the result.
                    projects.putAll(new JSONArray(jsonResult.getRAWResponse()));
                }
            } catch (JiraConnectionManager.JiraStorageException e) {
                ConfiLogger.logWarn("Loading projects has failed for url: " + url + " by user: " + AuthenticatedUserThreadLocal.getUsername() + " Skipped. Reason: ", e);
            }
        }
        return projects;
    }

    /**
     * Starts at offset 0 and run 0; every page the recursive overload loads is appended to this
     * one array, which is then returned.
     */
    public JSONArray lookupProjectIssueTypes(String appLink, String projectKey) {
        JSONArray issueTypes = new JSONArray();
        lookupProjectIssueTypes(appLink, projectKey, 0, ISSUE_TYPES_PER_PAGE, issueTypes, 0);
        return issueTypes;
    }

    /**
     * Loads one page of issue types, appends it to the caller's issueTypes and recurses for the
     * next page. Two reply shapes are read: types under values with an isLast flag, or types under
     * issueTypes with startAt, maxResults and total. An empty page or a missing paging key ends
     * the recursion. If the request throws JiraStorageException, the project-wide createmeta
     * endpoint is queried once instead, without paging.
     */
    public void lookupProjectIssueTypes(String appLink, String projectKey, int startAt, int limit, JSONArray issueTypes, int run) {
        if (StringUtils.isNotBlank(appLink)) {
            // projectKey is URL-encoded into the path; limit and startAt go into the query as
            // plain numbers.
            String url = "/rest/api/2/issue/createmeta/" + GeneralUtils.encodeUrl(projectKey) + "/issuetypes?maxResults=" + limit + "&startAt=" + startAt;
            try {
                JSONResult jsonResult = new JSONResult(jiraConnectionManager.sendRequestToService(appLink, url, null, Request.MethodType.GET));
                ConfiLogger.log("issue types = " + jsonResult + ", is JSON? " + jsonResult.isJSON());
                if (jsonResult.isJSON() && StringUtils.isNotBlank(jsonResult.getRAWResponse())) {
                    JSONObject loadedProjectIssues = new JSONObject(jsonResult.getRAWResponse());
                    if (loadedProjectIssues.has("values")) {
                        JSONArray results = loadedProjectIssues.getJSONArray("values");
                        if (!results.isEmpty()) {
                            issueTypes.putAll(results);
                            // The next offset is computed from the startAt Jira reports, not from
                            // the offset that was sent, so paging follows what the server says it
                            // returned.
                            if (run < MAX_RUNS && loadedProjectIssues.has("isLast") && loadedProjectIssues.has("startAt")) {
                                int start = loadedProjectIssues.getInt("startAt");
                                boolean isLast = loadedProjectIssues.getBoolean("isLast");
                                if (!isLast) {
                                    // ++run raises the count before the call, so the deeper frame
                                    // sees one more run.
                                    lookupProjectIssueTypes(appLink, projectKey, start + limit, limit, issueTypes, ++run);
                                }
                            }
                        }
                    } else if (loadedProjectIssues.has("issueTypes")) {
                        JSONArray results = loadedProjectIssues.getJSONArray("issueTypes");
                        if (!results.isEmpty()) {
                            issueTypes.putAll(results);
                            if (run < MAX_RUNS && loadedProjectIssues.has("maxResults") && loadedProjectIssues.has("startAt") && loadedProjectIssues.has("total")) {
                                int start = loadedProjectIssues.getInt("startAt");
                                int total = loadedProjectIssues.getInt("total");
                                // Example with limit 50 and total 120: startAt 0 gives 50 > 120,
                                // false, so 50 is fetched; 100 > 120 is false, so 100 is fetched;
                                // 150 > 120 is true and paging stops. With a total of 100, the
                                // page at 100 is still requested, and its empty issueTypes array
                                // ends the recursion.
                                boolean isLast = start + limit > total;
                                if (!isLast) {
                                    lookupProjectIssueTypes(appLink, projectKey, start + limit, limit, issueTypes, ++run);
                                }
                            }
                        }
                    }
                }
            } catch (JiraConnectionManager.JiraStorageException e) {
                // Only JiraStorageException is caught here; a JSONException from parsing a reply
                // is a runtime exception and leaves the method.
                ConfiLogger.logWarn("Loading projects has failed for url: " + url + " by user: " + AuthenticatedUserThreadLocal.getUsername() + "Reason: ", e);

                //Fall back to the project-wide createmeta endpoint.
                url = "/rest/api/2/issue/createmeta?expand=projects.issuetypes.fields&projectKeys=" + GeneralUtils.encodeUrl(projectKey);
                try {
                    JSONResult jsonResult = new JSONResult(jiraConnectionManager.sendRequestToService(appLink, url, null, Request.MethodType.GET));
                    ConfiLogger.log("issue types (fallback) = " + jsonResult + ", is JSON? " + jsonResult.isJSON());
                    if (jsonResult.isJSON() && StringUtils.isNotBlank(jsonResult.getRAWResponse())) {
                        JSONObject loadedProjectIssues = new JSONObject(jsonResult.getRAWResponse());
                        if (loadedProjectIssues.has("projects")) {
                            JSONArray projects = loadedProjectIssues.getJSONArray("projects");
                            // Issue types from every project in the reply are merged into the same
                            // array.
                            for (int i = 0; i < projects.length(); i++) {
                                JSONObject projectObj = projects.getJSONObject(i);
                                if (projectObj.has("issuetypes")) {
                                    issueTypes.putAll(projectObj.getJSONArray("issuetypes"));
                                }
                            }
                        }
                    }
                } catch (JiraConnectionManager.JiraStorageException e1) {
                    // A failed fallback is only logged; issueTypes keeps whatever earlier pages
                    // added to it.
                    ConfiLogger.logWarn("Loading projects has failed for url: " + url + " by user: " + AuthenticatedUserThreadLocal.getUsername() + "Reason: ", e1);
                }
            }
        }
    }

    /**
     * Returns an empty string when no project meta is found or when an IOException occurs; the
     * IOException is logged.
     */
    public String generateMapping(String appLink, String projectKey, String issueType, boolean mandatoryOnly) {
        try {
            JiraProjectMeta jiraProjectMeta = JiraIssueMappingAction.getJiraProjectMeta(jiraConnectionManager, confiFormsCacheManager, projectKey, null, appLink, getConnectionTimeout());
            return jiraProjectMeta == null ? "" : JiraIssueMappingAction.printMappingFor(jiraProjectMeta, issueType, mandatoryOnly);
        } catch (IOException e) {
            ConfiLogger.log("Could not retrieve Jira project mappings for project: " + projectKey + ", with issue type: " + issueType, e);
            return "";
        }
    }

    private int getConnectionTimeout() {
        // The setting is multiplied by 1000, so 15 becomes 15000. Without a settings manager the
        // value is 30000.
        return confiFormsSettingsManager != null ? confiFormsSettingsManager.getConnectionTimeout() * 1000 : 30000;
    }

    /**
     * Writes the string as UTF-8 bytes and closes the stream in finally, even when the write
     * throws. closeQuietly ignores a null stream and errors on close.
     */
    void writeToClient(HttpServletResponse resp, String json) throws IOException {
        ServletOutputStream os = null;
        try {
            os = resp.getOutputStream();
            os.write(json.getBytes(StandardCharsets.UTF_8));
        } finally {
            IOUtils.closeQuietly(os);
        }
        if (!resp.containsHeader("Content-Type")) {
            resp.setHeader("Content-Type", "application/json");
        }
    }

}

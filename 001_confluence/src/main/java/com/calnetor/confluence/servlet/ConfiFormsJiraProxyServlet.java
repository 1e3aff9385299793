/*
 * Proxies issue lookups to Jira over an application link and writes back either Jira's JSON or a
 * small HTML message block. A key parameter fetches one issue, as raw JSON or as an escaped HTML
 * summary with its status. Otherwise a jql parameter loads a single issue when the text looks like
 * an issue key, falls back to a search on any error, and runs a search directly for other text.
 * With forPicker the JSON is reduced to a deduplicated list of key, icon and summary under result.
 * Exceptions from these paths are logged and turned into an HTML warning block by handleError.
 */
package com.calnetor.confluence.servlet;

import com.atlassian.sal.api.net.ResponseException;
import com.calnetor.confluence.plugins.confiforms.service.JiraConnectionManager;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.JiraIssue;
import com.calnetor.confluence.plugins.confiforms.util.ValueLookupHelper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ConfiFormsJiraProxyServlet extends HttpServlet {

    protected JiraConnectionManager jiraConnectionManager;

    public ConfiFormsJiraProxyServlet(JiraConnectionManager jiraConnectionManager) {
        this.jiraConnectionManager = jiraConnectionManager;
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        doGet(req, resp);
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        /*
            "forPicker" param makes the response JSON containing  "result" property, which contains issues list.
         */
        String jiraAppLink = req.getParameter("appLink");
        // key is checked before jql; when both are blank nothing is written. appLink is passed on
        // without a blank check.
        String key = req.getParameter("key");
        boolean raw = Boolean.parseBoolean(req.getParameter("raw"));
        String jql = req.getParameter("jql");
        boolean forPicker = Boolean.parseBoolean(req.getParameter("forPicker"));
        try {
            if (StringUtils.isNotBlank(key)) { //Get single issue by key
                if (raw) {
                    writeToClient(resp, jiraConnectionManager.getIssueJSONByIssueKey(jiraAppLink, key, JiraConnectionManager.getDefaultFields()));
                } else {
                    JiraIssue issue = jiraConnectionManager.getIssue(jiraAppLink, key, JiraConnectionManager.getDefaultFields());
                    // Each value from Jira is HTML-escaped before it goes into the markup; an
                    // issue that is not found shows only its key and an error lozenge.
                    String text = issue.isNotFound() ? "<p><b>" + StringEscapeUtils.escapeHtml(issue.getKey()) + "</b> - <span class=\"aui-lozenge aui-lozenge-error\">Not found</span></p>" :
                            "<p><a href=\"" + StringEscapeUtils.escapeHtml(issue.getLink()) + "\" target=\"_blank\"><b>" + StringEscapeUtils.escapeHtml(issue.getKey()) + "</b> - " + StringEscapeUtils.escapeHtml(issue.getTitle()) + "</a> - <span class=\"aui-lozenge\"><b>" + StringEscapeUtils.escapeHtml(issue.getStatus()) + "</b></span></p>";
                    writeToClient(resp, "<div style=\"margin-top:5px\" class=\"aui-message info shadowed\">" + text + "</div>");
                }
            } else if (StringUtils.isNotBlank(jql)) { //Get issues by jql
                // Any Throwable from the key lookup, including a parse failure during the picker
                // transform, makes the same text run as a JQL search.
                if (JiraIssue.isKey(jql)) {
                    try {
                        String json = jiraConnectionManager.getIssueJSONByIssueKey(jiraAppLink, jql, JiraConnectionManager.getDefaultFields());
                        if (forPicker) {
                            json = new JSONObject().put("result", transformResultForPicker(json)).toString();
                        }
                        writeToClient(resp, json);
                    } catch (Throwable e) {
                        searchByJQL(resp, jiraAppLink, jql, forPicker);
                    }
                } else {
                    searchByJQL(resp, jiraAppLink, jql, forPicker);
                }
            }
        } catch (Exception e) {
            ConfiLogger.logWarn("Could not retrieve Jira issue: ", e);
            handleError(resp, e);
        }
    }

    /**
     * For a picker the typed text becomes a prefix and equality search; for example ABC becomes
     * summary ~ "ABC*" OR description ~ "ABC*" OR key = "ABC" OR project = "ABC". Without
     * forPicker the jql is sent unchanged.
     */
    private void searchByJQL(HttpServletResponse resp, String jiraAppLink, String jql, boolean forPicker) throws IOException {
        if (forPicker) {
            jql = "summary ~ \"" + jql + "*\" OR description ~ \"" + jql + "*\" OR key = \"" + jql + "\" OR project = \"" + jql + "\"";
        }
        String json = jiraConnectionManager.getIssuesJSON(jiraAppLink, jql, JiraConnectionManager.getDefaultFields(), false, 50, 0);
        if (forPicker) {
            json = new JSONObject().put("result", transformResultForPicker(json)).toString();
        }
        writeToClient(resp, json);
    }

    /**
     * Accepts a search reply with an issues array, or a single issue object, and keeps the first
     * entry for each key; keys A-1, A-1, A-2 give two entries. getString("key") throws
     * JSONException when an entry has no key. When a path is absent the value is null, and
     * org.json's put then leaves that property out.
     */
    private JSONArray transformResultForPicker(String result) {
        JSONArray results = new JSONArray();
        JSONObject resultJSON = new JSONObject(result);
        if (resultJSON.has("issues")) {
            JSONArray issues = resultJSON.getJSONArray("issues");
            for (int i = 0; i < issues.length(); i++) {
                JSONObject issueJSON = issues.getJSONObject(i);
                if (!hasResultFor(results, issueJSON.getString("key"))) {
                    results.put(new JSONObject()
                            .put("key", issueJSON.getString("key"))
                            .put("img", ValueLookupHelper.getProperty(issueJSON, "fields.issuetype.iconUrl", null))
                            .put("summary", ValueLookupHelper.getProperty(issueJSON, "fields.summary", null)));
                }
            }
        } else if (!hasResultFor(results, resultJSON.getString("key"))) {
            results.put(new JSONObject()
                    .put("key", resultJSON.getString("key"))
                    .put("img", ValueLookupHelper.getProperty(resultJSON, "fields.issuetype.iconUrl", null))
                    .put("summary", ValueLookupHelper.getProperty(resultJSON, "fields.summary", null)));
        }
        return results;
    }

    /**
     * Linear scan of the entries built so far; a blank key never counts as present, so entries
     * with blank keys are all kept.
     */
    private boolean hasResultFor(JSONArray results, String issueKey) {
        for (int i = 0; i < results.length(); i++) {
            if (StringUtils.isNotBlank(issueKey) && issueKey.equals(results.getJSONObject(i).getString("key"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts from the exception's own message. For JiraStorageException, a ResponseException cause
     * that wraps another JiraStorageException supplies the innermost message. A RuntimeException
     * cause is checked afterwards, so its message wins when both checks match.
     */
    void handleError(HttpServletResponse resp, Exception e) throws IOException {
        String message = e.getMessage();
        if (e instanceof JiraConnectionManager.JiraStorageException) {
            if (e.getCause() != null && e.getCause() instanceof ResponseException && e.getCause().getCause() != null && e.getCause().getCause() instanceof JiraConnectionManager.JiraStorageException) {
                message = e.getCause().getCause().getMessage();
            }
            if (e.getCause() != null && e.getCause() instanceof RuntimeException) {
                message = e.getCause().getMessage();
            }
        }
        // The message is HTML-escaped before it is placed in the warning block.
        writeToClient(resp, "<div  style=\"margin-top:5px\" class=\"aui-message aui-message-warning shadowed\"><p>Request could not be completed: " + StringEscapeUtils.escapeHtml(message) + "</p></div>");
    }

    /**
     * Works like the projects servlet's writer, but the default type is text/html with UTF-8,
     * because this servlet returns both HTML and JSON.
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
            resp.setHeader("Content-Type", "text/html;charset=UTF-8");
        }
    }

}

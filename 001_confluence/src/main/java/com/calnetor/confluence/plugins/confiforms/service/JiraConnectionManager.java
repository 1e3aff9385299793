/*
 * Sends REST requests to a linked Jira server through Confluence application links, and turns the
 * replies into JiraIssue and InsightObject values or raw JSON strings. Each operation finds a link
 * by name, falling back to the primary Jira link, and appends a REST path to the link's RPC URL.
 * It then sends the request through sendRequestToJIRA (searches, reads, file uploads) or
 * sendRequestToService (JSON writes). Both senders set timeouts and run the request with a handler
 * that turns trusted-app errors and non-success statuses into JiraStorageException. Both keep the
 * authorisation URI when the user must approve access. Searches and object listings page through
 * results until a short or empty page; the settings manager, when present, sets the page size.
 */
package com.calnetor.confluence.plugins.confiforms.service;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkRequest;
import com.atlassian.applinks.api.ApplicationLinkRequestFactory;
import com.atlassian.applinks.api.ApplicationLinkResponseHandler;
import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.applinks.api.application.jira.JiraApplicationType;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.net.Request.MethodType;
import com.atlassian.sal.api.net.RequestFilePart;
import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;
import com.calnetor.confluence.plugins.confiforms.service.settings.ConfiFormsSettingsManager;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.InsightObject;
import com.calnetor.confluence.plugins.confiforms.util.JiraIssue;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring component; the autowired constructor is the container path, while the no-arg constructor
 * leaves both services null until the setters are called.
 */
@Component
public class JiraConnectionManager {

    /**
     * Socket read timeout in milliseconds for both senders; the connection timeout is set
     * separately to 30 seconds.
     */
    public static final int TIMEOUT = 300000; // 5 minutes

    /**
     * Used for every link lookup, so it must be set before any request; calls on a null service
     * fail with NullPointerException.
     */
    @ComponentImport
    ApplicationLinkService appLinkService;

    /**
     * Optional: when null, getIssues pages by 250 issues and getInsightObjectsByObjectType by 100
     * objects.
     */
    @Autowired
    ConfiFormsSettingsManager confiFormsSettingsManager;

    @Autowired
    public JiraConnectionManager(
            @ComponentImport ApplicationLinkService appLinkService,
            @Autowired ConfiFormsSettingsManager confiFormsSettingsManager) {
        this.appLinkService = appLinkService;
        this.confiFormsSettingsManager = confiFormsSettingsManager;
    }

    /**
     * Leaves both services null; setAppLinkService and setConfiFormsSettingsManager must be called
     * before use.
     */
    public JiraConnectionManager() {
    }

    /**
     * Keys are lower case because getMethod lowercases its input, so "PUT" and "Put" both find
     * PUT; a name not in the map gives null.
     */
    private static final Map<String, MethodType> httpMethods = new HashMap<String, MethodType>();

    static {
        httpMethods.put("post", MethodType.POST);
        httpMethods.put("get", MethodType.GET);
        httpMethods.put("delete", MethodType.DELETE);
        httpMethods.put("head", MethodType.HEAD);
        httpMethods.put("put", MethodType.PUT);
        httpMethods.put("options", MethodType.OPTIONS);
        httpMethods.put("trace", MethodType.TRACE);
    }

    /**
     * Changes the caller's set in place; names already present are left as they are, since a Set
     * keeps no duplicates.
     */
    public static void addDefaultFields(Set<String> fields) {
        fields.add("id");
        fields.add("key");
        fields.add("description");
        fields.add("summary");
        fields.add("issuetype");
        fields.add("status");
        fields.add("project");
    }

    /**
     * LinkedHashSet keeps insertion order, so the fields list always starts id, key, description,
     * summary, issuetype, status, project.
     */
    public static Set<String> getDefaultFields() {
        Set<String> fields = new LinkedHashSet<String>();
        addDefaultFields(fields);
        return fields;
    }

    public void setAppLinkService(ApplicationLinkService appLinkService) {
        this.appLinkService = appLinkService;
    }

    public void setConfiFormsSettingsManager(ConfiFormsSettingsManager confiFormsSettingsManager) {
        this.confiFormsSettingsManager = confiFormsSettingsManager;
    }

    /**
     * Drops one trailing slash so that appended paths, which all start with "/", don't produce
     * "//"; for example ".../jira/" becomes ".../jira", but ".../jira//" keeps one slash.
     */
    String normalizeUrl(URI rpcUrl) {
        String baseUrl = rpcUrl.toString();
        return (baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl);
    }

    /**
     * Runs a POST search with maxResults 0 and startAt 0 and reads only the "total" count from the
     * reply; the finally block logs completion on failure too.
     */
    public int getIssuesCount(String appLinkName, String jql) throws JiraStorageException {
        ConfiLogger.log("Getting issues count by JQL (" + jql + ")...");
        try {
            String json = sendRequestToJIRA(appLinkName, "/rest/api/latest/search", JiraRequestType.create(jql, MethodType.POST, null, 0, 0));
            return new JSONObject(json).getInt("total");
        } finally {
            ConfiLogger.log("Finished getting issues count by JQL (" + jql + ").");
        }
    }

    /**
     * A blank key makes no request and returns an issue with an empty key and a link ending in
     * "/browse/"; otherwise the key is upper-cased before the lookup.
     */
    public JiraIssue getIssue(String appLinkName, String key, Set<String> fields) throws JiraStorageException {
        if (StringUtils.isNotBlank(key)) {
            String json = getIssueJSONByIssueKey(appLinkName, key.toUpperCase(), fields);
            return toJiraIssue(appLinkName, new JSONObject(json));
        }

        return toJiraIssue(appLinkName, key);
    }

    /**
     * Builds an issue from a key alone, with no REST call; a null or blank key becomes "".
     */
    private JiraIssue toJiraIssue(String appLinkName, String key) {
        JiraIssue jiraIssue = new JiraIssue();
        jiraIssue.setKey(StringUtils.isBlank(key) ? "" : key.toUpperCase());
        jiraIssue.setLink(prepareJiraIssueLink(appLinkName, jiraIssue));
        return jiraIssue;
    }

    /**
     * Uses the link's display URL, not the RPC URL the requests go to. For example, display URL
     * ".../jira/" and key ABC-1 give ".../jira/browse/ABC-1". With no link found, the result is
     * the relative "/browse/ABC-1".
     */
    private String prepareJiraIssueLink(String appLinkName, JiraIssue jiraIssue) {
        ApplicationLink applicationLink = lookupAppLink(appLinkName);
        return (applicationLink != null ? normalizeUrl(applicationLink.getDisplayUrl()) : "") + "/browse/" + jiraIssue.getKey();
    }

    /**
     * A missing "key" makes getString throw. Summary and description fall back to "" on any
     * exception, but status falls back only on JSONException. A null object yields null, so array
     * entries that are not objects become null elements in getIssues' list.
     */
    private JiraIssue toJiraIssue(String appLinkName, JSONObject jsonObject) {
        if (jsonObject != null) {
            JiraIssue jiraIssue = new JiraIssue();
            jiraIssue.setKey(jsonObject.getString("key"));
            jiraIssue.setLink(prepareJiraIssueLink(appLinkName, jiraIssue));
            try {
                jiraIssue.setTitle(jsonObject.getJSONObject("fields").getString("summary"));
            } catch (Exception e) {
                jiraIssue.setTitle("");
            }
            try {
                jiraIssue.setDescription(jsonObject.getJSONObject("fields").getString("description"));
            } catch (Exception e) {
                jiraIssue.setDescription("");
            }
            try {
                jiraIssue.setStatus(jsonObject.getJSONObject("fields").getJSONObject("status").getString("name"));
            } catch (JSONException e) {
                jiraIssue.setStatus("");
            }
            // The whole JSON object is kept so callers can read fields beyond the four copied
            // above.
            jiraIssue.setRaw(jsonObject);
            return jiraIssue;
        } else {
            return null;
        }
    }

    //This requester uses Jira Applink infrastructure (jql is just a parameter)
    public List<JiraIssue> getIssues(String appLinkName, String jql, Set<String> fields, boolean ignoreErrors) throws JiraStorageException {
        // Collects all pages of a search into one list, requesting limitPerPage issues at a time
        // and moving startAt forward after each page.
        List<JiraIssue> result = new ArrayList<JiraIssue>();
        int startAt = 0;

        int limitPerPage = confiFormsSettingsManager == null ? 250 : confiFormsSettingsManager.getMaxIssuesPerRequest();
        boolean isLastPage = false;
        while (!isLastPage) {
            // With ignoreErrors set, a failed page comes back as "", which ends the loop with the
            // issues gathered so far.
            String issuesJSON = getIssuesJSON(appLinkName, jql, fields, ignoreErrors, limitPerPage, startAt);
            if (StringUtils.isNotBlank(issuesJSON)) {
                JSONObject jsonObject = new JSONObject(issuesJSON);
                JSONArray issues = jsonObject.getJSONArray("issues");
                ConfiLogger.log("Search for jql = " + jql + " has returned " + issues.length() + " issues");
                for (int i = 0; i < issues.length(); i++) {
                    result.add(toJiraIssue(appLinkName, issues.optJSONObject(i)));
                }
                // A short or empty page is always the last one; for example, with a page size of
                // 250 and 600 matches, the third page holds 100 and stops the loop.
                if (issues.isEmpty() || issues.length() < limitPerPage) {
                    isLastPage = true;
                }
                if (!isLastPage) {
                    // A full page still ends the loop when the reported total equals the issues
                    // requested so far. For example, with a page size of 250 and a total of 500,
                    // the second page stops at 250 + 250 = 500, so no third, empty request is
                    // sent. A reply without "total" also ends paging.
                    if (jsonObject.has("total")) {
                        int total = jsonObject.getInt("total");
                        if (total == startAt + limitPerPage) {
                            isLastPage = true;
                        }
                    } else {
                        isLastPage = true;
                    }
                }
            } else {
                isLastPage = true;
            }
            // Moves forward by the page size, not by the number of issues returned.
            startAt += limitPerPage;
        }
        ConfiLogger.log("Created issue objects. Count = " + result.size());
        return result;
    }

    //This requester uses Jira Applink infrastructure (jql is just a parameter)
    public String getIssuesJSON(String appLinkName, String jql,
                                Set<String> fields,
                                boolean ignoreErrors, int maxResults, int startAt) throws JiraStorageException {
        try {
            return sendRequestToJIRA(appLinkName, "/rest/api/latest/search", JiraRequestType.create(jql, MethodType.POST, fields, maxResults, startAt));
        } catch (JiraStorageException e) {
            // Errors are swallowed only when ignoreErrors is set and the failure is not a
            // CREDENTIALS one; credential errors always propagate so the caller can offer the
            // authorisation URI.
            if (ignoreErrors && !JiraStorageException.Type.CREDENTIALS.equals(e.type)) {
                ConfiLogger.logWarnOnDebug("Could not complete request (and will silently continue): " + jql + " " + e.getMessage(), e);
                return "";
            }
            throw e;
        }
    }

    /**
     * Joins trimmed names with commas after the separator and "fields="; for example, {"key", "
     * summary "} with "?" gives "?fields=key,summary". A null or empty set gives "".
     */
    private String getAsFieldsParameter(Set<String> fields, String separator) {
        StringBuilder sb = new StringBuilder();
        if (fields != null) {
            for (String field : fields) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(field.trim());
            }
        }
        return sb.length() > 0 ? separator + "fields=" + sb.toString() : "";
    }

    /**
     * Reads one issue by key; the key is upper-cased and URL-encoded into the path, and the fields
     * become a query string.
     */
    public String getIssueJSONByIssueKey(String appLinkName, String key, Set<String> fields) throws JiraStorageException {
        try {
            // Defaults are merged into the caller's own set only when it is non-empty; a null or
            // empty set sends no fields parameter at all.
            if (fields != null && !fields.isEmpty()) {
                addDefaultFields(fields);
            }
            return sendRequestToJIRA(appLinkName, "/rest/api/latest/issue/" + URLEncoder.encode(key.toUpperCase(), "UTF-8") + getAsFieldsParameter(fields, "?"), JiraRequestType.create(null, MethodType.GET, null, 1, 0));
        } catch (UnsupportedEncodingException e) {
            // Encoding failures are reported as DATA errors so callers handle a single exception
            // type.
            throw new JiraStorageException(e.getMessage(), JiraStorageException.Type.DATA);
        }
    }

    /**
     * Posts one file as a multipart part named "file" to any service path on the link; the
     * callback takes over request setup, so sendRequestToJIRA adds no JSON body or Content-Type.
     */
    public String uploadFile(String appLinkName, String serviceUrl, final FileAttachment fileAttachment) {
        try {
            return sendRequestToJIRA(appLinkName, serviceUrl, JiraRequestType.create(null, MethodType.POST, null, 0, 0), new ApplicationLinkRequestCallback() {
                @Override
                public void prepare(ApplicationLinkRequest request) {
                    request.addHeader("X-Atlassian-Token", "nocheck");
                    // The file name is passed through ValueFinder.replaceAccents here, while
                    // uploadAttachment sends the name unchanged.
                    request.setFiles(Collections.nCopies(1, new RequestFilePart("application/octet-stream", ValueFinder.replaceAccents(fileAttachment.getAttachment().getFileName()), fileAttachment.getFile(), "file")));
                }
            });
        } catch (Exception e) {
            ConfiLogger.logWarnOnDebug("Error communicating with service through applink '" + appLinkName + "' uploading file to " + serviceUrl + ", " + e.getMessage(), e);
            // Every failure, JiraStorageException included, is logged and rethrown unchecked, so
            // callers see no checked exception.
            throw new RuntimeException(e);
        }
    }

    /**
     * Posts one file to the issue's attachments path; the key is inserted as given, without
     * upper-casing or encoding.
     */
    public String uploadAttachment(String appLinkName, String issueKey, final FileAttachment fileAttachment) {
        try {
            String api = "/rest/api/latest/issue/" + issueKey + "/attachments";
            return sendRequestToJIRA(appLinkName, api, JiraRequestType.create(null, MethodType.POST, null, 0, 0), new ApplicationLinkRequestCallback() {
                @Override
                public void prepare(ApplicationLinkRequest request) {
                    request.addHeader("X-Atlassian-Token", "nocheck");
                    request.setFiles(Collections.nCopies(1, new RequestFilePart("application/octet-stream", fileAttachment.getAttachment().getFileName(), fileAttachment.getFile(), "file")));
                }
            });
        } catch (Exception e) {
            ConfiLogger.logWarnOnDebug("Error communicating with service through applink '" + appLinkName + "' uploading attachment to " + issueKey + ", " + e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * A blank json string fails with IllegalArgumentException before any request. A successful
     * POST is followed by adding the watchers, and the new issue's key is returned.
     */
    public JiraIssue createIssue(String appLinkName, String json, Collection<Participant> watchers) throws JiraStorageException {
        if (StringUtils.isBlank(json)) {
            throw new IllegalArgumentException("No JSON provided in a response (response is empty)");
        } else {
            try {
                // Parsing and re-serialising checks the JSON syntax and sends a compact form; a
                // JSONException becomes an IllegalArgumentException that embeds the input in an
                // HTML pre block for display.
                String preparedJSON = new JSONObject(json).toString();
                String result = sendRequestToService(appLinkName, "/rest/api/latest/issue/", preparedJSON, MethodType.POST);
                // add watchers
                if (StringUtils.isNotBlank(result)) {
                    String issueKey = new JSONObject(result).getString("key");
                    addWatchers(appLinkName, watchers, issueKey);
                }
                // sendRequestToService can return null; that case gives an issue with an empty
                // key.
                return result == null ? JiraIssue.create("") : JiraIssue.create(new JSONObject(result).getString("key"));
            } catch (JSONException e) {
                throw new IllegalArgumentException("Could not prepare JSON: <pre style=\"max-width: 100%;overflow:scroll;\">" + json + "</pre>. Invalid format. " + e.getMessage(), e); // do not log only throw an exception
            }
        }
    }

    /**
     * Posts each watcher separately; the body is the user name as a JSON string, so user1 is sent
     * as "user1" with the quotes.
     */
    public void addWatchers(String appLinkName, Collection<Participant> watchers, String issueKey) {
        if (watchers != null && !watchers.isEmpty()) {
            for (Participant watcher : watchers) {
                try {
                    sendRequestToService(appLinkName, "/rest/api/latest/issue/" + issueKey + "/watchers", JSONObject.quote(watcher.getConfluenceUser().getName()), MethodType.POST);
                } catch (Throwable e) {
                    ConfiLogger.logWarn("Adding watcher " + watcher.getConfluenceUser().getName() + " to Jira issue with the key = " + issueKey + " has failed. Reason reported: " + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Sends the JSON as a PUT to the upper-cased key, then adds the watchers whenever a reply
     * (even an empty one) came back.
     */
    public String updateIssue(String appLinkName, String json, String issueKey, Collection<Participant> watchers) throws JiraStorageException {
        try {
            String preparedJSON = new JSONObject(json).toString();
            String result = sendRequestToService(appLinkName, "/rest/api/latest/issue/" + issueKey.toUpperCase(), preparedJSON, MethodType.PUT);
            // add watchers
            if (result != null) {
                addWatchers(appLinkName, watchers, issueKey);
            }
            try {
                // A reply without a readable "key" (for example an empty body) returns the key as
                // passed in, not upper-cased; a null reply gives "".
                return result == null ? "" : new JSONObject(result).getString("key");
            } catch (JSONException e) {
                return issueKey;
            }

        } catch (JSONException e) {
            throw new IllegalArgumentException("Could not prepare JSON (" + e.getMessage() + "): <pre style=\"max-width: 100%;overflow:scroll;\">" + json + "</pre>", e);
        }
    }

    /**
     * Returns only links of Jira type, while lookupAllAppLinks returns links of every type;
     * lookupAppLink searches the latter, so a name can match a non-Jira link.
     */
    public Iterable<ApplicationLink> lookupJiraAppLinks() {
        return appLinkService.getApplicationLinks(JiraApplicationType.class);
    }

    public Iterable<ApplicationLink> lookupAllAppLinks() {
        return appLinkService.getApplicationLinks();
    }

    /**
     * Generic pass-through: null content becomes "", so no body is set. An unknown or blank method
     * name maps to null, which sendRequestToService sends as POST.
     */
    public String sendRequestToAppLinkService(String appLinkName, String serviceUrl, String method, String content) throws JiraStorageException {
        return sendRequestToService(appLinkName, serviceUrl, content == null ? "" : content, getMethod(method));
    }

    private MethodType getMethod(String method) {
        if (StringUtils.isBlank(method)) {
            return null;
        }
        return httpMethods.get(method.toLowerCase());
    }

    /**
     * Same validation and error handling as createIssue, but returns the numeric "id" of the
     * created object as a string.
     */
    public String createInsightObject(String appLinkName, String json) throws JiraStorageException {
        if (StringUtils.isBlank(json)) {
            throw new IllegalArgumentException("No JSON provided in a response (response is empty)");
        } else {
            try {
                String preparedJSON = new JSONObject(json).toString();
                String result = sendRequestToService(appLinkName, "/rest/insight/1.0/object/create", preparedJSON, MethodType.POST);
                return result == null ? "" : String.valueOf(new JSONObject(result).getInt("id"));
            } catch (JSONException e) {
                throw new IllegalArgumentException("Could not prepare JSON: <pre style=\"max-width: 100%;overflow:scroll;\">" + json + "</pre>. Invalid format. " + e.getMessage(), e); // do not log only throw an exception
            }
        }
    }

    public InsightObject getInsightObject(String appLinkName, String id) throws JiraStorageException {
        return InsightObject.toInsightObject(id, getInsightObjectJSON(appLinkName, id));
    }

    /**
     * The page number and page size go into the query as given, and the IQL string is URL-encoded.
     */
    public String getInsightObjectsJSON(String appLinkName, String iql, int page, int limit)
            throws JiraStorageException {
        try {
            return sendRequestToJIRA(appLinkName, "/rest/insight/1.0/iql/objects?page=" + page + "&resultPerPage=" + limit + "&iql=" + URLEncoder.encode(iql, "UTF-8"), InsightRequestType.createDefault());
        } catch (UnsupportedEncodingException e) {
            throw new JiraStorageException(e.getMessage(), JiraStorageException.Type.DATA);
        }
    }

    /**
     * Wraps the type as an IQL condition; for example, type 5 gives "objectTypeId=5", encoded as
     * "objectTypeId%3D5".
     */
    public String getInsightObjectsJSONByObjectType(String appLinkName, String objectType, int page, int limit)
            throws JiraStorageException {
        return getInsightObjectsJSON(appLinkName, "objectTypeId=" + objectType, page, limit);
    }

    /**
     * A blank id returns "" without any request; otherwise the id is upper-cased and URL-encoded
     * into the path.
     */
    public String getInsightObjectJSON(String appLinkName, String id) throws JiraStorageException {
        if (StringUtils.isBlank(id)) {
            return "";
        }
        try {
            return sendRequestToJIRA(appLinkName, "/rest/insight/1.0/object/" + URLEncoder.encode(id.toUpperCase(), "UTF-8"), InsightRequestType.createDefault());
        } catch (UnsupportedEncodingException e) {
            throw new JiraStorageException(e.getMessage(), JiraStorageException.Type.DATA);
        }
    }

    /**
     * Pages through all objects of one type, starting at page 1, and builds an InsightObject from
     * each entry's integer "id" and its JSON text.
     */
    public List<InsightObject> getInsightObjectsByObjectType(String appLinkName, String objectType) throws JiraStorageException {
        List<InsightObject> result = new ArrayList<InsightObject>();
        int page = 1;

        int limitPerPage = confiFormsSettingsManager == null ? 100 : confiFormsSettingsManager.getMaxInsightObjectsPerRequest();
        boolean isLastPage = false;
        while (!isLastPage) {
            String issuesJSON = getInsightObjectsJSONByObjectType(appLinkName, objectType, page, limitPerPage);
            if (StringUtils.isNotBlank(issuesJSON)) {
                JSONObject jsonObject = new JSONObject(issuesJSON);
                JSONArray ioObjects = jsonObject.getJSONArray("objectEntries");
                ConfiLogger.log("Load insight objects by schema = " + objectType + " has returned " + ioObjects.length() + " objects");
                for (int i = 0; i < ioObjects.length(); i++) {
                    JSONObject ioJSON = ioObjects.optJSONObject(i);
                    result.add(InsightObject.toInsightObject(String.valueOf(ioJSON.getInt("id")), ioJSON.toString()));
                }
                // A short or empty page is always the last one.
                if (ioObjects.isEmpty() || ioObjects.length() < limitPerPage) {
                    isLastPage = true;
                }
                if (!isLastPage) {
                    // A full page ends the loop when "totalFilterCount" equals pages times page
                    // size. For example, with a page size of 100 and a count of 200, page 2 stops
                    // the loop. Unlike getIssues, a reply without the count keeps paging until a
                    // short or empty page.
                    if (jsonObject.has("totalFilterCount")) {
                        int total = jsonObject.getInt("totalFilterCount");
                        if (total == page * limitPerPage) {
                            isLastPage = true;
                        }
                    }
                }
            } else {
                isLastPage = true;
            }
            // Pages are numbered, so this advances by one rather than by the page size as
            // getIssues does.
            page++;
        }
        ConfiLogger.log("Loaded insight objects. Count =" + result.size());
        return result;
    }

    /**
     * Lets a caller configure the request itself; when given, sendRequestToJIRA skips its own JSON
     * body and Content-Type setup.
     */
    public interface ApplicationLinkRequestCallback {
        public void prepare(ApplicationLinkRequest request);
    }

    public String sendRequestToJIRA(String appLinkName, String preUrl, JiraRequestType requestType) throws JiraStorageException {
        return sendRequestToJIRA(appLinkName, preUrl, requestType, null);
    }

    /**
     * Resolves the link, builds the URL from the link's RPC URL, and configures the method, query
     * or body and timeouts. It then runs the request and returns the body, or "" when none was
     * captured. Failures other than a missing link are rewrapped as CREDENTIALS or DATA
     * JiraStorageException carrying the URL and jql.
     */
    public String sendRequestToJIRA(String appLinkName, String preUrl, JiraRequestType requestType, final ApplicationLinkRequestCallback requestCallback) throws JiraStorageException {
        final String jql = requestType.getJql();
        if (StringUtils.isNotBlank(jql)) {
            ConfiLogger.log("Requesting: " + jql + " from " + preUrl + " using applink = " + appLinkName);
        } else {
            ConfiLogger.log("Requesting: " + preUrl + " using applink = " + appLinkName);
        }
        long start = System.currentTimeMillis();
        try {
            ApplicationLink appLink = lookupAppLink(appLinkName);
            // Thrown outside the inner try, so it keeps the CONFIG type given by the
            // single-message constructor instead of being rewrapped.
            if (appLink == null) {
                throw new JiraStorageException("Could not find Jira application link by given name: '" + GeneralUtils.unnullify(appLinkName) + "'");
            }
            String url = normalizeUrl(appLink.getRpcUrl()) + preUrl;
            final ApplicationLinkRequestFactory requestFactory = appLink.createAuthenticatedRequestFactory();
            ConfiLogger.log("Authentication factory has been created.");
            try {
                // A request type without a method is sent as GET.
                MethodType methodType = requestType.getMethodType();
                if (methodType == null) {
                    methodType = MethodType.GET;
                }
                // For Jira GET requests, the search parameters are appended to the URL. The jql is
                // URL-encoded, maxResults is added only when positive, and validateQuery=false and
                // startAt are always added.
                if (MethodType.GET.equals(methodType) && requestType.isToJira()) {
                    url = url +
                            (StringUtils.isNotBlank(jql) ? "jql=" + URLEncoder.encode(jql, "UTF-8") : "") +
                            (requestType.getMaxResults() > 0 ? ((StringUtils.isBlank(jql) && !url.contains("?") ? "?" : "&") + "maxResults=" + requestType.getMaxResults()) : "") +
                            "&validateQuery=false&startAt=" + requestType.getStartAt() +
                            (requestType.hasFields() ? "&fields=" + getAsFieldsParameter(requestType.getFields(), "&") : "");
                }
                ApplicationLinkRequest request = requestFactory.createRequest(methodType, url);
                //HACK: using an array to (ab)use Java's access restriction. (this is not thread safe)
                final String[] respStrHolder = new String[1];
                request.setConnectionTimeout(30 * 1000); // If not set, we don't time out and will wait indefinitely while calling 'execute'
                request.setSoTimeout(TIMEOUT); //call will be timed out in case of waiting on the input stream for more than 5 minutes
                if (requestCallback != null) {
                    requestCallback.prepare(request);
                } else {
                    // For POST or PUT with a jql, the search is sent as a JSON body with jql,
                    // validateQuery false, maxResults and startAt, plus a fields array when fields
                    // are set.
                    if (jql != null && (MethodType.POST.equals(methodType) || MethodType.PUT.equals(methodType))) {
                        JSONObject jiraRequest = new JSONObject().put("jql", jql).put("validateQuery", false).put("maxResults", requestType.getMaxResults()).put("startAt", requestType.getStartAt());
                        if (requestType.hasFields()) {
                            JSONArray fields = new JSONArray();
                            for (String field : requestType.getFields()) {
                                fields.put(field);
                            }
                            jiraRequest.put("fields", fields);
                        }
                        String json = jiraRequest.toString();
                        request.setRequestBody(json);
                        request.setEntity(json);
                        request.setHeader("Content-Type", "application/json");
                    }
                    // GET requests also declare a JSON content type, even though they carry no
                    // body.
                    if (MethodType.GET.equals(methodType)) {
                        request.setHeader("Content-Type", "application/json");
                    }
                }
                request.execute(new ApplicationLinkResponseHandler<Object>() {

                    @Override
                    public Object handle(Response resp) throws ResponseException {
                        try {
                            final String statusHeader = "X-Seraph-Trusted-App-Status";
                            // The trusted-app status header reports a failed trusted-application
                            // check; it is turned into an UNTRUSTED error carrying the header's
                            // error text.
                            if ("ERROR".equals(resp.getHeader(statusHeader))) {
                                String taError = resp.getHeader("X-Seraph-Trusted-App-Error");
                                throw new JiraStorageException(taError, JiraStorageException.Type.UNTRUSTED);
                            }
                            // Throws for any non-success status, so the body is stored only for
                            // successful replies.
                            checkForErrors(resp.isSuccessful(), resp.getStatusCode(), resp.getStatusText(), resp.getResponseBodyAsString());
                            respStrHolder[0] = resp.getResponseBodyAsString();
                            return null;
                        } catch (IOException e) {
                            String responseBodyAsString = "";
                            try {
                                responseBodyAsString = resp.getResponseBodyAsString();
                            } catch (ResponseException re) {
                                //DO NOTHING
                            }
                            throw new ResponseException("Error communicating with Jira service: " + e.getMessage() + (e.getCause() != null ? GeneralUtils.unnullify(e.getCause().getMessage()) : "") + " " + responseBodyAsString, e);
                        }
                    }

                    @Override
                    public Object credentialsRequired(Response response) throws ResponseException {
                        // Wraps CredentialsRequiredException so it leaves through the handler's
                        // ResponseException signature.
                        throw new ResponseException(new CredentialsRequiredException(requestFactory, ""));
                    }
                });
                return respStrHolder[0] == null ? "" : respStrHolder[0];
            } catch (Exception e) {
                // CredentialsRequiredException carries the authorisation URI, so the user can be
                // offered the link to approve access. The response handler wraps it in a
                // ResponseException, so the cause is checked as well.
                Throwable t = (e instanceof ResponseException && e.getCause() != null) ? e.getCause() : e;
                if (t instanceof CredentialsRequiredException) {
                    throw new JiraStorageException(e, JiraStorageException.Type.CREDENTIALS, url, jql, ((CredentialsRequiredException) t).getAuthorisationURI());
                } else {
                    throw new JiraStorageException(e, JiraStorageException.Type.DATA, url, jql);
                }
            }
        } finally {
            // Logs the elapsed time on both success and failure.
            ConfiLogger.log("Jira request has finished in " + (System.currentTimeMillis() - start) + " ms");
        }
    }

    /**
     * Sends a JSON body to a REST path on the link and returns the raw reply, which may be null
     * when no body was captured. Unlike sendRequestToJIRA, it rethrows a JiraStorageException
     * raised in the handler unchanged, so types such as FORBIDDEN reach the caller.
     */
    public String sendRequestToService(String appLinkName, String preUrl, String json, MethodType methodType) throws JiraStorageException {
        ApplicationLink appLink = lookupAppLink(appLinkName);
        if (appLink == null) {
            throw new JiraStorageException("Could not find Jira application link by given name: '" + GeneralUtils.unnullify(appLinkName) + "'");
        }
        String url = normalizeUrl(appLink.getRpcUrl()) + preUrl;
        ConfiLogger.log("About to send request to: " + url + ", using method: " + methodType);
        final ApplicationLinkRequestFactory requestFactory = appLink.createAuthenticatedRequestFactory();
        try {
            // A null method is sent as POST.
            ApplicationLinkRequest request = requestFactory.createRequest(methodType == null ? MethodType.POST : methodType, url);
            // A body is set only when it is non-blank and the method is POST, PUT or null (sent as
            // POST); GET and the others go without one.
            if (StringUtils.isNotBlank(json) && (MethodType.POST.equals(methodType) || methodType == null || MethodType.PUT.equals(methodType))) {
                request.setRequestBody(json);
                request.setEntity(json);
            }
            //HACK: using an array to (ab)use Java's access restriction. (this is not thread safe)
            final String[] respStrHolder = new String[1];
            request.setConnectionTimeout(30 * 1000); // If not set, we don't time out and will wait indefinitely while calling 'execute'
            request.setSoTimeout(TIMEOUT); //call will be timed out in case of waiting on the input stream for more than 5 minutes
            // JSON is the default content type, applied only when nothing has set the header yet.
            if (!request.getHeaders().containsKey("Content-Type")) {
                request.setHeader("Content-Type", "application/json");
            }
            request.execute(new ApplicationLinkResponseHandler<Object>() {

                @Override
                public Object handle(Response resp) throws ResponseException {
                    try {
                        final String statusHeader = "X-Seraph-Trusted-App-Status";
                        if ("ERROR".equals(resp.getHeader(statusHeader))) {
                            String taError = resp.getHeader("X-Seraph-Trusted-App-Error");
                            throw new JiraStorageException(taError, JiraStorageException.Type.UNTRUSTED);
                        }
                        checkForErrors(resp.isSuccessful(), resp.getStatusCode(), resp.getStatusText(), resp.getResponseBodyAsString());
                        respStrHolder[0] = resp.getResponseBodyAsString();
                        // Logs every successful response body at info level.
                        ConfiLogger.logInfo("Response from Jira: '" + respStrHolder[0] + "', status text = " + resp.getStatusText());
                        return null;
                    } catch (IOException e) {
                        String responseBodyAsString = "";
                        try {
                            responseBodyAsString = resp.getResponseBodyAsString();
                        } catch (ResponseException re) {
                            ConfiLogger.logWarnOnDebug("Cannot get the response from url='" + preUrl + "', full url = '" + url + "', message = '" + e.getMessage() + "', response status text: '" + resp.getStatusText() + "', and with response = '" + responseBodyAsString + "'", e);
                        }
                        throw new ResponseException("Error communicating with Jira (url='" + preUrl + "'), full url = '" + url + "', message = '" + e.getMessage() + "', response status text: '" + resp.getStatusText() + "', and with response = '" + responseBodyAsString + "'", e);
                    }
                }

                @Override
                public Object credentialsRequired(Response response) throws ResponseException {
                    throw new ResponseException(new CredentialsRequiredException(requestFactory, ""));
                }
            });
            return respStrHolder[0];

        } catch (ResponseException e) {
            Throwable t = e.getCause();
            ConfiLogger.logWarn("Cannot get the response from '" + preUrl + "', " + e.getMessage() + ", cause = " + t + (t != null ? ", message = " + t.getMessage() : ""), e);
            // A credentials prompt becomes CREDENTIALS with the authorisation URI; the request
            // JSON is stored in the exception's jql slot.
            if (t instanceof CredentialsRequiredException) {
                throw new JiraStorageException(e, JiraStorageException.Type.CREDENTIALS, url, json, ((CredentialsRequiredException) t).getAuthorisationURI());
            } else if (t instanceof JiraStorageException) {
                // Rethrows the handler's own error so its type and status code are kept.
                throw (JiraStorageException) t;
            } else {
                throw new JiraStorageException(e, JiraStorageException.Type.DATA, url, json);
            }
        } catch (Exception e) {
            // Any other failure, such as a runtime error while building the request, is reported
            // as DATA.
            if (e instanceof CredentialsRequiredException) {
                throw new JiraStorageException(e, JiraStorageException.Type.CREDENTIALS, url, json, ((CredentialsRequiredException) e).getAuthorisationURI());
            } else {
                throw new JiraStorageException(e, JiraStorageException.Type.DATA, url, json);
            }
        }
    }

    /**
     * Matches the name exactly and case-sensitively against links of all types. A blank or
     * unmatched name falls back to the primary Jira link, which is null when none is configured;
     * the senders then throw "Could not find".
     */
    ApplicationLink lookupAppLink(String appLinkName) {
        if (StringUtils.isNotBlank(appLinkName)) {
            Iterable<ApplicationLink> applicationLinks = lookupAllAppLinks();
            if (applicationLinks != null) {
                for (ApplicationLink applicationLink : applicationLinks) {
                    if (appLinkName.equals(applicationLink.getName())) {
                        return applicationLink;
                    }
                }
            }
        }
        return getPrimaryJiraLink();
    }

    private ApplicationLink getPrimaryJiraLink() {
        return appLinkService.getPrimaryApplicationLink(JiraApplicationType.class);
    }

    /**
     * Does nothing on success. Otherwise it maps the status to a type: 403 FORBIDDEN, 401
     * UNAUTHORIZED, 400 BAD_REQUEST, 415 CONFIG, and any other status CONFIG through the
     * status-and-message constructor. For example, 404 gives "Status: 404 with message: Not Found
     * and response: '...'".
     */
    void checkForErrors(boolean success, int status, String statusMessage, String response) throws IOException {
        if (!success) {
            ConfiLogger.log("Response from Jira. Error status: " + status + ", message: '" + statusMessage + "' with response: '" + response + "'");
            if (status == 403) {
                throw new JiraStorageException(status, "Forbidden. " + statusMessage + " " + GeneralUtils.unnullify(response), JiraStorageException.Type.FORBIDDEN);
            }  else if (status == 401) {
                throw new JiraStorageException(status, statusMessage + " " + GeneralUtils.unnullify(response), JiraStorageException.Type.UNAUTHORIZED);
            } else if (status == 400) {
                throw new JiraStorageException(status, statusMessage + " " + GeneralUtils.unnullify(response), JiraStorageException.Type.BAD_REQUEST);
            } else if (status == 415) { //UNSUPPORTED_MEDIA_TYPE
                throw new JiraStorageException(status, "Unsupported media type (HTTP error code 415)" + GeneralUtils.unnullify(statusMessage) + " " + GeneralUtils.unnullify(response), JiraStorageException.Type.CONFIG);
            } else {
                throw new JiraStorageException(status, "Status: " + status + " with message: " + statusMessage + " and response: '" + response + "'");
            }
        }
    }

    /**
     * Extends IOException so it can be thrown from code that declares IOException, such as
     * checkForErrors. The type is fixed at construction; statusCode stays 0 unless a constructor
     * sets it. url, jql and authURI are filled only by the Throwable-taking constructors, and
     * authURI only for credential prompts.
     */
    public static class JiraStorageException extends IOException {
        private int statusCode;
        private String url;
        private String jql;

        private URI authURI;
        private final Type type;

        public boolean isCredentialsRequired() {
            return Type.CREDENTIALS.equals(type);
        }

        public boolean isUnauthorized() {
            return Type.UNAUTHORIZED.equals(type);
        }

        public boolean isForbidden() {
            return Type.FORBIDDEN.equals(type);
        }

        public boolean isBadRequest() {
            return Type.BAD_REQUEST.equals(type);
        }

        public enum Type {
            UNTRUSTED, UNAUTHORIZED, MALFORMED_URL, DATA, CONFIG, CREDENTIALS, FORBIDDEN, BAD_REQUEST
        }

        /**
         * Has no message, so getMessage returns null.
         */
        public JiraStorageException(int statusCode, Type type) {
            this.type = type;
            this.statusCode = statusCode;
        }

        /**
         * Without an explicit type, the exception is classed as CONFIG.
         */
        public JiraStorageException(int statusCode, String message) {
            super(message);
            this.type = Type.CONFIG;
            this.statusCode = statusCode;
        }

        /**
         * Same CONFIG default as above; used for the missing-link case in both senders.
         */
        public JiraStorageException(String message) {
            super(message);
            this.type = Type.CONFIG;
        }

        public JiraStorageException(String message, Type type) {
            super(message);
            this.type = type;
        }

        public JiraStorageException(int statusCode, String message, Type type) {
            super(message);
            this.type = type;
            this.statusCode = statusCode;
        }

        public JiraStorageException(int statusCode, String message, Throwable cause, Type type) {
            super(message, cause);
            this.type = type;
            this.statusCode = statusCode;
        }

        public JiraStorageException(Throwable cause, Type type) {
            super(cause);
            this.type = type;
        }

        /**
         * sendRequestToJIRA passes the jql here, while sendRequestToService passes the request
         * JSON in the same slot.
         */
        public JiraStorageException(Throwable e, Type type, String url, String jql) {
            super(e);
            this.type = type;
            this.url = url;
            this.jql = jql;
        }

        /**
         * Used only for CREDENTIALS errors, where authURI holds the address at which the user
         * approves access.
         */
        public JiraStorageException(Throwable e, Type type, String url, String jql, URI authURI) {
            super(e);
            this.type = type;
            this.url = url;
            this.jql = jql;
            this.authURI = authURI;
        }

        public String getJql() {
            return jql;
        }

        public Type getType() {
            return type;
        }

        public String getUrl() {
            return url;
        }

        public URI getAuthURI() {
            return authURI;
        }

        public int getStatusCode() {
            return statusCode;
        }

        /**
         * Lists every field, plus the type checks, for log output.
         */
        @Override
        public String toString() {
            return "JiraStorageException{" +
                    "statusCode=" + statusCode +
                    ", message=" + getMessage() +
                    ", isUnauthorized=" + isUnauthorized() +
                    ", isForbidden=" + isForbidden() +
                    ", isBadRequest=" + isBadRequest() +
                    ", url='" + url + '\'' +
                    ", jql='" + jql + '\'' +
                    ", authURI=" + authURI +
                    ", type=" + type +
                    '}';
        }
    }

    /**
     * Plain holder of two package-visible int counters with no behaviour of its own.
     */
    public static class RetCounts {
        int end;
        int total;
    }
}

/*
 * Looks up Jira project metadata and turns it into a sample issue-creation mapping, shown as HTML
 * inside Confluence. The project's issue types and fields are fetched either through a stored web
 * service configuration or through a named application link. execute checks the request parameters
 * and the user's access, then calls getJiraProjectMeta, which first tries the bulk createmeta
 * endpoint and falls back to per-project and per-issue-type requests. The result is rendered as an
 * issue type list, or passed through printMappingFor, addToMapping and toJSON to build a JSON
 * "fields" template. Every outcome is stored in readyHtml, which the view reads through
 * getReadyHtml after execute has run.
 */
package com.calnetor.confluence.plugins.confiforms.integrations.experimental;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.sal.api.net.Request;
import com.atlassian.xwork.ParameterSafe;
import com.calnetor.confluence.plugins.confiforms.ConfiFormMacro;
import com.calnetor.confluence.plugins.confiforms.action.BaseAction;
import com.calnetor.confluence.plugins.confiforms.action.BaseUrlAwareConfluenceActionSupport;
import com.calnetor.confluence.plugins.confiforms.action.config.WSConfig;
import com.calnetor.confluence.plugins.confiforms.integrations.experimental.model.JiraFieldMeta;
import com.calnetor.confluence.plugins.confiforms.integrations.experimental.model.JiraIssueTypeMeta;
import com.calnetor.confluence.plugins.confiforms.integrations.experimental.model.JiraProjectMeta;
import com.calnetor.confluence.plugins.confiforms.service.JiraConnectionManager;
import com.calnetor.confluence.plugins.confiforms.service.StorageManager;
import com.calnetor.confluence.plugins.confiforms.service.cache.ConfiFormsCacheManager;
import com.calnetor.confluence.plugins.confiforms.service.db.JSONResult;
import com.calnetor.confluence.plugins.confiforms.service.db.WSConnector;
import com.calnetor.confluence.plugins.confiforms.service.settings.ConfiFormsSettingsManager;
import com.calnetor.confluence.plugins.confiforms.util.ComparatorFactory;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.PerformanceTrackingVelocityRenderer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class JiraIssueMappingAction extends BaseUrlAwareConfluenceActionSupport {
    /**
     * Template path built from the package of ConfiFormMacro with each dot turned into a slash,
     * giving
     * "com/calnetor/confluence/plugins/confiforms/templates/jira-issue-mapping-discovery.vm". The
     * dot is escaped because replaceAll takes a regular expression. This template renders the
     * landing page that lists the available connections.
     */
    public static final String TEMPLATE = ConfiFormMacro.class.getPackage().getName().replaceAll("\\.", "/") + "/templates/jira-issue-mapping-discovery.vm";
    /**
     * Built the same way as TEMPLATE; renders the issue type list for a project when no issue type
     * was requested.
     */
    public static final String TEMPLATE_TYPES = ConfiFormMacro.class.getPackage().getName().replaceAll("\\.", "/") + "/templates/jira-issue-mapping-discovery-types.vm";
    /**
     * The project key is appended to the end of this path as given, so the request asks createmeta
     * for that one project with its issue types and their fields expanded.
     */
    private static final String jiraMetaServiceUrl = "/rest/api/2/issue/createmeta?expand=projects.issuetypes.fields&projectKeys=";
    private String projectKey;
    private String issueType;
    /**
     * When true, printMappingFor leaves out non-mandatory fields; when false, mandatory fields
     * come first and optional fields follow.
     */
    private boolean mandatoryOnly = false;
    /**
     * When this is set, the stored web service configuration takes precedence over applinkName for
     * every request in this action.
     */
    private String webServiceId;
    private String applinkName;
    private StorageManager storageManager;
    private JiraConnectionManager jiraConnectionManager;
    private ConfiFormsCacheManager confiFormsCacheManager;
    private ConfiFormsSettingsManager confiFormsSettingsManager;
    /**
     * The HTML the view shows; each branch of execute and prepareLandingPage sets it before
     * returning.
     */
    private String readyHtml;

    @ParameterSafe
    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    @ParameterSafe
    public void setWebServiceId(String webServiceId) {
        this.webServiceId = webServiceId;
    }

    @ParameterSafe
    public void setApplinkName(String applinkName) {
        this.applinkName = applinkName;
    }

    public void setStorageManager(StorageManager storageManager) {
        this.storageManager = storageManager;
    }

    public void setJiraConnectionManager(JiraConnectionManager jiraConnectionManager) {
        this.jiraConnectionManager = jiraConnectionManager;
    }

    @ParameterSafe
    public void setIssueType(String issueType) {
        this.issueType = issueType;
    }

    @ParameterSafe
    public void setMandatoryOnly(boolean mandatoryOnly) {
        this.mandatoryOnly = mandatoryOnly;
    }

    public void setConfiFormsSettingsManager(ConfiFormsSettingsManager confiFormsSettingsManager) {
        this.confiFormsSettingsManager = confiFormsSettingsManager;
    }

    public void setConfiFormsCacheManager(ConfiFormsCacheManager confiFormsCacheManager) {
        this.confiFormsCacheManager = confiFormsCacheManager;
    }

    /**
     * Returns the project with its non-subtask issue types and their fields. It returns null only
     * when the createmeta response lists no projects and projectKey is blank. If the first call
     * fails or returns a blank body, the work passes to getJiraProjectMetaThroughProject, which
     * either returns a project or throws.
     */
    public static JiraProjectMeta getJiraProjectMeta(JiraConnectionManager jiraConnectionManager, ConfiFormsCacheManager confiFormsCacheManager,
                                                     String projectKey, WSConfig wsConfig, String applinkName, int timeout) throws IOException {

        // Stays empty if the request throws, so the blank check below decides whether to fall
        // back. An exception is logged, not rethrown.
        String metadataDetails = "";
        // Try with old approach
        try {
            // A non-null wsConfig routes the call through WSConnector, which also receives the
            // cache manager and timeout. Otherwise the request goes over the application link
            // named by applinkName as a GET with no body.
            if (wsConfig != null) {
                JSONResult query = WSConnector.query(wsConfig, JiraIssueMappingAction.jiraMetaServiceUrl + projectKey,
                        jiraConnectionManager, confiFormsCacheManager, timeout);
                metadataDetails = query.getRAWResponse();
            } else {
                metadataDetails = jiraConnectionManager.sendRequestToService(applinkName,
                        JiraIssueMappingAction.jiraMetaServiceUrl + projectKey, null, Request.MethodType.GET);
            }
        } catch (Throwable e) {
            ConfiLogger.logWarnOnDebug("Could not get project metadata and fields through the old 'createmeta' service... Will try using new createmeta service", e);
        }
        // Fall back to the project based services
        if (StringUtils.isBlank(metadataDetails)) {
            return getJiraProjectMetaThroughProject(jiraConnectionManager, confiFormsCacheManager, projectKey, wsConfig, applinkName, timeout);
        }
        JSONObject jsonObject = new JSONObject(metadataDetails);
        // Only the first entry of "projects" is read, because the URL asks for a single project
        // key.
        JSONArray jsonProjects = jsonObject.getJSONArray("projects");
        if (!jsonProjects.isEmpty()) {
            JSONObject jsonProject = jsonProjects.getJSONObject(0);
            JiraProjectMeta jiraProjectMeta = new JiraProjectMeta(jsonProject.getString("key"), jsonProject.getString("name"));
            // The source type "ws" or "applink" and the matching id or link name record which
            // connection produced this metadata.
            jiraProjectMeta.setSourceType(wsConfig != null ? "ws" : "applink");
            jiraProjectMeta.setSource(wsConfig != null ? wsConfig.getId() : applinkName);
            JSONArray jsonIssueTypes = jsonProject.getJSONArray("issuetypes");
            for (int j = 0; j < jsonIssueTypes.length(); j++) {
                JSONObject jsonIssueType = jsonIssueTypes.getJSONObject(j);
                // Subtask issue types are left out of the result entirely.
                boolean isSubtask = jsonIssueType.getBoolean("subtask");
                if (!isSubtask) {
                    JiraIssueTypeMeta jiraIssueTypeMeta = new JiraIssueTypeMeta(jsonIssueType.getString("id"), jsonIssueType.getString("name"));
                    JSONObject jsonFields = jsonIssueType.getJSONObject("fields");
                    // In this response "fields" is an object keyed by field code, so each key
                    // becomes the code of a JiraFieldMeta.
                    Set<String> fieldsCodes = jsonFields.keySet();
                    for (String fieldCode : fieldsCodes) {
                        JSONObject jsonField = jsonFields.getJSONObject(fieldCode);
                        JiraFieldMeta jiraFieldMeta = new JiraFieldMeta(fieldCode, jsonField.getString("name"), jsonField.getBoolean("required"));
                        JSONObject jsonSchema = jsonField.getJSONObject("schema");
                        String type = jsonSchema.getString("type");
                        jiraFieldMeta.setType(type);
                        // "system" and "custom" appear only for some field schemas, so each is
                        // copied only when it is present.
                        if (jsonSchema.has("system")) {
                            String system = jsonSchema.getString("system");
                            jiraFieldMeta.setSystem(system);
                        }
                        if (jsonSchema.has("custom")) {
                            String custom = jsonSchema.getString("custom");
                            jiraFieldMeta.setCustom(custom);
                        }
                        if (jsonField.has("hasDefaultValue")) {
                            boolean hasDefaultValue = jsonField.getBoolean("hasDefaultValue");
                            jiraFieldMeta.setHasDefaultValue(hasDefaultValue);
                        }
                        populateAllowedValues(jsonField, jiraFieldMeta);
                        jiraIssueTypeMeta.add(jiraFieldMeta);
                    }
                    jiraProjectMeta.getJiraIssueTypesMetaSet().add(jiraIssueTypeMeta);
                }
            }
            return jiraProjectMeta;
        } else if (StringUtils.isBlank(projectKey)) {
            return null;
        } else {
            throw new IllegalArgumentException("Could not load metadata for project " + projectKey + " (not found), " +
                    "Received response: " + GeneralUtils.xssSafe(metadataDetails));
        }
    }

    /**
     * Loads the project with its issue types and then the field configuration of each issue type separately.
     */
    private static JiraProjectMeta getJiraProjectMetaThroughProject(JiraConnectionManager jiraConnectionManager, ConfiFormsCacheManager confiFormsCacheManager,
                                                                       String projectKey, WSConfig wsConfig, String applinkName, int timeout) {
        // Any failure leaves this empty, which leads to the IllegalArgumentException at the end.
        String metadataDetails = "";
        try {
            // Unlike the createmeta path, the key is URL-encoded here because it forms part of the
            // path.
            String encodedProjectKey = GeneralUtils.encodeUrl(projectKey);
            if (wsConfig != null) {
                JSONResult query = WSConnector.query(wsConfig, "/rest/api/2/project/" + encodedProjectKey + "?expand=issueTypes",
                        jiraConnectionManager, confiFormsCacheManager, timeout);
                metadataDetails = query.getRAWResponse();
            } else {
                metadataDetails = jiraConnectionManager.sendRequestToService(applinkName,
                        "/rest/api/2/project/" + encodedProjectKey + "?expand=issueTypes", null, Request.MethodType.GET);
            }
        } catch (Throwable e) {
            ConfiLogger.log("Could not get project metadata and fields through the 'project issueTypes' service...", e);
        }
        if (StringUtils.isNotBlank(metadataDetails)) {
            JSONObject jsonProject = new JSONObject(metadataDetails);
            // A body without "key" and "name", such as an error object, is treated as project not
            // found.
            if (jsonProject.has("key") && jsonProject.has("name")) {
                JiraProjectMeta jiraProjectMeta = new JiraProjectMeta(jsonProject.getString("key"), jsonProject.getString("name"));
                jiraProjectMeta.setSourceType(wsConfig != null ? "ws" : "applink");
                jiraProjectMeta.setSource(wsConfig != null ? wsConfig.getId() : applinkName);
                // The numeric project id, not the key, is used to build the per-issue-type
                // createmeta URL below.
                String projectId = jsonProject.getString("id");

                // A missing "issueTypes" array gives a project with no issue types instead of an
                // error.
                JSONArray issueTypes = jsonProject.has("issueTypes") ? jsonProject.getJSONArray("issueTypes") : new JSONArray();
                for (int i = 0; i < issueTypes.length(); i++) {
                    JSONObject issueType = issueTypes.getJSONObject(i);
                    boolean isSubtask = issueType.getBoolean("subtask");
                    if (!isSubtask) {
                        String issueTypeId = issueType.getString("id");
                        JiraIssueTypeMeta jiraIssueTypeMeta = new JiraIssueTypeMeta(issueType.getString("id"), issueType.getString("name"));
                        try {
                            // One extra request per non-subtask issue type. Here "fields" is an
                            // array and each entry carries its own "fieldId", unlike the keyed
                            // object in the old response.
                            JSONObject fields = JiraServiceHelper.queryFieldConfiguration(wsConfig, "/rest/api/2/issue/createmeta/" + projectId + "/issuetypes/" + issueTypeId,
                                    applinkName, jiraConnectionManager, confiFormsCacheManager, timeout);
                            JSONArray jsonFields = fields.has("fields") ? fields.getJSONArray("fields") : new JSONArray();
                            for (int j = 0; j < jsonFields.length(); j++) {
                                JSONObject jsonField = jsonFields.getJSONObject(j);
                                JiraFieldMeta jiraFieldMeta = new JiraFieldMeta(jsonField.getString("fieldId"), jsonField.getString("name"),
                                        jsonField.getBoolean("required"));
                                JSONObject jsonSchema = jsonField.getJSONObject("schema");
                                String type = jsonSchema.getString("type");
                                jiraFieldMeta.setType(type);
                                if (jsonSchema.has("system")) {
                                    String system = jsonSchema.getString("system");
                                    jiraFieldMeta.setSystem(system);
                                }
                                if (jsonSchema.has("custom")) {
                                    String custom = jsonSchema.getString("custom");
                                    jiraFieldMeta.setCustom(custom);
                                }
                                if (jsonField.has("hasDefaultValue")) {
                                    boolean hasDefaultValue = jsonField.getBoolean("hasDefaultValue");
                                    jiraFieldMeta.setHasDefaultValue(hasDefaultValue);
                                }
                                populateAllowedValues(jsonField, jiraFieldMeta);
                                jiraIssueTypeMeta.add(jiraFieldMeta);
                            }
                            // The issue type is added only after all its fields have been parsed.
                            // If a request or parse fails, the catch below drops the whole issue
                            // type and the rest of the project is kept.
                            jiraProjectMeta.getJiraIssueTypesMetaSet().add(jiraIssueTypeMeta);
                        } catch (Throwable e) {
                            // ignore issue type
                        }
                    }
                }
                return jiraProjectMeta;
            }
        }
        // Reached when the body is blank or lacks a key or name.
        throw new IllegalArgumentException("Could not load metadata for project " + projectKey);
    }

    /**
     * Copies the field's "allowedValues", if present, into a map from id to display name. The
     * display name is taken from "value" if present, else from "name", else null.
     */
    private static void populateAllowedValues(JSONObject jsonField, JiraFieldMeta jiraFieldMeta) {
        if (jsonField.has("allowedValues")) {
            JSONArray jsonAllowedValues = jsonField.getJSONArray("allowedValues");
            // The TreeMap sorts the ids as strings, so ids "10001" and "9" come out as "10001"
            // then "9". A repeated id keeps the last name seen.
            Map<String, String> orderedAllowedValues = new TreeMap<String, String>();
            for (int m = 0; m < jsonAllowedValues.length(); m++) {
                JSONObject jsonAllowedValue = jsonAllowedValues.getJSONObject(m);
                Object allowedValueObject = jsonAllowedValue.get("id");
                if (allowedValueObject != null) {
                    // Ids may be numbers or strings in the JSON, so toString makes every key a
                    // string.
                    String allowedValueId = allowedValueObject.toString();
                    String allowedValueName = null;
                    if (jsonAllowedValue.has("value")) {
                        allowedValueName = jsonAllowedValue.getString("value");
                    } else if (jsonAllowedValue.has("name")) {
                        allowedValueName = jsonAllowedValue.getString("name");
                    }
                    orderedAllowedValues.put(allowedValueId, allowedValueName);
                }
            }
            jiraFieldMeta.setAllowedValues(orderedAllowedValues);
        }
    }

    public String getReadyHtml() {
        return readyHtml;
    }

    /**
     * Returns "error" with an explanation when parameters are missing, the configuration is
     * unknown or access is denied. Otherwise it returns "success", even when loading the metadata
     * failed, and the failure text goes into readyHtml.
     */
    public String execute() throws Exception {
        // With neither a web service id nor an application link, the landing page lets the user
        // pick a connection. It is still returned under the "error" result.
        if (StringUtils.isBlank(webServiceId) && StringUtils.isBlank(applinkName)) {
            readyHtml = prepareLandingPage();
            return "error";
        } else {
            if (StringUtils.isBlank(projectKey)) {
                readyHtml = "Project key parameter 'projectKey' is missing";
                return "error";
            } else {
                WSConfig wsConfig = null;
                if (StringUtils.isNotBlank(webServiceId)) {
                    wsConfig = storageManager.loadWsConfig(webServiceId);
                    if (wsConfig == null) {
                        readyHtml = "Web service connection configuration has not been found by given id '" + GeneralUtils.xssSafe(webServiceId) + "'";
                        return "error";
                    }
                    // Access is allowed for Confluence administrators, or for users who pass the
                    // configuration's restriction set. This check applies only to web service
                    // configurations, not to application links.
                    if (!MacroUtils.isHasAdministrativeAccess(permissionManager, userAccessor) &&
                            !BaseAction.hasAccessToConfig(wsConfig.getRestrictionsSet(), userAccessor,
                                    AuthenticatedUserThreadLocal.getUsername())) {
                        readyHtml = "You must have Confluence administrator permissions " +
                                "or have access to this configuration to use this service";
                        return "error";
                    }
                }
                try {
                    // projectKey is non-blank here, so getJiraProjectMeta either returns a project
                    // or throws; the null case never reaches the code below.
                    JiraProjectMeta jiraProjectMeta = getJiraProjectMeta(jiraConnectionManager, confiFormsCacheManager, projectKey, wsConfig, applinkName,
                            getConnectionTimeout());
                    // Without an issue type, the project's issue types are listed through
                    // TEMPLATE_TYPES so the user can choose one.
                    if (StringUtils.isBlank(issueType)) {
                        Map<String, Object> contextMap = GeneralUtils.createDefaultVelocityContext();
                        contextMap.put("jiraProjectMeta", jiraProjectMeta);
                        contextMap.put("baseUrl", getGlobalSettings().getBaseUrl());
                        readyHtml = PerformanceTrackingVelocityRenderer.getRenderedTemplate(TEMPLATE_TYPES, contextMap);
                    } else {
                        // The project name, project key and requested issue type are each passed
                        // through xssSafe before being placed in the HTML header.
                        String header = "<h1>Fields mapping for project: " + GeneralUtils.xssSafe(jiraProjectMeta.getProjectName()) + "(" +
                                GeneralUtils.xssSafe(jiraProjectMeta.getProjectKey()) +
                                ") issue type: " + GeneralUtils.xssSafe(issueType) + " </h1>";
                        // The requested issue type is looked up with hasIssueType. Subtask types,
                        // and types whose field request failed on the fallback path, are not in
                        // the set and produce the not-found message.
                        if (!jiraProjectMeta.hasIssueType(issueType)) {
                            readyHtml = header + "<div class=\"aui-message aui-message-error\">Issue type was not found. " +
                                    "Probably it does not exist in this project or you dont have access to it</div>";
                        } else {
                            readyHtml = header + "<pre>" + printMappingFor(jiraProjectMeta, issueType, mandatoryOnly) + "</pre>";
                        }
                    }
                } catch (Throwable e) {
                    // Any exception, including the IllegalArgumentException from the loaders, is
                    // turned into its escaped message plus an escaped stack trace. String.valueOf
                    // guards against a null message.
                    readyHtml = GeneralUtils.xssSafe(String.valueOf(e.getMessage())) + "<hr/><pre>" +
                            GeneralUtils.xssSafe(String.valueOf(GeneralUtils.getExceptionStackTrace(e))) + "</pre>";
                }
                return "success";
            }
        }
    }


    private String prepareLandingPage() {
        Map<String, Object> contextMap = GeneralUtils.createDefaultVelocityContext();

        // Loads the stored web service configurations and drops those the current user cannot
        // access through their restriction set.
        List<WSConfig> wsConfigs = storageManager.loadWsConfigs(true);
        wsConfigs.removeIf(config -> !BaseAction.hasAccessToConfig(config.getRestrictionsSet(), userAccessor,
                AuthenticatedUserThreadLocal.getUsername()));
        // adding admin defined applinks
        Iterable<ApplicationLink> applicationLinks = jiraConnectionManager.lookupJiraAppLinks();

        List<ApplicationLinkCopy> links = new ArrayList<>();
        // Each Jira application link is passed through ApplicationLinkCopy.create, and the
        // resulting list is what the template receives as "appLinks".
        for (ApplicationLink appLink : applicationLinks) {
            links.add(ApplicationLinkCopy.create(appLink));
        }

        // This removes a configuration only when the user is not an administrator and also fails
        // the restriction check.
        wsConfigs.removeIf(wsConfig -> !MacroUtils.isHasAdministrativeAccess(permissionManager, userAccessor) &&
                !BaseAction.hasAccessToConfig(wsConfig.getRestrictionsSet(), userAccessor,
                        AuthenticatedUserThreadLocal.getUsername()));

        // The list is sorted with the comparator that ComparatorFactory returns for "name".
        wsConfigs.sort(ComparatorFactory.getComparator("name"));

        contextMap.put("wsConfigs", wsConfigs);
        contextMap.put("appLinks", links);
        contextMap.put("baseUrl", getGlobalSettings().getBaseUrl());

        return PerformanceTrackingVelocityRenderer.getRenderedTemplate(TEMPLATE, contextMap);
    }

    /**
     * Builds {"fields": {...}} with "project" set to {"key": projectKey} and "issuetype" set to
     * {"name": issueType}, then one entry per field code. Later entries replace earlier ones with
     * the same code, so a field whose code is "project" overwrites the seeded value.
     */
    public static String printMappingFor(JiraProjectMeta jiraProjectMeta, String issueType, boolean mandatoryOnly) {
        JSONObject mapping = new JSONObject();
        JSONObject fields = new JSONObject();
        mapping.put("fields", fields);
        fields.put("project", new JSONObject().put("key", jiraProjectMeta.getProjectKey()));
        fields.put("issuetype", new JSONObject().put("name", issueType));

        addToMapping(fields, jiraProjectMeta.getJiraMandatoryFieldsByIssueType(issueType), issueType, jiraProjectMeta.getProjectKey());
        if (!mandatoryOnly) {
            addToMapping(fields, jiraProjectMeta.getJiraNonMandatoryFieldsByIssueType(issueType), issueType, jiraProjectMeta.getProjectKey());
        }
        // The argument 4 makes toString pretty-print with four-space indentation, which the caller
        // shows inside a pre block.
        return mapping.toString(4);
    }

    private static void addToMapping(JSONObject mapping, Set<JiraFieldMeta> fields, String issueType, String projectKey) {
        for (JiraFieldMeta fieldMeta : fields) {
            // Fields with the code "attachment" never appear in the mapping; every other field is
            // added under its code.
            if ("attachment".equals(fieldMeta.getCode())) {
                // Attachments are not mapped
            } else {
                mapping.put(fieldMeta.getCode(), toJSON(fieldMeta, issueType, projectKey));
            }
        }
    }

    /**
     * Produces a placeholder value for one field. Branches are tested in order and the first match
     * wins, so type checks placed earlier take priority over full-key checks placed later. Most
     * placeholders are the field label followed by " [entry.field_name]". For a field labelled
     * "Summary" with type "string", no branch matches and the result is the string "Summary
     * [entry.field_name]".
     */
    private static Object toJSON(JiraFieldMeta fieldMeta, String issueType, String projectKey) {
        String fieldNameExpression = fieldMeta.getLabel() + " [entry.field_name]";
        // User fields are filled with the current user as {"name": "[entry._user]"}, not with the
        // field expression.
        if ("user".equals(fieldMeta.getType()) || "assignee".equals(fieldMeta.getType()) || "user-assignee".equals(fieldMeta.getFullKey())) {
            return new JSONObject().put("name", "[entry._user]");
        } else if ("date".equals(fieldMeta.getType()) || "date-duedate".equals(fieldMeta.getFullKey())) {
            return "[entry._now.jiraDate]";
        } else if ("datetime".equals(fieldMeta.getType())) {
            return "[entry._now.jiraDateTime]";
        } else if ("group".equals(fieldMeta.getType())) {
            return new JSONObject().put("name", fieldNameExpression);
        } else if ("components".equals(fieldMeta.getType())) {
            return new JSONArray().put(new JSONObject().put("name", fieldNameExpression));
        } else if ("issuetype".equals(fieldMeta.getType())) {
            return new JSONObject().put("name", issueType);
        } else if ("project".equals(fieldMeta.getType())) {
            return new JSONObject().put("key", projectKey);
        } else if ("option".equals(fieldMeta.getType())) {
            return new JSONObject().put("id", fieldNameExpression);
        } else if ("requesttype".equals(fieldMeta.getType())) {
            return new JSONObject().put("id", fieldNameExpression);
        } else if ("priority-priority".equals(fieldMeta.getFullKey())) {
            return new JSONObject().put("name", fieldNameExpression);
        } else if ("priority".equals(fieldMeta.getFullKey())) {
            return new JSONObject().put("name", fieldNameExpression);
        } else if ("array-components".equals(fieldMeta.getFullKey())) {
            return new JSONArray().put(new JSONObject().put("name", fieldNameExpression));
        } else if ("array-fixVersions".equals(fieldMeta.getFullKey())) {
            return new JSONArray().put(new JSONObject().put("name", fieldNameExpression));
        } else if ("array-labels".equals(fieldMeta.getFullKey())) {
            return new JSONArray().put(fieldNameExpression);
        } else if ("array-com.atlassian.jira.plugin.system.customfieldtypes:multicheckboxes".equals(fieldMeta.getFullKey())) {
            return new JSONArray().put(new JSONObject().put("id", fieldNameExpression));
        } else if ("array-com.atlassian.jira.plugin.system.customfieldtypes:multiselect".equals(fieldMeta.getFullKey())) {
            return new JSONArray().put(new JSONObject().put("id", fieldNameExpression));
        } else if ("array".equals(fieldMeta.getType())) {
            return new JSONObject().put("name", fieldNameExpression);
        } else if ("priority".equals(fieldMeta.getType())) {
            return new JSONObject().put("name", fieldNameExpression);
        } else if ("any-com.pyxis.greenhopper.jira:gh-epic-link".equals(fieldMeta.getType())) {
            return fieldNameExpression;
        } else if ("user-com.atlassian.jira.plugin.system.customfieldtypes:userpicker".equals(fieldMeta.getType())) {
            return new JSONObject().put("id", fieldNameExpression);
        } else if ("array-com.atlassian.jira.plugin.system.customfieldtypes:people".equals(fieldMeta.getType())) {
            return new JSONArray().put(new JSONObject().put("id", fieldNameExpression));
        } else if ("array-com.atlassian.jira.plugin.system.customfieldtypes:people-multi".equals(fieldMeta.getType())) {
            return new JSONArray().put(new JSONObject().put("id", fieldNameExpression));
        } else if ("option-with-child-com.atlassian.jira.plugin.system.customfieldtypes:cascadingselect".equals(fieldMeta.getFullKey())) {
            return new JSONObject().put("id", fieldNameExpression).put("child", new JSONObject().put("id", fieldNameExpression));
        } else {
            return fieldNameExpression;
        }
    }

    /**
     * The configured timeout is multiplied by 1000, so a setting of 10 gives 10000; without a
     * settings manager the value is 30 * 1000 = 30000.
     */
    private int getConnectionTimeout() {
        return confiFormsSettingsManager != null ? confiFormsSettingsManager.getConnectionTimeout() * 1000 : 30 * 1000;
    }
}

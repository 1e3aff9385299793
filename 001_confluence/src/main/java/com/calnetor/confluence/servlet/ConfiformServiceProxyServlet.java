/*
 * Proxies option lookups for a form field against a stored web-service ("ws") or database ("db")
 * connection and answers with JSON of the form {"result":[{"id":...,"label":...}]}. doGet reads
 * the type, config id, query template and an optional triggering field name and value. It places
 * that value in a throwaway RegEntry, URL-encoded for ws and SQL-escaped for db, and substitutes
 * context variables into the query through ValueFinder. It then checks that the stored config
 * exists and that the current user may use it, and delegates the fetch to RegEntryDef. Any
 * exception becomes a JSON error with an empty result, and GET and POST are handled alike.
 */
package com.calnetor.confluence.servlet;

import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.calnetor.confluence.plugins.confiforms.ConfiFormsPage;
import com.calnetor.confluence.plugins.confiforms.action.BaseAction;
import com.calnetor.confluence.plugins.confiforms.action.config.DBConfig;
import com.calnetor.confluence.plugins.confiforms.action.config.WSConfig;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.JiraConnectionManager;
import com.calnetor.confluence.plugins.confiforms.service.StorageManager;
import com.calnetor.confluence.plugins.confiforms.service.UserMacroLibraryManager;
import com.calnetor.confluence.plugins.confiforms.service.ValueFinder;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;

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

public class ConfiformServiceProxyServlet extends HttpServlet {
    /**
     * These collaborators are injected through the constructor and passed into every
     * UserServiceContext built by createUserServiceContext.
     */
    private final JiraConnectionManager jiraConnectionManager;
    private final UserAccessor userAccessor;
    private final SettingsManager settingsManager;
    I18NBeanFactory i18NBeanFactory;
    StorageManager storageManager;
    FormatSettingsManager formatSettingsManager;
    PageManager pageManager;
    XhtmlContent xhtmlContent;
    LocaleManager localeManager;
    TimeZoneManager timeZoneManager;
    AttachmentManager attachmentManager;
    protected UserMacroLibraryManager userMacroLibraryManager;

    public ConfiformServiceProxyServlet(XhtmlContent xhtmlContent, StorageManager storageManager,
                                        FormatSettingsManager formatSettingsManager,
                                        JiraConnectionManager jiraConnectionManager,
                                        LocaleManager localeManager,
                                        TimeZoneManager timeZoneManager,
                                        I18NBeanFactory i18NBeanFactory,
                                        UserAccessor userAccessor,
                                        SettingsManager settingsManager,
                                        AttachmentManager attachmentManager,
                                        UserMacroLibraryManager userMacroLibraryManager) {
        this.xhtmlContent = xhtmlContent;
        this.storageManager = storageManager;
        this.formatSettingsManager = formatSettingsManager;
        this.jiraConnectionManager = jiraConnectionManager;
        this.localeManager = localeManager;
        this.timeZoneManager = timeZoneManager;
        this.i18NBeanFactory = i18NBeanFactory;
        this.userAccessor = userAccessor;
        this.settingsManager = settingsManager;
        this.attachmentManager = attachmentManager;
        this.userMacroLibraryManager = userMacroLibraryManager;

    }

    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        doGet(req, resp);
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String type = req.getParameter("type");
        String fieldName = req.getParameter("fieldName");
        String fieldValue = req.getParameter("fieldValue");
        String configId = req.getParameter("configId");
        String query = req.getParameter("q");
        String mapping = req.getParameter("mapping");
        // sortByLabel is false unless the parameter is "true", and it is passed only to the
        // web-service load.
        boolean sortByLabel = Boolean.parseBoolean(req.getParameter("sortByLabel"));

        try {
            // The context is built without a ConfiFormsPage, since this request is not tied to a
            // page.
            UserServiceContext userServiceContext = createUserServiceContext(null);
            // The RegEntry holds at most the one triggering field, so query variables that refer
            // to that field can resolve during substitution.
            RegEntry regEntry = new RegEntry();
            // Both the name and the value must be non-blank. Otherwise no field is added, and
            // substitution uses only the working context and user.
            if (StringUtils.isNotBlank(fieldName) && StringUtils.isNotBlank(fieldValue)) {
                if ("ws".equals(type)) {
                    // For ws the value is URL-encoded, and HTML-escaped ampersands in the query
                    // are restored, for example "a=1&amp;b=2" becomes "a=1&b=2". Both steps run
                    // only when a field value was supplied.
                    fieldValue = GeneralUtils.encodeUrl(fieldValue);
                    query = StringUtils.replace(query, "&amp;", "&");
                }
                if ("db".equals(type)) {
                    // escapeSql doubles single quotes, so "O'Brien" becomes "O''Brien" before it
                    // is substituted into the query.
                    fieldValue = StringEscapeUtils.escapeSql(fieldValue);
                }
                regEntry.addFieldValue(fieldName, fieldValue);
            }
            // Variables in the query are resolved against a copy of the RegEntry combined with the
            // working context, together with the currently authenticated user.
            query = ValueFinder.applyContextDataVars(query,
              ValueFinder.createCopyWithContext(regEntry, ValueFinder.getWorkingContext(userServiceContext), userServiceContext),
              AuthenticatedUserThreadLocal.get(),
              new ArrayList<>(),
              false, true, userServiceContext
            );

            if ("ws".equals(type)) {
                // A null config means the id is unknown. hasAccessToConfig compares the config's
                // restriction set with the current username.
                WSConfig config = storageManager.loadWsConfig(configId);

                if (config == null
                  || !BaseAction.hasAccessToConfig(config.getRestrictionsSet(), userAccessor, AuthenticatedUserThreadLocal.getUsername())) {
                    // Throwing here sends control to the catch below, so the client receives this
                    // message as a JSON error.
                    throw new IllegalAccessException("Connection was not found or is restricted to access by current user");
                }
                // The map is expected to hold id to label pairs, and the JSON array follows the
                // map's iteration order.
                Map<String, String> values = RegEntryDef.loadWSValues(query, configId, userServiceContext, mapping, sortByLabel, regEntry);
                writeToClient(resp, new JSONObject().put("result", valuesAsArrayOfIdLabels(values)).toString());
            } else if ("db".equals(type)) {
                DBConfig config = storageManager.loadDbConfig(configId);
                // Database lookups additionally reject anonymous users, and that reason is
                // appended to the error message.
                if (config == null || AuthenticatedUserThreadLocal.isAnonymousUser()
                  || !BaseAction.hasAccessToConfig(config.getRestrictionsSet(), userAccessor, AuthenticatedUserThreadLocal.getUsername())) {
                    throw new IllegalAccessException("Connection was not found or is restricted to access by current user."
                      + (AuthenticatedUserThreadLocal.isAnonymousUser() ? " Database connections cannot be used by anonymous users" : ""));
                }
                Map<String, String> values = RegEntryDef.loadDBValues(query, configId, userServiceContext, regEntry);
                writeToClient(resp, new JSONObject().put("result", valuesAsArrayOfIdLabels(values)).toString());
            } else { // unknown type: empty result
                writeToClient(resp, new JSONObject().put("result", new JSONArray()).toString());
            }

        } catch (Exception e) { // errors are reported to the client as JSON
            handleError(resp, e);
        }
    }

    /**
     * Each entry becomes one object, so {"1":"Red"} becomes [{"id":"1","label":"Red"}], and an
     * empty map gives [].
     */
    private JSONArray valuesAsArrayOfIdLabels(Map<String, String> values) {
        JSONArray objects = new JSONArray();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            objects.put(new JSONObject().put("id", entry.getKey()).put("label", entry.getValue()));
        }
        return objects;
    }

    private void handleError(HttpServletResponse resp, Exception e) throws IOException {
        // Exceptions without a message get a pointer to the logs instead. The error is logged
        // along with the exception, and the client JSON keeps "result" as an empty array so
        // callers can read it the same way as a success.
        String message = e.getMessage();
        if (message == null) {
            message = "See server logs for more details";
        }
      ConfiLogger.log("Request could not be completed: " + message, e);
        JSONObject result = new JSONObject().put("result", new JSONArray());
        result.put("error", "Request could not be completed: " + message);
        writeToClient(resp, result.toString());
    }

    private void writeToClient(HttpServletResponse resp, String json) throws IOException {
        ServletOutputStream os = null;
        try {
            // The body is encoded as UTF-8 to match the charset in the Content-Type value.
            // closeQuietly in finally closes the stream even if the write fails and ignores errors
            // on close.
            os = resp.getOutputStream();
            os.write(json.getBytes(StandardCharsets.UTF_8));
        } finally {
            IOUtils.closeQuietly(os);
        }
        if (!resp.containsHeader("Content-Type")) {
            resp.setHeader("Content-Type", "application/json;charset=UTF-8");
        }
    }

    /**
     * Builds a fresh context from the injected managers around the given page. doGet passes null
     * here.
     */
    public UserServiceContext createUserServiceContext(ConfiFormsPage confiFormsPage) {
        return new UserServiceContext(
          confiFormsPage, pageManager,
          storageManager,
          xhtmlContent,
          formatSettingsManager,
          jiraConnectionManager,
          localeManager,
          timeZoneManager,
          i18NBeanFactory,
          attachmentManager, userMacroLibraryManager
        );
    }
}

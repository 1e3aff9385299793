/*
 * Renders and reads back a form field whose stored value is a Jira issue key. In edit mode it
 * shows a text input labelled with the issue key and title, and a hidden input that carries the
 * raw key. In read-only mode it loads the issue through the cacheable connection manager and shows
 * a link with a status lozenge, or an error or sign-in message if loading fails. The
 * fatalFailureOnLoad flag is shared between rendering calls: once a fatal HTTP status is seen,
 * later read-only renders on the same definition skip the remote call and show only the escaped
 * key.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.atlassian.sal.api.net.ResponseException;
import com.calnetor.confluence.plugins.confiforms.service.CacheableJiraConnectionManager;
import com.calnetor.confluence.plugins.confiforms.service.JiraConnectionManager;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.JiraIssue;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class JiraIssueRegEntryDef extends RegEntryDef implements JiraIssueLoadingDef {

  protected CacheableJiraConnectionManager jiraConnectionManager;
  protected String appLinkName;
  protected String fields;
  /**
   * Set to true by renderIssueView after a fatal status code; the shown code clears it only
   * through setFatalFailureOnLoad.
   */
  private boolean fatalFailureOnLoad;

  public JiraIssueRegEntryDef(String name, String title, String description, String placeholder, boolean required, String css, String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
    super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
  }

  public void setJiraConnectionManager(CacheableJiraConnectionManager jiraConnectionManager) {
    this.jiraConnectionManager = jiraConnectionManager;
  }

  @Override
  protected String asHtml(String value) {
    // The visible input is named name + "Key" and shows the label, while the hidden input named
    // name holds the stored key. The label is built by try2LoadJiraIssueDetails only when the
    // value is non-blank.
    return "<span style=\"margin:0;padding:0\" id=\"i_" + name + "\">"
        + "<input " + getCssAsStyle(css) + " type=\"text\" id=\"i_" + name + "_Label\" name=\"" + name + "Key\" data-target=\"#i_" + name + "_Label\" class=\"text " + getCSSClasses(css) + "\" title=\"" + GeneralUtils.escapeXml(title) + "\""
        + (value != null && !value.trim().isEmpty() ? " value=\"" + GeneralUtils.escapeXml(try2LoadJiraIssueDetails(value)) + "\"" : "")
        + " appLink=\"" + GeneralUtils.escapeXml(appLinkName) + "\" onblur=\"lookupJiraIssueDetails(this, '" + name + "')\"/>"
        + "<span class=\"aui-icon cf-field-icon aui-icon-small aui-iconfont-arrows-down\" style=\"float: left;position: absolute;\" title=\"Start typing to see the options...\">Start typing to see the options..." +
        "</span>" +
        "<span style=\"display:block\" id=\"i_" + name + "_jira_info\"></span>" +
        "<input type=\"hidden\" name=\"" + name + "\" id=\"i_" + name + "_Value\" value=\"" + (value == null ? null : GeneralUtils.escapeXml(value)) + "\"/>" +
        "</span>";
  }

  /**
   * Any exception, including a failed cast, makes this return the raw value, so rendering the edit
   * form never fails on a lookup error.
   */
  private String try2LoadJiraIssueDetails(String value) {
    try {
      // we would like to show issue code and title in the label
      JiraIssue jiraIssue = (JiraIssue)getOriginalFieldValue(value);
      return jiraIssue.getKeyAndTitle();
    } catch (Exception e) {
      // ignore exception, just use value as fallback
    }
    return value;
  }

  public void setAppLinkName(String appLinkName) {
    this.appLinkName = appLinkName;
  }

  public void setFields(final String fields) {
    this.fields = fields;
  }

  public String getAppLinkName() {
    return appLinkName;
  }

  @Override
  public String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip) {
    // Passes this instance as def, so a fatal failure is recorded on this field definition.
    return renderIssueView(jiraConnectionManager, appLinkName, value, name, getLimitFields(), this);
  }

  /**
   * Reads and writes the fatal-failure flag on whatever JiraIssueLoadingDef is passed in. A blank
   * value renders as an empty string, and no remote call is made.
   */
  public static String renderIssueView(CacheableJiraConnectionManager jiraConnectionManager, String appLinkName, String value, String name, Set<String> fields, JiraIssueLoadingDef def) {
    if (StringUtils.isNotBlank(value)) {
      if (def.isFatalFailureOnLoad()) {
        // no sense to call when already failed
        return GeneralUtils.escapeXml(value);
      }
      try {
        JiraIssue issue = jiraConnectionManager.getIssue(appLinkName, value, fields);
        // The title is passed through xssOWASPSafe and the status through xssSafe, each after null
        // values are turned into text by unnullify.
        if (!issue.isNotFound()) {
          return "<p><a href=\"" + issue.getLink() + "\" target=\"_blank\"><b>" + issue.getKey() + "</b> - " + GeneralUtils.xssOWASPSafe(GeneralUtils.unnullify(issue.getTitle())) + "</a> - <span id=\"i_" + name + "_status_span\" class=\"aui-lozenge\"><b>" + GeneralUtils.xssSafe(GeneralUtils.unnullify(issue.getStatus())) + "</b></span></p>";
        }
      } catch (Throwable e) {
        // Catching Throwable means any load failure becomes an inline error lozenge instead of
        // breaking the page.
        ConfiLogger.log("Could not complete request to load Jira issue: " + e.getMessage(), e);
        String message = e.getMessage();
        // The outer message is the default. A JiraStorageException nested under a
        // ResponseException cause replaces it. A RuntimeException cause, checked afterwards, wins
        // if both apply.
        if (e instanceof JiraConnectionManager.JiraStorageException) {
          //we unwrap message from wrapped exception
          if (e.getCause() != null && e.getCause() instanceof ResponseException && e.getCause().getCause() != null && e.getCause().getCause() instanceof JiraConnectionManager.JiraStorageException) {
            message = e.getCause().getCause().getMessage();
          }
          // wrapped inside RuntimeException:
          if (e.getCause() != null && e.getCause() instanceof RuntimeException) {
            message = e.getCause().getMessage();
          }
          JiraConnectionManager.JiraStorageException jse = (JiraConnectionManager.JiraStorageException)e;
          // A credentials failure shows the key with an Authenticate link and does not set the
          // fatal flag, so the next render tries again.
          if (jse.isCredentialsRequired()) {
            return GeneralUtils.escapeXml(value.toUpperCase()) +
                "<div class=\"jira-oauth-message-marker\">\n" +
                "  <div class=\"aui-message-container\">\n" +
                "    <div class=\"aui-message info\">\n" +
                "      <span><a class=\"static-oauth-init\" href=\"" + ((JiraConnectionManager.JiraStorageException)e).getAuthURI() + "\">Authenticate</a> to see issue details</span>\n" +
                "      <span class=\"aui-icon icon-info\"></span>\n" +
                "    </div>\n" +
                "  </div>\n" +
                "</div>";
          } else  if (isFatalFailureOnIssueLoad(jse) ) {
            def.setFatalFailureOnLoad(true);
          }
        }
        // This branch is also reached by exceptions that are not storage exceptions, with their
        // own message shown in the error lozenge.
        return "<p>" + GeneralUtils.escapeXml(value.toUpperCase()) + " - <span class=\"aui-lozenge aui-lozenge-error\">" + GeneralUtils.escapeXml(message) + "</span></p>";
      }
      // Reached only when the call succeeded but the issue reports isNotFound.
      return "<p>" + GeneralUtils.escapeXml(value.toUpperCase()) + " - <span class=\"aui-lozenge aui-lozenge-error\">Not found</span></p>";
    } else {
      return "";
    }
  }

  //500, 503, 401 and 0 status codes are treated as fatal, any other (e.g. 400) is not
  public static boolean isFatalFailureOnIssueLoad(JiraConnectionManager.JiraStorageException jse) {
    // For example, a status of 400 gives false with no log entry, and a status of 503 gives true
    // and logs a warning.
    boolean fatalError = jse.getStatusCode() == 503 || jse.getStatusCode() == 500 || jse.getStatusCode() == 401 || jse.getStatusCode() == 0;
    if (fatalError) {
      ConfiLogger.logWarn("Fatal error while loading Jira issue: " + jse.getMessage() + " Will skip further loading...");
    }
    return fatalError;
  }

  @Override
  public String getType() {
    return "jira";
  }

  @Override
  public Object getOriginalFieldValue(String value) {
    if (StringUtils.isNotBlank(value)) {
      try {
        ConfiLogger.log("Loading issue data for key = " + value);
        // On a storage exception it logs and returns a bare issue built from the key alone. Other
        // exceptions propagate, and a blank value gives null.
        return jiraConnectionManager.getIssue(appLinkName, value, getLimitFields());
      } catch (JiraConnectionManager.JiraStorageException e) {
        ConfiLogger.logWarnOnDebug("Jira issue could not be loaded " + value, e);
      }
      return JiraIssue.create(value);
    }
    return null;
  }

  @Override
  public int getHeight() {
    return 90;
  }

  @Override
  public List<JiraIssue> loadIssues(String keys) {
    if (StringUtils.isBlank(keys)) {
      return Collections.emptyList();
    }
    // The whole keys string is treated as one issue key, so the list always has a single element.
    return Arrays.asList((JiraIssue)getOriginalFieldValue(keys));
  }

  @Override
  public Set<String> getLimitFields() {
    // For example, "summary,status" gives the ordered set {summary, status}. Entries are not
    // trimmed, so "a, b" gives "a" and " b". A null value gives an empty set.
    return fields == null ? Collections.<String>emptySet() : new LinkedHashSet<>(Arrays.asList(fields.split(",")));
  }

  @Override
  public boolean requiresInitialization() {
    return true;
  }

  @Override
  public void setFatalFailureOnLoad(boolean onLoad) {
    this.fatalFailureOnLoad = onLoad;
  }

  @Override
  public boolean isFatalFailureOnLoad() {
    return this.fatalFailureOnLoad;
  }
}

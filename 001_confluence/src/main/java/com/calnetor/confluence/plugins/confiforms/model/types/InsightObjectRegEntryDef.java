/*
 * Defines a text field that holds an Insight object key, which is looked up through a
 * CacheableJiraConnectionManager on the configured application link. Editing renders a text input
 * whose blur handler calls lookupInsightObjectDetails in the browser, followed by an empty span
 * for its result. Read-only output uses the static renderObjectView, which the selector field also
 * reuses. Read-only rendering and getOriginalFieldValue both pass the connection manager and app
 * link set through the setters to the lookup.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.atlassian.sal.api.net.ResponseException;
import com.calnetor.confluence.plugins.confiforms.service.CacheableJiraConnectionManager;
import com.calnetor.confluence.plugins.confiforms.service.JiraConnectionManager;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.InsightObject;
import com.calnetor.confluence.plugins.confiforms.util.JiraIssue;

import org.apache.commons.lang.StringUtils;

public class InsightObjectRegEntryDef extends RegEntryDef {

    protected CacheableJiraConnectionManager jiraConnectionManager;
    protected String appLinkName;

    /**
     * When true, the key is left out in front of the name, but only in the linked form of the
     * rendered view.
     */
    private boolean hideInsightKey;

    public InsightObjectRegEntryDef(String name,
                                    String title,
                                    String description,
                                    String placeholder,
                                    boolean required,
                                    String css,
                                    String validation,
                                    String validationMessage,
                                    boolean strictValidation,
                                    Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    public void setJiraConnectionManager(CacheableJiraConnectionManager jiraConnectionManager) {
        this.jiraConnectionManager = jiraConnectionManager;
    }

    protected String asHtml(String value) {
        // The app link name is written as an escaped attribute on the input, next to the blur
        // handler that performs the browser-side lookup.
        return "<input " + getCssAsStyle(css) +
                " type=\"text\" id=\"i_" + name + "\" name=\"" + name + "\" class=\"text medium-field " + getCSSClasses(css) + "\" title=\"" + GeneralUtils.escapeXml(title) + "\"" +
                (isPlaceholderSet() ? " placeholder=\"" + GeneralUtils.xssSafe(placeholder) + "\" " : "") +
                (isRequired() ? " aria-required=\"true\" required " : "") +
                (value != null && !value.trim().isEmpty() ? " value=\"" + GeneralUtils.escapeXml(value) + "\"" : "") +
                " appLink=\"" + GeneralUtils.escapeXml(appLinkName) + "\" onblur=\"lookupInsightObjectDetails(this, '" + name + "')\"/>" +
                "<span style=\"display:block\" id=\"i_"+name+"_insight_info\"></span>";
    }

    public void setAppLinkName(String appLinkName) {
        this.appLinkName = appLinkName;
    }

    public String getAppLinkName() {
        return appLinkName;
    }

    public String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip) {
        return renderObjectView(jiraConnectionManager, appLinkName, value, name, hideInsightKey);
    }

    /**
     * Returns an empty string for a blank value. Otherwise it returns key and name, a "Not found"
     * lozenge, an authentication prompt or an error lozenge carrying the failure message.
     */
    public static String renderObjectView(CacheableJiraConnectionManager jiraConnectionManager, String appLinkName, String value, String name, boolean hideInsightKey) {
        if (StringUtils.isNotBlank(value)) {
            try {
                InsightObject insightObject = jiraConnectionManager.getInsightObject(appLinkName, value);
                if (!insightObject.isNotFound()) {
                    // With a link, the text is an anchor that opens in a new tab. Without a link,
                    // the key is always shown, whatever hideInsightKey is.
                    return insightObject.hasLink() ?
                            "<p><a href=\"" + GeneralUtils.escapeXml(insightObject.getLink()) + "\" target=\"_blank\">" +
                                    (hideInsightKey ? "" : "<b>"+ GeneralUtils.escapeXml(insightObject.getObjectKey()) + "</b> - ") +
                                    GeneralUtils.escapeXml(insightObject.getName()) + "</a></p>"
                            : "<p><b>" + GeneralUtils.escapeXml(insightObject.getObjectKey()) + "</b> - " + GeneralUtils.escapeXml(insightObject.getName()) + "</p>";
                }
            } catch (Throwable e) {
                // Throwable is caught, so any failure, including a NullPointerException from an
                // unset connection manager, is rendered into the page rather than thrown.
                String message = e.getMessage();
                if (e instanceof JiraConnectionManager.JiraStorageException) {
                    // Two checks pick the message. A JiraStorageException wrapped in a
                    // ResponseException cause supplies its own message. A RuntimeException cause
                    // is checked second, so its message wins when both apply.
                    if (e.getCause() != null && e.getCause() instanceof ResponseException  && e.getCause().getCause() != null && e.getCause().getCause() instanceof JiraConnectionManager.JiraStorageException) {
                        message = e.getCause().getCause().getMessage();
                    }
                    if (e.getCause() != null && e.getCause() instanceof RuntimeException) {
                        message = e.getCause().getMessage();
                    }

                    JiraConnectionManager.JiraStorageException jse = (JiraConnectionManager.JiraStorageException)e;
                    // When credentials are required, the upper-cased value is shown with an
                    // Authenticate link to the URI from getAuthURI instead of an error lozenge.
                    if (jse.isCredentialsRequired()) {
                        return GeneralUtils.escapeXml(value.toUpperCase()) +
                                "<div class=\"jira-oauth-message-marker\">\n" +
                                "  <div class=\"aui-message-container\">\n" +
                                "    <div class=\"aui-message info\">\n" +
                                "      <span><a class=\"static-oauth-init\" href=\"" + GeneralUtils.escapeXml(String.valueOf(((JiraConnectionManager.JiraStorageException) e).getAuthURI())) + "\">Authenticate</a> to see details</span>\n" +
                                "      <span class=\"aui-icon icon-info\"></span>\n" +
                                "    </div>\n" +
                                "  </div>\n" +
                                "</div>";
                    }
                }

                return "<p>" + GeneralUtils.escapeXml(value.toUpperCase()) + " - <span class=\"aui-lozenge aui-lozenge-error\">"
                        + GeneralUtils.escapeXml(message)
                        + "</span></p>";
            }
            // Reached only when the lookup succeeded but the object reports itself as not found.
            return  "<p>" + GeneralUtils.escapeXml(value.toUpperCase())+ " - <span class=\"aui-lozenge aui-lozenge-error\">Not found</span></p>";
        } else {
            return "";
        }
    }


    @Override
    public String getType() {
        return "insight";
    }

    @Override
    public Object getOriginalFieldValue(String value) {
        // Returns the looked-up InsightObject for a non-blank key, and returns the value unchanged
        // when it is null or blank.
        if (StringUtils.isNotBlank(value)) {
            try {
                return jiraConnectionManager.getInsightObject(appLinkName, value);
            } catch (JiraConnectionManager.JiraStorageException e) {
                // Only JiraStorageException is handled here. It is logged, and a JiraIssue built
                // from the raw value is returned so callers still get an object. Other exceptions
                // propagate.
                ConfiLogger.logWarnOnDebug("Insight object could not be loaded "+value, e);
                return JiraIssue.create(value);
            }
        } else {
            return value;
        }
    }

    @Override
    public int getHeight() {
        return 90;
    }

    public void setHideInsightKey(boolean hideInsightKey) {
        this.hideInsightKey = hideInsightKey;
    }
}

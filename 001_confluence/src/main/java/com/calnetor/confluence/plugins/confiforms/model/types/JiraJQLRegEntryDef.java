/*
 * Renders a form field whose stored value is a JQL query, shown for editing as a plain text input.
 * In read-only mode it shows an optional label followed by a result count that links to the issue
 * search in the linked Jira. Read-only rendering, export and numeric conversion all go through
 * getOriginalFieldValue, which calls Jira twice: once to fetch issues and once to count them.
 * Validation runs the count query on its own.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.service.JiraConnectionManager;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.JQLResultHolder;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.apache.commons.lang.StringUtils;

public class JiraJQLRegEntryDef extends JiraIssueRegEntryDef implements ConvertableToNumeric {
  private String labelText;

  public JiraJQLRegEntryDef(String name, String title, String description, String placeholder, boolean required, String css, String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
    super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
  }

  @Override
  public String getType() {
    return "jql";
  }

  @Override
  protected String asHtml(String value) {
    return "<input " + getCssAsStyle(css) + " type=\"text\" id=\"i_" + name + "\" name=\"" + name + "\" class=\"text large-field cf_text " + getCSSClasses(css) + "\" title=\"" + GeneralUtils.escapeXml(title) + "\""
           + (isPlaceholderSet() ? " placeholder=\"" + GeneralUtils.xssSafe(placeholder) + "\" " : "") + (isRequired() ? " aria-required=\"true\" required " : "") +
           (value != null && !value.trim().isEmpty() ? " value=\"" + GeneralUtils.escapeXml(value) + "\"" : "")+ "/>";
  }

  @Override
  public String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip) {
    // A blank value renders as nothing. Otherwise the escaped label comes first, then a link whose
    // text is the count.
    return (value != null && !value.trim().isEmpty()) ? "<span " + getCssAsStyleAndClasses(css) + getTooltip(withDescriptionAsTooltip) + " id=\"i_sel_" + name + "\">" +
                  (labelText == null ? "" : GeneralUtils.escapeXml(labelText)) +
                  asLinkToJIRA(value, ((JQLResultHolder)getOriginalFieldValue(value)).getCount()) +
           "</span>" : "";
  }

  private String asLinkToJIRA(String jql, int count) {
    // The link is the app link display URL plus "/issues/?jql=" and the encoded query. For
    // example, "project = A" becomes "project+%3D+A".
    return "<a target=\"_blank\" href=\"" + jiraConnectionManager.findAppLink(appLinkName).getDisplayUrl() + "/issues/?jql=" + encodeJQL(jql) + "\">" + count + "</a>";
  }

  private String encodeJQL(String jql) {
    return URLEncoder.encode(jql, StandardCharsets.UTF_8);
  }

  @Override
  public Object getOriginalFieldValue(String value) {
    if (StringUtils.isNotBlank(value)) {
      try {
        // The issues are fetched with the limited field set, and the total is then set from a
        // separate count call.
        final JQLResultHolder jqlResultHolder = JQLResultHolder.create(jiraConnectionManager.getIssues(appLinkName, value, getLimitFields(), true), value);
        jqlResultHolder.setTotal(jiraConnectionManager.countIssues(appLinkName, value).getCount());
        return jqlResultHolder;
      } catch (JiraConnectionManager.JiraStorageException e) {
        // On failure the holder is empty and carries the error message where the query would
        // normally be.
        return JQLResultHolder.create(Collections.emptyList(), e.getMessage());
      }
    }
    return JQLResultHolder.create(Collections.emptyList(), value);
  }

  @Override
  public String getValueForExport(String value) {
    // The export value is the count as a decimal string, not the query text.
    return String.valueOf(((JQLResultHolder) getOriginalFieldValue(value)).getCount());
  }

  @Override
  public boolean isValid(String value) {
    // A non-blank query is valid only if Jira accepts it for counting. A blank value falls back to
    // the parent's rules.
    if (StringUtils.isNotBlank(value)) {
      try {
        jiraConnectionManager.countIssues(appLinkName, value);
        return true;
      } catch (JiraConnectionManager.JiraStorageException e) {
        ConfiLogger.logWarn("Could not execute countIssues method to get issues count. Reason: " + e.getMessage(), e);
        return  false;
      }
    }
    return super.isValid(value);
  }

  @Override
  public String getValidationMessage() {
    String validationMessage = super.getValidationMessage();
    // Falls back to a fixed message when no validation message is configured.
    return StringUtils.isBlank(validationMessage) ? "JQL validation has failed. Incorrect query" : validationMessage;
  }

  @Override
  public int getHeight() {
    return 50;
  }

  public void setLabelText(String labelText) {
    this.labelText = labelText;
  }

  public String getLabelText() {
    return labelText;
  }

  @Override
  public BigDecimal toNumeric(String value, boolean useServerLocale) {
    // The count is an int, so useServerLocale has no effect on the result.
    return new BigDecimal(((JQLResultHolder)getOriginalFieldValue(value)).getCount());
  }

  @Override
  public boolean requiresInitialization() {
    // Overrides the parent's true, so this field needs no initialization.
    return false;
  }
}

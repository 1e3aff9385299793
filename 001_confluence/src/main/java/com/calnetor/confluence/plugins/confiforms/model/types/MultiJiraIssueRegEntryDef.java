/*
 * Multi-value field of Jira issue keys that renders a lookup input in edit mode and issue views in
 * read-only mode, fetching issue data through a cached Jira connection manager for the configured
 * app link. Stored values are parsed by the parent into labels, upper-cased here and loaded by
 * loadIssues, which bulk-preloads several keys and then fetches each key. A fatal load failure
 * sets a flag on the instance that makes later loads skip Jira and return placeholder issues built
 * from the keys, until setFatalFailureOnLoad(false) is called. The fields setting limits which
 * Jira fields are requested.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.service.CacheableJiraConnectionManager;
import com.calnetor.confluence.plugins.confiforms.service.JiraConnectionManager;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.JiraIssue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Supports multiselect with dynamic lookup field
 */
public class MultiJiraIssueRegEntryDef extends DynamicMultiLabelRegEntryDef implements JiraIssueLoadingDef {
    protected CacheableJiraConnectionManager jiraConnectionManager;
    protected String appLinkName;
    protected String fields;
    /**
     * Once true, every later loadIssues call on this instance returns JiraIssue.create
     * placeholders without contacting Jira.
     */
    private boolean fatalFailureOnLoad;

    public MultiJiraIssueRegEntryDef(final String name, final String title, final String description, final String placeholder, final boolean required, final String css, final String validation, final String validationMessage, final boolean strictValidation, final RegEntryDef.Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    /**
     * Sets the Jira connection manager
     * @param jiraConnectionManager
     */
    public void setJiraConnectionManager(CacheableJiraConnectionManager jiraConnectionManager) {
        this.jiraConnectionManager = jiraConnectionManager;
    }

    /**
     * Sets appLinkName
     * @param appLinkName appLink name
     */
    public void setAppLinkName(String appLinkName) {
        this.appLinkName = appLinkName;
    }

    /**
     * Sets comma separated list of Jira fields to load.
     * @param fields
     */
    public void setFields(String fields) {
        this.fields = fields;
    }

    /**
     * Prepare custom formatted input
     * @param value raw stored value
     * @return processed value
     */
    @Override
    protected String asHtml(String value) {
        // Avoid NPE
        value = value == null ? "" : value;
        // The value attribute is the list's toString without its brackets, so ["AB-1","AB-2"]
        // becomes "AB-1, AB-2". The existing-data attribute carries a JSON array with the summary
        // and icon of each issue already selected.
        List<String> issues = getAsLabels(value);
        return " <input type=\"text\" class=\"text medium-field cf_select2\"" +
                  " data-target=\"#i_" + name + "\"" +
                " autocomplete=\"off\" aria-autocomplete=\"none\"" +
                " name=\"" + name + "\" id=\"i_" + name + "\" " +
                "value=\"" + (!issues.isEmpty() ? GeneralUtils.escapeXml(issues.toString().substring(1, issues.toString().length() - 1), false) : "") + "\" " +
                "existing-data=\"" + GeneralUtils.escapeXml(prepareExistingDataJSON(value)) + "\" " +
                "appLink=\"" + GeneralUtils.escapeXml(appLinkName) + "\"" +
            "/><span class=\"aui-icon cf-field-icon aui-icon-small aui-iconfont-arrows-down\" style=\"float: left;position: absolute;\" title=\"Start typing to see the options...\">Start typing to see the options...</span>";
    }

    private String prepareExistingDataJSON(String storageValue){
        // Empty storage gives an empty string, so existing-data is empty rather than "[]".
        if (storageValue==null || storageValue.isEmpty()){
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // Builds the edit form by loading every stored issue, so rendering it can make Jira calls.
        List<JiraIssue> jiraIssues = loadIssues(storageValue);
        for(JiraIssue jiraIssue: jiraIssues){
            if (sb.length()>0){
                sb.append(",");
            }
            sb.append(issueToJSONLookup(jiraIssue.getKey(), jiraIssue));
        }
        return "["+sb+"]";
    }

    public static String issueToJSONLookup(String issueKey, JiraIssue jiraIssue ){
        StringBuilder sb = new StringBuilder();
        // A missing or not-found issue still gets an entry with the key and an empty summary and
        // icon, so the client can show it; issueToJSONLookup("AB-1", null) gives {"key":"AB-1",
        // "summary":"", "img": ""}.
        if (jiraIssue==null || jiraIssue.isNotFound()){
            sb.append("{\"key\":\"").append(issueKey)
                    .append("\", \"summary\":\"")
                    .append("\", \"img\": \"\"}");
        }else{
            // The summary goes through xssOWASPSafe, and the icon comes from the property path
            // fields.issuetype.iconUrl.
            sb.append("{\"key\":\"").append(jiraIssue.getKey())
                    .append("\", \"summary\":\"").append(GeneralUtils.xssOWASPSafe(jiraIssue.getSummary()))
                    .append("\", \"img\":\"").append(jiraIssue.getProperty("fields.issuetype.iconUrl"))
                    .append("\"}");
        }
        return sb.toString();
    }

    /**
     * Returns type of field.
     * @return type of field
     */
    public String getType() {
        return "multijira";
    }


    /**
     * Return a List of JIRA issue keys selected. Only JIRA issue keys are all uppercase,
     * so making sure all the keys in List is uppercase
     *
     * @param storageValue  storageValue.
     * @return list of string
     */
    @Override
    public List<String> getAsLabels(String storageValue) {
        // Upper-casing makes "ab-1" and "AB-1" the same key for loading and rendering.
        List<String> asLabels = super.getAsLabels(storageValue);
        asLabels.replaceAll(String::toUpperCase);
        return asLabels;
    }

    /**
     * Allows extracting multiple values splitted by space
     *
     * @return true
     */
    @Override
    boolean trySplitBySpace(){
        return true;
    }

    @Override
    public boolean isValid(final String value) {
        // Validation always passes; a key that matches no issue is not rejected here.
        return true;
    }

    /**
     * Returns value validation message.
     * @return value validation messages
     */
    @Override
    public String getValidationMessage() {
        // The field label passes through xssSafe before going into the default message.
        return StringUtils.isBlank(super.getValidationMessage()) ? "Could not find Jira issue by given key. Jira issue key is required for the field '"+ GeneralUtils.xssSafe(getLabel())+"'" : super.getValidationMessage();
    }

    @Override
    public List<JiraIssue> loadIssues(String keys){
        List<JiraIssue> jiraIssues = new ArrayList<JiraIssue>();
        if (StringUtils.isNotBlank(keys)) {
            List<String> jiraKeys = getAsLabels(keys);
            // The bulk preload runs only for two or more keys; a single key goes straight to
            // getIssue, and getIssue is still called for every key afterwards.
            if (jiraKeys.size()>1) {
                try {
                    ConfiLogger.log("About to preload issues by keys: " + StringUtils.join(jiraKeys.iterator(), ","));
                    // The LinkedHashSet drops duplicate keys for the preload and keeps their
                    // order.
                    jiraConnectionManager.preloadIssues(appLinkName, new LinkedHashSet<>(jiraKeys), getLimitFields());
                }catch (JiraConnectionManager.JiraStorageException jse){
                    // A preload error judged fatal sets the flag, so the loop below uses
                    // placeholders for every key; other errors fall through to loading each key in
                    // turn.
                    if (JiraIssueRegEntryDef.isFatalFailureOnIssueLoad(jse)){ setFatalFailureOnLoad(true);}
                    ConfiLogger.logWarn("Could not preload issues by keys: "+StringUtils.join(jiraKeys.iterator(), ",") + (isFatalFailureOnLoad()?"":". Will try one by one..."), jse);
                }
            }
            for (String jiraKey : jiraKeys) {
                // The result has one entry per parsed key, duplicates included, in the same order,
                // whether it is loaded or a placeholder.
                if (isFatalFailureOnLoad()){
                    jiraIssues.add(JiraIssue.create(jiraKey));
                }else {
                    try {
                        jiraIssues.add(jiraConnectionManager.getIssue(appLinkName, jiraKey, getLimitFields()));
                    } catch (JiraConnectionManager.JiraStorageException jse) {
                        // A failure on one key still adds a placeholder for it, and a fatal
                        // failure switches all remaining keys to placeholders.
                        if (JiraIssueRegEntryDef.isFatalFailureOnIssueLoad(jse)){ setFatalFailureOnLoad(true);}
                        ConfiLogger.logWarn("Could not load issue by key: " + jiraKey + ". Skipped.", jse);
                        jiraIssues.add(JiraIssue.create(jiraKey));
                    }
                }
            }
        }
        return jiraIssues;
    }

    /**
     * Returns values
     * @param jiraKeys JIRA issue keys to display
     * @param css   custom css
     * @return span tags with values and removed original separators.
     */
    @Override
    protected String getAsHtmlLabels(List<String> jiraKeys, String css) {
        StringBuilder r = new StringBuilder();
        // All issue views go inside one outer span that carries the field's id.
        r.append("<span ").append(getCssAsStyleAndClasses(css)).append(" id=\"i_sel_").append(name).append("\">");
        if (jiraKeys != null) {
            for (String jiraKey : jiraKeys) {
                if (StringUtils.isNotBlank(jiraKey)){
                    // an entry may hold several space separated keys
                    String[] keys = GeneralUtils.splitWithTrim(jiraKey.trim(), " ");
                    for (String key : keys) {
                        // Passes this definition along with the field limit so the shared renderer
                        // works with this instance's settings.
                        r.append(JiraIssueRegEntryDef.renderIssueView(jiraConnectionManager, appLinkName, key, this.name, getLimitFields(), this));
                    }
                }
            }
        }
        r.append("</span> ");
        return r.toString();
    }

    public String getAppLinkName(){
        return appLinkName;
    }

    @Override
    public Set<String> getLimitFields(){
        // Null gives an empty set; otherwise the text is split on commas without trimming, so
        // "summary, status" gives {"summary"," status"}, with duplicates dropped and order kept.
        return fields==null?  Collections.<String>emptySet(): new LinkedHashSet<String>(Arrays.asList(fields.split(",")));
    }

    public JiraIssueRegEntryDef toSingleJiraDef() {
        // Copies the base settings, app link, fields and manager into a single-issue field; the
        // fatal-failure flag is not carried over.
        JiraIssueRegEntryDef jiraIssueRegEntryDef = new JiraIssueRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
        jiraIssueRegEntryDef.setAppLinkName(appLinkName);
        jiraIssueRegEntryDef.setFields(fields);
        jiraIssueRegEntryDef.setJiraConnectionManager(jiraConnectionManager);
        return jiraIssueRegEntryDef;
    }

    public void setFatalFailureOnLoad(boolean fatalFailureOnLoad) {
        this.fatalFailureOnLoad = fatalFailureOnLoad;
    }

    public boolean isFatalFailureOnLoad() {
        return fatalFailureOnLoad;
    }

}

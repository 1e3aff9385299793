/*
 * Holds one issue's key, title, description, status, link and raw JSON, set one by one after
 * create(key) supplies the key. getProperty lets callers read any of these by a selector name and
 * falls back to a lookup in the raw JSON through ValueLookupHelper. Static helpers check whether a
 * string has issue-key form and join a list of issues into text. isNotFound and exists judge an
 * issue only by which of its fields are blank.
 */
package com.calnetor.confluence.plugins.confiforms.util;

import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * Representation for JIRA issue info
 */
public class JiraIssue implements JsonStructure {

    /**
     * Matches one or more upper-case letters, a hyphen, then digits, as in "PROJ-42". The
     * lookbehind rejects a match that directly follows letters, optionally with a hyphen. Used
     * with matches(), so the whole string must fit: "proj-42" and "PROJ-" fail.
     */
    public static final String JIRA_KEY_PATTERN = "((?<!([A-Za-z]{1,10})-?)[A-Z]+-\\d+)";
    private String key;
    private String title;
    private String description;
    private String status;
    private String link;
    private JSONObject raw;

    public static boolean isKey(String key) {
        return matches(key);
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTitle() {
        return title;
    }

    /**
     * No separate summary field exists, so this returns the title and the "summary" and "title"
     * selectors give the same value.
     */
    public String getSummary() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }


    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Only title and key are checked here, while exists also needs a link. An issue with key and
     * title but a blank link is neither not found nor existing.
     */
    public boolean isNotFound() {
        return StringUtils.isBlank(title) || StringUtils.isBlank(key);
    }

    @Override
    public String toString() {
        return key;
    }

    public static JiraIssue create(String key) {
        JiraIssue jiraIssue = new JiraIssue();
        jiraIssue.setKey(key);
        return jiraIssue;
    }

    public void setRaw(JSONObject raw) {
        this.raw = raw;

    }

    /**
     * Named selectors are checked first; "summary" returns the title, as getSummary does. Any
     * other selector, or null, is looked up in the raw JSON.
     */
    public String getProperty(String propertySelector) {
        // A null selector skips every named case and goes straight to the raw JSON lookup below.
        if (propertySelector != null) {
            if ("title".equals(propertySelector))
                return getTitle();
            if ("exists".equals(propertySelector))
                return String.valueOf(exists());
            if ("status".equals(propertySelector))
                return getStatus();
            if ("description".equals(propertySelector))
                return getDescription();
            if ("summary".equals(propertySelector))
                return getSummary();
            if ("key".equals(propertySelector))
                return getKey();
            if ("link".equals(propertySelector))
                return getLink();
            // Returns an empty string rather than null when no raw JSON was set.
            if ("raw".equals(propertySelector))
                return getRaw() != null ? getRaw().toString() : "";
        }
        // Any selector not named above, such as a field path into the issue JSON, is resolved
        // against raw, with null passed as the third argument.
        return ValueLookupHelper.getPropertyAsString(raw, propertySelector, null);
    }

    /**
     * Key and title are joined with no separator and each issue ends with a space. For example,
     * A-1 titled "Fix" and B-2 with no title give "A-1Fix B-2 ". A null list throws.
     */
    public static String toString(List<JiraIssue> issues) {
        StringBuilder sb = new StringBuilder();
        for (JiraIssue issue : issues) {
            sb.append(issue.getKey())
            .append(StringUtils.isBlank(issue.getTitle()) ? "" : issue.getTitle())
            .append(" ");
        }
        return sb.toString();
    }

    /**
     * The null and hyphen checks run first, so only strings that could match reach the regex. The
     * pattern is compiled again on each call.
     */
    public static boolean matches(String key) {
        return key != null
                && key.contains("-")
                && Pattern.compile(JIRA_KEY_PATTERN).matcher(key).matches();
    }

    @Override
    public JSONObject getRaw() {
        return raw;
    }

    /**
     * Gives "A-1 - Fix" when a title is present, and just "A-1" when the title is blank.
     */
    public String getKeyAndTitle() {
        return getKey() + (StringUtils.isNotBlank(getTitle()) ? " - " + getTitle() : "");
    }

    /**
     * True only when title, key and link are all non-blank.
     */
    public boolean exists() {
        return StringUtils.isNotBlank(this.title)
                && hasKey()
                && StringUtils.isNotBlank(this.link);
    }

    public boolean hasKey() {
        return StringUtils.isNotBlank(this.key);
    }
}

package com.calnetor.confluence.plugins.confiforms.util;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * Stores the result from JQL like string, jql being executed and it's size essentially
 */
public class JQLResultHolder implements Serializable {

    List<JiraIssue> issues;
    int total = 0;
    private final String jql;

    JQLResultHolder(List<JiraIssue> issues, String jql) {
        // A null list becomes the shared empty list, so callers never see null; a non-null list is
        // wrapped read-only, though later changes to the caller's list still show through.
        this.issues = issues == null ? Collections.<JiraIssue>emptyList() : Collections.unmodifiableList(issues);
        this.jql = jql;
        this.total = issues == null ? 0 : issues.size();
    }

    public static JQLResultHolder create(List<JiraIssue> issues, String jql) {
        return new JQLResultHolder(issues, jql);
    }

    /**
     *  Returns the list of retrieved issues. Returns the empty list in case of empty response
     */
    public List<JiraIssue> getIssues() {
        return issues;
    }

    /**
     * Returns the total number of issues from the response
     */
    public int getCount() {
        return total;
    }

    /**
     * Overrides the count taken from the list, so getCount can report a total larger than the
     * issues actually held.
     */
    public void setTotal(int total) {
        this.total = total;
    }

    public String getJql() {
        return jql;
    }

    @Override
    public String toString() {
        return String.valueOf(getCount());
    }
}

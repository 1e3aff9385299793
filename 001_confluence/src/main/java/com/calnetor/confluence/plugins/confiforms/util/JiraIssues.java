/*
 * Holds the outcome of one JQL query as either an issue count or an error message, never both.
 * create(jql, count) builds the success form, while create(exception) copies the exception's JQL
 * and message and fixes the count at 0. Instances cannot be changed after construction. equals and
 * hashCode cover all three fields, so two results with the same query and count but different
 * errors are not equal.
 */
package com.calnetor.confluence.plugins.confiforms.util;

import com.calnetor.confluence.plugins.confiforms.service.JiraConnectionManager;

import org.apache.commons.lang.StringUtils;

/**
 * Representation for JQL query and it's size
 */
public class JiraIssues {
    private final String jql;
    private final int count;
    private final String errorMessage;

    /**
     * Error form: count is 0, so callers must check hasError before trusting getCount.
     */
    private JiraIssues(String jql, String message) {
        this.jql = jql;
        this.errorMessage = message;
        this.count = 0;
    }

    private JiraIssues(String jql, int count) {
        this.jql = jql;
        this.errorMessage = null;
        this.count = count;

    }

    /**
     * The JQL and message both come from the storage exception, so the failed query stays
     * available through getJql.
     */
    public static JiraIssues create(JiraConnectionManager.JiraStorageException e) {
        return new JiraIssues(e.getJql(), e.getMessage());
    }

    public String getJql() {
        return jql;
    }

    public int getCount() {
        return count;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        JiraIssues that = (JiraIssues) o;

        return count == that.count
                && (jql != null ? jql.equals(that.jql) : that.jql == null)
                && (errorMessage != null ? errorMessage.equals(that.errorMessage) : that.errorMessage == null);

    }

    @Override
    public int hashCode() {
        int result = jql != null ? jql.hashCode() : 0;
        result = 31 * result + count;
        result = 31 * result + (errorMessage != null ? errorMessage.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return jql;
    }

    /**
     * A message made only of spaces counts as no error, although equals still sees it as different
     * from a null message.
     */
    public boolean hasError() {
        return StringUtils.isNotBlank(errorMessage);
    }

    public static JiraIssues create(String jql, int issuesCount) {
        return new JiraIssues(jql, issuesCount);
    }

    /**
     * An empty JQL string with count 0 and no error, e.g. where no query was run.
     */
    public static JiraIssues createEmpty() {
        return create("", 0);
    }
}

/*
 * Describes a remote request as a JQL query, a method type, a set of requested field names and the
 * paging values maxResults and startAt. Instances are built through create or a subclass
 * constructor and read through getters, several of them package-private. Subclasses override
 * isToJira to mark requests that are not aimed at Jira.
 */
package com.calnetor.confluence.plugins.confiforms.service;

import com.atlassian.sal.api.net.Request;

import java.util.Set;

public class JiraRequestType {

    private String jql;
    private Request.MethodType methodType;
    private Set<String> fields;
    /**
     * The only constructor always overwrites these initial values, so they never act as defaults.
     */
    private int maxResults = 500;
    private int startAt = 0;

    JiraRequestType(String jql, Request.MethodType methodType, Set<String> fields, int maxResults, int startAt) {
        this.jql = jql;
        this.methodType = methodType;
        this.fields = fields;
        this.maxResults = maxResults;
        this.startAt = startAt;
    }

    String getJql() {
        return jql;
    }

    Request.MethodType getMethodType() {
        return methodType;
    }

    public Set<String> getFields() {
        return fields;
    }

    int getMaxResults() {
        return maxResults;
    }

    public int getStartAt() {
        return startAt;
    }

    public static JiraRequestType create(String jql, Request.MethodType methodType, Set<String> fields, int maxResults, int startAt) {
        return new JiraRequestType(jql, methodType, fields, maxResults, startAt);
    }

    /**
     * Returns false both for a null field set and for an empty one, so callers need not null-check
     * getFields first.
     */
    boolean hasFields() {
        return fields != null && !fields.isEmpty();
    }

    @Override
    public String toString() {
        return "JiraRequestType{" +
                "jql='" + jql + '\'' +
                ", methodType=" + methodType +
                ", fields=" + fields +
                ", maxResults=" + maxResults +
                ", startAt=" + startAt +
                '}';
    }

    public boolean isToJira() {
        return true;
    }
}

/*
 * A JiraRequestType whose isToJira reports false. createDefault builds a GET request with no JQL
 * and no fields, maxResults 500 and startAt 0.
 */
package com.calnetor.confluence.plugins.confiforms.service;

import com.atlassian.sal.api.net.Request;

import java.util.Set;

public class InsightRequestType extends JiraRequestType {

    InsightRequestType(String jql, Request.MethodType methodType, Set<String> fields, int maxResults, int startAt) {
        super(jql, methodType, fields, maxResults, startAt);
    }

    public static InsightRequestType createDefault() {
        return new InsightRequestType(null, Request.MethodType.GET, null, 500, 0);
    }

    @Override
    public boolean isToJira() {
        return false;
    }
}

/*
 * Immutable record of one service desk request type, linking its id and name to the id of the Jira
 * issue type behind it. It has no equals or hashCode of its own, so instances compare by identity.
 */
package com.calnetor.confluence.plugins.confiforms.integrations.experimental.model;

/**
 * A service desk request type (from the service desk request type service: "id", "name",
 * "issueTypeId").
 */
public class JiraServiceDeskRequestTypeMeta {
    private final String id;
    private final String name;
    private final String issueTypeId;

    public JiraServiceDeskRequestTypeMeta(String id, String name, String issueTypeId) {
        this.id = id;
        this.name = name;
        this.issueTypeId = issueTypeId;
    }

    /**
     * This is the only accessor; id and name are visible only through toString.
     */
    public String getIssueTypeId() {
        return issueTypeId;
    }

    @Override
    public String toString() {
        return "JiraServiceDeskRequestTypeMeta{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", issueTypeId='" + issueTypeId + '\'' +
                '}';
    }
}

/*
 * Holds Jira project metadata: key, name, an ordered set of issue-type metadata, a service desk id
 * and a source descriptor. Equality and hashing use only the project key, so a set of these keeps
 * one entry per key. Field lookups scan issue types matched by id or name and split their fields
 * by the required flag. setRequestTypes attaches service desk request types only to issue types
 * already in the set, so the issue types must be filled in before it is called.
 */
package com.calnetor.confluence.plugins.confiforms.integrations.experimental.model;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class JiraProjectMeta {
    /**
     * Shared instance with an empty key; it is mutable, so its setters change it for every user.
     */
    public static final JiraProjectMeta EMPTY = new JiraProjectMeta("");
    private String projectKey;
    private String projectName;
    /**
     * Insertion order is kept, which toString and every scan follow.
     */
    private Set<JiraIssueTypeMeta> jiraIssueTypesMetaSet = new LinkedHashSet<JiraIssueTypeMeta>();
    /**
     * Stays 0 unless set; isServiceDesk treats only positive ids as a service desk.
     */
    private long serviceDeskId;
    private String sourceType;
    private String source;

    public JiraProjectMeta(String projectKey, String projectName) {
        this.projectKey = projectKey;
        this.projectName = projectName;
    }

    /**
     * Leaves projectName null.
     */
    public JiraProjectMeta(String projectKey) {
        this.projectKey = projectKey;
    }

    public String getProjectKey() {
        return projectKey;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public Set<JiraIssueTypeMeta> getJiraIssueTypesMetaSet() {
        return jiraIssueTypesMetaSet;
    }

    /**
     * Stores the given set itself and replaces the default one.
     */
    public void setJiraIssueTypesMetaSet(Set<JiraIssueTypeMeta> jiraIssueTypesMetaSet) {
        this.jiraIssueTypesMetaSet = jiraIssueTypesMetaSet;
    }

    public static Set<JiraFieldMeta> getJiraMandatoryFields(JiraProjectMeta jiraProjectMeta, final String issueType) {
        return jiraProjectMeta.getJiraMandatoryFieldsByIssueType(issueType);
    }

    public static Set<JiraFieldMeta> getJiraNonMandatoryFields(JiraProjectMeta jiraProjectMeta, final String issueType) {
        return jiraProjectMeta.getJiraNonMandatoryFieldsByIssueType(issueType);
    }


    /**
     * Uses the first project whose key matches exactly; returns a new empty set when none matches.
     */
    public static Set<JiraFieldMeta> getJiraMandatoryFields(Set<JiraProjectMeta> jiraProjectMetas, final String projectKey, final String issueType) {
        for (JiraProjectMeta jiraProjectMeta : jiraProjectMetas) {
            if (jiraProjectMeta.getProjectKey().equals(projectKey)) {
                return jiraProjectMeta.getJiraMandatoryFieldsByIssueType(issueType);
            }
        }
        return new HashSet<JiraFieldMeta>();
    }

    /**
     * Combines required fields from every issue type matching issueType by id or by name, e.g.
     * "10001" matches a type with id 10001 or one named "10001". The result is a HashSet, so order
     * is not kept.
     */
    public Set<JiraFieldMeta> getJiraMandatoryFieldsByIssueType(final String issueType) {
        Set<JiraFieldMeta> jiraFieldMetas = new HashSet<JiraFieldMeta>();
        for (JiraIssueTypeMeta jiraIssueTypeMeta : jiraIssueTypesMetaSet) {
            if (jiraIssueTypeMeta.getId().equals(issueType) || jiraIssueTypeMeta.getName().equals(issueType)) {
                for (JiraFieldMeta jiraFieldMeta : jiraIssueTypeMeta.getJiraFieldMetaSet()) {
                    if (jiraFieldMeta.isRequired()) {
                        jiraFieldMetas.add(jiraFieldMeta);
                    }
                }
            }
        }
        return jiraFieldMetas;
    }

    /**
     * Mirror of the mandatory lookup, keeping only fields whose required flag is false.
     */
    public Set<JiraFieldMeta> getJiraNonMandatoryFieldsByIssueType(final String issueType) {
        Set<JiraFieldMeta> jiraFieldMetas = new HashSet<JiraFieldMeta>();
        for (JiraIssueTypeMeta jiraIssueTypeMeta : jiraIssueTypesMetaSet) {
            if (jiraIssueTypeMeta.getId().equals(issueType) || jiraIssueTypeMeta.getName().equals(issueType)) {
                for (JiraFieldMeta jiraFieldMeta : jiraIssueTypeMeta.getJiraFieldMetaSet()) {
                    if (!jiraFieldMeta.isRequired()) {
                        jiraFieldMetas.add(jiraFieldMeta);
                    }
                }
            }
        }
        return jiraFieldMetas;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        JiraProjectMeta that = (JiraProjectMeta) o;
        // Identity is the key alone, so name, issue types and source are ignored; a null
        // projectKey makes equals and hashCode throw.
        return projectKey.equals(that.projectKey);
    }

    @Override
    public int hashCode() {
        return projectKey.hashCode();
    }

    /**
     * Exact, case-sensitive key comparison.
     */
    public boolean isForProject(String projectKey) {
        return getProjectKey().equals(projectKey);
    }


    /**
     * Matches the issue type by id only, unlike the by-name-or-id lookups, and the field by code;
     * returns null when either is not found.
     */
    public JiraFieldMeta getJiraFieldMeta(String issueType, String fieldId) {
        for (JiraIssueTypeMeta jiraIssueTypeMeta : getJiraIssueTypesMetaSet()) {
            if (jiraIssueTypeMeta.getId().equals(issueType)) {
                for (JiraFieldMeta jiraFieldMeta : jiraIssueTypeMeta.getJiraFieldMetaSet()) {
                    if (jiraFieldMeta.getCode().equals(fieldId)) {
                        return jiraFieldMeta;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "JiraProjectMeta{" +
                "projectKey='" + projectKey + '\'' +
                ", projectName='" + projectName + '\'' +
                ", jiraIssueTypesMetaSet=" + jiraIssueTypesMetaSet +
                '}';
    }

    /**
     * A null list is ignored, and a request type whose issue-type id matches no issue type in the
     * set is dropped.
     */
    public void setRequestTypes(List<JiraServiceDeskRequestTypeMeta> requestTypes) {
        if (requestTypes != null) {
            for (JiraServiceDeskRequestTypeMeta requestTypeMeta : requestTypes) {
                for (JiraIssueTypeMeta jiraIssueTypeMeta : jiraIssueTypesMetaSet) {
                    if (requestTypeMeta.getIssueTypeId().equals(jiraIssueTypeMeta.getId())) {
                        jiraIssueTypeMeta.addRequestTypeOption(requestTypeMeta);
                    }
                }
            }
        }
    }

    public void setServiceDeskId(long serviceDeskId) {
        this.serviceDeskId = serviceDeskId;
    }

    public long getServiceDeskId() {
        return serviceDeskId;
    }

    public boolean isServiceDesk() {
        return serviceDeskId > 0;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public String getSourceType() {
        return sourceType;
    }

    /**
     * True only for the exact source type "applink".
     */
    public boolean isAppLink() {
        return "applink".equals(sourceType);
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getSource() {
        return source;
    }

    public String getSourceEncoded() throws UnsupportedEncodingException {
        // Form-style UTF-8 encoding, so a space in the source becomes '+'.
        return URLEncoder.encode(source, "UTF-8");
    }

    /**
     * Matches by id or by name, the same rule the field lookups use.
     */
    public boolean hasIssueType(String issueType) {
        for (JiraIssueTypeMeta jiraIssueTypeMeta : jiraIssueTypesMetaSet) {
            if (jiraIssueTypeMeta.getId().equals(issueType) || jiraIssueTypeMeta.getName().equals(issueType)) {
                return true;
            }
        }
        return false;
    }

}

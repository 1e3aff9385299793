/*
 * Groups the fields and service desk request types of one Jira issue type. Fields go into an
 * insertion-ordered set whose duplicate check uses the field code, while request types go into a
 * plain list that accepts repeats. Equality and hashing rest on the id alone.
 */
package com.calnetor.confluence.plugins.confiforms.integrations.experimental.model;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A Jira issue type with its fields and the service desk request types using it; identity is the
 * issue type id.
 */
public class JiraIssueTypeMeta {
    private final String id;
    private final String name;
    /**
     * Adding a field whose code is already present keeps the first instance, because
     * LinkedHashSet.add ignores equal elements; the newer label or type is dropped.
     */
    private final Set<JiraFieldMeta> jiraFieldMetaSet = new LinkedHashSet<JiraFieldMeta>();
    /**
     * No getter exposes this list; its contents appear only in toString.
     */
    private final List<JiraServiceDeskRequestTypeMeta> requestTypeOptions = new ArrayList<JiraServiceDeskRequestTypeMeta>();

    public JiraIssueTypeMeta(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void add(JiraFieldMeta jiraFieldMeta) {
        jiraFieldMetaSet.add(jiraFieldMeta);
    }

    public Set<JiraFieldMeta> getJiraFieldMetaSet() {
        // Returns the live set, so a caller that adds or removes elements changes this issue type.
        return jiraFieldMetaSet;
    }

    public void addRequestTypeOption(JiraServiceDeskRequestTypeMeta requestTypeMeta) {
        requestTypeOptions.add(requestTypeMeta);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return id != null ? id.equals(((JiraIssueTypeMeta) o).id) : ((JiraIssueTypeMeta) o).id == null;
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "JiraIssueTypeMeta{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", fields=" + jiraFieldMetaSet +
                ", requestTypes=" + requestTypeOptions +
                '}';
    }
}

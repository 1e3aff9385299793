/*
 * Contract for field definitions that load Jira issues by project key, limit which fields are
 * loaded, and record whether a load failure is fatal.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.util.JiraIssue;

import java.util.List;
import java.util.Set;

public interface JiraIssueLoadingDef {

    List<JiraIssue> loadIssues(String projectKey);

    Set<String> getLimitFields();

    void setFatalFailureOnLoad(boolean fatalFailureOnLoad);

    boolean isFatalFailureOnLoad();

}

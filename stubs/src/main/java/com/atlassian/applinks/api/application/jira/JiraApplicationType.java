// Stand-in for the Confluence host API: the Jira kind of application link.
package com.atlassian.applinks.api.application.jira;

public class JiraApplicationType {
}

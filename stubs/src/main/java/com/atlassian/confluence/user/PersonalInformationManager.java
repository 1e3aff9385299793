// Stand-in for the Confluence host API: personal information service (no member is called).
package com.atlassian.confluence.user;

public class PersonalInformationManager {
}

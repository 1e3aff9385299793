// Stand-in for the Confluence host API: permission helper handed to templates (no member is called).
package com.atlassian.confluence.security;

import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.PersonalInformationManager;

public class PermissionHelper {
    public PermissionHelper(PermissionManager permissionManager, PersonalInformationManager personalInformationManager, PageManager pageManager) {
    }
}

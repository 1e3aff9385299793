// Stand-in for the Confluence host API: the kinds of permission checked by PermissionManager.
package com.atlassian.confluence.security;

public enum Permission {
    VIEW, EDIT, REMOVE, ADMINISTER, SET_PERMISSIONS
}

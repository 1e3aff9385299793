// Stand-in for the Confluence host API: one page restriction (View/Edit) for a user or a group.
package com.atlassian.confluence.security;

import com.atlassian.confluence.user.ConfluenceUser;

import java.util.Objects;

public class ContentPermission {
    public static final String VIEW_PERMISSION = "View";
    public static final String EDIT_PERMISSION = "Edit";

    private final String type;
    private final String userName;
    private final ConfluenceUser userSubject;
    private final String groupName;

    private ContentPermission(String type, String userName, ConfluenceUser userSubject, String groupName) {
        this.type = type;
        this.userName = userName;
        this.userSubject = userSubject;
        this.groupName = groupName;
    }

    public static ContentPermission createUserPermission(String type, String userName) {
        return new ContentPermission(type, userName, null, null);
    }

    public static ContentPermission createUserPermission(String type, ConfluenceUser user) {
        return new ContentPermission(type, user.getName(), user, null);
    }

    public static ContentPermission createGroupPermission(String type, String groupName) {
        return new ContentPermission(type, null, null, groupName);
    }

    public String getType() {
        return type;
    }

    public boolean isUserPermission() {
        return userName != null;
    }

    public boolean isGroupPermission() {
        return groupName != null;
    }

    public String getUserName() {
        return userName;
    }

    public ConfluenceUser getUserSubject() {
        return userSubject;
    }

    public String getGroupName() {
        return groupName;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ContentPermission)) {
            return false;
        }
        ContentPermission p = (ContentPermission) o;
        return Objects.equals(type, p.type) && Objects.equals(userName, p.userName) && Objects.equals(groupName, p.groupName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, userName, groupName);
    }
}

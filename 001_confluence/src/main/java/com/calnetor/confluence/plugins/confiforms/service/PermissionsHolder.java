/*
 * Collects view and edit permissions as user names and group names in four insertion-ordered sets
 * that drop duplicates. Names are added one at a time or from lists and removed one at a time,
 * each keyed by the permission type View or Edit. They are read back either as new lists or as
 * comma-joined strings. Two separate flags record whether the current user is skipped for view or
 * for edit.
 */
package com.calnetor.confluence.plugins.confiforms.service;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class PermissionsHolder {

    /**
     * These sets are package-private, so code in the same package can write to them directly and
     * bypass the blank-name check that the add methods apply.
     */
    Set<String> viewPermissionsGroups = new LinkedHashSet<>();
    Set<String> viewPermissionsUsers = new LinkedHashSet<>();

    Set<String> editPermissionsGroups = new LinkedHashSet<>();
    Set<String> editPermissionsUsers = new LinkedHashSet<>();
    private boolean skipCurrentUserForView = false;
    private boolean skipCurrentUserForEdit = false;

    /**
     * Each list getter returns a new ArrayList, so changing the returned list leaves the holder
     * untouched.
     */
    public List<String> getViewPermissionsGroupsList() {
        return new ArrayList<>(viewPermissionsGroups);
    }

    public List<String> getViewPermissionsUserList() {
        return new ArrayList<>(viewPermissionsUsers);
    }

    public List<String> getEditPermissionsGroupList() {
        return new ArrayList<>(editPermissionsGroups);
    }

    public List<String> getEditPermissionsUserList() {
        return new ArrayList<>(editPermissionsUsers);
    }

    /**
     * Joins with commas and no spaces: groups a then b give a,b, and an empty set gives an empty
     * string.
     */
    public String getViewPermissionsGroups() {
        return String.join(",", viewPermissionsGroups);
    }

    public String getViewPermissionsUser() {
        return String.join(",", viewPermissionsUsers);
    }

    public String getEditPermissionsGroup() {
        return String.join(",", editPermissionsGroups);
    }

    public String getEditPermissionsUser() {
        return String.join(",", editPermissionsUsers);
    }

    public boolean isSkipCurrentUserForView() {
        return skipCurrentUserForView;
    }

    public void setSkipCurrentUserForView(boolean skipCurrentUser) {
        skipCurrentUserForView = skipCurrentUser;
    }

    public boolean isSkipCurrentUserForEdit() {
        return skipCurrentUserForEdit;
    }

    public void setSkipCurrentUserForEdit(boolean skipCurrentUser) {
        skipCurrentUserForEdit = skipCurrentUser;
    }

    /**
     * A null list is ignored, and each name goes through addGroupPermission, so blank names are
     * dropped.
     */
    public void addGroupPermissions(String permissionType, List<String> groupNames) {
        if (groupNames != null) {
            for (String groupName : groupNames) {
                addGroupPermission(permissionType, groupName);
            }
        }
    }

    public void addUserPermissions(String permissionType, List<String> usernames) {
        if (usernames != null) {
            for (String username : usernames) {
                addUserPermission(permissionType, username);
            }
        }
    }

    /**
     * The type is compared case-sensitively to View and Edit, so any other value, such as view,
     * adds nothing. Blank names (null, empty or whitespace) are ignored, and a repeated name stays
     * once, in its first position.
     */
    public void addUserPermission(String permissionType, String username) {
        if (StringUtils.isNotBlank(username)) {
            if ("View".equals(permissionType)) {
                viewPermissionsUsers.add(username);
            }
            if ("Edit".equals(permissionType)) {
                editPermissionsUsers.add(username);
            }
        }
    }

    public void addGroupPermission(String permissionType, String groupName) {
        if (StringUtils.isNotBlank(groupName)) {
            if ("View".equals(permissionType)) {
                viewPermissionsGroups.add(groupName);
            }
            if ("Edit".equals(permissionType)) {
                editPermissionsGroups.add(groupName);
            }
        }
    }

    /**
     * Only a null name is rejected here, unlike the blank check used when adding; the type is
     * matched as in addUserPermission.
     */
    public void removeUserPermission(String permissionType, String username) {
        if (username != null) {
            if ("View".equals(permissionType)) {
                viewPermissionsUsers.remove(username);
            }
            if ("Edit".equals(permissionType)) {
                editPermissionsUsers.remove(username);
            }
        }
    }

    public void removeGroupPermission(String permissionType, String groupName) {
        if (groupName != null) {
            if ("View".equals(permissionType)) {
                viewPermissionsGroups.remove(groupName);
            }
            if ("Edit".equals(permissionType)) {
                editPermissionsGroups.remove(groupName);
            }
        }
    }
}

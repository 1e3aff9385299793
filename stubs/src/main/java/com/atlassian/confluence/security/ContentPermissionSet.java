// Stand-in for the Confluence host API: the restrictions of one type (View/Edit) on a page.
package com.atlassian.confluence.security;

import com.atlassian.sal.api.user.UserKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

public class ContentPermissionSet implements Iterable<ContentPermission> {
    private final List<ContentPermission> permissions;

    /**
     * The type argument is dropped here, so the set keeps no type, whereas Confluence's permission
     * set records and reports its type.
     */
    public ContentPermissionSet(String type, Collection<ContentPermission> permissions) {
        this.permissions = new ArrayList<>(permissions);
    }

    public boolean isEmpty() {
        return permissions.isEmpty();
    }

    public List<String> getGroupNames() {
        return permissions.stream().filter(ContentPermission::isGroupPermission).map(ContentPermission::getGroupName).collect(Collectors.toList());
    }

    public List<String> getUserNames() {
        return permissions.stream().filter(ContentPermission::isUserPermission).map(ContentPermission::getUserName).collect(Collectors.toList());
    }

    public List<UserKey> getUserKeys() {
        return permissions.stream().filter(ContentPermission::isUserPermission)
                .map(p -> p.getUserSubject() != null ? p.getUserSubject().getKey() : new UserKey(p.getUserName())).collect(Collectors.toList());
    }

    @Override
    public Iterator<ContentPermission> iterator() {
        return permissions.iterator();
    }
}

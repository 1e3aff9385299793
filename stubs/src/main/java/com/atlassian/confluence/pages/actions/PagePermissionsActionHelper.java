// Stand-in for the Confluence host API: builds page restrictions from comma-separated group and user names.
package com.atlassian.confluence.pages.actions;

import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import java.util.ArrayList;
import java.util.List;
import org.apache.commons.lang.StringUtils;

public class PagePermissionsActionHelper {
    private final UserAccessor userAccessor;

    /**
     * The user argument is not kept in this stub; Confluence's helper holds it.
     */
    public PagePermissionsActionHelper(ConfluenceUser user, UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }

    public List<ContentPermission> createPermissions(String type, String groupNames, String userNames) {
        List<ContentPermission> permissions = new ArrayList<>();
        for (String group : StringUtils.split(StringUtils.defaultString(groupNames), ", ")) {
            permissions.add(ContentPermission.createGroupPermission(type, group));
        }
        for (String name : StringUtils.split(StringUtils.defaultString(userNames), ", ")) {
            ConfluenceUser user = userAccessor.getUserByName(name);
            if (user != null) {
                permissions.add(ContentPermission.createUserPermission(type, user));
            }
        }
        return permissions;
    }
}

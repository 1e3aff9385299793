// Stand-in for the Confluence host API: permission checks from users, groups, space admins and page restrictions.
package com.atlassian.confluence.security;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.user.User;

public class PermissionManager {
    private final UserAccessor userAccessor;
    private final SpaceManager spaceManager;

    public PermissionManager(UserAccessor userAccessor, SpaceManager spaceManager) {
        this.userAccessor = userAccessor;
        this.spaceManager = spaceManager;
    }

    public boolean isConfluenceAdministrator(User user) {
        return userAccessor.isSuperUser(user);
    }

    // Anonymous users get nothing; administrators everything; space admins everything in their space;
    // other users may view/edit/remove where the page restrictions (its own and its ancestors' view restrictions) let them.
    public boolean hasPermission(User user, Permission permission, Object target) {
        // Anonymous callers are always refused here, whereas Confluence gives them whatever
        // anonymous access the site and space permissions allow.
        if (user == null) {
            return false;
        }
        if (isConfluenceAdministrator(user)) {
            return true;
        }
        if (target instanceof Attachment || target instanceof Comment) {
            Object container = target instanceof Attachment ? ((Attachment) target).getContainer() : ((Comment) target).getContainer();
            return container != null && hasPermission(user, permission == Permission.VIEW ? Permission.VIEW : Permission.EDIT, container);
        }
        Space space = target instanceof Space ? (Space) target : target instanceof AbstractPage ? ((AbstractPage) target).getSpace() : null;
        if (space != null && isSpaceAdmin(user, space)) {
            return true;
        }
        if (permission == Permission.ADMINISTER || permission == Permission.SET_PERMISSIONS) {
            return false;
        }
        if (target instanceof AbstractPage) {
            AbstractPage page = (AbstractPage) target;
            if (permission != Permission.VIEW && !allowed(user, page.getContentPermissionSet(ContentPermission.EDIT_PERMISSION))) {
                return false;
            }
            for (AbstractPage p = page; p != null; p = p instanceof Page ? ((Page) p).getParent() : null) {
                if (!allowed(user, p.getContentPermissionSet(ContentPermission.VIEW_PERMISSION))) {
                    return false;
                }
            }
        }
        // A user whom no restriction blocks is allowed here without holding any space permission,
        // which Confluence would also require.
        return true;
    }

    // Comments need view rights on the container; pages, blog posts and attachments need edit rights.
    public boolean hasCreatePermission(User user, Object container, Class<?> type) {
        return hasPermission(user, Comment.class.equals(type) ? Permission.VIEW : Permission.EDIT, container);
    }

    private boolean isSpaceAdmin(User user, Space space) {
        return spaceManager.getSpaceAdmins(space).stream().anyMatch(a -> a.getName().equalsIgnoreCase(user.getName()));
    }

    private boolean allowed(User user, ContentPermissionSet set) {
        if (set == null || set.isEmpty()) {
            return true;
        }
        return set.getUserNames().stream().anyMatch(n -> n.equalsIgnoreCase(user.getName()))
                || set.getGroupNames().stream().anyMatch(g -> userAccessor.hasMembership(g, user.getName()));
    }
}

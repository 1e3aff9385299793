// Stand-in for the Confluence host API: a page or blog post in a space, with its restrictions.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.security.ContentPermissionSet;
import java.util.ArrayList;
import java.util.List;
import org.jsoup.Jsoup;

public abstract class AbstractPage extends SpaceContentEntityObject {
    private final List<ContentPermission> permissions = new ArrayList<>();

    public abstract String getType();

    public String getBodyAsStringWithoutMarkup() {
        return Jsoup.parse(getBodyAsString()).text();
    }

    public String getUrlPath() {
        return "/pages/viewpage.action?pageId=" + getId();
    }

    /** Only current versions are kept, so the latest version is the content itself. */
    public AbstractPage getLatestVersion() {
        return this;
    }

    public AbstractPage getOriginalVersionPage() {
        return this;
    }

    public void addPermission(ContentPermission permission) {
        permissions.add(permission);
    }

    public List<ContentPermission> getPermissions(String type) {
        List<ContentPermission> result = new ArrayList<>();
        for (ContentPermission permission : permissions) {
            if (type.equals(permission.getType())) {
                result.add(permission);
            }
        }
        return result;
    }

    public void setPermissions(String type, List<ContentPermission> typePermissions) {
        permissions.removeIf(permission -> type.equals(permission.getType()));
        permissions.addAll(typePermissions);
    }

    public ContentPermissionSet getContentPermissionSet(String type) {
        List<ContentPermission> typePermissions = getPermissions(type);
        return typePermissions.isEmpty() ? null : new ContentPermissionSet(type, typePermissions);
    }
}

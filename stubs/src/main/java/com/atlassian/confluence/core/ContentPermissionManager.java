// Stand-in for the Confluence host API: sets and reads a page's view/edit restrictions.
package com.atlassian.confluence.core;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.security.ContentPermission;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ContentPermissionManager {
    public void setContentPermissions(Map<String, List<ContentPermission>> permissions, AbstractPage page) {
        for (Map.Entry<String, List<ContentPermission>> entry : permissions.entrySet()) {
            page.setPermissions(entry.getKey(), entry.getValue());
        }
    }

    public Set<ContentPermission> getViewContentPermissions(Page page) {
        return new LinkedHashSet<>(page.getPermissions(ContentPermission.VIEW_PERMISSION));
    }
}

// Stand-in for the Confluence host API: the site's access mode (never read-only here).
package com.atlassian.confluence.api.service.accessmode;

public class AccessModeService {
    public boolean isReadOnlyAccessModeEnabled() {
        return false;
    }
}

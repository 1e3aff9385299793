// Stand-in for the Confluence host API: the host's own licence, a commercial one with no user limit.
package com.atlassian.extras.api.confluence;

import com.atlassian.extras.api.LicenseType;
import java.util.UUID;

public class ConfluenceLicense {
    private final String serverId = UUID.randomUUID().toString().substring(0, 19).toUpperCase();

    public LicenseType getLicenseType() {
        return LicenseType.COMMERCIAL;
    }

    // -1: unlimited users.
    public int getMaximumNumberOfUsers() {
        return -1;
    }

    public String getServerId() {
        return serverId;
    }

    public String getSupportEntitlementNumber() {
        return null;
    }
}

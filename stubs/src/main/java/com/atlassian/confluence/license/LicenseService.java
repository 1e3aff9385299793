// Stand-in for the Confluence host API: the host's own licence (a commercial one).
package com.atlassian.confluence.license;

import com.atlassian.extras.api.confluence.ConfluenceLicense;

public class LicenseService {
    /**
     * Fixed licence; Confluence returns the installed one.
     */
    private final ConfluenceLicense license = new ConfluenceLicense();

    public ConfluenceLicense retrieve() {
        return license;
    }
}

// Stand-in for the Confluence host API: options of an OSGi service import (optional, timeout).
package com.atlassian.plugins.osgi.javaconfig;

import java.time.Duration;

public class ImportOptions {
    private boolean optional;

    public static ImportOptions defaultOptions() {
        return new ImportOptions();
    }

    public ImportOptions optional() {
        optional = true;
        return this;
    }

    /**
     * The timeout is ignored here, unlike the host.
     */
    public ImportOptions withTimeout(Duration timeout) {
        return this;
    }

    public boolean isOptional() {
        return optional;
    }
}

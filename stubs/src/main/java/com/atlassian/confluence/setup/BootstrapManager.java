// Stand-in for the Confluence host API: the home directory (setting "confluence.home") and its file paths.
package com.atlassian.confluence.setup;

import java.io.File;

public class BootstrapManager {
    private final File home = new File(System.getProperty("confluence.home", System.getProperty("java.io.tmpdir") + "/confluence-home"));

    public String getConfluenceHome() {
        home.mkdirs();
        return home.getAbsolutePath();
    }

    // The multipart upload folders live in the home's temp directory.
    public String getFilePathProperty(String key) {
        if (!key.endsWith("multipart.saveDir")) {
            return null;
        }
        File dir = new File(home, "temp");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }
}

// Stand-in for the Confluence host API: outbound URL whitelist; allows loopback hosts only.
package com.atlassian.plugins.whitelist;

import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;

public class OutboundWhitelist {
    public boolean isAllowed(URI uri) {
        String host = uri.getHost();
        if ("localhost".equalsIgnoreCase(host)) {
            return true;
        }
        // Address literals only: no name look-ups.
        if (host == null || !host.matches("[0-9.]+|\\[[0-9a-fA-F:.]+]")) {
            return false;
        }
        try {
            return InetAddress.getByName(host.replaceAll("[\\[\\]]", "")).isLoopbackAddress();
        } catch (UnknownHostException e) {
            return false;
        }
    }
}

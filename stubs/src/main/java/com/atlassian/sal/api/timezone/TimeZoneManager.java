// Stand-in for the Confluence host API: server and user time zones (setting "confluence.timezone").
package com.atlassian.sal.api.timezone;

import java.util.TimeZone;

public class TimeZoneManager {
    public TimeZone getDefaultTimeZone() {
        String id = System.getProperty("confluence.timezone");
        return id == null ? TimeZone.getDefault() : TimeZone.getTimeZone(id);
    }

    /**
     * Every user gets the server zone here, unlike Confluence.
     */
    public TimeZone getUserTimeZone() {
        return getDefaultTimeZone();
    }
}

// Stand-in for the Confluence host API: a named time zone wrapping java.util.TimeZone.
package com.atlassian.confluence.core;

public class TimeZone {
    private final java.util.TimeZone zone;

    private TimeZone(java.util.TimeZone zone) {
        this.zone = zone;
    }

    public static TimeZone getDefault() {
        return new TimeZone(java.util.TimeZone.getDefault());
    }

    public static TimeZone getInstance(String id) {
        return new TimeZone(java.util.TimeZone.getTimeZone(id));
    }

    public String getID() {
        return zone.getID();
    }
}

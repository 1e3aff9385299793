// Stand-in for the Confluence host API: the site's date, time and number patterns.
package com.atlassian.confluence.core;

public class FormatSettingsManager {
    /**
     * Fixed patterns; Confluence reads them from site settings.
     */
    private String dateFormat = "MMM dd, yyyy";
    private String dateTimeFormat = "MMM dd, yyyy HH:mm";
    private String timeFormat = "h:mm a";
    private String decimalNumberFormat = "###############.##########";

    public String getDateFormat() {
        return dateFormat;
    }

    public String getDateTimeFormat() {
        return dateTimeFormat;
    }

    public String getTimeFormat() {
        return timeFormat;
    }

    public String getDecimalNumberFormat() {
        return decimalNumberFormat;
    }
}

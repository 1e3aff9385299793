// Stand-in for the Confluence host API: date formatter handed to templates (built, not called, by the plug-in).
package com.atlassian.confluence.core;

import com.atlassian.confluence.languages.LocaleManager;

public class DateFormatter {
    /**
     * Arguments are ignored; this stub cannot format dates, unlike Confluence.
     */
    public DateFormatter(TimeZone timeZone, FormatSettingsManager formatSettingsManager, LocaleManager localeManager) {
    }
}

// Stand-in for the Confluence host API: site default locale (setting "confluence.locale") and user locales.
package com.atlassian.confluence.languages;

import com.atlassian.user.User;

import java.util.Locale;

public class LocaleManager {
    public static final Locale DEFAULT_LOCALE = Locale.UK;

    public Locale getSiteDefaultLocale() {
        String locale = System.getProperty("confluence.locale");
        return locale == null ? DEFAULT_LOCALE : LocaleParser.toLocale(locale);
    }

    /**
     * user is ignored; Confluence returns the user's own locale.
     */
    public Locale getLocale(User user) {
        return getSiteDefaultLocale();
    }
}

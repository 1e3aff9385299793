// Stand-in for the Confluence host API: parses locale strings such as "en_GB".
package com.atlassian.confluence.languages;

import org.apache.commons.lang.LocaleUtils;

import java.util.Locale;

public class LocaleParser {
    public static Locale toLocale(String locale) {
        return LocaleUtils.toLocale(locale.replace('-', '_'));
    }
}

// Stand-in for the Confluence host API: texts of the plug-in's i18n bundles for one locale.
package com.atlassian.confluence.util.i18n;

import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class I18NBean {
    private final List<ResourceBundle> bundles;
    private final Locale locale;

    public I18NBean(List<ResourceBundle> bundles, Locale locale) {
        this.bundles = bundles;
        this.locale = locale;
    }

    public String getText(String key) {
        return getText(key, null);
    }

    // Unknown keys come back as the key itself; arguments fill {0}, {1}, ...
    public String getText(String key, Object[] args) {
        for (ResourceBundle bundle : bundles) {
            try {
                String text = bundle.getString(key);
                return args == null || args.length == 0 ? text : new MessageFormat(text, locale).format(args);
            } catch (MissingResourceException e) {
                // try the next bundle
            }
        }
        return key;
    }
}

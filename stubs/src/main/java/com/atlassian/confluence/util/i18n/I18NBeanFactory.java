// Stand-in for the Confluence host API: I18NBeans over the i18n resources named in the plug-in's atlassian-plugin.xml.
package com.atlassian.confluence.util.i18n;

import com.atlassian.confluence.languages.LocaleManager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class I18NBeanFactory {
    private static final Pattern RESOURCE = Pattern.compile("<resource\\s[^>]*>");
    private static final Pattern LOCATION = Pattern.compile("location=\"([^\"]+)\"");

    private final LocaleManager localeManager;
    private final Map<ClassLoader, List<String>> locations = new ConcurrentHashMap<>();

    public I18NBeanFactory(LocaleManager localeManager) {
        this.localeManager = localeManager;
    }

    public I18NBean getI18NBean() {
        return getI18NBean(localeManager.getSiteDefaultLocale());
    }

    // Bundles are found through the context class loader (the plug-in's while it runs).
    public I18NBean getI18NBean(Locale locale) {
        ClassLoader current = Thread.currentThread().getContextClassLoader();
        ClassLoader loader = current != null ? current : getClass().getClassLoader();
        List<ResourceBundle> bundles = locations.computeIfAbsent(loader, I18NBeanFactory::readLocations).stream()
                .map(location -> ResourceBundle.getBundle(location, locale, loader)).collect(Collectors.toList());
        return new I18NBean(bundles, locale);
    }

    private static List<String> readLocations(ClassLoader loader) {
        List<String> result = new ArrayList<>();
        // Only the first atlassian-plugin.xml this loader finds is read, so only one plug-in's
        // i18n bundles are searched. Confluence, by contrast, draws texts from the i18n resources
        // of itself and of every enabled plug-in.
        try (InputStream in = loader.getResourceAsStream("atlassian-plugin.xml")) {
            Matcher m = RESOURCE.matcher(in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
            while (m.find()) {
                Matcher location = LOCATION.matcher(m.group());
                if (m.group().contains("type=\"i18n\"") && location.find()) {
                    result.add(location.group(1).replace('/', '.'));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read atlassian-plugin.xml", e);
        }
        return result;
    }
}

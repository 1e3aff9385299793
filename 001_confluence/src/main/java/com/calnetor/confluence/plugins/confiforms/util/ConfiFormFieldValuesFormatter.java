/*
 * Supplies date and time patterns, the current date and time, the week's first day and a language
 * code for form fields, read from Confluence format settings and the current user's locale. Each
 * getter reads the settings at call time. Locale-dependent results go through getUserLocale, and
 * getUserLang narrows that locale to a code in the supported set.
 */
package com.calnetor.confluence.plugins.confiforms.util;

import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

public class ConfiFormFieldValuesFormatter {
	
	private final FormatSettingsManager formatSettingsManager;
	public static final String DEFAULT_LANG = "en";
	/**
	 * Codes accepted by getUserLang; region forms such as en-GB put an upper-case country after
	 * the hyphen, matching Locale.getCountry.
	 */
	private static final Set<String> supportedLocales = new LinkedHashSet<String>((Arrays.asList(
		"ar",         // Arabic
		"az",         // Azerbaijani
		"bg",         // Bulgarian
		"bs",         // Bosnian
		"ca",         // Catalan
		"ch",
		"cs",         // Czech
		"da",         // Danish
		"de",         // German
		"el",         // Greek
		"en",         // English
		"en-GB",      // English - United Kingdom
		"es",         // Spanish
		"et",         // Estonian
		"eu",         // Basque
		"fa",         // Persian/Farsi
		"fi",         // Finnish
		"fr",         // French
		"gl",         // Galician
		"he",         // Hebrew
		"hr",         // Croatian
		"hu",         // Hungarian
		"id",         // Indonesian
		"it",         // Italian
		"ja",         // Japanese
		"ko",         // Korean
		"kr",
		"lt",         // Lithuanian
		"lv",         // Latvian
		"mk",         // Macedonian
		"mn",         // Mongolian
		"nl",         // Dutch
		"no",         // Norwegian
		"pl",         // Polish
		"pt",         // Portuguese
		"pt-BR",      // Portuguese - Brazil
		"ro",         // Romanian
		"ru",         // Russian
		"se",
		"sk",         // Slovak
		"sl",         // Slovene
		"sq",         // Albanian
		"sr",         // Serbian
		"sr-YU",      // Serbian - Yugoslavia
		"sv",         // Swedish
		"th",         // Thai
		"tr",         // Turkish
		"uk",         // Ukrainian
		"vi",         // Vietnamese
		"zh",         // Chinese
		"zh-TW"       // Chinese - Taiwan
	)));
	
	/**
	 * May be null, in which case getUserLocale and getServerLocale use the JVM default locale.
	 */
	private final LocaleManager localeManager;

	public ConfiFormFieldValuesFormatter (FormatSettingsManager formatSettingsManager, LocaleManager localeManager) {
		this.formatSettingsManager = formatSettingsManager;
		this.localeManager = localeManager;
	}

	public String getDateTimeFormat () {
		return formatSettingsManager.getDateTimeFormat();
	}

	public String getDateFormatForDatePicker () {
		return prepare(formatSettingsManager.getDateFormat());
	}

	public String getTimeFormatForDatePicker () {
		return prepare(formatSettingsManager.getTimeFormat());
	}

	/**
	 * Returns the pattern unchanged, so the date picker getters hand out the Confluence patterns
	 * as stored.
	 */
	private String prepare (String format) {
		return format;
	}

	public String getDateTimeFormatForDatePicker () {
		return prepare(formatSettingsManager.getDateTimeFormat());
	}

	/**
	 * A new SimpleDateFormat per call keeps the formatter unshared between threads, and it renders
	 * in the user's locale.
	 */
	public String getCurrentDateTime () {
		return new SimpleDateFormat(
			formatSettingsManager.getDateTimeFormat(), getUserLocale()).format(new Date());
	}

	public String getCurrentDate () {
		return new SimpleDateFormat(
			formatSettingsManager.getDateFormat(), getUserLocale()).format(new Date());
	}

	/**
	 * Calendar numbers Sunday as 1 and Monday as 2, so subtracting one gives 0 for a Sunday-start
	 * locale and 1 for a Monday-start one.
	 */
	public int getDayOfWeekStart () {
		return new GregorianCalendar(getUserLocale()).getFirstDayOfWeek() - 1;
	}

	/**
	 * Tries the full lang-country code, then the language, then the lower-cased country, then en;
	 * for example de_AT gives de, pt_BR gives pt-BR, and nb_NO gives no because only the country
	 * matches.
	 */
	public String getUserLang () {
		Locale defaultLocale = getUserLocale();
		String country = defaultLocale.getCountry();
		String lang = defaultLocale.getLanguage();

		if (country == null || lang == null || !supportedLocales.contains(lang + "-" + country)) {
			if (lang == null || !supportedLocales.contains(lang.toLowerCase())) {
				if (country == null || !supportedLocales.contains(country.toLowerCase())) return DEFAULT_LANG;

				return country.toLowerCase();
			}
			return lang.toLowerCase();
		}

		return lang + "-" + country;
	}

	/**
	 * Uses the JVM default only when no locale manager was supplied.
	 */
	public Locale getServerLocale () {
		return localeManager == null ? Locale.getDefault() : localeManager.getSiteDefaultLocale();
	}

	/**
	 * Depends on the user bound to the current thread, so results differ between requests;
	 * anonymous users get the site default, and a null lookup falls back to the JVM default.
	 */
	public Locale getUserLocale () {
		Locale defaultLocale = null;
		if (localeManager != null) {
			ConfluenceUser user = AuthenticatedUserThreadLocal.get();
			if (user != null)
				defaultLocale = localeManager.getLocale(user);
			else
				defaultLocale = localeManager.getSiteDefaultLocale();
		}
		if (defaultLocale == null)
			defaultLocale = Locale.getDefault();

		return defaultLocale;
	}

}

/*
 * Renders and reads a date field entered through three drop-downs for day, month and year, with a
 * hidden input holding the combined value as day.month.year without zero padding. Incoming values
 * are parsed first with the lenient dd.MM.yyyy pattern, and on failure through toNumeric, a chain
 * of pattern, locale and plain-number attempts that ends in epoch milliseconds. Read-only display
 * and export treat the value as an epoch-millisecond string and format it with the configured date
 * format in the user's locale. The time zone used is the user's when the inherited user-time-zone
 * flag is set and a user service context exists, otherwise mostly UTC.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.util.ConfiFormFieldValuesFormatter;
import com.calnetor.confluence.plugins.confiforms.util.DateHolder;
import com.calnetor.confluence.plugins.confiforms.util.FilterMatcher;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.math.BigDecimal;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;
import org.apache.commons.lang.math.NumberUtils;

public class SimpleDateRegEntryDef extends DateRegEntryDef
{
    /**
     * Pattern for the hidden input's value; it is parsed leniently and also reported by
     * getDateFormat and getDefaultFormat.
     */
    public static final String INTERNAL_DATE_FORMAT = "dd.MM.yyyy";
    
    /**
     * Only consulted by asHtml when the incoming value is blank, to preselect the current day.
     */
    private boolean defaultsToToday = false;

    /**
     * Placeholder texts per language code, each array ordered day, month, year; getLabel indexes
     * it by position and falls back to the "en" entry.
     */
    private static final Map<String, String[]> labels = new HashMap<String, String[]>();

    static
    {
        labels.put("en", new String[] { "Day", "Month", "Year" });
        labels.put("ru", new String[] { "День", "Месяц", "Год" });
        labels.put("de", new String[] { "Tag", "Monat", "Jahr" });
        labels.put("nl", new String[] { "Dag", "Maand", "Jaar" });
        labels.put("tr", new String[] { "gün", "ay", "Yıl" });
        labels.put("fr", new String[] { "jour", "mois", "année" });
        labels.put("es", new String[] { "Día", "Mes", "Año" });
        labels.put("th", new String[] { "วัน", "เดือน", "ปี" });
        labels.put("pl", new String[] { "dzień", "miesiąc", "rok" });
        labels.put("pt", new String[] { "dia", "mês", "ano" });
        labels.put("cn", new String[] { "日", "一个月", "一年" });
        labels.put("se", new String[] { "Dag", "Månad", "År" });
        labels.put("no", new String[] { "Dag", "Måned", "År" });
        labels.put("et", new String[] { "Päev", "Kuu", "Aasta" });
        labels.put("ja", new String[] { "日", "月", "年" });
    }

    public SimpleDateRegEntryDef(String name, String title, String description, String placeholder, boolean required, String css, String validation,
            String validationMessage, boolean strictValidation, Restrictions restrictions)
    {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
        // Makes parsing and rendering use the user's time zone whenever a user service context is
        // available.
        setInUserTimeZone(true);
    };

    /**
     * Selected values start at 0 so that, when nothing parses, each select keeps its empty
     * placeholder option selected.
     */
    @Override
    protected String asHtml(String value)
    {
        int selectedDay = 0;
        int selectedMonth = 0;
        int selectedYear = 0;

        Calendar c = GregorianCalendar.getInstance();
        if(inUserTimeZone && userServiceContext != null)
        {
            c.setTimeZone(userServiceContext.getUserTimeZone());
        }
        else
        {
            c.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        
        if(value != null && !value.trim().isEmpty())
        {
            try
            {
                // Time above zero is copied as milliseconds; zero or negative times (before 1970)
                // are set through a second parse with setTime instead.
                long l = tryToGetAsDate(value).getTime();
                if (l > 0)
                {
                    c.setTimeInMillis(l);
                }
                else
                {
                    c.setTime(tryToGetAsDate(value));
                }
                selectedDay = c.get(Calendar.DAY_OF_MONTH);
                selectedMonth = c.get(Calendar.MONTH);
                selectedYear = c.get(Calendar.YEAR);
                // Rewrites the value into the unpadded internal form; MONTH is zero-based, so day
                // 7 of March becomes "7.3." followed by the year. If parsing throws, the raw value
                // is kept and the selects stay unselected.
                value = selectedDay + "." + (selectedMonth + 1) + "." + selectedYear;
            }
            catch(Exception e)
            {
                //ignore
            }
        }
        else
        {
            if(defaultsToToday)
            {
                // Today is read in the calendar's time zone chosen above, so the preselected day
                // can differ from the server's date.
                c.setTime(new Date());
                selectedDay = c.get(Calendar.DAY_OF_MONTH);
                selectedMonth = c.get(Calendar.MONTH);
                selectedYear = c.get(Calendar.YEAR);
                value = selectedDay + "." + (selectedMonth + 1) + "." + selectedYear;
            }
        }
        
        // The random prefix ties the hidden input, the select names and the labels of this one
        // rendering together, so several copies of the field on a page do not collide.
        String prefix = GeneralUtils.generateRandom();

        String valueField = "<input type=\"hidden\" id=\"i_" + name + "\" data-prefix=\"" + prefix + "\" data-el=\"i_" + name + "_" + prefix + "\" name=\"" + name
                + "\"" + (value == null || value.trim().isEmpty() ? "" : " value=\"" + GeneralUtils.escapeXml(value) + "\"") + "/>";
        
        // Only the language part of the user locale is used, so it must match a key of the labels
        // map to get a translated placeholder.
        String userLang = new ConfiFormFieldValuesFormatter(formatSettingsManager, localeManager).getUserLocale().getLanguage();
        // Options run 1–31 for days, 1–12 for months with short month names, and 1901–2050 for
        // years. A year outside that range leaves only the placeholder selectable as the default.
        // The month needs +1 because option values are 1-based while Calendar months are 0-based.
        return "<span style=\"margin:0;padding:0\" id=\"i_" + name + "_pane\">" + getLabelFor("day", prefix) + "<select class=\"select\" style=\"width:80px\" id=\"i_" + name + "_day\" name=\"i_sel_" + name + "_day_" + prefix + "\" onchange=\"setInternalDate(this, '" + name + "', '" + prefix + "')\">" + getOptions(0, 31, selectedDay, getDayLabel(userLang), null) + "</select> "
                + getLabelFor("month", prefix) + "<select class=\"select\" style=\"width:80px\" id=\"i_" + name + "_month\" name=\"i_sel_" + name + "_month_" + prefix + "\" onchange=\"setInternalDate(this, '" + name + "', '" + prefix + "')\">" + getOptions(0, 12, StringUtils.isNotBlank(value) ? selectedMonth + 1 : selectedMonth, getMonthLabel(userLang), getMonths()) + "</select> "
                + getLabelFor("year", prefix) + "<select class=\"select\" style=\"width:80px\" id=\"i_" + name + "_year\" name=\"i_sel_" + name + "_year_" + prefix + "\" onchange=\"setInternalDate(this, '" + name + "', '" + prefix + "')\">" + getOptions(1900, 2050, selectedYear, getYearLabel(userLang), null) + "</select>" + valueField
                + "</span>";
    }

    private String getLabelFor(String fieldName, String prefix)
    {
        // Invisible label whose text is the capitalized field name, for example "day" becomes
        // "Day".
        return "<label style=\"display:none\" id=\"i_labelfor_" + name + "_" + fieldName + "\" for=\"i_" + name + "_" + fieldName + "_" + prefix + "\">" + WordUtils.capitalizeFully(fieldName) + "</label>";
    }

    private String getYearLabel(String lang)
    {
        return getLabel(lang, 2);
    }

    private String getMonthLabel(String lang)
    {
        return getLabel(lang, 1);
    }

    private String getDayLabel(String lang)
    {
        return getLabel(lang, 0);
    }

    private String getLabel(String lang, int pos)
    {
        // Unknown languages fall back to English rather than failing.
        return labels.containsKey(lang) ? labels.get(lang)[pos] : labels.get("en")[pos];
    }

    private String[] getMonths()
    {
        // Short month names in the user's locale; only the first twelve entries are used by
        // getOptions.
        return new DateFormatSymbols(new ConfiFormFieldValuesFormatter(formatSettingsManager, localeManager).getUserLocale()).getShortMonths();
    }

    /**
     * Always emits a leading option with an empty value and the given label, selected only when
     * selected is 0. Each following option has value i+1; its text is labels[value-1] when an
     * array is given, else the number itself.
     */
    private String getOptions(int start, int max, int selected, String label, String[] labels)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("<option ").append(selected == 0 ? "selected=\"selected\"" : "").append("  value=\"").append("\">").append(label).append("</option>");
        for (int i = start; i < max; i++)
        {
            int value = i + 1;
            sb.append("<option ").append(selected == value ? "selected=\"selected\"" : "").append("  value=\"").append(String.valueOf(value)).append("\">").append(labels == null ? String.valueOf(value) : labels[value - 1]).append("</option>");
        }
        return sb.toString();
    }

    @Override
    public String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip)
    {
        // Blank values render as an empty string with no span at all.
        return value == null || value.trim().isEmpty() ? "" : "<span " + getCssAsStyleAndClasses(css) + getTooltip(withDescriptionAsTooltip) + " id=\"i_sel_" + name + "\">" + GeneralUtils.escapeXml(prepareDateValue(value)) + "</span>";
    }

    private String prepareDateValue(String value)
    {
        try
        {
            // Expects epoch milliseconds; a dd.MM.yyyy string fails Long.parseLong, and any such
            // failure yields an empty string.
            Date parsed = new DateHolder(Long.parseLong(value)).getDate();
            SimpleDateFormat sdf = new SimpleDateFormat(formatSettingsManager.getDateFormat(), new ConfiFormFieldValuesFormatter(formatSettingsManager, localeManager).getUserLocale());
            // Without the user time zone, the formatter keeps the JVM default zone.
            if(inUserTimeZone && userServiceContext != null)
            {
                sdf.setTimeZone(userServiceContext.getUserTimeZone());
            }
            return sdf.format(parsed);
        }
        catch (Exception e)
        {
            // ignore
        }
        return "";
    }

    private Date tryToGetAsDate(String value) throws ParseException
    {
        try
        {
            SimpleDateFormat sdf = new SimpleDateFormat(INTERNAL_DATE_FORMAT, getServerLocale());
            // Lenient parsing rolls out-of-range parts over, so day 32 of a month becomes the
            // first of the next month instead of failing.
            sdf.setLenient(true);
            if(inUserTimeZone && userServiceContext != null)
            {
                sdf.setTimeZone(userServiceContext.getUserTimeZone());
            }
            else
            {
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            }
            return sdf.parse(value);
        }
        catch (ParseException e)
        {
            // On a pattern mismatch the value is run through toNumeric and its result is taken as
            // epoch milliseconds.
            return new Date(toNumeric(value, true).longValue());
        }
    }

    @Override
    public Object getOriginalFieldValue(String value)
    {
        try
        {
            // Blank input gives null; otherwise the parsed date's milliseconds are wrapped in a
            // DateHolder.
            return StringUtils.isBlank(value) ? null : new DateHolder(tryToGetAsDate(value).getTime());
        }
        catch (Exception e)
        {
            // ignore
        }

        try
        {
            // Second chance for values the first try rejects: a plain millisecond string, returned
            // as whatever DateHolder.getDate yields rather than the holder.
            return new DateHolder(Long.parseLong(value)).getDate();
        }
        catch (Exception e)
        {
            //ignore
        }
        return null;
    }

    @Override
    public BigDecimal toNumeric(String value, boolean useServerLocale)
    {
        // Server time zone when the user-time-zone flag is off, otherwise the user's; every later
        // parse attempt uses this zone.
        TimeZone timeZone = !isInUserTimeZone() ? userServiceContext.getServerTimeZone() : userServiceContext.getUserTimeZone();
        try
        {
            // isNumber also accepts decimals such as "1.5"; parseLong then throws, and the chain
            // continues until new BigDecimal(value) below returns 1.5.
            if (NumberUtils.isNumber(value))
            {
                return new BigDecimal(Long.parseLong(value));
            }
            else
            {
                // Tries the configured date-time format in the user's locale first, then the same
                // format with Locale.US, then the configured date-only format with Locale.US.
                return new BigDecimal(getDate(value, new ConfiFormFieldValuesFormatter(formatSettingsManager, localeManager).getUserLocale(), formatSettingsManager.getDateTimeFormat(), timeZone).getTime());
            }
        }
        catch (Exception e)
        {
            // ignore;
        }
        try
        {
            return new BigDecimal(getDate(value, Locale.US, formatSettingsManager.getDateTimeFormat(), timeZone).getTime());
        }
        catch (Exception e)
        {
            // ignore;
        }
        try
        {
            return new BigDecimal(getDate(value, Locale.US, formatSettingsManager.getDateFormat(), timeZone).getTime());
        }
        catch (Exception e)
        {
            // ignore;
        }

        try
        {
            // The two-argument getDate overloads are tried with the JVM default locale and then
            // Locale.US.
            return new BigDecimal(getDate(value, Locale.getDefault(), timeZone).getTime());
        }
        catch (Exception e)
        {
            // ignore;
        }

        try
        {
            return new BigDecimal(getDate(value, Locale.US, timeZone).getTime());
        }
        catch (Exception e)
        {
            // ignore;
        }
        try
        {
            return new BigDecimal(value);
        }
        catch (Exception e)
        {
            // ignore;
        }
        // Last resort sits outside any try, so whatever parseTimestamp throws reaches the caller.
        return new BigDecimal(FilterMatcher.parseTimestamp(value, userServiceContext, false));
    }

    public String[] tryToGetDateParts(long timestamp)
    {
        // Uses the JVM default time zone, unlike asHtml, so the parts may differ by a day for the
        // same timestamp. Returns day, 1-based month and year as strings.
        Calendar c = GregorianCalendar.getInstance();
        c.setTimeInMillis(timestamp);
        return new String[] { String.valueOf(c.get(Calendar.DAY_OF_MONTH)), String.valueOf(c.get(Calendar.MONTH) + 1), String.valueOf(c.get(Calendar.YEAR)) };
    }

    public String tryToFormat(long timestamp)
    {
        Calendar c = GregorianCalendar.getInstance();
        c.setTimeInMillis(timestamp);
        // Same unpadded day.month.year form that asHtml writes to the hidden input, computed in
        // the JVM default time zone.
        return c.get(Calendar.DAY_OF_MONTH) + "." + (c.get(Calendar.MONTH) + 1) + "." + c.get(Calendar.YEAR);
    }

    @Override
    public String getValueForExport(String value)
    {
        // Export uses the same formatting as read-only display, so non-millisecond values export
        // as empty strings.
        return prepareDateValue(value);
    }

    @Override
    public String getDateFormat()
    {
        return INTERNAL_DATE_FORMAT;
    }

    @Override
    public String getDefaultFormat()
    {
        return INTERNAL_DATE_FORMAT;
    }

    @Override
    public String getType()
    {
        return "simpledate";
    }
 
    public void setDefaultsToToday(boolean defaultsToToday)
    {
        this.defaultsToToday = defaultsToToday;
    }
}

/*
 * Defines a hidden, automatically maintained version field whose value is an integer counter
 * stored as text. Forms get only a hidden input and views get an escaped span. Numeric conversion,
 * the next-version sequence and the obsolescence check all parse the text as an int. Blank or
 * unparseable text counts as zero, so a value like 1.5 behaves as 0.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.math.BigDecimal;

import org.apache.commons.lang.StringUtils;

public class VersionRegEntryDef extends RegEntryDef implements ConvertableToNumeric
{
    public VersionRegEntryDef(String name,
                              String title,
                              String description,
                              String placeholder,
                              boolean required,
                              String css,
                              String validation,
                              String validationMessage,
                              boolean strictValidation,
                              Restrictions restrictions)
    {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    @Override
    protected String asHtml(String value)
    {
        // The title and the value are XML-escaped.
        return "<input " + getCssAsStyle(css) + " type=\"hidden\" id=\"i_" + name + "\" name=\"" + name + "\" class=\"text large-field cf-version-field" + getCSSClasses(css) + "\"" +
               " title=\"" + GeneralUtils.escapeXml(title) + "\"" + (value == null || value.trim().isEmpty() ? "" : " value=\"" + GeneralUtils.escapeXml(value) + "\"") + "/>";
    }

    @Override
    public String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip)
    {
        // Whitespace-only values count as empty, as in asHtml, so no empty span is emitted.
        return value == null || value.trim().isEmpty() ? "" :
                "<span " + getCssAsStyleAndClasses(css) + " id=\"i_sel_" + name + "\">" + GeneralUtils.escapeXml(value) + "</span>";
    }

    @Override
    public String getValueForExport(String value)
    {
        if (value == null)
        {
            return "";
        }
        // Export reuses the read-only markup without css or tooltip, so the exported text is the
        // escaped value wrapped in a span.
        return asReadOnlyHtml(value, null, false);
    }

    @Override
    public String getType()
    {
        return "version";
    }

    @Override
    public boolean isAutoField()
    {
        return true;
    }

    @Override
    public boolean isVisible()
    {
        return false;
    }

    @Override
    public BigDecimal toNumeric(String value, boolean useServerLocale)
    {
        return asBigDecimal(value);
    }

    private static BigDecimal asBigDecimal(String value)
    {
        if (StringUtils.isNotBlank(value))
        {
            try
            {
                // Parsing as int rather than as BigDecimal means decimals, and numbers outside the
                // int range, throw and are mapped to zero. For example, 7 gives 7 and 7.0 gives 0.
                return new BigDecimal(Integer.parseInt(value));
            }
            catch (Exception e)
            {
                return BigDecimal.ZERO;
            }
        }
        else
        {
            return BigDecimal.ZERO;
        }
    }

    @Override
    public Object getOriginalFieldValue(String value)
    {
        return toNumeric(value, true);
    }

    /**
     * Returns the version to store next. For example, 4 becomes 5, while blank or unparseable text
     * restarts at 0.
     */
    public static int sequenceNextVersion(String value)
    {
        if (StringUtils.isBlank(value))
        {
            return 0;
        }
        try
        {
            return Integer.parseInt(value) + 1;
        }
        catch (Exception ignore)
        {
            return 0;
        }
    }

    /**
     * Reports whether a submitted version is older than the stored one. For example, given 3
     * against an existing 5 is obsolete, and 5 against 5 is not. A blank given value is never
     * obsolete, and a blank or unparseable existing value counts as 0.
     */
    public static boolean isObsolete(String givenValue, String existingFieldValue)
    {
        if (StringUtils.isBlank(givenValue))
        {
            return false;
        }

        return asBigDecimal(givenValue).compareTo(asBigDecimal(existingFieldValue)) < 0;

    }
}

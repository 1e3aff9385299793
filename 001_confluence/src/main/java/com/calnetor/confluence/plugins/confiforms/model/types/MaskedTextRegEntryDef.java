/*
 * Defines a text input with a client-side input mask and an optional value type (date, number or
 * text with a pattern) that controls how stored strings are converted. asHtml writes the mask into
 * a data attribute and turns on reverse masking for numeric or date types. setTypeAndPattern must
 * run before asHtml, which calls typeHelper.isNumeric() directly. getOriginalFieldValue and
 * toNumeric parse with the configured pattern and fall back when parsing fails.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.model.TypeHelper;
import com.calnetor.confluence.plugins.confiforms.util.DateHolder;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

import org.apache.commons.lang.StringUtils;

public class MaskedTextRegEntryDef extends TextRegEntryDef implements ConvertableToNumeric{
    private String mask;
    /**
     * Stays null until setTypeAndPattern is called; the conversion methods treat null as "no type"
     * and take their fallback branches.
     */
    private TypeHelper typeHelper;

    public MaskedTextRegEntryDef(final String name, final String title, final String description, final String placeholder, final boolean required, final String css, final String validation, final String validationMessage, final boolean strictValidation, final RegEntryDef.Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    public String getType() {
        return "maskedtext";
    }

    protected String asHtml(String value) {
        // Reverse masking is added for both date and numeric types, but the cf-numeric-field class
        // is added only for numeric ones.
        return "<input "+getCssAsStyle(css)+
                (isConvertibleToNumeric() ? " data-mask-reverse=\"true\" ":"")+" data-mask=\""+GeneralUtils.xssSafe(mask)+"\" type=\"text\"" +
                " id=\"i_"+name+"\" name=\"" + name + "\"" +
                " class=\"text medium-field " + (typeHelper.isNumeric() ? "cf-numeric-field ": "") + getCSSClasses(css) + "\" title=\"" + GeneralUtils.escapeXml(title) + "\"" +
                (isPlaceholderSet() ? " placeholder=\""+GeneralUtils.xssSafe(placeholder)+"\" ":"") +
                (isRequired() ? " aria-required=\"true\" required ":"") +
                (value != null && !value.trim().isEmpty() ? " value=\"" + GeneralUtils.xssSafe(value) + "\"" : "") +
            "/>";
    }

    public String asReadOnlyHtml(String value, final String css, final boolean withDescriptionAsTooltip) {
        return value != null && !value.trim().isEmpty() ? "<span "+getCssAsStyleAndClasses(css)+" id=\"i_sel_"+name+"\">"+GeneralUtils.xssSafe(value)+"</span>":"";
    }


    public void setMask(String mask) {
        this.mask = mask;
    }

    public void setTypeAndPattern(String type){
        typeHelper = TypeHelper.create(type);
    }

    @Override
    public boolean isConvertibleToNumeric() {
        // True only for date or numeric types; a text type or an unset helper gives false.
        return typeHelper!=null && (typeHelper.isDate() || typeHelper.isNumeric() );
    }

    /**
     * Converts the stored value to a typed value according to the configured type and pattern.
     *
     * @param value - value of field to be processed
     * @return date holder, number or the parent's value when the value cannot be parsed
     */
    public Object getOriginalFieldValue(String value){
        // Blank values (null, empty or only spaces) are returned unchanged, so null stays null.
        if (StringUtils.isBlank(value)){
            return value;
        }
        try{
            // parse the value by the configured type and pattern
            if (StringUtils.isNotBlank(value) && typeHelper!=null && typeHelper.hasPattern()){
                // A text type with a pattern is left to the parent's conversion.
                if (typeHelper.isText()){
                    return super.getOriginalFieldValue(value);
                }else{
                    // Dates become a DateHolder of epoch milliseconds parsed with
                    // SimpleDateFormat. Numbers go through DecimalFormat and then BigDecimal of
                    // the parsed Number's string; with pattern "#,##0.00" under a comma-grouping
                    // locale, "1,234.50" becomes 1234.5.
                    return typeHelper.isDate()?new DateHolder((new SimpleDateFormat(typeHelper.getPattern())).parse(value).getTime()):new BigDecimal((new DecimalFormat(typeHelper.getPattern())).parse(value).toString());
                }
            }else{
                // With no pattern, a numeric string goes through Long.parseLong, so a value it
                // rejects, such as one beyond the long range, throws and is handled by the catch
                // below.
                return (GeneralUtils.isNumber(value))
                        ? new BigDecimal(Long.parseLong(value)) : super.getOriginalFieldValue(value);
            }
        }catch (Throwable e){
            // Any parse error, including ParseException and NumberFormatException, falls back to
            // the parent's conversion instead of propagating.
            return super.getOriginalFieldValue(value);
        }
    }

    @Override
    public BigDecimal toNumeric(String value, boolean useServerLocale){
        try{
            // With a pattern, a date converts to epoch milliseconds and a number to its
            // DecimalFormat-parsed value, matching the branches of getOriginalFieldValue.
            if (StringUtils.isNotBlank(value) && typeHelper!=null && typeHelper.hasPattern()){
            return typeHelper.isDate() ?
                    new BigDecimal((new SimpleDateFormat(typeHelper.getPattern())).parse(value).getTime()) :
                        new BigDecimal((new DecimalFormat(typeHelper.getPattern())).parse(value).toString());
            }else{
                // Without a pattern, the string must be a plain BigDecimal literal such as "12.5";
                // a null or blank value throws here.
                return new BigDecimal(value);
            }
        }catch (Throwable e){
            // Every failure, including a blank value, yields zero, so callers cannot tell a real
            // zero from an unparsable value.
            return BigDecimal.ZERO;
        }
    }

    @Override
    public boolean requiresInitialization(){
        return true;
    }

}

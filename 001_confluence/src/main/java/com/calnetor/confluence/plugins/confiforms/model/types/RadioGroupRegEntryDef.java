/*
 * Renders a single-choice field as a group of radio buttons built from the field's id-to-label
 * map, ordered by the configured sorting. The stored value is the chosen id. Read-only display,
 * export and getOriginalFieldValue all map that id back to its label, and getHeight estimates the
 * rendered size from the option count. createCloneWithValues copies this configuration onto a new
 * instance with a different choice map.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.model.IdLabelPair;
import com.calnetor.confluence.plugins.confiforms.model.SortingType;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class RadioGroupRegEntryDef extends RegEntryDef {

    /**
     * Horizontal layout puts each option in an inline span; vertical layout uses block spans
     * inside an inline-block wrapper.
     */
    private boolean useHorizontalLayout;

    private SortingType sort;

    public RadioGroupRegEntryDef(String name, String title, String description, String placeholder, boolean required, String css, String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    @Override
    protected String asHtml(String value) {
        StringBuilder html = new StringBuilder();
        html.append("<span id=\"i_").append(name).append("\" ").
                append(!useHorizontalLayout ? " style=\"display:inline-block\" " : "")
                .append(">");
        // The order comes from the shared select helper, so radio groups sort the same way as
        // select fields.
        List<Map.Entry<String, String>> entries = SelectRegEntryDef.getSortedEntries(getValues(), sort);
        for (Map.Entry<String, String> idAndValue : entries) {
            // The escaped id is both the radio's value and part of its element id, i_name-id,
            // which the label's for attribute must match.
            String val = GeneralUtils.escapeXml(idAndValue.getKey());
            html.append("<span style=\"display:" + (useHorizontalLayout ? "inline" : "block") + "\" ").append(getCssAsStyle(css)).append("><input ").
                    append(" class=\"radio radio_group " + getCSSClasses(css) + "\" ")
                        .append(" value =\"").append(val).append("\" ").
                        append((value != null && value.equals(idAndValue.getKey()) ? " checked = \"checked\" " : "")).
                        append(" type=\"radio\" name=\"").append(name).append("\" data-internal-field-id=\""+ "i_" + name + "\" id=\"i_").append(name).append("-").append(val).append("\"/>")
                        .append("<label for=\"i_" +  name + "-" + val + "\"> ").append(GeneralUtils.xssOWASPSafe(idAndValue.getValue())).append(" </label></span>");
        }
        html.append("</span>");
        return html.toString();
    }

    @Override
    public String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip) {
        if (value != null) {

            // In text mode the stored value itself is shown, passed through wrapAsNotFound,
            // instead of being looked up as an id.
            if (isShowAsTextValue()) {
                return "<span " + getTooltip(withDescriptionAsTooltip) + appendToCss(getCssAsStyleAndClasses(css), GeneralUtils.escapeXml(name + "-" + value)) + ">" + SelectRegEntryDef.wrapAsNotFound(GeneralUtils.xssOWASPSafe(StringUtils.trimToEmpty(value))) + "</span>";
            }
            Map<String, String> values = getValues();
            // An id that is no longer among the options renders as an empty string.
            if (values.containsKey(value)) {
                return "<span " + getTooltip(withDescriptionAsTooltip) + appendToCss(getCssAsStyleAndClasses(css), GeneralUtils.escapeXml(name + "-" + value)) + ">" + GeneralUtils.xssOWASPSafe(StringUtils.trimToEmpty(values.get(value))) + "</span>";
            }
        }
        return "";
    }


    @Override
    public Object getOriginalFieldValue(String value) {
        if(StringUtils.isBlank(value)) {
            // A blank value maps to the shared empty pair rather than to a pair with an empty id.
            return IdLabelPair.EMPTY;
        } else {
            return new IdLabelPair(value, tryToGetLabelForValue(value, values, isMultiSelect(), this) );
        }
    }

    @Override
    public String getValueForExport(String value) {
        if(value != null) {
            Map<String, String> values = getValues();
            // An unknown id, or a missing map, exports as the raw id.
            return values != null && values.containsKey(value) ? values.get(value) : value;
        } else {
            return "";
        }
    }

    @Override
    public String getType() {
        return "radio_group";
    }

    @Override
    public int getHeight() {
        Map<String,String> values = getValues();
        // Each option adds 35 when there are at least two, so four options give 140; zero or one
        // option gives 55.
        if (values != null && values.size() > 1) {
            return 35 * values.size();
        }
        return 55;
    }

    public RadioGroupRegEntryDef createCloneWithValues(Map<String, String> choices) {
        // The clone keeps every definition setting plus layout and sorting; only the choices
        // differ.
        RadioGroupRegEntryDef def = new RadioGroupRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
        def.useHorizontalLayout = useHorizontalLayout;
        def.sort = sort;
        def.setValuesFrom(choices);
        return def;
    }

    public void setUseHorizontalLayout(boolean useHorizontalLayout) {
        this.useHorizontalLayout = useHorizontalLayout;
    }

    public void setSort(SortingType sort) {
        this.sort = sort;
    }
}

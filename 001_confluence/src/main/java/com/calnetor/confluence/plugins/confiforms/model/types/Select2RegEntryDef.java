/*
 * Renders a choice field either as a static select that lists every option, or, when remote
 * loading is on, as a text input whose attributes come from
 * MultiSelectRegEntryDef.getRemoteOptions and which carries the stored choice as a JSON id/text
 * pair in existing-data. In remote mode the local option map is swapped for an empty one, so
 * getOptions and getValuesCopy see at most the one entry that getOptionValueById resolves for the
 * current value. toHtml wraps asHtml in a fixed-width holding div, and create builds a default
 * field bound to a form reference.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.calnetor.confluence.plugins.confiforms.model.MultiValueHolder;
import com.calnetor.confluence.plugins.confiforms.model.RegEntryValueReference;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class Select2RegEntryDef extends SelectRegEntryDef implements Select2BasedDef {

    /**
     * Switches asHtml, getOptions, getValuesCopy and getOriginalFieldValue between local options
     * and remote loading.
     */
    private boolean useRemoteLoading = false;

    /**
     * Handed to getRemoteOptions, so it only affects output in remote mode.
     */
    private String filter;

    public Select2RegEntryDef(String name, String title, String description, String placeHolder,
                              boolean required, String css, String validation, String validationMessage,
                              boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeHolder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    public static Select2RegEntryDef create(String name, String formName, ConversionContext conversionContext, UserServiceContext userServiceContext) {
        // Default label "Entry", not required, no restrictions; the form reference is attached
        // after construction together with the user service context.
        Select2RegEntryDef def = new Select2RegEntryDef(name, "Entry", "", "", false, null, null, null, false, Restrictions.NO_RESTRICTIONS);
        def.setSmartDefRef(RegEntryValueReference.create(formName, conversionContext), userServiceContext);
        return def;
    }

    protected String asHtml(String value) {
        if (useRemoteLoading) {
            // The remote branch emits an input of type text rather than a select, with the current
            // choice pre-serialised for the client.
            return "<input " + MultiSelectRegEntryDef.getRemoteOptions(getSmartDefRef(), filter) + " class=\"select cf_select2 " + getCSSClasses(css) + "\" " + getCssAsStyle(css) + " type=\"text\" name=\"" + name + "\" id=\"i_" + name + "\"" +
                   " existing-data=\"" + GeneralUtils.escapeXml(prepareExistingDataToSet(value)) + "\"/>";
        }

        return "<select class=\"select cf_select2 " + getCSSClasses(css) + "\" " + getCssAsStyle(css) + " type=\"select\" name=\"" + name + "\" id=\"i_" + name + "\">" + getOptions(value) + "</select>";
    }

    @Override
    public Object getOriginalFieldValue(String value) {
        return new MultiValueHolder(value, useRemoteLoading);
    }

    /**
     * Resolves the value to an id/label map and returns the first entry the iterator yields as
     * {"id":…,"text":…}; a blank value, a null lookup or an empty map all give "".
     */
    public String prepareExistingDataToSet(String value) {
        if (StringUtils.isNotBlank(value)) {
            Map<String, String> entry = getOptionValueById(getName(), getSmartDefRef(), userServiceContext, value);
            if (entry != null) {
                for (Map.Entry<String, String> ev : entry.entrySet()) {
                    return new JSONObject().put("id", ev.getKey()).put("text", ev.getValue()).toString();
                }
            }

        }

        return "";
    }

    public String getOptions(String value) {
        StringBuilder sb = new StringBuilder();
        // In remote mode this is a fresh empty HashMap, so the putAll below adds to a throwaway
        // map and never to the field's stored values.
        Map<String, String> values = getValuesRemoteLoadingAware();

        // With remote loading only the stored value's own entry is listed, so the current choice
        // can be shown as selected without loading the whole list; this needs a smart definition
        // reference.
        if (useRemoteLoading && StringUtils.isNotBlank(value) && isSmartDef()) {
            Map<String, String> entry = getOptionValueById(getName(), getSmartDefRef(), userServiceContext, value);
            if (entry != null) {
                values.putAll(entry);
            }
        }

        List<Map.Entry<String, String>> entries = getSortedEntries(values, sort);

        // Non-blank options wait in temp until the loop ends, which keeps their sorted order while
        // the blank option is written first.
        StringBuilder temp = new StringBuilder();
        for (Map.Entry<String, String> idAndValue : entries) {
            if (StringUtils.isBlank(idAndValue.getKey()) && StringUtils.isBlank(idAndValue.getValue())) {
                sb.append("<option ").append(getCSSClassForOption(idAndValue.getKey())).append(isSelected(value, idAndValue.getKey())).append(" value=\"").append(GeneralUtils.xssSafe(idAndValue.getKey())).append("\">").append(GeneralUtils.xssSafe(idAndValue.getValue(), true)).append("</option>");
                // ^ blank option always goes first, if present
            } else {
                temp.append("<option ").append(getCSSClassForOption(idAndValue.getKey())).append(isSelected(value, idAndValue.getKey())).append(" value=\"").append(GeneralUtils.xssSafe(idAndValue.getKey())).append("\">").append(GeneralUtils.xssSafe(idAndValue.getValue(), true)).append("</option>");
            }
        }
        sb.append(temp);

        return sb.toString();
    }

    /**
     * Remote mode deliberately exposes no local options.
     */
    public Map<String, String> getValuesRemoteLoadingAware() {
        if (useRemoteLoading) {
            return new HashMap<String, String>();
        } else {
            return super.getValues();
        }
    }

    public String getType() {
        return "select2";
    }

    /**
     * Copies the constructor fields and the given choices; useRemoteLoading and filter start at
     * their defaults, and sort is not copied.
     */
    public SelectRegEntryDef createCloneWithValues(Map<String, String> choices) {
        Select2RegEntryDef selectRegEntryDef = new Select2RegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
        selectRegEntryDef.setValuesFrom(choices);
        return selectRegEntryDef;
    }

    public String toHtml(String value) {
        // The holding div's id is i_holdingrow_ plus the field name, and its width is fixed at
        // 380px.
        return "<div id=\"i_holdingrow_" + name + "\" style=\"display:inline-block;width: 380px\">" + asHtml(value) + "</div>";
    }

    @Override
    public boolean requiresInitialization() {
        return true;
    }

    @Override
    public boolean isUseRemoteLoading() {
        return useRemoteLoading;
    }

    public void setUseRemoteLoading(boolean useRemoteLoading) {
        this.useRemoteLoading = useRemoteLoading;
    }

    public void setRemoteFilter(String filter) {
        this.filter = filter;
    }

    @Override
    public Map<String, String> getValuesCopy() {
        return getValuesRemoteLoadingAware();
    }
}

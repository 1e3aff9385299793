/*
 * Renders a select-style field whose options display as colored status lozenges. Each option id is
 * looked up, ignoring case, in one static table of seven styles shared by all instances. Blank or
 * unknown ids fall back to the default style. Read-only output wraps the chosen option's label in
 * a span that carries that lozenge class. The editing path gets the same class for each option
 * through the parent's option hook, and export swaps an id for its label. A static helper prunes
 * submitted field parameters down to ids present in the table.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.servlet.ConfiformServlet;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class StatusRegEntryDef extends SelectRegEntryDef {
    /**
     * Pairs the CSS class list for a lozenge with a background color, and cannot change once
     * built.
     */
    private static class LozengeDetails {
        private final String className;
        private final String backgroundColor;

        public LozengeDetails(String className, String backgroundColor) {
            this.className = className;
            this.backgroundColor = backgroundColor;
        }

        @Override
        public String toString() {
            return "LozengeDetails{" +
                    "className='" + className + '\'' +
                    ", backgroundColor='" + backgroundColor + '\'' +
                    '}';
        }

        public String getClassName() {
            return className;
        }

        public String getBackgroundColor() {
            return backgroundColor;
        }
    }

    /**
     * Filled once by the static block below and only read afterwards in the shown code. Its keys
     * are lower-case, which getLozengeDetails relies on when it lower-cases an id.
     */
    private final static Map<String, LozengeDetails> lozenges = new HashMap<>();

    static {
        lozenges.put("default", new LozengeDetails("aui-lozenge",  "#cccccc"));
        lozenges.put("success", new LozengeDetails("aui-lozenge aui-lozenge-success", "#14892c"));
        lozenges.put("error", new LozengeDetails("aui-lozenge aui-lozenge-error", "#d04437"));
        lozenges.put("current", new LozengeDetails("aui-lozenge aui-lozenge-current", "#f6c342"));
        lozenges.put("new", new LozengeDetails("aui-lozenge aui-lozenge-complete", "#14892c"));
        lozenges.put("complete", new LozengeDetails("aui-lozenge aui-lozenge-complete", "#4a6785"));
        lozenges.put("moved", new LozengeDetails("aui-lozenge aui-lozenge-moved", "#815b3a"));
    }

    public final static String DEFAULT_LOZENGE = "default";

    public StatusRegEntryDef(String name, String title, String description, String placeholder, boolean required, String css, String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    @Override
    public String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip) {
        // With show-as-text on, the loop is skipped and the raw value is printed without a
        // lozenge.
        if (!isShowAsTextValue()) {
            for (Map.Entry<String, String> idAndValue : getValues().entrySet()) {
                // A match needs the exact option key. A null value, or one naming no option, falls
                // through to the plain span below, which escapes the raw value rather than a
                // label.
                if (value!=null && value.equals(idAndValue.getKey())) {
                    // The label, not the id, is shown, and the id only picks the class. For
                    // example, id complete gets aui-lozenge aui-lozenge-complete.
                    return "<span " + (StringUtils.isBlank(value) ? "" : getLozengeClass(idAndValue.getKey())) + " " + getCssAsStyleAndClasses(css) + getTooltip(withDescriptionAsTooltip) + " id=\"i_sel_" + name + "\">" + GeneralUtils.escapeXml(idAndValue.getValue(), false) + "</span>";
                }
            }
        }
        return "<span " + getCssAsStyleAndClasses(css) + getTooltip(withDescriptionAsTooltip) + " id=\"i_sel_" + name + "\">" + GeneralUtils.escapeXml(value, false) + "</span>";
    }

    @Override
    protected String getCSSClassForOption(String optionId) {
        return getLozengeClass(optionId);
    }

    private String getLozengeBackgroundColor(String id) {
        return getLozengeDetails(id).getBackgroundColor();
    }

    private String getLozengeClass(String id) {
        return "class=\"" + getLozengeDetails(id).getClassName() + '\"';
    }

    /**
     * Example: id Success lower-cases to success and yields aui-lozenge aui-lozenge-success. Id
     * pending is not a key and yields the default aui-lozenge. A blank id goes straight to
     * default, so the result is never null.
     */
    private LozengeDetails getLozengeDetails(String id) {
        if (StringUtils.isBlank(id)) {
            id = DEFAULT_LOZENGE;
        }
        LozengeDetails lozengeDetails = lozenges.get(id.toLowerCase());
        if (lozengeDetails==null) {
            lozengeDetails = lozenges.get(DEFAULT_LOZENGE);
        }
        return lozengeDetails;
    }

    @Override
    public String getValueForExport(String value) {
        if (value == null)
            return "";
        Map<String, String> values = getValues();
        // Example: with options {s1: Done}, s1 exports as Done while s2 exports unchanged as s2. A
        // null option map also returns the value itself.
        return values!=null && values.containsKey(value) ? values.get(value) : value;
    }

    @Override
    public String getType() {
        return "status";
    }

    @Override
    public StatusRegEntryDef createCloneWithValues(Map<String, String> choices) {
        // Copies every constructor setting and then replaces the options, so the clone keeps type
        // status and its lozenge rendering.
        StatusRegEntryDef selectRegEntryDef = new StatusRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
        selectRegEntryDef.setValuesFrom(choices);
        return selectRegEntryDef;
    }

    public static void removeInvalidChoices(List<ConfiformServlet.FieldParam> fieldParams) {
        // Key matching here is exact, so an id such as Success is removed even though rendering
        // would treat it as success. Blank ids are removed too, and the list is changed in place.
        fieldParams.removeIf(param -> StringUtils.isBlank(param.getId()) || !lozenges.containsKey(param.getId()) );
    }
}

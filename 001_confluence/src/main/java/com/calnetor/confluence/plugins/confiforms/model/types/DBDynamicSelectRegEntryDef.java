/*
 * Renders a single-choice field whose options map ids to labels. The form shows a visible text
 * input named with a Label suffix, a hidden input carrying the chosen id, and a hidden span
 * holding either the options as JSON or, in proxy mode, a database lookup descriptor. On
 * submission the id is read first, with the typed label as fallback. Read-only and export views
 * translate a stored id back to its label. The proxy flag switches the type name, holder content
 * and legality check, and is copied into clones.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class DBDynamicSelectRegEntryDef extends SelectRegEntryDef {

    /**
     * When true, the field reports a _proxy type, writes a lookup descriptor instead of options,
     * and accepts any value as legal.
     */
    boolean useAsProxy;

    public DBDynamicSelectRegEntryDef(String name, String title, String description,
            String placeholder, boolean required, String css, String validation, String validationMessage, boolean strictValidation,
            Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    // Takes the "ID" attribute we submit instead of the label value
    @Override
    public String getParameterValue(String key, Map parameters) {

        // The key names the hidden id input written by asHtml, and key+"Label" names the visible
        // text input. The result is null when parameters are null or neither key is present; an
        // empty submitted array yields "".
        String value = null;

        if (parameters != null && parameters.containsKey(key)) {
            String[] vals = (String[]) parameters.get(key); // the submitted ID
            value = vals.length > 0 ? vals[0] : "";
        }

        // Example: for field "c", submitting c="" and cLabel="Blue" returns "Blue".
        if (parameters != null && StringUtils.isBlank(value) && parameters.containsKey(key + "Label")) { // no ID given, fall back to the label value
            String[] vals = (String[]) parameters.get(key +"Label");
            value = vals.length > 0 ? vals[0] : "";
        }

        return value;
    }


    @Override
    protected String asHtml(String value) {

        value = value == null ? "" : value;

        Map<String,String> values = getValues();

        String html = "<span id=\"i_" + name + "HolderJSON\" style=\"display:none\">" +
                (!useAsProxy ? getValuesAsString(values) :
                new JSONObject()
                    .put("type", "db")
                    .put("fieldName", name)
                    .put("configId", getDbDef().getDbConfigId())
                    .put("q", getDbDef().getSql())
                    .put("mapping", "")
                    .put("sortByLabel", false)
                    .toString())
                + "</span>";

        return " <input " + getCssAsStyle(css) + " type=\"text\" class=\"text large-field cf_dbdynamicselect "
                + getCSSClasses(css) + "\" " +
                "data-target=\"#i_" + name + "\" "
                + "name=\"" + name + "Label\" id=\"i_" + name + "\" value=\"" + GeneralUtils.escapeXml(getLabel(value,values), false) + "\"/>"
                + "<input type=\"hidden\" name=\"" + name + "\" data-internal-field-id=\"i_" + name + "\" id=\"i_" + name + "_id\" value=\"" + GeneralUtils.escapeXml(value, false) + "\"/>"
                + "<span class=\"aui-icon cf-field-icon aui-icon-small aui-iconfont-arrows-down\" style=\"float: left;position: absolute;\" title=\"Start typing to see the options...\">Start typing to see the options...</span>"
                + html;

    }


    protected String getLabel(String value, Map<String,String> values) {
        // Scans the options in order; when no id matches, including when the value is null, the
        // value itself is returned as the label.
        for (Map.Entry<String, String> idAndValue : values.entrySet()) {
            if (value != null && value.equals(idAndValue.getKey())) {
                return idAndValue.getValue();
            }
        }
        return value;
    }

    protected String getValuesAsString(Map<String,String> values) {
        JSONArray jsonArray = new JSONArray();

        // An empty option map gives "[]"; each id and name passes through xssOWASPSafe before it
        // is added.
        if (!values.isEmpty()) {
            for (Map.Entry<String, String> entry : values.entrySet()) {
                jsonArray.put(new JSONObject()
                        .put("id",GeneralUtils.xssOWASPSafe(entry.getKey()))
                        .put("name",GeneralUtils.xssOWASPSafe(entry.getValue())));
            }
        }

        // The JSON goes into a hidden span as text, so "<" is escaped; the browser decodes its
        // entities once.
        return jsonArray.toString().replace("<", "&lt;");
    }

    @Override
    public String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip) {
        // Unless the field is set to show the text value, a stored id that matches an option is
        // shown as its label; otherwise the escaped value itself is shown.
        if (!isShowAsTextValue()) {
            for (Map.Entry<String, String> idAndValue : getValues().entrySet()) {
                if (value != null && value.equals(idAndValue.getKey())) {
                    return "<span " + getCssAsStyleAndClasses(css) + getTooltip(withDescriptionAsTooltip) + " id=\"i_sel_" + name + "\">"
                            + GeneralUtils.escapeXml(idAndValue.getValue(), false) + "</span>";
                }
            }
        }
        return "<span " + getCssAsStyleAndClasses(css) + getTooltip(withDescriptionAsTooltip) + " id=\"i_sel_" + name + "\">" + GeneralUtils
                .escapeXml(value, false) + "</span>";
    }

    @Override
    public String getValueForExport(String value) {
        // Null exports as "", a known id exports as its label, and any other value is exported as
        // given.
        if (value == null) {
            return "";
        }
        Map<String,String> values = getValues();
        if (values != null && values.containsKey(value)) {
            return values.get(value);
        } else {
            return value;
        }
    }

    @Override
    public String getType() {
        return useAsProxy ? "dbdynamicselect_proxy" : "dbdynamicselect";
    }

    @Override
    public SelectRegEntryDef createCloneWithValues(Map<String, String> choices) {
        // The clone takes the given choices and copies the user context, database definition and
        // proxy flag from this instance.
        DBDynamicSelectRegEntryDef selectRegEntryDef = new DBDynamicSelectRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
        selectRegEntryDef.setValuesFrom(choices);
        selectRegEntryDef.userServiceContext = userServiceContext;
        selectRegEntryDef.setDbDef(getDbDef());
        selectRegEntryDef.setUseAsProxy(useAsProxy);

        return selectRegEntryDef;
    }

    public void setUseAsProxy(boolean useAsProxy) {
        this.useAsProxy = useAsProxy;
    }

    public boolean getUseAsProxy() {
        return useAsProxy;
    }

    @Override
    public boolean isLegalValue(String value) {
        // In proxy mode any value is accepted and the parent check is not consulted.
        return useAsProxy || super.isLegalValue(value);
    }

    @Override
    public boolean requiresInitialization() {
        return true;
    }
}

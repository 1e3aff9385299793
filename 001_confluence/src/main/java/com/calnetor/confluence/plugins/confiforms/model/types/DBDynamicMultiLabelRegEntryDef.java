/*
 * Renders a multi-value tag field backed by a database source. Stored rows become an existing-data
 * JSON array and a comma-joined visible value. A hidden holder span carries either the escaped
 * option list or, in proxy mode, a JSON descriptor of the database lookup with its config id and
 * SQL. asHtml drives the flow, and prepareExistingDataJSON turns each comma-separated tag into an
 * id/label object through tagToJSONLookup.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.model.MultiValueHolder;
import com.calnetor.confluence.plugins.confiforms.model.MultiValueRow;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class DBDynamicMultiLabelRegEntryDef extends DynamicMultiLabelRegEntryDef {

    public DBDynamicMultiLabelRegEntryDef(String name, String title, String description, String placeholder, boolean required, String css, String validation, String validationMessage, boolean strictValidation,
            Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }


    @Override
    protected String asHtml(String value) {

        // Null becomes "" before stored data is parsed, so a new entry renders with no tags.
        value = value == null ? "" : value;

        MultiValueRow[] vals = MultiValueHolder.fromStorage(value, false); // load existing data from storage
        List<String> labels = getAsLabels(value);

        // In proxy mode the span holds the lookup descriptor instead of the option values, with an
        // empty mapping and sortByLabel false.
        String html = "<span id=\"i_" + name + "HolderJSON\" style=\"display:none\">" +
                (!useAsProxy ? GeneralUtils.escapeXml(getValuesAsString(getValues())) :
                        new JSONObject()
                        .put("type", "db")
                        .put("fieldName", name)
                        .put("configId", getDbDef().getDbConfigId())
                        .put("q", getDbDef().getSql())
                        .put("mapping", "")
                        .put("sortByLabel", false)
                        .toString()
                ) +
                "</span>";

        return " <input " + getCssAsStyle(css) + " type=\"text\" class=\"text large-field cf_confmutlilabel cf_select2 " + getCSSClasses(css) + "\" " +
                "existing-data=\"" + GeneralUtils.escapeXml(prepareExistingDataJSON(vals)) + "\" " +
                " data-target=\"#i_" + name + "\" " +
                "autocomplete=\"off\" aria-autocomplete=\"none\" "
                + "name=\"" + name + "\" id=\"i_" + name + "\" value=\"" + (!labels.isEmpty() ? GeneralUtils.escapeXml(
                        labels.toString().substring(1,labels.toString().length()-1), false) : "") + "\"/>"
                + "<span class=\"aui-icon cf-field-icon aui-icon-small aui-iconfont-arrows-down\" style=\"float: left;position: absolute;\" title=\"Start typing to see the options...\">Start typing to see the options...</span>"
                + html;

    }


    @Override
    public String getType() {
        return useAsProxy ? "dbdynamicmultilabel_proxy" : "dbdynamicmultilabel";
    }


    protected String prepareExistingDataJSON(MultiValueRow[] vals) {
        // No rows gives "" rather than "[]"; rows with a blank value are skipped, so if every row
        // is blank the result is "[]".
        if (vals == null || vals.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();

        for (MultiValueRow val : vals) {
            // Tags are XML-escaped before splitting, and asHtml escapes the whole result again
            // when placing it in the attribute.
            String tags = GeneralUtils.escapeXml(val.getValue());
            if (StringUtils.isNotBlank(tags)) {
                String[] tagsArray = tags.split(",");

                for (String tag : tagsArray) {
                    // Example: rows "x,y" and "z" give three objects joined by commas, in row
                    // order and then tag order.
                    if (sb.length() > 0) sb.append(",");
                    sb.append(tagToJSONLookup(tag));
                }

            }
        }
        return "[" + sb + "]";
    }

    protected String tagToJSONLookup(String tag) {
        String label = tag;
        if(useAsProxy) {

        }
        // The label is set from the tag, so both fields carry the same JSON-escaped text.
        return "{\"id\":\"" + GeneralUtils.escapeJSON(tag) + "\", \"label\":\"" + GeneralUtils.escapeJSON(label) + "\"}";
    }

}

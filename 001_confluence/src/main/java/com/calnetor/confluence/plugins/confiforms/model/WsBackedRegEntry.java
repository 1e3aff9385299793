/*
 * Wraps a JSON object returned by a web service as a working-copy record. Property lookups try the
 * JSON first and then the record's own fields. asJSON builds a JSON view from the whole object or
 * from a sub-path and always stamps it with the record's id, created and recordId.
 */
package com.calnetor.confluence.plugins.confiforms.model;

import com.calnetor.confluence.plugins.confiforms.util.ValueLookupHelper;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class WsBackedRegEntry extends WorkingCopyRegEntry {

    private final JSONObject raw;

    public WsBackedRegEntry(JSONObject raw) {
        this.raw = raw;
    }

    /**
     * Order of lookup: a non-blank value from the JSON, then a record field of that name, then the
     * special names "toJSON" and "_asJSON", which return the whole JSON text. A blank JSON value
     * falls through to the later steps, and no match gives "".
     */
    public String getProperty(String propertySelector) {
        String value = ValueLookupHelper.getPropertyAsString(raw, propertySelector);
        if (StringUtils.isNotBlank(value)) {
            return value;
        }
        if (hasField(propertySelector)) {
            return getFieldValue(propertySelector);
        }
        if ("toJSON".equals(propertySelector) || "_asJSON".equals(propertySelector)) {
            return raw == null ? "": raw.toString();
        }
        return "";
    }

    /**
     * Unlike getProperty, this keeps the looked-up value's type, so asJSON can tell objects from
     * arrays. Only a non-null result counts as found.
     */
    private Object getRawProperty(String propertySelector) {
        Object property = ValueLookupHelper.getProperty(raw, propertySelector, null);
        if (property != null) {
            return property;
        }
        if (hasField(propertySelector)) {
            return getFieldValue(propertySelector);
        }
        return null;
    }

    /**
     * With no root, the JSON is re-parsed from its text, so adding the common properties does not
     * touch the wrapped object. A root that resolves to an array yields its first element.
     * Anything else, including an empty array, yields an empty object carrying only the common
     * properties.
     */
    public JSONObject asJSON(String root) {
        if (StringUtils.isBlank(root)) {
            JSONObject jsonObject = new JSONObject(raw.toString());
            return putCommonProps(jsonObject);
        }
        Object rawProperty = getRawProperty(root);
        if (rawProperty instanceof JSONObject) {
            return putCommonProps(((JSONObject) rawProperty));
        }
        if (rawProperty instanceof JSONArray && ((JSONArray)rawProperty).length() > 0) {
            return putCommonProps(((JSONArray)rawProperty).getJSONObject(0));

        }
        return putCommonProps(new JSONObject());
    }

    /**
     * put replaces any existing keys with these names, so the record's values win over the
     * service's.
     */
    private JSONObject putCommonProps(JSONObject jsonObject) {
        return jsonObject
                .put("id", getId())
                .put("created", getCreated())
                .put("recordId", getRecordId());
    }

    public Map<String, Object> getRaw() {
        return raw.toMap();
    }
}

/*
 * Wraps a JSONObject whose "content" key holds a row's text and whose other keys hold attributes
 * such as label, timestamp or id. Every accessor reads values as strings, and a missing key reads
 * as the empty string. asXML turns a list of rows back into XML through the org.json XML
 * converter.
 */
package com.calnetor.confluence.plugins.confiforms.model;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;

public class MultiValueRow {
    private final JSONObject data;

    public MultiValueRow(JSONObject data) {
        this.data = data;
    }

    public static MultiValueRow createWithValue(String value) {
        return new MultiValueRow(new JSONObject().put("content", value));
    }

    public static MultiValueRow create(JSONObject jsonObject) {
        return new MultiValueRow(jsonObject);
    }

    /**
     * Returns "" for a null or empty list. Each row's JSON is placed in a values array, so
     * XML.toString writes one values element per row.
     */
    public static String asXML(List<MultiValueRow> rows) {
        if (rows != null && !rows.isEmpty()) {
            JSONObject valuesDoc = new JSONObject();
            JSONArray values = new JSONArray();
            for (MultiValueRow row : rows) {
                values.put(row.asRawJSON());
            }
            valuesDoc.put("values", values);
            return XML.toString(valuesDoc);
        } else {
            return "";
        }
    }

    public static MultiValueRow createEmpty() {
        return new MultiValueRow(new JSONObject());
    }

    private JSONObject asRawJSON() {
        return data;
    }

    public String getValue() {
      return this.attributeValue("content");
    }

    /**
     * A missing key returns "" rather than null, and non-string values are turned into strings, so
     * callers can compare results directly.
     */
    public String attributeValue(String property) {
      if (data != null && data.has(property)) {
          return data.get(property).toString();
      } else {
          return "";
      }
    }

    /**
     * True only when the property name is non-blank and its stored value is non-blank, so a label
     * of "  " counts as absent.
     */
    public boolean hasAttributeValue(String property) {
      return StringUtils.isNotBlank(property) && data.has(property) && StringUtils.isNotBlank(attributeValue(property));
    }

    /**
     * Empty means no content text and no other keys. For example, {"content":""} is empty, while
     * {"label":"x"} is not because it has an attribute.
     */
    public boolean isEmpty() {
      return StringUtils.isEmpty(this.getValue()) && (data.length() == 0 || (data.length() == 1 && data.has("content")));
    }

    public void setValue(String newValue) {
        data.put("content", newValue);
    }

    public void setAttributeValue(String property, String newValue) {
        data.put(property, newValue);
    }

    @Override
    public String toString() {
        return data == null?"":data.toString();
    }
}

/*
 * Immutable pair of a stored key and a shown label, made only through the two create factories;
 * toJSON writes one {"key","value"} object and asJSONArray maps a list to an array of such objects
 * in list order.
 */
package com.calnetor.confluence.plugins.confiforms.util;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

/**
 * A choice for a settings list: the key that is stored and the label (value) that is shown.
 */
public class Option {

    private final String key;
    private final String value;

    private Option(String key, String value) {
        this.key = key;
        this.value = value;
    }

    /**
     * One-argument form: the key also serves as the label.
     */
    public static Option create(String key) {
        return new Option(key, key);
    }

    public static Option create(String key, String value) {
        return new Option(key, value);
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public JSONObject toJSON() {
        return new JSONObject().put("key", key).put("value", value);
    }

    /**
     * An empty list gives an empty array.
     */
    public static JSONArray asJSONArray(List<Option> options) {
        JSONArray array = new JSONArray();
        for (Option option : options) {
            array.put(option.toJSON());
        }
        return array;
    }
}

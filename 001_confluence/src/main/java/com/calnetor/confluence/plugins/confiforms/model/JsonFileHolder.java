/*
 * Wraps a JSON object that describes a file by its fileName, fileContentType and fileContent keys,
 * and offers static checks for whether a JSON object or array has that shape. The factories check
 * their input before wrapping it, and the getters throw IllegalArgumentException when a key is
 * absent instead of returning null. RegEntryMapper uses the static is checks to pass file-shaped
 * field values through whole as JSON text.
 */
package com.calnetor.confluence.plugins.confiforms.model;

import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class JsonFileHolder {

    /**
     * Template instance in which each of the three keys is present with an empty string value.
     */
    public static final JsonFileHolder STRUCTURE = new JsonFileHolder(new JSONObject().put("fileName", "")
            .put("fileContentType", "")
            .put("fileContent", ""));

    private final JSONObject jsonObject;

    public JsonFileHolder(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    public static JsonFileHolder create(JSONObject contents) {
        if (contents == null) {
            throw new IllegalArgumentException("File mapping cannot be null");
        }
        return new JsonFileHolder(contents);
    }

    public static JsonFileHolder create(String contents) {
        if (StringUtils.isBlank(contents)) {
            throw new IllegalArgumentException("File mapping cannot be empty");
        }
        // The string must be a JSON object, not just any JSON, so an array or scalar is rejected
        // with its own message before parsing.
        if (!GeneralUtils.isJSONObject(contents)) {
            throw new IllegalArgumentException("File mapping must be a JSON object");
        }
        return new JsonFileHolder(new JSONObject(contents));
    }

    public static boolean is(JSONObject object) {
        return object != null && object.has("fileName") && object.has("fileContentType") && object.has("fileContent");
    }

    /**
     * Null gives false, while an empty array gives true because the loop never runs. Otherwise
     * every element must be a JSONObject holding all three keys, and the first element that fails
     * ends the scan.
     */
    public static boolean is(JSONArray objects) {
        if (objects != null) {
            for (int i = 0; i < objects.length(); i++) {
                if (!(objects.get(i) instanceof JSONObject)) {
                    return false;
                } else if (!is(objects.getJSONObject(i))) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public String getFileName() {
        // Only the key's presence is checked here; getString can still throw a JSONException when
        // the stored value is not a string.
        if (!jsonObject.has("fileName")) {
            throw new IllegalArgumentException("fileName property cannot be empty");
        }
        return jsonObject.getString("fileName");
    }

    public String getFileContentType() {
        if (!jsonObject.has("fileContentType")) {
            throw new IllegalArgumentException("fileContentType property cannot be empty");
        }
        return jsonObject.getString("fileContentType");
    }

    public String getFileContent() {
        if (!jsonObject.has("fileContent")) {
            throw new IllegalArgumentException("fileContent property cannot be empty");
        }
        return jsonObject.getString("fileContent");
    }
}

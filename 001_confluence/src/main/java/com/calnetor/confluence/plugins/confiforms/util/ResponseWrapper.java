/*
 * Holds a raw response string and parses it into an org.json JSONObject on each get call; text
 * that is not a JSON object makes the JSONObject constructor throw.
 */
package com.calnetor.confluence.plugins.confiforms.util;

import org.json.JSONObject;

public class ResponseWrapper {

    private final String response;

    public ResponseWrapper(String response) {
        this.response = response;
    }

    public JSONObject getAsJSONObject() {
        return new JSONObject(response);
    }

    public JSONObject getAsJSONArray() {
        return new JSONObject(response);
    }

    public static ResponseWrapper create(String response) {
        return new ResponseWrapper(response);
    }

    public String toString() {
        return response;
    }
}

/*
 * Builds the JSON body of an API response. It holds a result object with a hasErrors flag, a
 * results array with one object per entry id, and, after the first addLog, a logs array. addError
 * and addSuccess both go through findOrCreate, so repeated calls for the same non-blank id share
 * one results object, and toExternal wraps the object under a result key.
 */
package com.calnetor.confluence.plugins.confiforms.api.rest;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class APICallResult {
final private JSONObject result = new JSONObject();

final private long start;
    public APICallResult() {
        result.put("hasErrors", false);
        result.put("results", new JSONArray());
        start  = System.currentTimeMillis();

    }

    public JSONObject getResult() {
        return result;
    }

    /**
     * Once set, hasErrors is never cleared. Messages pile up in the entry's errors array, which is
     * created on the first error for that entry.
     */
    public void addError(String entryId, String message) {
        result.put("hasErrors", true);
        JSONObject entryDetailsJSON = this.findOrCreate(entryId);
        if (!entryDetailsJSON.has("errors")) {
            entryDetailsJSON.put("errors", new JSONArray());
        }
        entryDetailsJSON.getJSONArray("errors").put(message);
    }

    private JSONObject findOrCreate(String entryId) {
        JSONArray results = this.result.getJSONArray("results");
        for (int i = 0; i < results.length(); i++){
            JSONObject entryDetailsJSON = results.getJSONObject(i);
            // A blank or null id never matches here, so each call with one appends a new results
            // object.
            if(StringUtils.isNotBlank(entryId) && entryId.equals(entryDetailsJSON.optString("id"))){
                return entryDetailsJSON;
            }
        }
        JSONObject entryDetailsJSON = new JSONObject().put("id", entryId);
        results.put(entryDetailsJSON);
        return entryDetailsJSON;
    }

    public boolean hasErrors() {
        return result.has("hasErrors") && result.getBoolean("hasErrors");
    }

    public void addSuccess(String entryId) {
        this.findOrCreate(entryId);
    }

    public String toExternal(boolean withDebug) {

        JSONObject res = this.getResult();
        // The _time value goes into the shared result object, so later getResult calls also see
        // it.
        if (withDebug){
            res.put("_time", System.currentTimeMillis()-start);
        }
       return new JSONObject().put("result", res).toString();
    }

    public void addLog(String entryId, JSONArray log) {
        if(!result.has("logs")) {
            result.put("logs", new JSONArray());
        }
        JSONArray logs = result.getJSONArray("logs");
        logs.put(new JSONObject().put("id", entryId).put("_log", log));

    }
}

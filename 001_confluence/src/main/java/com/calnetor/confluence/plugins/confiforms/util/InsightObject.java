package com.calnetor.confluence.plugins.confiforms.util;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Representation for an Insight object, built from the JSON the Insight object service returns
 * ("objectKey", "name" or "label", "_links.self").
 */
public class InsightObject implements JsonStructure, Comparable<InsightObject> {
    private String id;
    private String objectKey;
    private String name;
    private String link;
    private JSONObject raw;

    /**
     * The id is the one asked for (numeric id or object key); blank or unreadable JSON gives an
     * object that is not found.
     */
    public static InsightObject toInsightObject(String id, String json) {
        InsightObject insightObject = new InsightObject();
        insightObject.id = id;
        if (StringUtils.isNotBlank(json)) {
            try {
                JSONObject raw = new JSONObject(json);
                insightObject.raw = raw;
                insightObject.objectKey = raw.optString("objectKey", null);
                // A "name" key wins even when its value is JSON null, which gives a null name;
                // "label" is read only when "name" is absent.
                insightObject.name = raw.has("name") ? raw.optString("name", null) : raw.optString("label", null);
                JSONObject links = raw.optJSONObject("_links");
                insightObject.link = links == null ? null : links.optString("self", null);
            } catch (JSONException e) {
                // Unreadable JSON leaves only the id set, so the object reports itself as not
                // found.
                ConfiLogger.logWarnOnDebug("Could not read Insight object " + id, e);
            }
        }
        return insightObject;
    }

    /**
     * Numeric ids, as opposed to object keys such as "ABC-12".
     */
    public static boolean isObjectId(String key) {
        // Surrounding spaces are ignored; null, blank or signed values are not ids.
        return NumberUtils.isDigits(StringUtils.trim(key));
    }

    public String getId() {
        return id;
    }

    public String getObjectKey() {
        return objectKey;
    }

    public String getName() {
        return name;
    }

    public String getLink() {
        return link;
    }

    public boolean hasLink() {
        return StringUtils.isNotBlank(link);
    }

    public boolean isNotFound() {
        // Parsed JSON without an object key still counts as not found.
        return raw == null || StringUtils.isBlank(objectKey);
    }

    @Override
    public JSONObject getRaw() {
        return raw;
    }

    /**
     * Ordered by name, then by object key (options lists sort by what they show).
     */
    @Override
    public int compareTo(InsightObject o) {
        // Null names and keys sort as empty, so they come first; names ignore case, but keys do
        // not.
        int byName = StringUtils.defaultString(name).compareToIgnoreCase(StringUtils.defaultString(o.name));
        return byName != 0 ? byName : StringUtils.defaultString(objectKey).compareTo(StringUtils.defaultString(o.objectKey));
    }

    @Override
    public String toString() {
        // Falls back to the requested id when no object key was read.
        return objectKey == null ? id : objectKey;
    }
}

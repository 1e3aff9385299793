/*
 * Turns a JSON mapping request of the form {"fields": {...}} into a request-parameter-style map
 * from names to string arrays, in field order. Scalars become single values, and file-shaped
 * objects or arrays are kept whole as JSON text. Arrays of objects are expanded into grouped
 * "grpN" + field + "__" + key parameters with a field + "__mrk" marker listing the groups. Each
 * failure, including malformed JSON, is reported as an IllegalArgumentException.
 */
package com.calnetor.confluence.plugins.confiforms.model;

import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegEntryMapper {

    public static Map<String, String[]> create(String mappingContents) {
        if (StringUtils.isBlank(mappingContents)) {
            throw new IllegalArgumentException("Entry mapping request cannot be empty");
        }
        Map<String, String[]> entryParams = new LinkedHashMap<>();
        try {
            JSONObject assetMappingJSON = new JSONObject(mappingContents);
            // A missing fields key, or one that is not an object, fails with the format message.
            if (assetMappingJSON.has("fields") && assetMappingJSON.get("fields") instanceof JSONObject) {
                JSONObject fields = assetMappingJSON.getJSONObject("fields");
                if (fields.keySet().isEmpty()) {
                    throw new IllegalArgumentException("Entry mapping must have at least one field specified");
                }
                for (String field : fields.keySet()) {
                    Object o = fields.get(field);
                    // The object branch is taken only when the nested object has no non-null key
                    // named like the field itself. Such an object is kept as JSON when it has the
                    // file shape and is mapped to "" otherwise. An object that does contain that
                    // key falls through to the last branch and is stored as its JSON text.
                    if (o instanceof JSONObject && ((JSONObject) o).isNull(field)) {
                        if (JsonFileHolder.is((JSONObject) o)) {
                            entryParams.put(field, new String[]{o.toString()});
                        } else {
                            entryParams.put(field, new String[]{""});
                        }
                    } else if (o instanceof JSONArray) {
                        if (JsonFileHolder.is((JSONArray)o)) {
                            entryParams.put(field, new String[]{o.toString()});
                        } else {
                        Set<String> fieldParamsSet = new LinkedHashSet<>();
                        JSONArray fieldParams = (JSONArray)o;
                        Set<String> groupNames = new LinkedHashSet<>();
                        // For example, the field "items" with [{"id":"5","qty":2}] gives
                        // grp1items__entryId=[5], grp1items__qty=[2], items__mrk=[grp1] and
                        // items=[]. Groups are numbered by array index plus one, so non-object
                        // items still use up a number.
                        for (int i = 0; i < fieldParams.length(); i++) {
                            Object fieldParam = fieldParams.get(i);
                            if (fieldParam != null) {
                                if (GeneralUtils.isJSONObject(fieldParam.toString())) {
                                    JSONObject multiRow = new JSONObject(fieldParam.toString());
                                    String group = "grp" + (i + 1);
                                    groupNames.add(group);
                                    Set<String> multiRowFields = multiRow.keySet();
                                    for (String fld : multiRowFields) {
                                        if ("id".equals(fld)) {
                                            entryParams.put(group + field + "__entryId", new String[]{multiRow.getString(fld)});
                                        } else {
                                            Object val = multiRow.get(fld);
                                            if (val != null) {
                                                entryParams.put(group + field + "__" + fld, new String[]{val.toString()});
                                            }
                                        }
                                    }
                                } else {
                                    // Plain items are deduplicated in order of first appearance.
                                    fieldParamsSet.add(fieldParam.toString());
                                }
                            }
                        }
                        if (!groupNames.isEmpty()) {
                            entryParams.put(field + "__mrk", groupNames.toArray(new String[groupNames.size()]));
                        }
                        // The field itself is always added, even with an empty array when every
                        // item was an object.
                        entryParams.put(field, fieldParamsSet.toArray(new String[fieldParamsSet.size()]));
                        }
                    } else {
                        if (o != null) {
                            entryParams.put(field, new String[]{o.toString()});
                        }
                    }
                }
            } else {
                throw new IllegalArgumentException("Incorrect format for the asset mapping request");
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("Entry mapping request must be in a JSON format, but it is not. " + GeneralUtils.xssSafe(e.getMessage()));
        }
        return entryParams;
    }
}

/*
 * Static facade that forwards whole-JSON and single-field replace calls to one stored decider;
 * init must run before either replace method, since both call through the stored field.
 */
package com.ixnolin.tools.mask.starter.replace;

public class StaticJsonReplaceHelperDecider {

    private static JsonReplaceHelperDecider jsonReplaceHelperDecider;

    public static void init(JsonReplaceHelperDecider replaceHelper) {
        // A later call replaces the earlier decider for all callers.
        StaticJsonReplaceHelperDecider.jsonReplaceHelperDecider = replaceHelper;
    }

    public static String replace(String json) {
        return jsonReplaceHelperDecider.replace(json);
    }

    public static String replace(String fieldName, String fieldValue) {
        return jsonReplaceHelperDecider.replace(fieldName, fieldValue);
    }

}

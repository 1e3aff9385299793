/*
 * Resolves a dotted property path against nested JSON objects, JSON arrays, Java collections and
 * beans, and yields one value, a list of values or an empty string. getProperty walks the path
 * step by step, passing each step to getValue, which branches on the current object's type. Arrays
 * and collections are visited element by element through processValues, which recurses into
 * getValue and flattens list results. A step may carry a "(name=value)" filter parsed by
 * MatchingSelector or "[i][j]" indexes parsed by ArrayValueSelector. returnValues collapses
 * one-element result lists to the bare element.
 */
package com.calnetor.confluence.plugins.confiforms.util;

import com.calnetor.confluence.plugins.confiforms.service.FieldProperty;
import com.calnetor.confluence.plugins.confiforms.service.ValueFinder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.beanutils2.PropertyUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ValueLookupHelper {

    public static String getPropertyAsString(Object o, String propertyName) {
        return getPropertyAsString(o, propertyName, null);
    }
    
    /**
     * A String source with a blank property is returned as is. A missing value becomes "". A
     * collection loses its outer brackets, so a list of a and b gives "a, b".
     */
    public static String getPropertyAsString(Object o, String propertyName, PropertyNotFoundHelper helper) {
        if (o instanceof String && StringUtils.isBlank(propertyName)) {
            return o.toString();
        }
        Object value = getProperty(o, propertyName, helper);
        if (value == null) {
            return "";
        }
        if (value.getClass().isArray() || value instanceof Collection) {
            String val = value.toString();
            if (val == null) {
                return "";
            }
            if (val.startsWith("[") && val.endsWith("]")) {
                return val.substring(1, val.length() - 1);
            }
        }
        return value.toString();
    }

    /**
     * When a step yields null, the next step retries the failed part joined to the following one,
     * so a key containing a dot can still match. With parts a, b and c, where none resolve on a
     * bean, the keys tried are "a", "a.b" and "b.c". Because the last step failed, the result is
     * "". A failure resets the key to the current part, so only adjacent pairs are joined. Any
     * exception also gives "".
     */
    public static Object getProperty(Object o, String propertyName, PropertyNotFoundHelper helper) {
        Object currentObject = o;
        try {
            String[] parts = FieldProperty.create(propertyName).getParts();
            String propToLook = "";
            for (int i = 0; i < parts.length; i++) {
                String part = parts[i];
                propToLook += (StringUtils.isNotBlank(propToLook) ? "." : "") + part;
                Object returnedValue = getValue(currentObject, propToLook, helper);
                if (returnedValue != null) {
                    currentObject = returnedValue;
                    propToLook = "";
                } else {
                    propToLook = part;
                    if (i == parts.length - 1) {
                        return "";
                    }
                }
            }
            return currentObject;
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Returns null when nothing applies or on any exception, and getProperty treats that as a
     * failed step. The JSON branches instead return "" for a missing key or an empty list for no
     * hit, and both count as found.
     */
    private static Object getValue(Object o, String propertyName, PropertyNotFoundHelper helper) {
        try {
            if (o instanceof JSONObject) {
                MatchingSelector selector = MatchingSelector.create(propertyName);
                ArrayValueSelector arrayValueSelector = ArrayValueSelector.create(propertyName);
                List<Object> values = new ArrayList<Object>();
                // A filter on a single object keeps or drops the object itself, so a miss gives an
                // empty list, not null.
                if (selector.hasSelector()) {
                    if (selector.matches((JSONObject) o)) {
                        values.add(o);
                    }
                    return returnValues(values);
                } else if (arrayValueSelector.hasSelector()) {
                    Object val = arrayValueSelector.getValue((JSONObject) o);
                    if (val != null) {
                        values.add(val);
                    }
                    return returnValues(values);
                }
                // "*" takes the value of whichever key the key set yields first.
                if ("*".equals(propertyName)) {
                    Set<String> keys = ((JSONObject) o).keySet();
                    if (!keys.isEmpty()) {
                        return ((JSONObject) o).get(keys.iterator().next());
                    }
                }
                if(((JSONObject) o).has(propertyName) && !((JSONObject) o).isNull(propertyName)) {
                    return ((JSONObject) o).get(propertyName);
                }
                return "";
            }
            if (o instanceof JSONArray) {
                JSONArray array = (JSONArray) o;
                List<Object> values = new ArrayList<Object>();
                MatchingSelector selector = MatchingSelector.create(propertyName);
                ArrayValueSelector arrayValueSelector = ArrayValueSelector.create(propertyName);
                List<Integer> indexes = arrayValueSelector.getIndexes();

                // Plain indexes pick array elements directly and ignore any name before the
                // bracket. For example, "items[0][2]" on a three-element array gives elements 0
                // and 2. Indexes at or past the length are skipped, but an empty or negative index
                // throws here and the lookup returns null.
                if (!selector.hasSelector() && arrayValueSelector.hasSelector() && !indexes.isEmpty()) {
                    for (Integer idx : indexes) {
                        if (array.length() > idx) {
                            values.add(array.get(idx));
                        }
                    }
                } else {
                    for (int i = 0; i < array.length(); i++) {
                        Object inner = array.get(i);
                        processValues(propertyName, values, selector, arrayValueSelector, inner, helper);
                    }
                }
                return returnValues(values);
            }
            if (o instanceof Collection) {
                Collection array = (Collection) o;
                List<Object> values = new ArrayList<Object>(array.size());
                MatchingSelector selector = MatchingSelector.create(propertyName);
                ArrayValueSelector arrayValueSelector = ArrayValueSelector.create(propertyName);
                for (Object inner : array) {
                    processValues(propertyName, values, selector, arrayValueSelector, inner, helper);
                }
                return returnValues(values);
            }
            if (PropertyUtils.isReadable(o, propertyName)) {
                return PropertyUtils.getProperty(o, propertyName);
            } 
            // When the bean has no such property, names that ValueFinder.isFunction accepts go to
            // the helper.
            if (helper != null && ValueFinder.isFunction(propertyName)) {
                return helper.lookupPropertyValue(o, propertyName);
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * An empty or multi-element list is returned as the list itself. A single element is
     * unwrapped, and a one-element JSONArray is unwrapped once more, so [[x]] gives x.
     */
    private static Object returnValues(List<Object> values) {
        if (values == null || values.size() != 1) {
            return values;
        }
        Object o = values.iterator().next();
        if (o instanceof JSONArray && ((JSONArray) o).length() == 1) {
            return ((JSONArray) o).get(0);
        }
        return o;
    }

    private static void processValues(
            String propertyName, List<Object> values, MatchingSelector selector,
            ArrayValueSelector arrayValueSelector, Object inner, PropertyNotFoundHelper helper) {
        // Filters and index selectors apply only to JSONObject elements. Any other element,
        // including a nested array, goes through a recursive getValue.
        if (selector.hasSelector() && inner instanceof JSONObject) {
            if (selector.matches((JSONObject) inner)) {
                values.add(inner);
            }
        } else if (arrayValueSelector.hasSelector() && inner instanceof JSONObject) {
            Object val = null;
            try {
                val = arrayValueSelector.getValue((JSONObject) inner);
            } catch (Exception e) {
            }
            if (val != null) {
                values.add(val);
            }
        } else {
            // List results are flattened into values, so nested arrays merge into one list. JSON
            // elements that lack the key add "".
            Object innerValue = getValue(inner, propertyName, helper);
            if (innerValue instanceof List) {
                values.addAll((List) innerValue);
            } else if (innerValue != null) {
                values.add(innerValue);
            }
        }
    }

    /**
     * Holds the name before the first "[" and one index per bracket pair, with null for an empty
     * or non-numeric index.
     */
    private static class ArrayValueSelector {
        private final List<Integer> indexes = new ArrayList<Integer>();
        private final String property;

        public ArrayValueSelector(String property, List<Integer> indexes) {
            this.property = property;
            if (indexes != null) {
                this.indexes.addAll(indexes);
            }
        }

        public static ArrayValueSelector create(String propertyName) {
            if (StringUtils.isNotBlank(propertyName) && propertyName.contains("[") && propertyName.endsWith("]")) {
                int selectorStartPos = propertyName.indexOf("[");
                List<Integer> indexes = new ArrayList<Integer>();
                String indexesPattern = propertyName.substring(selectorStartPos);
                if (StringUtils.isNotBlank(indexesPattern)) {
                    // Strips the outer brackets and splits on "][", keeping empty entries. For
                    // example, "tags[1][]" gives property tags with indexes 1 and null.
                    String[] selectorIndexes = indexesPattern.substring(1, indexesPattern.length() - 1).split("\\]\\[", -1);
                    for (String idx : selectorIndexes) {
                        if (NumberUtils.isNumber(idx)) {
                            indexes.add(Integer.parseInt(idx));
                        } else {
                            indexes.add(null);
                        }
                    }
                    return new ArrayValueSelector(propertyName.substring(0, selectorStartPos), indexes);
                }
            }
            return new ArrayValueSelector("", null);
        }

        public boolean hasSelector() {
            return !indexes.isEmpty();
        }

        public Object getValue(JSONObject object) {
            // Without a name, the object itself is returned and the indexes are not applied.
            if (StringUtils.isBlank(property)) {
                return object;
            }
            Object o = object.get(property);
            // Each index steps one level into nested arrays, and indexes left over once the value
            // is no longer an array are ignored. For example, -2 on a five-element array picks
            // element 3.
            for (Integer idx : indexes) {
                try {
                    if (o instanceof JSONArray) {
                        if (idx != null && idx >= 0) {
                            o = ((JSONArray) o).get(idx);
                        } else {
                            // no index means the last element, a negative one counts from the end
                            o = ((JSONArray) o).get(((JSONArray) o).length() - (idx == null ? 1 : -idx));
                        }
                    } else {
                        break;
                    }
                } catch (Exception e) {
                    // An out-of-range index makes the whole selection null.
                    return null;
                }
            }
            return o;
        }

        /**
         * Returns a copy, so callers cannot change the selector.
         */
        public List<Integer> getIndexes() {
            return new ArrayList<Integer>(indexes);
        }
    }

    /**
     * A value matches when it equals the selector value as text or fully matches it as a regular
     * expression.
     */
    private static class MatchingSelector {
        /**
         * Shared result for any name without a usable filter. Its blank name makes hasSelector
         * false.
         */
        public static final MatchingSelector NO_SELECTOR = new MatchingSelector("", "");
        private final String selectorName;
        private final String selectorValue;

        MatchingSelector(String selectorName, String selectorValue) {
            this.selectorName = selectorName;
            this.selectorValue = selectorValue;
        }

        public static MatchingSelector create(String propertyName) {
            if (StringUtils.isNotBlank(propertyName) && propertyName.contains("(") && propertyName.endsWith(")")) {
                int selectorStartPos = propertyName.indexOf("(");
                String selectorPattern = propertyName.substring(selectorStartPos + 1, propertyName.length() - 1);
                if (StringUtils.isNotBlank(selectorPattern)) {
                    // Exactly one "=" is needed. "(a=b=c)" and "(a=)" both give NO_SELECTOR, the
                    // latter because split drops the trailing empty string. Text before "(" is
                    // ignored.
                    String[] selectorNameAndValuePair = selectorPattern.split("=");
                    if (selectorNameAndValuePair.length == 2) {
                        return new MatchingSelector(selectorNameAndValuePair[0], selectorNameAndValuePair[1]);
                    }
                }
            }
            return NO_SELECTOR;
        }

        boolean hasSelector() {
            return StringUtils.isNotBlank(this.selectorName);
        }

        boolean matches(JSONObject object) {
            // The regex test runs only when the text comparison fails. For example,
            // "(status=open|closed)" matches a status of closed through the regex. An invalid
            // pattern throws, and the calling getValue turns that into null.
            return object != null && hasSelector() && object.has(selectorName) && selectorValue != null && (isEquals(object) || isMatches(object));
        }

        private boolean isEquals(JSONObject object) {
            Object val = object.get(selectorName);
            return selectorValue.equals(val == null ? "" : val.toString());
        }

        private boolean isMatches(JSONObject object) {
            Object val = object.get(selectorName);
            return Pattern.compile(selectorValue).matcher(val == null ? "" : val.toString()).matches();
        }
    }

}

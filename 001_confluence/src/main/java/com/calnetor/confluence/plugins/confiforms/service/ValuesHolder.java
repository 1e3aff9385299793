/*
 * Holds request-style parameters, mapping each field name to an array of strings, in an
 * insertion-ordered map and offers typed reads that tolerate missing values. Single-value reads
 * take the first array element and return "" for a missing key, and the numeric and boolean
 * getters build on that. setValue and putValuesFrom(Map) replace whole arrays. addValue
 * accumulates values, keeping insertion order and dropping duplicates. putValuesFrom(RegEntry)
 * feeds an entry's fields and system fields through addValue.
 */
package com.calnetor.confluence.plugins.confiforms.service;

import com.google.common.collect.Collections2;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public class ValuesHolder {
	/**
	 * Insertion order is kept, so getFields and dumpValues list fields in the order they were
	 * added.
	 */
	private final Map<String, String[]> values = new LinkedHashMap<>();

	private ValuesHolder() {}

	/**
	 * Only the map entries are copied, so later changes to the caller's map are not seen here, but
	 * the String arrays themselves are shared.
	 */
	ValuesHolder(Map<String, String[]> values) {
		if (values != null) {
			this.values.putAll(values);
		}
	}
	
	public String getValue(String name) {
		return getValue(values, name);
	}

    /**
     * Anything other than "true" in any letter case gives false, and so does a missing field.
     */
    public boolean getValueAsBoolean(String name) {
		return Boolean.parseBoolean(getValue(name));
	}
	
	/**
	 * A missing or unparsable value gives 0; for example, "12a" gives 0.
	 */
	public long getValueAsLong(String name) {
		return NumberUtils.toLong(getValue(values, name), 0);
	}

    public int getValueAsInt(String name) {
		return NumberUtils.toInt(getValue(values, name), 0);
	}
	
	public String[] getValues(String name) {
		return getValues(values, name);
	}

	/**
	 * A key present with an empty array throws ArrayIndexOutOfBoundsException, and a key mapped to
	 * a null array throws NullPointerException.
	 */
	public static String getValue(Map<String, String[]> values, String name) {
		return values != null && values.containsKey(name) ? values.get(name)[0] : "";
	}

	public static String[] getValues(Map<String, String[]> values, String name) {
		return values != null && values.containsKey(name) ? values.get(name) : new String[0];
	}
	
	public static ValuesHolder create(Map<String, String[]> parameters) {
		return new ValuesHolder(parameters);
	}

	public boolean containsKeyFor(String name) {
		return this.values.containsKey(name);
	}

	public void setValue(String name, String value) {
		this.values.put(name, new String[]{value});
	}
	
	/**
	 * Null, "" and "*" all mean there is no condition.
	 */
	public static boolean hasCondition(String condition) {
		return StringUtils.isNotEmpty(condition) && !"*".equals(condition);
	}

	public Set<String> getFields() {
		return values.keySet();
	}

	/**
	 * Joins every non-blank value of every field with single spaces, in field order. For example,
	 * {a:["x",""], b:["y"]} gives "x y". A null array is possible when a null value was stored
	 * under a key.
	 */
	public String dumpValues() {
		StringBuilder sb = new StringBuilder();
		for (String field: getFields()) {
			String[] values = getValues(field);
			if (values != null) {
				for (String v: values) {
					if (StringUtils.isNotBlank(v)) {
						sb.append(v).append(" ");
					}
				}
			}	
		}
		return sb.toString().trim();
	}
	
	public String getValueOrDefault(String name, String defaultValue) {
		String value = getValue(name);
		return StringUtils.isEmpty(value) ? defaultValue : value;
	}
	
	/**
	 * Checkbox semantics: only the exact value "on" counts as selected.
	 */
	public boolean isSelected(String name) {
		return "on".equals(getValue(name));
	}
	
	/**
	 * A field is kept if it matches the whole pattern or starts with it literally, so "price"
	 * selects both "price" and "price_2". A blank pattern returns the live key set of the map.
	 */
	public Set<String> getFields(String regEx) {
		Set<String> fields = getFields();
		if (StringUtils.isBlank(regEx)) {
			return fields;
		}
		return new LinkedHashSet<>(Collections2.filter(fields, (f) -> f.matches(regEx) || f.startsWith(regEx)));
	}
	
	/**
	 * A blank or non-numeric value gives the default. "12.7" passes isNumber, but toLong cannot
	 * parse it, so it also gives the default.
	 */
	public long getLongValue(String name, long defaultValue) {
		String value = getValue(name);
		return StringUtils.isBlank(value) ? defaultValue : (NumberUtils.isNumber(value) ? NumberUtils.toLong(value, defaultValue) : defaultValue);
	}

	public int getIntValue(String name, int defaultValue) {
		String value = getValue(name);
		// NumberUtils.isNumber accepts forms such as "1.5" or numbers beyond int range, which
		// toInt maps to the default.
		return StringUtils.isBlank(value) ? defaultValue : (NumberUtils.isNumber(value) ? NumberUtils.toInt(value, defaultValue) : defaultValue);
	}

	public static ValuesHolder createEmpty() {
		return create(Collections.emptyMap());
	}

    @Override
    public String toString() {
        return "ValuesHolder{" +
				"values=" + GeneralUtils.asString(values) +
                '}';
    }

	/**
	 * Null values are ignored. Existing values are merged through a LinkedHashSet, so adding "b"
	 * to ["a","b"] leaves it unchanged, while adding "c" gives ["a","b","c"]. Duplicates already
	 * in the array also collapse at this point.
	 */
	public void addValue(String fieldName, String value) {
		if (value != null) {
			if (this.values.containsKey(fieldName)) {
				String[] valuesForField = this.values.get(fieldName);
				Set<String> vals = new LinkedHashSet<>(Arrays.asList(valuesForField));
				vals.add(value);
				this.values.put(fieldName, vals.toArray(new String[0]));
			} else {
				this.values.put(fieldName, new String[] {value});
			}
		}
	}

	public static ValuesHolder create(String fieldName, String fieldValue) {
		ValuesHolder valuesHolder = new ValuesHolder();
		valuesHolder.addValue(fieldName, fieldValue);
		return valuesHolder;
	}

	/**
	 * A null array gives an empty holder, and repeated values collapse into one.
	 */
	public static ValuesHolder create(String fieldName, String[] fieldValues) {
		ValuesHolder valuesHolder = new ValuesHolder();
		if (fieldValues != null) {
			for (String fieldValue : fieldValues) {
				valuesHolder.addValue(fieldName, fieldValue);
			}
		}
		return valuesHolder;

	}

	/**
	 * Replaces whole arrays for the keys present in the map rather than merging them as addValue
	 * does. A null or empty map changes nothing.
	 */
	public void putValuesFrom(Map<String, String[]> parameterMap) {
		if (parameterMap != null && !parameterMap.isEmpty()) {
			values.putAll(parameterMap);
		}
	}

	/**
	 * Regular fields are added first, then each system field read through getFieldValue. Null
	 * values from either step are skipped by addValue, and new values are merged with existing
	 * ones rather than replacing them.
	 */
	public void putValuesFrom(RegEntry entry) {
		if (entry != null) {
			Map<String, String> fields = entry.getFields();
			for (Map.Entry<String, String> me : fields.entrySet()) {
				addValue(me.getKey(), me.getValue());
			}
			String[] systemFields = RegEntry.getSystemFields();
			for (String systemField : systemFields) {
				addValue(systemField, entry.getFieldValue(systemField));
			}
		}
	}

}

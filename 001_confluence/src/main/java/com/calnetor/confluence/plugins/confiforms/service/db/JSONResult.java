package com.calnetor.confluence.plugins.confiforms.service.db;

import com.calnetor.confluence.plugins.confiforms.util.ValueLookupHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The raw response of a web service (or Jira/Insight) call and its JSON reading: rows and values
 * by path (paths as ValueLookupHelper reads them, e.g. "fields.(fieldId=x).allowedValues").
 */
public class JSONResult {
	private final String rawResponse;
	/**
	 * Parsed on first use; transient, so it is not serialized and is parsed again when needed.
	 */
	private transient Object json;

	public JSONResult() {
		this("");
	}

	public JSONResult(String rawResponse) {
		// Null is kept as "", so getRAW and toString never return null.
		this.rawResponse = rawResponse == null ? "" : rawResponse;
	}

	public static JSONResult create(String rawResponse) {
		return new JSONResult(rawResponse);
	}

	public static JSONResult createEmpty() {
		return new JSONResult();
	}

	/**
	 * True for text that starts as XML markup (stored plain) rather than any other text.
	 */
	public static boolean isXml(String text) {
		// Only the first non-blank character is checked: "  <a/>" is XML, "{}" is not.
		return text != null && text.trim().startsWith("<");
	}

	public String getRAWResponse() {
		return rawResponse;
	}

	public String getRAW() {
		return rawResponse;
	}

	public boolean isJSON() {
		return getAsJSON() != null;
	}

	/**
	 * The response as a JSONObject or JSONArray; null when it is neither.
	 */
	public Object getAsJSON() {
		if (json == null && StringUtils.isNotBlank(rawResponse)) {
			try {
				Object value = new JSONTokener(rawResponse.trim()).nextValue();
				// A top-level scalar such as "42" or "\"x\"" counts as not JSON.
				json = value instanceof JSONObject || value instanceof JSONArray ? value : null;
			} catch (JSONException e) {
				json = null;
			}
		}
		return json;
	}

	/**
	 * The objects of a top-level array, or the top-level object as the only row.
	 */
	public List<JSONObject> getRows() {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		// Array items that are not objects are skipped: [{"a":1},2] gives one row.
		for (Object value : asList(getAsJSON())) {
			if (value instanceof JSONObject) {
				rows.add((JSONObject) value);
			}
		}
		return rows;
	}

	/**
	 * The values found at the path (array items one by one); a blank path reads the whole response.
	 */
	public List<Object> getValuesByPath(String path) {
		return asList(StringUtils.isBlank(path) ? getAsJSON() : getByPath(path));
	}

	/**
	 * The value at the path, or null when the response has nothing there.
	 */
	public Object getByPath(String path) {
		Object json = getAsJSON();
		if (json == null) {
			return null;
		}
		Object value = ValueLookupHelper.getProperty(json, path, null);
		// An empty string or empty collection at the path is treated the same as nothing there.
		return "".equals(value) || (value instanceof Collection && ((Collection<?>) value).isEmpty()) ? null : value;
	}

	/**
	 * A JSONArray or collection is spread into its items, null gives an empty list, and any other
	 * value gives a one-item list.
	 */
	private static List<Object> asList(Object value) {
		if (value == null) {
			return Collections.emptyList();
		}
		List<Object> values = new ArrayList<Object>();
		if (value instanceof JSONArray) {
			for (int i = 0; i < ((JSONArray) value).length(); i++) {
				values.add(((JSONArray) value).get(i));
			}
		} else if (value instanceof Collection) {
			values.addAll((Collection<?>) value);
		} else {
			values.add(value);
		}
		return values;
	}

	@Override
	public String toString() {
		return rawResponse;
	}
}

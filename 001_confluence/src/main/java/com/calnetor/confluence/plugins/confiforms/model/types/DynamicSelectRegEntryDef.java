/*
 * Defines a select field whose choices can load lazily: the first getValues call on an
 * uninitialized field with a loader fetches them. A thread-local flag hands the raw map to any
 * call made on that thread while the load runs. Outside a load, getValues returns a new map from
 * each distinct label to itself in sorted order, and read-only rendering and export look values up
 * in it. The edit HTML is a text input plus a hidden span that holds the choices as JSON, and
 * proxy mode lets any value pass validation.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DynamicSelectRegEntryDef extends SelectRegEntryDef {

	public DynamicSelectRegEntryDef(final String name, final String title, final String description, final String placeholder,
									final boolean required, final String css, final String validation, final String validationMessage,
									final boolean strictValidation, final Restrictions restrictions) {
		super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation,
				restrictions);
	}

	@Override
	protected String asHtml(String value) {
		value = value == null ? "" : value;
		// The hidden holder is filled from the parent class's getValues map, not from the sorted
		// label map that this class's getValues returns.
		final String html = "<span id=\"i_" + name
				+ "HolderJSON\" style=\"display:none\">" + getValues(super.getValues()) + "</span>";
		return "<input " + getCssAsStyle(css) + " type=\"text\" autocomplete=\"off\" aria-autocomplete=\"none\" class=\"text large-field cf_dynamicselect "+ getCSSClasses(css)+ "\" data-target=\"#i_"
				+ name +"\" name=\"" + name + "\" id=\"i_" + name + "\" value=\""+ 
				GeneralUtils.escapeXml(value, false) + "\"/><span class=\"aui-icon cf-field-icon aui-icon-small aui-iconfont-arrows-down\" style=\"float: left;position: absolute;\" title=\"Start typing to see the options...\">Start typing to see the options...</span>" + html;
	}

	/**
	 * Choices for the hidden JSON holder: duplicate labels removed, then sorted. After XSS
	 * escaping, "&amp;" is turned back into "&", so "A & B" stays readable in the list.
	 */
	private String getValues(final Map<String, String> values) {
		final List<String> sortedValues = new ArrayList<String>(new LinkedHashSet<String>(values.values()));
		Collections.sort(sortedValues);
		final JSONArray jsonArray = new JSONArray();
		if ((sortedValues != null) && !sortedValues.isEmpty()) {
			for(String fieldName : sortedValues) {
				jsonArray.put(new JSONObject().put("name", GeneralUtils.xssSafe(fieldName).replaceAll("&amp;", "&")));
			}
		}
		return jsonArray.toString();
	}

	/**
	 * Per-thread flag, so a loader that reads this field's values on the same thread gets the raw
	 * map instead of starting a second load.
	 */
	private static final ThreadLocal<Boolean> valuesLoading = ThreadLocal.withInitial(() -> false);

	@Override
	public Map<String, String> getValues() {

		if (valuesLoading.get()) {
			// Recursive access while values are being loaded
			return values;
		}

		if (!isInitialized() && valuesLoader != null) {
			valuesLoading.set(true);
			try {
				ConfiLogger.log("Field '" + getName() + "', field type = '" + getType() + "' is not initialized yet...");
				// The field is marked initialized before loading, so later calls skip the loader
				// even if this load throws; the finally block clears the flag on every outcome.
				setInitialized(true);
				addValuesAsIs(valuesLoader.loadValues(), valuesLoader.shouldAddEmptyValue());
				ConfiLogger.log("Field '" + getName() + "' has values (count) initialized just now: " + (values != null ? values.size() : 0));
			} finally {
				valuesLoading.set(false);
			}
		} else {
			ConfiLogger.log("Field '" + getName() + "' has values (count) initialized (earlier): " + (values != null ? values.size() : 0));
		}

		// The result maps each distinct label to itself in sorted order, so the original ids are
		// not kept: {1=b, 2=a, 3=b} becomes {a=a, b=b}.
		final List<String> sortedValues = new ArrayList<String>(new LinkedHashSet<String>(values.values()));
		Collections.sort(sortedValues);
		final Map<String, String> labels = new LinkedHashMap<String, String>();
		if ((sortedValues != null) && !sortedValues.isEmpty()) {			
			for(String fieldName : sortedValues) {
				labels.put(fieldName, fieldName);
			}
		}
		ConfiLogger.log("Field '" + getName() + "', sorted labels...");
		return labels;
	}

	@Override
	public String asReadOnlyHtml(final String value, final String css, final boolean withDescriptionAsTooltip) {
		// Since keys equal labels, a matching value prints as itself, escaped. With show-as-text
		// on, the lookup is skipped and the value is printed directly.
		if (!isShowAsTextValue()) {
			for (final Map.Entry<String, String> idAndValue : getValues().entrySet()) {
				if ((value != null) && value.equals(idAndValue.getKey())) {
					return "<span " + getCssAsStyleAndClasses(css) + getTooltip(withDescriptionAsTooltip) + " id=\"i_sel_" + name + "\">" + GeneralUtils.escapeXml(idAndValue.getValue(), false) + "</span>";
				}
			}
		}
		// value not among the choices: show it as is
		return "<span " + getCssAsStyleAndClasses(css) + getTooltip(withDescriptionAsTooltip) + " id=\"i_sel_" + name + "\">" + GeneralUtils.escapeXml(value, false) + "</span>";
	}

	@Override
	public String getValueForExport(final String value) {
		if (value == null) {
			return "";
		}
		// Returns the mapped label for a known key and falls back to the value itself when it is
		// not one of the choice keys.
		final Map<String, String> values = getValues();
		return (values != null) && values.containsKey(value) ? values.get(value) : value;
	}

	@Override
	public String getType() {
		return "dynamicselect";
	}

	/**
	 * Builds a copy with the same settings, user context and proxy flag, and takes its choices
	 * from the given map.
	 */
	@Override
	public SelectRegEntryDef createCloneWithValues(final Map<String, String> choices) {
		final DynamicSelectRegEntryDef selectRegEntryDef = new DynamicSelectRegEntryDef(name, title, description,
				placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
		selectRegEntryDef.setValuesFrom(choices);
		selectRegEntryDef.userServiceContext = userServiceContext;
		selectRegEntryDef.useAsProxy = useAsProxy;
		return selectRegEntryDef;
	}

	/**
	 * Builds a dynamic select from another definition's settings, using the given choices, user
	 * context and proxy flag.
	 */
	public static DynamicSelectRegEntryDef create(final RegEntryDef def, final UserServiceContext userServiceContext,
										   final Map<String, String> choices, final boolean useAsProxy) {
		final DynamicSelectRegEntryDef selectRegEntryDef = new  DynamicSelectRegEntryDef(def.name, def.title, def.description, def.placeholder, def.required,
				def.css, def.validation, def.validationMessage, def.strictValidation, def.restrictions);
		selectRegEntryDef.setValuesFrom(choices);
		selectRegEntryDef.userServiceContext = userServiceContext;
		selectRegEntryDef.useAsProxy = useAsProxy;
		return selectRegEntryDef;
	}

	@Override
	public boolean isLegalValue(final String value) {
		/**
		 * When used as a proxy any value is accepted; create() and createCloneWithValues() carry 'useAsProxy' over
		 */
		return useAsProxy || super.isLegalValue(value);
	}

	/**
	 * When true, isLegalValue accepts every value; create and createCloneWithValues set it as well
	 * as the setter.
	 */
	private boolean useAsProxy;

	public void setUseAsProxy(boolean useAsProxy) {
		this.useAsProxy = useAsProxy;
	}

	public boolean getUseAsProxy() {
		return useAsProxy;
	}

	@Override
	public boolean requiresInitialization() {
		return true;
	}
}

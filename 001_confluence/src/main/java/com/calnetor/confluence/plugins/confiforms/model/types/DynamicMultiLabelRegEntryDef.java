/*
 * Defines a multi-label field whose stored value is turned into a list of text labels by
 * getAsLabels, which the other methods rely on. Read-only HTML shows one span per label, raw
 * values and the value holder return those labels, and the edit HTML fills a text input with them.
 * The choices are flattened into unique labels and put as JSON in a hidden span next to the input.
 * applyFilterOnValues narrows the choices in place, and the nested holder uses each label as its
 * own id.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.model.IdLabelPair;
import com.calnetor.confluence.plugins.confiforms.model.MultiValueHolder;
import com.calnetor.confluence.plugins.confiforms.model.MultiValueRow;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.util.FilterMatcher;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class DynamicMultiLabelRegEntryDef extends MultiSelectRegEntryDef {

	public DynamicMultiLabelRegEntryDef(final String name, final String title, final String description, final String placeholder,
			final boolean required, final String css, final String validation, final String validationMessage,
			final boolean strictValidation, final Restrictions restrictions) {
		super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
	}

	@Override
	protected String asHtml(String value) {
		value = value == null ? "" : value;
		// The input value is the current labels joined by ", ": List.toString gives "[x, y]", and
		// cutting off the first and last characters leaves "x, y".
		final List<String> labels = getAsLabels(value);
		final String html = "<span id=\"i_" + name
		+ "HolderJSON\" style=\"display:none\">" + GeneralUtils.escapeXml(getValuesAsString(getValues()), false) + "</span>";
		return " <input "+ getCssAsStyle(css)+ " type=\"text\" class=\"text large-field cf_confmutlilabel cf_select2 "+ getCSSClasses(css)+ "\" data-target=\"#i_"
				+ name + "\" autocomplete=\"off\" aria-autocomplete=\"none\" name=\"" + name + "\" id=\"i_" + name + "\" value=\"" + (!labels.isEmpty() ? 
					GeneralUtils.escapeXml(labels.toString().substring(1, labels.toString().length()-1).toString(), false): "") +
				"\"/><span class=\"aui-icon cf-field-icon aui-icon-small aui-iconfont-arrows-down\" style=\"float: left;position: absolute;\" title=\"Start typing to see the options...\">Start typing to see the options...</span>" + html;
	}

	/**
	 * Builds the JSON choice list. The stored values are sorted, each one is split into labels by
	 * getAsLabels, and the LinkedHashSet drops repeats while keeping first-seen order. For stored
	 * values "b,a" and "a", the sorted order is "a" then "b,a", which gives labels a, b, a and the
	 * output [{"name":"a"},{"name":"b"}].
	 */
	protected String getValuesAsString(Map<String, String> values) {
		final List<String> sortedValues = new ArrayList<String>(values.values());
		Collections.sort(sortedValues);
		final Set<String> ls = new LinkedHashSet<String>();
		final JSONArray jsonArray = new JSONArray();
		if ((sortedValues != null) && !sortedValues.isEmpty()) {
			for(String fieldValue : sortedValues) {
				List<String> labels = getAsLabels(fieldValue);
				ls.addAll(labels);
			}
		}
		for (String label : ls) {
			jsonArray.put(new JSONObject().put("name", label));
		}
		return jsonArray.toString();
	}

	@Override
	public String asReadOnlyHtml(final String value, final String css, final boolean withDescriptionAsTooltip) {
		if(value != null) {
			return getAsHtmlLabels(getAsLabels(value), css);
		} else {
			return "";
		}
	}

	/**
	 * Emits one escaped, trimmed aui-label span per label; a null or empty list yields an empty
	 * string.
	 */
	protected String getAsHtmlLabels(List<String> labels, final String css) {
		final StringBuilder r = new StringBuilder();
		if (labels != null) {
			for (final String label : labels) {
				r.append("<span ").append(getCssAsStyleAndClasses(css)).append(" id=\"i_sel_").append(name)
						.append("\" class=\"aui-label\">").append(StringUtils.trimToEmpty(GeneralUtils.xssSafe(label)))
						.append("</span> ");
			}
		}
		return r.toString();
	}

	@Override
	public String getType() {
		return "dynamicmultilabel";
	}

	@Override
	public String[] getRawValues(String value) {
		List<String> values = getAsLabels(value);
		return values.toArray(new String[values.size()]);
	}

	@Override
	public Object getOriginalFieldValue(final String value) {
		return new DynamicMultiLabelRegEntryDef.CustomMultiValueHolder(value, this);
	}

	/**
	 * Narrows the choices in place. For each entry with a non-blank key, the value is split on
	 * commas, and each piece is put alone into a RegEntry under this field's name. It is then
	 * tested against the filter by a matcher built over a single text field of the same name.
	 * Matching pieces are joined again, so "a,b,c" with only a and c matching becomes "a,c", and
	 * an entry with no match is dropped. Entries with a blank key are kept unchanged.
	 */
	public void applyFilterOnValues(final String filter, final UserServiceContext userServiceContext) {
		final Map<String, String> values = getValues();
		final Map<String, String> valueCopy = new LinkedHashMap<String, String>();
		for (Map.Entry<String, String> entry : values.entrySet()) {
			if (StringUtils.isNotBlank(entry.getKey())) {
				final String valuesList = entry.getValue();
				if (valuesList != null) {
					StringBuilder sb = new StringBuilder();
					final String[] vals = valuesList.split(",");
					for (String val : vals) {
						RegEntry regEntry = new RegEntry();
						regEntry.addFieldValue(getName(), val);
						if (new FilterMatcher(new ArrayList(Collections.nCopies(1, new TextRegEntryDef(this.getName(), "", "", "", false, "", "", "", false, Restrictions.NO_RESTRICTIONS))), userServiceContext).matches(regEntry, filter)) {
							if (sb.length() > 0) {
								sb.append(",");
							}
							sb.append(val);
						}
					}
					if (sb.length() > 0) {
						valueCopy.put(entry.getKey(), sb.toString());
					}
				}
			} else {
				valueCopy.put(entry.getKey(), entry.getValue());
			}
		}
		setValuesFrom(valueCopy);
	}

	/**
	 * Value holder whose ids and labels are both the labels parsed from the stored value, so each
	 * label serves as its own id.
	 */
	public static class CustomMultiValueHolder extends MultiValueHolder {

		private final DynamicMultiLabelRegEntryDef def;

		CustomMultiValueHolder(String storageValue, DynamicMultiLabelRegEntryDef def) {
			super(storageValue, def.shouldExtractValues());
			this.def = def;
		}

		@Override
		public Collection<IdLabelPair> getAsIdLabelPairs(RegEntryDef def) {
			// Only a definition of this type parses the stored value into labels; any other
			// definition falls back to the parent's pairing.
			if (def instanceof DynamicMultiLabelRegEntryDef) {
				final List<String> asLabels = ((DynamicMultiLabelRegEntryDef) def).getAsLabels(storageValue);
				final List<IdLabelPair> ilps = new ArrayList<IdLabelPair>(asLabels.size());
				for (final String label : asLabels) {
					ilps.add(IdLabelPair.create(label));
				}
				return ilps;
			} else {
				return super.getAsIdLabelPairs(def);
			}
		}

		@Override
		public Collection<IdLabelPair> getAsIdLabelPairs() {
			return getAsIdLabelPairs(def);
		}

		@Override
		public Collection<String> getLabels() {
			return def.getAsLabels(storageValue);
		}

		@Override
		public Collection<String> getIds() {
			// ids are the labels themselves
			return def.getAsLabels(storageValue);
		}

	}

	/**
	 * Turns a stored value into labels. The literal markers <values/> and <values></values> give
	 * an empty list. If no rows were parsed and the text is not blank, it is read as plain
	 * comma-separated text, so "red,blue" gives [red, blue]. Otherwise each non-blank row value is
	 * split on commas, in row order. Pieces are not trimmed, so "a, b" yields "a" and " b", and
	 * repeats are kept.
	 */
	List<String> getAsLabels(String storageValue) {
		final MultiValueRow[] elements =  MultiValueHolder.getMultiValueRows(storageValue, shouldExtractValues());
		final List<String> labels = new ArrayList<String>();
		if (("<values/>".equals(storageValue)) || ("<values></values>".equals(storageValue))) {
			return labels;
		} else if ((elements.length == 0) && StringUtils.isNotBlank(storageValue)) {
			final String[] labelsArray = storageValue.split(",");
			Collections.addAll(labels, labelsArray);
		} else {
			for (MultiValueRow val: elements) {
				final String labelsValue = val.getValue();
				if (StringUtils.isNotBlank(labelsValue)) {
					final String[] labelsArray = labelsValue.split(",");
					if (trySplitBySpace()) {
						for (String s : labelsArray) {
							Collections.addAll(labels, GeneralUtils.splitWithTrim(s, " "));
						}
					}
					else {
						Collections.addAll(labels, labelsArray);
					}
				}
			}
		}
		return labels;
	}

	/**
	 * Returns false, so getAsLabels splits only on commas; because it is package-private and not
	 * final, a subclass in the same package can override it to also split each piece on spaces.
	 */
	boolean trySplitBySpace() {
		return false;
	}

    boolean useAsProxy;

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

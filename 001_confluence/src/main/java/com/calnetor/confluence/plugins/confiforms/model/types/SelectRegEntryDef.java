/*
 * Models a single-choice field backed by an id-to-label map from getValues, rendered as an
 * editable select, as a read-only span, or as a label for export. getOptions orders entries
 * through getSortedEntries according to the configured SortingType and writes the blank option
 * first. Sorting first tries a number-aware comparison and re-sorts as case-insensitive text if
 * that throws. Static factories build plain or Select2 copies with new choices and a user service
 * context.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.model.IdLabelPair;
import com.calnetor.confluence.plugins.confiforms.model.SortingType;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public class SelectRegEntryDef extends RegEntryDef implements SortableValues {

	/**
	 * Null means no sorting, so options keep the map's iteration order.
	 */
	protected SortingType sort;

	public SelectRegEntryDef(String name, String title, String description,
			String placeHolder, boolean required, String css,
			String validation, String validationMessage, boolean strictValidation,
			Restrictions restrictions) {
		super(name, title, description, placeHolder, required, css, validation, validationMessage, strictValidation, restrictions);
	}

	protected String asHtml(String value) {
		return "<select " + getCssAsStyle(css) + " type=\"select\" class=\"select cf_select " + getCSSClasses(css) + "\" name=\""
				+ name + "\" id=\"i_" + name + "\">" + getOptions(value)
				+ "</select>";
	}

	public String getOptions(String value) {
		StringBuilder sb = new StringBuilder();
		List<Map.Entry<String, String>> entries = getSortedEntries(getValues(), sort);

		StringBuilder temp = new StringBuilder();
		for (Map.Entry<String, String> idAndValue : entries) {
			if (StringUtils.isBlank(idAndValue.getKey()) && StringUtils.isBlank(idAndValue.getValue())) {
				sb.append("<option ").append(getCSSClassForOption(idAndValue.getKey())).append(isSelected(value, idAndValue.getKey())).append(" value=\"").append(GeneralUtils.xssSafe(idAndValue.getKey())).append("\">").append(GeneralUtils.xssSafe(idAndValue.getValue(), true)).append("</option>");
				// ^ blank option always goes first, if present
			} else {
				temp.append("<option ").append(getCSSClassForOption(idAndValue.getKey())).append(isSelected(value, idAndValue.getKey())).append(" value=\"").append(GeneralUtils.xssSafe(idAndValue.getKey())).append("\">").append(GeneralUtils.xssSafe(idAndValue.getValue(), true)).append("</option>");
			}
		}
		sb.append(temp);
		return sb.toString();
	}

	/**
	 * Sorts a copied list of the entries, so the map itself is not reordered; a null sort returns
	 * the entries in iteration order.
	 */
	public static List<Map.Entry<String, String>> getSortedEntries(
			Map<String, String> values, SortingType sort) {
		List<Map.Entry<String, String>> entries = new ArrayList<Map.Entry<String, String>>(values.entrySet());
		if (sort != null) {
			try {
				// Mixing numeric and non-numeric strings can make the comparison inconsistent (for
				// example "2" < "10" as numbers, "10" < "1a" and "1a" < "2" as text), and
				// List.sort may then throw. The catch re-sorts everything as text.
				sortEntries(sort, entries, true); // do number-aware sorting
			} catch (Throwable e) {
				sortEntries(sort, entries, false); // fallback to alphabetical
			}
		}
		return entries;
	}

	private static void sortEntries(final SortingType sort,
			List<Map.Entry<String, String>> entries, final boolean typeProbing) {
		entries.sort(new Comparator<Map.Entry<String, String>>() {
			public int compare(Map.Entry<String, String> entry1, Map.Entry<String, String> entry2) {
				// Reverse order flips the sign of every result; isById picks keys over labels as
				// the compared field.
				return (sort.isReverse() ? -1 : 1) *
								(sort.isById() ? typeProbingCompare(entry1.getKey(), entry2.getKey()) : typeProbingCompare(entry1.getValue(), entry2.getValue()));
			}

			int typeProbingCompare(String val1, String val2)	{
				String val1_ = GeneralUtils.unnullify(val1);
				String val2_ = GeneralUtils.unnullify(val2);
				// Numeric comparison applies only when both sides parse as numbers, so "9" sorts
				// before "10" here but after it as text.
				if (typeProbing && NumberUtils.isNumber(val1_) && NumberUtils.isNumber(val2_)) {
					return Double.compare(NumberUtils.createNumber(val1_).doubleValue(), NumberUtils.createNumber(val2_).doubleValue());
				}
				return val1_.compareToIgnoreCase(val2_);
			}
		});
	}

	/**
	 * Returns no class; subclasses can override it to style individual options.
	 */
	protected String getCSSClassForOption(String id) {
		return "";
	}

	/**
	 * Exact, case-sensitive match; a null value selects nothing. The attribute carries its own
	 * surrounding spaces.
	 */
	public static String isSelected(String value, String key) {
		return value != null && value.equals(key) ? " selected=\"selected\" " : "";
	}

	/**
	 * A blank value renders "" when the values loader adds an empty value. Otherwise a linear scan
	 * finds the label for the key. A null value, no match, or show-as-text mode falls through to
	 * the raw escaped value in a "Value not found" lozenge. The class name-value lets CSS target
	 * particular choices.
	 */
	public String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip) {
		if (!isShowAsTextValue()) {
			if (valuesLoader != null && valuesLoader.shouldAddEmptyValue() && StringUtils.isBlank(value)) {
				return "";
			} else {
				Map<String, String> values = getValues();
				for (Map.Entry<String, String> idAndValue : values.entrySet()) {
					if (value != null && value.equals(idAndValue.getKey())) {
						return "<span " + getTooltip(withDescriptionAsTooltip) + appendToCss(getCssAsStyleAndClasses(css), GeneralUtils.escapeXml(name + "-" + value)) + " id=\"i_sel_" + name + "\">" + GeneralUtils.xssOWASPSafe(idAndValue.getValue()) + "</span>";
					}
				}
			}
		}

		return "<span " + getTooltip(withDescriptionAsTooltip) + appendToCss(getCssAsStyleAndClasses(css), GeneralUtils.escapeXml(name + "-" + GeneralUtils.unnullify(value))) + " id=\"i_sel_" + name + "\">" + wrapAsNotFound(GeneralUtils.escapeXml(value, false)) + "</span>";
	}

	public static String wrapAsNotFound(String value) {
		return "<span class=\"aui-lozenge aui-lozenge-subtle\" title=\"Value not found\">" + value + "</span>";
	}

	/**
	 * A null value gives "", a known id gives its label, and any other value is exported
	 * unchanged.
	 */
	public String getValueForExport(String value) {
		if (value == null) {
			return "";
		}

		Map<String, String> values = getValues();
		if (values != null && values.containsKey(value)) {
			return values.get(value);
		}
		return value;
	}

	public String getType() {
		return "select";
	}

	public void setSort(SortingType sort) {
		this.sort = sort;
	}

	public SortingType getSort() {
		return sort;
	}

	public boolean hasSortingType() {
		return sort != null;
	}

	/**
	 * Pairs the stored id with the label looked up from the current values.
	 */
	public Object getOriginalFieldValue(String value) {
		return new IdLabelPair(value, tryToGetLabelForValue(value, values, isMultiSelect(), this));
	}

	/**
	 * A blank value is always legal. Strict validation requires the value to be an existing id;
	 * without it, any value passes.
	 */
	public boolean isLegalValue(String value) {
		if (StringUtils.isBlank(value)) {
			return true;
		}

		if (isStrictValidation()) {
			return getValues().containsKey(value);
		}
		return true;
	}

	/**
	 * Unlike the Select2 override, this clone also carries over the sort setting.
	 */
	public SelectRegEntryDef createCloneWithValues(Map<String, String> choices) {
		SelectRegEntryDef selectRegEntryDef = new SelectRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
		selectRegEntryDef.setValuesFrom(choices);
		selectRegEntryDef.sort = this.sort;
		return selectRegEntryDef;
	}

	/**
	 * Returns a Select2RegEntryDef behind the base type. Only the common definition fields, the
	 * choices and the user service context are set; sort and remote loading stay at their
	 * defaults.
	 */
	public static SelectRegEntryDef createAdvanced(RegEntryDef def, UserServiceContext userServiceContext, Map<String, String> choices) {
		SelectRegEntryDef selectRegEntryDef = new Select2RegEntryDef(def.name, def.title, def.description, def.placeholder, def.required, def.css, def.validation, def.validationMessage, def.strictValidation, def.restrictions);
		selectRegEntryDef.setValuesFrom(choices);
		selectRegEntryDef.userServiceContext = userServiceContext;
		return selectRegEntryDef;
	}

	/**
	 * Same as createAdvanced but produces a plain select.
	 */
	public static SelectRegEntryDef create(RegEntryDef def, UserServiceContext userServiceContext, Map<String, String> choices) {
		SelectRegEntryDef selectRegEntryDef = new SelectRegEntryDef(def.name, def.title, def.description, def.placeholder, def.required, def.css, def.validation, def.validationMessage, def.strictValidation, def.restrictions);
		selectRegEntryDef.setValuesFrom(choices);
		selectRegEntryDef.userServiceContext = userServiceContext;
		return selectRegEntryDef;
	}
}

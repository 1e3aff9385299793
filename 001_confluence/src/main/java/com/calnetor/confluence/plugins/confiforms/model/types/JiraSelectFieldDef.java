/*
 * Renders a select field whose options come from valuesLoader, in one of three modes chosen from
 * the loader. Multi-select applies when a loader is present and adds no empty value. Cascading
 * applies when the loader is a JiraSelectFieldLoader with sub-values, and anything else is a
 * single select. The mode sets the markup, the type name, how submitted parameters become the
 * stored string, and how that string is parsed back for display. Because isMultiSelect is checked
 * first everywhere, multi-select wins over cascading. Cascading values are stored as
 * "parent->child", built by getParameterValue and parsed by CascadingValue.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.model.CascadingValue;
import com.calnetor.confluence.plugins.confiforms.model.IdLabelPair;
import com.calnetor.confluence.plugins.confiforms.model.MultiValueHolder;
import com.calnetor.confluence.plugins.confiforms.model.MultiValueRow;
import com.calnetor.confluence.plugins.confiforms.service.ValuesHolder;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class JiraSelectFieldDef extends Select2RegEntryDef {
  /**
   * This is the tag that wraps read-only output, except in cascading mode, where
   * getWrappingTagName returns "div".
   */
  private final String wrappingTagName = "span";

  private String serviceUrl;

  public JiraSelectFieldDef(String name, String title, String description, String placeholder, boolean required, String css, String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
    super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
  }

  @Override
  protected String asHtml(String value) {
    // The stored value is parsed into rows, and each option is marked selected if its id matches
    // one of them.
    if (isMultiSelect()) {
      final MultiValueRow[] vals = MultiValueHolder.fromStorage(value, false);
      return "<select " + getCssAsStyle(css) + " data-sel2=\"true\" class=\"select cf_select2 chk_group " + getCSSClasses(css) + "\" name=\"" + name + "\" id=\"i_" + name + "\" multiple>" +
          getOptions(vals) +
          "</select>";
    }

    String cascadingValues = "";
    // The sub-select must be rendered from the full stored value before value is replaced by the
    // parent id. Otherwise the child id would be lost.
    if (isCascadingSelect()) {
      cascadingValues = renderDependentValuesSelect(value);
      final CascadingValue cascadingValue = new CascadingValue(value, getValues(), getDependentOptions());
      value = cascadingValue.getParentId();
    }

    return "<select class=\"select cf_select2 " + getCSSClasses(css) + "\" " +
            getCssAsStyle(css) + (isCascadingSelect() ? " data-cascading=\"true\" " : " data-sel2=\"true\" ") +
            " type=\"select\" name=\"" + name + "\" id=\"i_" + name + "\"" + (isCascadingSelect() ? " onchange=\"cfFilterSubCascading(this)\"" : "") + ">" +
            getOptions(value) +
            "</select>" + cascadingValues;
  }

  @Override
  public String toHtml(String value) {
    if (isCascadingSelect() || isMultiSelect()) {
      // Multi and cascading markup is wrapped in a holding span with a known id. Single selects
      // use the parent's toHtml.
      return "<span id=\"i_holdingrow_" + name + "\">" + asHtml(value) + "</span>";
    }
    return super.toHtml(value);
  }

  public String getOptions(final MultiValueRow[] vals) {
    final StringBuilder sb = new StringBuilder();
    // Options follow the configured sort, and selection is decided by matching the row values.
    List<Map.Entry<String, String>> entries = SelectRegEntryDef.getSortedEntries(getValues(), sort);
    for (Map.Entry<String, String> idAndValue : entries) {
      sb.append("<option ").append(CheckboxGroupRegEntryDef.valueSet(idAndValue.getKey(), vals) ? " selected=\"selected\" " : "" ).append(" value=\"").append(GeneralUtils.escapeXml(idAndValue.getKey())).append("\">").append(GeneralUtils.escapeXml(idAndValue.getValue())).append("</option>");
    }
    return sb.toString();
  }

  @Override
  public String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip) {
    if (isMultiSelect()) {
      final MultiValueRow[] choices = MultiValueHolder.fromStorage(value, false);

      final StringBuilder sb = new StringBuilder();
      sb.append("<").append(getWrappingTagName()).append(" ").append(getTooltip(withDescriptionAsTooltip))
              .append(" ").append(GeneralUtils.unnullify(getCssAsStyle(css))).append(">");
      renderOptions(value, Arrays.asList(choices), sb);
      sb.append("</").append(getWrappingTagName()).append(">");
      return sb.toString();
    }

    String renderedSubValue = "";
    // The cascading split happens only when the value contains "->". The parent id goes to the
    // inherited renderer, and the child label is placed in a second element with the id suffix
    // "_sub".
    if (isCascadingSelect() && StringUtils.isNotBlank(value) && value.contains("->")) {
      final CascadingValue cascadingValue = new CascadingValue(value, getValues(), getDependentOptions());
      value = cascadingValue.getParentId();
      String subValue = cascadingValue.getChildId();
      renderedSubValue = "<" + getWrappingTagName() + " " + getTooltip(withDescriptionAsTooltip) + " " +
              GeneralUtils.unnullify(getCssAsStyleAndClasses(css)) + " id=\"i_sel_" + name + "_sub\">" +
              getSubValueLabel(subValue) +
              "</" + getWrappingTagName() + ">";
    }

    return super.asReadOnlyHtml(value, css, withDescriptionAsTooltip) + (StringUtils.isBlank(renderedSubValue) ? "": renderedSubValue);
  }

  private String getSubValueLabel(String subValue) {
    // Every dependent map is searched, and the first one holding the child id supplies its label.
    // An unknown id is shown raw in a subtle lozenge titled "Value not found".
    if (StringUtils.isBlank(subValue)) {
      return "";
    }
    if (isCascadingSelect()) {
      final Map<String, Map<String, String>> dependentValues = getDependentOptions();
      for (Map<String, String> valuesMap: dependentValues.values()) {
        if (valuesMap.containsKey(subValue)) {
          final String value = valuesMap.get(subValue);
          return GeneralUtils.xssSafe(GeneralUtils.unnullify(value));
        }
      }
    }
    return "<span class=\"aui-lozenge aui-lozenge-subtle\" title=\"Value not found\">" + GeneralUtils.xssSafe(GeneralUtils.unnullify(subValue)) + "</span>";
  }

  @Override
  public Object getOriginalFieldValue(String fieldValue) {
    // Returns a MultiValueHolder, a CascadingValue or an IdLabelPair, depending on the mode, in
    // the same order of precedence as getType.
    if (isMultiSelect()) {
      return new MultiValueHolder(fieldValue, false);
    }
    if (isCascadingSelect()) {
      return new CascadingValue(fieldValue, getValues(), getDependentOptions());
    }
    return new IdLabelPair(fieldValue, tryToGetLabelForValue(fieldValue, getValues(), isMultiSelect(), this));
  }

  @Override
  public String getType() {
    if (isMultiSelect()) {
      return "wsjiraselect_multi";
    }
    if (isCascadingSelect()) {
      return "wsjiraselect_cascading";
    }
    return "wsjiraselect";
  }

  @Override
  public boolean isMultiSelect() {
    // Multi-select mode is inferred from the loader not adding an empty value.
    return valuesLoader != null && !valuesLoader.shouldAddEmptyValue();
  }

  @Override
  public String getParameterValue(final String parameterName, final Map parameters) {
    // Returns null when the parameters are null or lack the field. In cascading mode a non-blank
    // "<name>_sub" value is appended, so "a" with a sub value of "b" gives "a->b".
    if (parameters != null) {
      final ValuesHolder valuesHolder = ValuesHolder.create(parameters);
      if (valuesHolder.containsKeyFor(parameterName)) {
        if (isMultiSelect()) {
          // Multi-select submissions are expected to arrive as String[] and are converted to the
          // storage form against the current values.
          return MultiValueSupportRegEntryDef.toStorage(((String[]) parameters.get(parameterName)), null, getValues());
        }
        String subValue = "";
        if (isCascadingSelect()) {
          subValue = valuesHolder.getValue(parameterName + "_sub");
        }
        return valuesHolder.getValue(parameterName) + (StringUtils.isNotBlank(subValue) ? "->" + subValue : "");
      }
    }
    return null;
  }

  public boolean isCascadingSelect() {
    return valuesLoader != null && valuesLoader instanceof RegEntryDef.JiraSelectFieldLoader && ((RegEntryDef.JiraSelectFieldLoader) valuesLoader).hasSubValues();
  }

  private String renderDependentValuesSelect(final String fieldValue) {

    if (!isCascadingSelect()) {
      return "";
    }

    // The sub-select is hidden while the field has no value.
    boolean hidden = StringUtils.isBlank(fieldValue);

    final Map<String, Map<String, String>> dependentValues = getDependentOptions();
    // The "_sub" suffix in the name matches the parameter that getParameterValue reads.
    return "<br/><select " + (hidden ? "style=\"display:none;\"" : "") + " cf-field=\"" + name + "_sub\" title=\"" + getLabelHtmlSafe() + "\" type=\"select\" class=\"select cf_select2 cf_field \" name=\"" + name + "_sub\" id=\"i_" + name + "_sub\">" +
            renderDependentValuesSelectOptions(dependentValues, new CascadingValue(fieldValue, getValues(), getDependentOptions()).getChildId()) +
            "</select>";
  }

  /**
   * Loaders of any other type yield no dependent options.
   */
  private Map<String, Map<String, String>> getDependentOptions() {
    if (valuesLoader instanceof RegEntryDef.JiraSelectFieldLoader) {
      return ((RegEntryDef.JiraSelectFieldLoader) valuesLoader).getSubValues();
    }
    return Collections.emptyMap();
  }

  private String renderDependentValuesSelectOptions(final Map<String, Map<String, String>> dependentValues, String selectedValue) {
    StringBuilder sb = new StringBuilder();
    // After a leading empty option, each child option records its parent id in data-ref. Every
    // child is hidden except the one currently selected.
    sb.append("<option ").append(" value=\"\">").append("</option>");
    for (Map.Entry<String, Map<String, String>> entry: dependentValues.entrySet()) {
      String id = entry.getKey();
      final Map<String, String> values = entry.getValue();
      for (Map.Entry<String, String> val: values.entrySet()) {
        sb.append("<option ").append(
                StringUtils.isNotBlank(selectedValue) && selectedValue.equals(val.getKey())  ? " selected=\"selected\" " : " style=\"display:none;\"" ).append(
                " data-ref=\"").append(GeneralUtils.xssSafe(id)).append("\"").
                append(" value=\"").append(GeneralUtils.escapeXml(val.getKey())).append("\">").append(GeneralUtils.escapeXml(val.getValue())).append("</option>");
      }
    }
    return sb.toString();
  }

  @Override
  public String getValueForExport(String value) {
    // Cascading values use CascadingValue's export form, and the other modes defer to the parent.
    if (isCascadingSelect()) {
      return new CascadingValue(value, getValues(), getDependentOptions()).toExportValue();
    }
    return super.getValueForExport(value);
  }

  public String getWrappingTagName() {
    return isCascadingSelect() ? "div" : wrappingTagName;
  }

  private void renderOptions(final String value, final List<MultiValueRow> vals, final StringBuilder sb) {
    // Rows found in the current values are shown with their current labels. Only if none is found
    // are all rows shown from their stored labels as not found. For example, with rows x and y
    // where only x is known, only x is shown. No rows at all means the raw value is escaped and
    // shown.
    if (!vals.isEmpty()) {
      boolean found = false;
      for (MultiValueRow val : vals) {
        if (getValues().containsKey(val.getValue())) {
          sb.append(asValue(val));
          found = true;
        }
      }
      if (!found) {
        for (MultiValueRow val : vals) {
          sb.append(asMissingValue(val));
        }
      }
    } else {
      sb.append(GeneralUtils.escapeXml(value));
    }
  }

  protected String asValue(final MultiValueRow val) {
    // The label is taken from the current values map and trimmed, and the id is built from the
    // field name and the row value.
    return "<span id=\"" + name + "-label-" + GeneralUtils.escapeXml(val.getValue()) + "\" class=\"aui-label\">" + GeneralUtils.escapeXml(StringUtils.trimToEmpty(getValues().get(val.getValue()))) + "</span>";
  }

  protected String asMissingValue(final MultiValueRow val) {
    // The label comes from the row's stored "label" attribute and is wrapped with the not-found
    // marker.
    return "<span id=\"" + name + "-label-" + GeneralUtils.escapeXml(val.getValue()) + "\" class=\"aui-label\">" + SelectRegEntryDef.wrapAsNotFound(GeneralUtils.escapeXml(StringUtils.trimToEmpty(val.attributeValue("label")))) + "</span>";
  }

  @Override
  public boolean requiresInitialization() {
    // Only multi-select and cascading modes require initialization.
    return isMultiSelect() || isCascadingSelect();
  }

  @Override
  public String getWsServiceUrl() {
    // Returns whatever setServiceUrl last stored, or null if it was never set.
    return serviceUrl;
  }

  public void setServiceUrl(final String serviceUrl) {
    this.serviceUrl = serviceUrl;
  }

}

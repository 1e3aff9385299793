/*
 * Defines a multi-valued select field with two renderings, chosen by useRemoteLoading. Without it,
 * the field is a select2-backed <select multiple> filled from the static option map. With it, the
 * field is a text input whose data-smart attributes point at a referenced form and whose
 * existing-data lists the current selections as JSON. The same flag controls how storage is
 * parsed, which option map getValuesRemoteLoadingAware, getValuesCopy and getParameterValue use,
 * and what shouldExtractValues reports. Read-only output labels each stored value, falling back to
 * the row's own label when no value matches.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.model.MultiValueHolder;
import com.calnetor.confluence.plugins.confiforms.model.MultiValueRow;
import com.calnetor.confluence.plugins.confiforms.model.RegEntryValueReference;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MultiSelectRegEntryDef extends CheckboxGroupRegEntryDef implements Select2BasedDef
{

  /**
   * Read directly by rendering and parsing, so it must be set before either runs.
   * createMultiSelect copies it from the source.
   */
  private boolean useRemoteLoading = false;
  private String filter;

  public MultiSelectRegEntryDef(String name, String title, String description, String placeHolder, boolean required, String css,
                                String validation, String validationMessage, boolean strictValidation, Restrictions restrictions)
  {
    super(name, title, description, placeHolder, required, css, validation, validationMessage, strictValidation, restrictions);
  }

  /**
   * Puts an empty option first so it leads the LinkedHashMap order. If the source also has a ""
   * key, its label overwrites the empty one, but the entry stays first.
   */
  public static MultiValueSupportRegEntryDef createMultiSelect(
          RegEntryDef regEntryDef,
          UserServiceContext userServiceContext)
  {
    MultiSelectRegEntryDef def = new MultiSelectRegEntryDef(regEntryDef.getName(),
            regEntryDef.getTitle(),
            regEntryDef.getDescription(),
            regEntryDef.getPlaceholder(),
            regEntryDef.isRequired(),
            regEntryDef.getCss(),
            regEntryDef.getValidation(),
            regEntryDef.getValidationMessage(),
            regEntryDef.isStrictValidation(),
            regEntryDef.restrictions);

    Map<String, String> vals = new LinkedHashMap<String, String>();
    vals.put("", "");
    if (regEntryDef.getValues() != null)
    {
      vals.putAll(regEntryDef.getValues());
    }
    def.setValuesFrom(vals);
    def.setSmartDefRef(regEntryDef.getSmartDefRef(), userServiceContext);
    def.setDbDef(regEntryDef.getDbDef());
    def.setWsDef(regEntryDef.getWsDef());
    def.setUseRemoteLoading(regEntryDef.isUseRemoteLoading());
    return def;
  }

  @Override
  protected String asHtml(String value)
  {
    // Both branches parse storage with the same flag, so they work from identical rows.
    MultiValueRow[] vals = MultiValueHolder.fromStorage(value, useRemoteLoading);
    if (useRemoteLoading)
    {
      return "<input "
              + getRemoteOptions(getSmartDefRef(), filter)
              + " class=\"select cf_select2 " + getCSSClasses(css) + "\" "
              + getCssAsStyle(css)
              + " type=\"text\" name=\"" + name + "\" id=\"i_" + name + "\""
              + " existing-data=\"" + GeneralUtils.escapeXml(prepareExistingDataToSet(vals)) + "\""
              + "/>";
    }
    else
    {
      return "<select "
              + getCssAsStyle(css)
              + " class=\"select cf_select2 chk_group " + getCSSClasses(css) + "\""
              + " name=\"" + name + "\" id=\"i_" + name + "\" multiple>"
              + getOptions(vals) + "</select>";
    }
  }

  /**
   * Resolves each row through getOptionValueById and turns every entry of the returned map into
   * one {"id","text"} object. Rows that resolve to null are skipped, so the array can hold fewer
   * or more items than there are rows.
   */
  public String prepareExistingDataToSet(MultiValueRow[] vals)
  {
    JSONArray results = new JSONArray();
    for (MultiValueRow val : vals)
    {
      Map<String, String> entry = getOptionValueById(getName(), getSmartDefRef(), userServiceContext, val.getValue());
      if (entry != null)
      {
        for (Map.Entry<String, String> ev : entry.entrySet())
        {
          results.put(new JSONObject().put("id", ev.getKey()).put("text", ev.getValue()));
        }
      }
    }
    return results.toString();
  }

  /**
   * Splits "a, b" into trimmed "a" and "b" and looks up each one. A blank string gives "[]".
   */
  public String prepareExistingDataToSet(String values)
  {
    JSONArray results = new JSONArray();
    if (StringUtils.isNotBlank(values))
    {
      String[] vals = GeneralUtils.splitWithTrim(values, ",");
      for (String val : vals)
      {
        Map<String, String> entry = getOptionValueById(getName(), getSmartDefRef(), userServiceContext, val);
        if (entry != null)
        {
          for (Map.Entry<String, String> ev : entry.entrySet())
          {
            results.put(new JSONObject().put("id", ev.getKey()).put("text", ev.getValue()));
          }
        }
      }
    }
    return results.toString();
  }

  /**
   * A null reference yields "", which leaves the input with no data-smart attributes. The filter
   * attribute appears only when the filter is non-blank.
   */
  public static String getRemoteOptions(RegEntryValueReference smartDefRef, String filter)
  {
    if (smartDefRef == null)
    {
      return "";
    }
    return " data-smart-page-id=\"" + smartDefRef.getPageId() + "\" "
            + (StringUtils.isBlank(filter) ? "" : " data-smart-filter=\"" + GeneralUtils.xssSafe(filter) + "\" ")
            + "data-smart-form-name=\"" + GeneralUtils.xssSafe(smartDefRef.getFormName()) + "\" "
            + "data-smart-field-name=\"" + GeneralUtils.xssSafe(smartDefRef.getFieldName()) + "\" "
            + "data-smart-label-name=\"" + GeneralUtils.xssSafe(smartDefRef.getLabelFieldName()) + "\" "
            + "data-smart-ref-to-value=\"" + GeneralUtils.xssSafe(smartDefRef.isRefToValue()) + "\" "
            + "data-smart-sort-type=\"" + GeneralUtils.xssSafe(smartDefRef.getSortType()) + "\" ";
  }

  /**
   * Under remote loading with a smart definition, the looked-up entries for the stored rows are
   * added so the current selections appear as options. This touches only the fresh map that
   * getValuesRemoteLoadingAware returns in that mode. Entries are then sorted by sort and marked
   * selected when valueSet finds the key among the rows.
   */
  public String getOptions(MultiValueRow[] vals)
  {
    StringBuilder sb = new StringBuilder();
    Map<String, String> values = getValuesRemoteLoadingAware();

    if (useRemoteLoading && isSmartDef() && vals != null)
    {
      for (MultiValueRow val : vals)
      {
        Map<String, String> entry = getOptionValueById(getName(), getSmartDefRef(), userServiceContext, val.getValue());
        if (entry != null)
        {
          values.putAll(entry);
        }
      }
    }

    List<Map.Entry<String, String>> entries = SelectRegEntryDef.getSortedEntries(values, sort);

    for (Map.Entry<String, String> idAndValue : entries)
    {
      sb.append("<option ")
              .append(valueSet(idAndValue.getKey(), vals) ? " selected=\"selected\" " : "")
              .append(" value=\"").append(GeneralUtils.escapeXml(idAndValue.getKey())).append("\">")
              .append(GeneralUtils.escapeXml(idAndValue.getValue()))
              .append("</option>");
    }
    return sb.toString();
  }

  /**
   * With remote loading this returns a new empty map that callers may fill. Otherwise it returns
   * the superclass's own map.
   */
  public Map<String, String> getValuesRemoteLoadingAware()
  {
    if (useRemoteLoading)
    {
      return new HashMap<String, String>();
    }
    return super.getValues();
  }

  @Override
  public String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip)
  {
    if (StringUtils.isNotBlank(value))
    {
      List<MultiValueRow> vals = Arrays.asList(MultiValueHolder.fromStorage(value, useRemoteLoading));

      StringBuilder sb = new StringBuilder();
      sb.append("<span ").append(appendToCss(getCssAsStyleAndClasses(css), GeneralUtils.escapeXml(name))).append(getTooltip(withDescriptionAsTooltip)).append(">");
      renderOptions(value, vals, sb);
      return sb.append("</span>").toString();
    }
    return "";
  }

  /**
   * If any stored value is an option key, only the matching values are rendered and unmatched ones
   * are omitted. Only when none match are all rows shown as missing. With options {a:"A"}, rows a
   * and x show just "A", while rows x and y both show as not found. With no rows, the escaped raw
   * value is shown.
   */
  private void renderOptions(String value, List<MultiValueRow> vals, StringBuilder sb)
  {
    if (!vals.isEmpty())
    {
      boolean found = false;
      Map<String, String> values = getValues();
      for (MultiValueRow val : vals)
      {
        if (values.containsKey(val.getValue()))
        {
          sb.append(asValue(val));
          found = true;
        }
      }
      if (!found)
      {
        for (MultiValueRow val : vals)
        {
          sb.append(asMissingValue(val));
        }
      }
    }
    else
    {
      sb.append(GeneralUtils.escapeXml(value));
    }
  }

  /**
   * The label is the trimmed option text for the stored value, or empty when the key is absent.
   */
  @Override
  protected String asValue(MultiValueRow val)
  {
    return "<span id=\"" + name + "-label-" + GeneralUtils.escapeXml(val.getValue()) + "\" class=\"aui-label\">"
            + GeneralUtils.escapeXml(StringUtils.trimToEmpty(getValues().get(val.getValue())))
            + "</span>";
  }

  /**
   * Uses the row's own "label" attribute, since the value has no option entry.
   */
  protected String asMissingValue(MultiValueRow val)
  {
    return "<span id=\"" + name + "-label-" + GeneralUtils.escapeXml(val.getValue()) + "\" class=\"aui-label\">"
            + SelectRegEntryDef.wrapAsNotFound(GeneralUtils.escapeXml(StringUtils.trimToEmpty(val.attributeValue("label"))))
            + "</span>";
  }

  @Override
  public String getType()
  {
    return "multi";
  }

  @Override
  public int getHeight()
  {
    return 60;
  }

  @Override
  public boolean requiresInitialization()
  {
    return true;
  }

  public void setUseRemoteLoading(boolean useRemoteLoading)
  {
    this.useRemoteLoading = useRemoteLoading;
  }

  @Override
  public boolean isUseRemoteLoading()
  {
    return useRemoteLoading;
  }

  public void setRemoteFilter(String filter)
  {
    this.filter = filter;
  }

  /**
   * The parameter is cast to String[]. Returns null when the key is absent or isEmptyValues
   * reports the array empty. Otherwise it converts the array with toStorage against the
   * remote-aware map, which is empty under remote loading.
   */
  @Override
  public String getParameterValue(String key, Map parameters)
  {
    if (parameters.containsKey(key) && !isEmptyValues((String[]) parameters.get(key)))
    {
      return toStorage((String[]) parameters.get(key), null, getValuesRemoteLoadingAware());
    }
    else
    {
      return null;
    }
  }

  /**
   * Under remote loading this returns a new empty map, not the static options.
   */
  @Override
  public Map<String, String> getValuesCopy()
  {
    return getValuesRemoteLoadingAware();
  }

  @Override
  public boolean shouldExtractValues()
  {
    return useRemoteLoading;
  }
}

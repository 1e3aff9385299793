/*
 * Renders a multi-label select whose options come from a web service. The output is a text input
 * with the current labels and the parsed stored rows, plus a hidden span of option data. In normal
 * mode the span holds the escaped option list from getValues. In proxy mode it holds a JSON
 * descriptor with the service config id, URL, mapping and sort flag instead, and getType reports
 * the proxy variant.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.model.MultiValueHolder;
import com.calnetor.confluence.plugins.confiforms.model.MultiValueRow;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.util.List;

import org.json.JSONObject;

public class WSDynamicMultiLabelRegEntryDef extends DBDynamicMultiLabelRegEntryDef
{
    /**
     * Sent to the client only inside the proxy descriptor; output in non-proxy mode ignores it.
     */
    private boolean sortByLabel = false;

    public WSDynamicMultiLabelRegEntryDef(String name,
                                          String title,
                                          String description,
                                          String placeholder,
                                          boolean required,
                                          String css,
                                          String validation,
                                          String validationMessage,
                                          boolean strictValidation,
                                          Restrictions restrictions)
    {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    @Override
    public String getType()
    {
        return useAsProxy ? "wsdynamicmultilabel_proxy" : "wsdynamicmultilabel";
    }

    @Override
    protected String asHtml(String value)
    {
        // Null is treated as no selection, so parsing and label extraction receive a string.
        value = value == null ? "" : value;
        MultiValueRow[] vals = MultiValueHolder.fromStorage(value, false);
        List<String> labels = getAsLabels(value);
        String html = "<span id=\"i_" + name + "HolderJSON\" style=\"display:none\">" +
                      (!useAsProxy ?
                              GeneralUtils.escapeXml(getValuesAsString(getValues()), false) :
                              new JSONObject()
                                      .put("type", "ws")
                                      .put("fieldName", name)
                                      .put("configId", getWsDef().getWsConfigId())
                                      .put("q", getWsDef().getServiceUrl())
                                      .put("mapping", getWsMapping().toString())
                                      .put("sortByLabel", sortByLabel)
                                      .toString()) +
                      "</span>";
        // existing-data carries the JSON of the parsed stored rows, while the value attribute
        // lists only the labels. The value strips the brackets from List.toString; for example,
        // [Red, Blue] becomes Red, Blue. An empty label list yields an empty value.
        return " <input " + getCssAsStyle(css) + " type=\"text\" class=\"text large-field cf_confmutlilabel cf_select2 " + getCSSClasses(css) + "\"" +
               " existing-data=\"" + GeneralUtils.escapeXml(prepareExistingDataJSON(vals)) + "\" " +
               " data-target=\"#i_" + name + "\"" +
               (isPlaceholderSet() ? " placeholder=\"" + GeneralUtils.xssSafe(placeholder) + "\" " : "") +
               (isRequired() ? " aria-required=\"true\" required " : "") +
               " autocomplete=\"off\" name=\"" + name + "\"" +
               " id=\"i_" + name + "\" value=\"" + (!labels.isEmpty() ? GeneralUtils.escapeXml(labels.toString().substring(1, labels.toString().length() - 1), false) : "") + "\"/>" +
               "<span class=\"aui-icon cf-field-icon aui-icon-small aui-iconfont-arrows-down\" style=\"float: left;position: absolute;\" title=\"Start typing to see the options...\">Start typing to see the options...</span>" +
               html;
    }

    public void setSortByLabel(boolean sortByLabel)
    {
        this.sortByLabel = sortByLabel;
    }
}

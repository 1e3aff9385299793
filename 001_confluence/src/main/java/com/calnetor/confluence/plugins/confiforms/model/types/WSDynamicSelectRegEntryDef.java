/*
 * Renders a single-choice select backed by a web service. The output is a visible text input
 * showing the label resolved for the stored value, a hidden input holding that value under the
 * field name, and a hidden span of option data. In proxy mode the span holds a JSON descriptor of
 * the service configuration instead of the option list. createCloneWithValues builds a copy with
 * new choices that keeps the proxy, sort, service and user-context settings.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.util.Map;

import org.json.JSONObject;

public class WSDynamicSelectRegEntryDef extends DBDynamicSelectRegEntryDef
{
    /**
     * Sent to the client only inside the proxy descriptor.
     */
    private boolean sortByLabel = false;

    public WSDynamicSelectRegEntryDef(String name,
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
    protected String asHtml(String value)
    {
        // Null is treated as no selection, so the label lookup and the hidden input receive an
        // empty string.
        value = value == null ? "" : value;
        Map<String, String> values = getValues();
        // In non-proxy mode the span holds the values JSON, which keeps "<" escaped.
        String html = "<span id=\"i_" + name + "HolderJSON\" style=\"display:none\">" +
                      (!useAsProxy ?
                              getValuesAsString(values) :
                              new JSONObject()
                                      .put("type", "ws")
                                      .put("fieldName", name)
                                      .put("configId", getWsDef().getWsConfigId())
                                      .put("q", getWsDef().getServiceUrl())
                                      .put("mapping", getWsMapping().toString())
                                      .put("sortByLabel", sortByLabel)
                                      .toString()) +
                      "</span>";
        // The visible input posts as name plus Label, and the hidden input posts under the field's
        // own name. The value saved for the field is therefore the hidden value, not the label
        // that getLabel resolves from the choices.
        return " <input " + getCssAsStyle(css) + " type=\"text\" class=\"text large-field cf_wsdynamicselect " + getCSSClasses(css) + "\"" +
               " data-target=\"#i_" + name + "\"" +
               (isPlaceholderSet() ? " placeholder=\"" + GeneralUtils.xssSafe(placeholder) + "\" " : "") +
               (isRequired() ? " aria-required=\"true\" required " : "") +
               " name=\"" + name + "Label\"" +
               " id=\"i_" + name + "\" value=\"" + GeneralUtils.escapeXml(getLabel(value, values), false) + "\"/>" +
               "<input type=\"hidden\" name=\"" + name + "\"" +
               " data-internal-field-id=\"i_" + name +
               "\" id=\"i_" + name + "_id\" value=\"" + GeneralUtils.escapeXml(value, false) + "\"/>" +
               "<span class=\"aui-icon cf-field-icon aui-icon-small aui-iconfont-arrows-down\" style=\"float: left;position: absolute;\" title=\"Start typing to see the options...\">Start typing to see the options...</span>" +
               html;
    }

    @Override
    public String getType()
    {
        return useAsProxy ? "wsdynamicselect_proxy" : "wsdynamicselect";
    }

    @Override
    public SelectRegEntryDef createCloneWithValues(Map<String, String> choices)
    {
        // Settings are copied one by one after construction. Without these copies, a clone built
        // from new choices would lose proxy mode, the sort flag, the service definition and the
        // user context.
        WSDynamicSelectRegEntryDef selectRegEntryDef = new WSDynamicSelectRegEntryDef(name, title, description, placeholder,
                required, css, validation, validationMessage, strictValidation, restrictions);
        selectRegEntryDef.setValuesFrom(choices);
        selectRegEntryDef.userServiceContext = userServiceContext;
        selectRegEntryDef.useAsProxy = useAsProxy;
        selectRegEntryDef.sortByLabel = sortByLabel;
        selectRegEntryDef.setWsDef(getWsDef());
        return selectRegEntryDef;
    }

    public void setSortByLabel(boolean sortByLabel)
    {
        this.sortByLabel = sortByLabel;
    }
}

/*
 * Renders a message panel section whose body is HTML passed through GeneralUtils.xssOWASPSafe and
 * then wrapped by renderPanel in a block span. The panel style comes from the type given to
 * setType and falls back to "info"; the type "simple" drops the message styling. asReadOnlyHtml
 * uses the inherited value field when the given value is blank. isSection and isHtml both return
 * true.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import org.apache.commons.lang.StringUtils;

public class InfoPanelRegEntryDef extends ReadOnlyRegEntryDef {

    public static final String DEFAULT_PANEL_TYPE = "info";
    /**
     * Panel style, separate from getType, which always returns "infopanel"; a blank style means
     * DEFAULT_PANEL_TYPE.
     */
    private String type;

    public InfoPanelRegEntryDef(String name,
                                String title,
                                String description,
                                String placeholder,
                                boolean required,
                                String css,
                                String validation,
                                String validationMessage,
                                boolean strictValidation,
                                Restrictions restrictions) {
        super(name,
                title,
                description,
                placeholder,
                required,
                css,
                validation,
                validationMessage,
                strictValidation,
                restrictions);
    }

    protected String asHtml(String value) {
        // A blank value still yields a visible panel holding a non-breaking space. asReadOnlyHtml
        // instead returns an empty string when both values are blank.
        String html = "<span data-type=\"info-panel\" " + getCssAsStyle(css) + " id=\"i_" + name + "\" name=\"" + name + "\""
                + " style=\"border:0px\">"
                + (StringUtils.isBlank(value) ? "&nbsp;" : GeneralUtils.xssOWASPSafe(value))
                + "</span>";
        return renderPanel(type, html);
    }

    public String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip) {
        String val = StringUtils.isBlank(value) ? this.value : value;
        return val != null && !val.trim().isEmpty() ? "<span " + getCssAsStyleAndClasses(css) + getTooltip(withDescriptionAsTooltip) + " id=\"i_" + name + "\">" + renderPanel(type, GeneralUtils.xssOWASPSafe(val)) + "</span>" : "";
    }

    /**
     * The parameter shadows the field. For example, type "warning" gives class "aui-message
     * aui-message-warning", and "SIMPLE" in any letter case gives a plain block span.
     */
    private String renderPanel(String type, String message) {
        if (StringUtils.isBlank(type)) {
            type = DEFAULT_PANEL_TYPE;
        }
        if ("simple".equalsIgnoreCase(type)) {
            return "<span style=\"display:block\">" + message + "</span>";
        }
        return "<span style=\"display:block\" class=\"aui-message aui-message-"+type+"\">"
                        +message
                +"</span>";
    }

    @Override
    public boolean isHtml() {
        return true;
    }

    @Override
    public String getType() {
        return "infopanel";
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public int getHeight() {
        return 40;
    }

    @Override
    public boolean isSection() {
        return true;
    }
}

/*
 * Defines a form field that renders as a clickable button rather than an input. Its HTML ignores
 * the stored value and carries the configured action values in a data attribute. The field reports
 * itself as invisible, never required and not filterable, and it has an empty title so layouts
 * skip its label.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import org.apache.commons.lang.StringUtils;

public class ActionButtonRegEntryDef extends TextRegEntryDef implements ActionButtonDef {
    private String buttonCaptionText;
    private String afterSubmitMessage;
    /**
     * Escaped into the button's data-action-values attribute by renderButton.
     */
    private String actionValues;

    public ActionButtonRegEntryDef(String name, String title, String description, String placeholder,
                                   boolean required, String css, String validation,
                                   String validationMessage, boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    /**
     * Uses the definition's own CSS, whereas the read-only variant uses the CSS passed in; both
     * disable the button when the field is read-only.
     */
    @Override
    protected String asHtml(String value) {
        return renderButton(this.css, isReadOnly());
    }

    @Override
    public String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip) {
        return renderButton(css, isReadOnly());
    }

    /**
     * The caption falls back to the field title when no caption text is set, and it is passed
     * through the OWASP escaping helper. The element id is "i_" + name + "_btn", so a field named
     * approve gets id i_approve_btn.
     */
    private String renderButton(String css, boolean disabled) {
        return  "<button " + getCssAsStyle(css) + " class=\"aui-button confiforms-action-button " + getCSSClasses(css) + "\"" +
                (disabled ? " disabled=\"disabled\"" : "")+
                " type=\"button\" name=\"" + name + "\" id=\"i_" + name + "_btn\" data-action-values=\"" + GeneralUtils.escapeXml(actionValues) +"\">" +
                GeneralUtils.xssOWASPSafe(StringUtils.isEmpty(buttonCaptionText) ? this.title : buttonCaptionText) + "</button>";
    }

    public void setButtonCaptionText(String buttonCaptionText) {
        this.buttonCaptionText = buttonCaptionText;
    }

    public void setActionValues(String actionValues) {
        this.actionValues = actionValues;
    }

    public String getType() {
        return "action_button";
    }

    @Override
    public boolean isVisible() {
        return false;
    }

    @Override
    public boolean isRequired() {
        return false;
    }

    public String getAfterSubmitMessage() {
        return afterSubmitMessage;
    }

    public void setAfterSubmitMessage(String afterSubmitMessage) {
        this.afterSubmitMessage = afterSubmitMessage;
    }

    @Override
    public boolean isFilterable() {
        return false;
    }

    @Override
    public String getTitleHtml() {
        return "";
    }

    public String getActionValues() {
        return actionValues;
    }
}

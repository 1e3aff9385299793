/*
 * Defines an enroll field built on the user field. In read-only display it shows the stored user
 * when a value is present, and otherwise a quick-enroll button; it renders an empty title.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import org.apache.commons.lang.StringUtils;

public class EnrollRegEntryDef extends UserRegEntryDef {

    public EnrollRegEntryDef(final String name, final String title, final String description, final String placeholder,
                             final boolean required, final String css, final String validation, final String validationMessage,
                             final boolean strictValidation, final Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation,
                restrictions);
    }

    @Override
    public String asReadOnlyHtml(String value, String css, final boolean withDescriptionAsTooltip) {
        if (StringUtils.isNotBlank(value)) {
            // A non-blank value is looked up as a user name or user key and rendered with the
            // read-only user template.
            return getROTemplate(storageManager.lookupUserByUserNameOrUserKey(value, true), css);
        } else {
            // For a blank value, the button caption is the custom caption text when it is set and
            // the field title otherwise, and it is escaped before output.
            return "<button class=\"aui-button confiforms-quick-enroll\" type=\"button\" name=\"" + name
                    + "\" id=\"i_" + name + "_btn\">"
                    + GeneralUtils.xssOWASPSafe(StringUtils.isEmpty(this.buttonCaptionText) ? title : this.buttonCaptionText)
                    + "</button>";
        }
    }

    private String buttonCaptionText;
    public void setButtonCaptionText(String buttonCaptionText) {
        this.buttonCaptionText = buttonCaptionText;
    }

    @Override
    public String getType() {
        return "enroll";
    }

    @Override
    public String getTitleHtml() {
        return "";
    }

    @Override
    public boolean requiresInitialization() {
        return true;
    }
}

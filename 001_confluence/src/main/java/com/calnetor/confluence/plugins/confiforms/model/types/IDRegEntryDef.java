/*
 * Renders an identifier value as a read-only span in both modes. asHtml delegates to
 * asReadOnlyHtml with the field's own css and no tooltip, so the form never shows an input for
 * this field.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

public class IDRegEntryDef extends RegEntryDef {

    public IDRegEntryDef(String name,
                         String title,
                         String description,
                         String placeholder,
                         boolean required,
                         String css,
                         String validation,
                         String validationMessage,
                         boolean strictValidation,
                         Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    protected String asHtml(String value) {
        return asReadOnlyHtml(value, css, false);
    }

    public String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip) {
        // A null or whitespace-only value gives an empty string. Escaping runs before newlines
        // become <br/>, so the inserted tags are not escaped; for example "a\nb" becomes
        // "a<br/>b".
        return value != null && value.trim().length() != 0 ? "<span " +
                getCssAsStyleAndClasses(css)
                + getTooltip(withDescriptionAsTooltip) +
                ">" + GeneralUtils.escapeXml(value).replaceAll("\n", "<br/>") + "</span>" : "";
    }

    @Override
    public String getType() {
        return "id";
    }
}

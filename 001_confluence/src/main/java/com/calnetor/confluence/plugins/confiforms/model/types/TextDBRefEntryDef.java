/*
 * Behaves exactly like the object-reference text field it extends, inheriting its input, default
 * value and proxy flag. Only the reported type identifier, rowRef, differs.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

public class TextDBRefEntryDef extends TextObjRefEntryDef {
    public TextDBRefEntryDef(String name, String title, String description, String placeholder, boolean required, String css, String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    @Override
    public String getType() {
        return "rowRef";
    }
}

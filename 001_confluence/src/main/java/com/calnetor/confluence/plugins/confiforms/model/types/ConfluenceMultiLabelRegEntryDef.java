/*
 * Multi-label field definition that keeps all DynamicMultiLabelRegEntryDef behaviour and changes
 * only its reported type, "confluencemultilabel", which ConfiFormFieldRules.getHandler maps to the
 * "change" handler.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

public class ConfluenceMultiLabelRegEntryDef extends DynamicMultiLabelRegEntryDef {

    public ConfluenceMultiLabelRegEntryDef(String name, String title, String description, String placeholder,
                                           boolean required, String css, String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    @Override
    public String getType() {
        return "confluencemultilabel";
    }

}

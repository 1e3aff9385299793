/*
 * Declares a text field of type "ip" that is never shown as an editable input. It reports itself
 * invisible, and asHtml passes the value to the inherited read-only rendering with the field's
 * css. The trackForUnsavedOnly flag is only stored and exposed here, and this class never reads
 * it.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

public class IPAddressTrackingRegEntryDef extends TextRegEntryDef {

    private boolean trackForUnsavedOnly;

    public IPAddressTrackingRegEntryDef(String name,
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
        // Passing false leaves out the description tooltip.
        return asReadOnlyHtml(value, css, false);
    }

    @Override
    public String getType() {
        return "ip";
    }

    @Override
    public boolean isVisible() {
        return false;
    }

    public void setTrackForUnsavedOnly(boolean trackForUnsavedOnly) {
        this.trackForUnsavedOnly = trackForUnsavedOnly;
    }

    public boolean isTrackForUnsavedOnly() {
        return trackForUnsavedOnly;
    }
}

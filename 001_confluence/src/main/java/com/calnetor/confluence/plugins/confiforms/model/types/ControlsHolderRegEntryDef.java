/*
 * Form entry definition that renders a ConfiFormsEntryControlsHolder instead of a normal input. It
 * reports type "holder", empty titles, and read-only output identical to editable output. create
 * builds one with the fixed name "id" and a flag that marks it as an edit control or a standard
 * one.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.model.ConfiFormsEntryControlsHolder;

import org.apache.commons.lang.StringUtils;

public class ControlsHolderRegEntryDef extends RegEntryDef {

    private boolean editControl;

    protected ControlsHolderRegEntryDef(String name, String title, String description, String placeholder, boolean required, String css, String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    /**
     * Stays null until setHolder is called; rendering depends on it.
     */
    private ConfiFormsEntryControlsHolder holder;

    public void setHolder(ConfiFormsEntryControlsHolder holder) {
        this.holder = holder;
    }

    @Override
    public String getType() {
        return "holder";
    }

    @Override
    public String getTitle() {
        return "";
    }

    @Override
    public String getTitleHtml() {
        return "";
    }

    @Override
    protected String asHtml(String value) {
        // Without a holder this renders an empty string, so setHolder must be called before
        // rendering for any output to appear.
        return holder == null ? "" : holder.getHtml(value);
    }

    @Override
    protected String asReadOnlyHtml(String value, String cssStyle, boolean withDescriptionAsTooltip) {
        // Ignores the style and tooltip arguments and renders exactly like the editable form.
        return asHtml(value);
    }

    /**
     * Blank restrictions give Restrictions.NO_RESTRICTIONS, otherwise a new Restrictions with an
     * empty second argument. setEditControl returns this, so the flag is set within the same
     * expression that builds the object.
     */
    public static RegEntryDef create(boolean edit, String label, String css, String restrictions) {
        return new ControlsHolderRegEntryDef("id", label, "",
                "", false, css, "",
                "", false,
                StringUtils.isBlank(restrictions) ? Restrictions.NO_RESTRICTIONS
                        : new Restrictions(restrictions, "")).setEditControl(edit);
    }

    /**
     * true if this holder is an edit control rather than a standard one used in fields
     */
    public boolean isEditControl() {
        return editControl;
    }

    private ControlsHolderRegEntryDef setEditControl(boolean editControl) {
        this.editControl = editControl;
        return this;
    }
}

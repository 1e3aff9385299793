package com.calnetor.confluence.plugins.confiforms.model.types;

import java.util.ArrayList;
import java.util.List;

/**
 * Groups several action buttons under one field name and renders them one after another. create
 * takes the name and CSS from a single button definition and blanks the other settings; the
 * buttons themselves are attached afterwards with add. Like a single button, the group is
 * invisible, not required, not filterable and untitled, and it is never read-only itself.
 */
public class ActionMultiButtonRegEntryDef extends TextRegEntryDef implements ActionButtonDef {

    /**
     * Render order follows insertion order via add; an empty list renders as an empty string.
     */
    private final List<ActionButtonRegEntryDef> actionButtons = new ArrayList<ActionButtonRegEntryDef>();

    public ActionMultiButtonRegEntryDef(String name, String title, String description, String placeholder,
                                        boolean required, String css, String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    /**
     * The source button is not added to the group here; the caller must add it and any others.
     */
    public static ActionMultiButtonRegEntryDef create(ActionButtonRegEntryDef def) {
        return new ActionMultiButtonRegEntryDef(def.getName(), "", "", "", false, def.getCss(), "", "", false, Restrictions.NO_RESTRICTIONS);
    }

    @Override
    protected String asHtml(String value) {
        StringBuilder sb = new StringBuilder();
        for (ActionButtonRegEntryDef buttonRegEntryDef : actionButtons) {
            sb.append(buttonRegEntryDef.asHtml(value));
        }
        return sb.toString();
    }

    /**
     * Each button is rendered with its own CSS rather than the CSS passed in, and without a
     * description tooltip.
     */
    @Override
    public String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip) {
        StringBuilder sb = new StringBuilder();
        for (ActionButtonRegEntryDef buttonRegEntryDef : actionButtons) {
            sb.append(buttonRegEntryDef.asReadOnlyHtml(value, buttonRegEntryDef.css, false));
        }
        return sb.toString();
    }

    public String getType() {
        return "action_button";
    }

    @Override
    public boolean isVisible() {
        return false;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public boolean isRequired() {
        return false;
    }

    @Override
    public boolean isFilterable() {
        return false;
    }

    public void add(ActionButtonRegEntryDef buttonRegEntryDef) {
        actionButtons.add(buttonRegEntryDef);
    }

    /**
     * Returns the live list, so changes through it affect rendering.
     */
    public List<ActionButtonRegEntryDef> getButtons() {
        return actionButtons;
    }

    @Override
    public String getTitleHtml() {
        return "";
    }
}

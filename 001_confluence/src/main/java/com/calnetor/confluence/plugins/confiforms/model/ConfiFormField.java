/*
 * Describes one displayable form field or column, together with its name and display options such
 * as CSS, output format, filter, hide-if-empty and hide-if-matches rules. The name is either a
 * plain field name or a "label:expression" pair split at the first colon, and getName returns only
 * the label part of an expression. Static factories build instances from RegEntryDef lists or from
 * exported name arrays, and createEntryControl builds the special edit and view control columns.
 * Whenever the name or label override changes, the derived key and the complex flag are
 * recomputed. equals and hashCode compare only name, css, outputFormat and hideIfEmpty.
 */
package com.calnetor.confluence.plugins.confiforms.model;

import com.calnetor.confluence.plugins.confiforms.model.types.ActionButtonDef;
import com.calnetor.confluence.plugins.confiforms.model.types.EnrollRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.VotingMultiUserSelectRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.ValueFinder;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ConfiFormField {

    private final String messageToShowWhenEmpty;
    private String name;
    private String labelOverride;

    private String outputFormat;
    private String filter;
    private final String css;
    private boolean hideIfEmpty;

    private final String hideIfMatches;
    private final boolean reverse;

    private boolean complex;
    /**
     * This flag has three states: null marks an ordinary field, TRUE marks an edit control and
     * FALSE marks a view control.
     */
    private final Boolean entryControl;
    private boolean editDisabled = false;
    /**
     * The second constructor stores its compactOrSingleOption argument here, and getCss treats
     * this flag like a view control when it picks a default width.
     */
    private boolean withTooltip = false;

    private final String viewRestrictions;

    public final static String EDIT_CONTROL_NAME = "edit_control";
    public final static String VIEW_CONTROL_NAME = "view_control";
    
    /**
     * This constructor never sets labelOverride and always leaves entryControl null, so the field
     * it builds is never an entry control.
     */
    public ConfiFormField(final String name,
                          final String css,
                          final boolean hideIfEmpty,
                          final String outputFormat,
                          final String filter,
                          String messageToShowWhenEmpty,
                          String viewRestrictions,
                          final String hideIfMatches,
                          final boolean reverse,
                          final boolean withTooltip) {
        this.name = name;
        this.css = css;
        this.hideIfEmpty = hideIfEmpty;
        this.messageToShowWhenEmpty = messageToShowWhenEmpty;
        this.entryControl = null;
        this.outputFormat = outputFormat;
        this.filter = filter;
        this.viewRestrictions = viewRestrictions;
        this.hideIfMatches = hideIfMatches;
        this.reverse = reverse;
        // setKey concatenates name, outputFormat, css, hideIfEmpty and labelOverride, so it must
        // run after those fields are assigned.
        setKey();
        // complex is derived from getName(), so for an expression name such as "Total:a+b" only
        // "Total" is checked.
        this.complex = ValueFinder.isComplexFieldName(getName());
        this.withTooltip = withTooltip;
    }

    public ConfiFormField(final String name,
                          final String css,
                          final String label,
                          final boolean hideIfEmpty,
                          final Boolean entryControl,
                          final String outputFormat,
                          final String filter,
                          final String messageToShowWhenEmpty,
                          String viewRestrictions,
                          final String hideIfMatches,
                          final boolean reverse,
                          final boolean compactOrSingleOption) {
        this.name = name;
        this.css = css;
        this.labelOverride = label;
        this.hideIfEmpty = hideIfEmpty;
        this.messageToShowWhenEmpty = messageToShowWhenEmpty;
        this.entryControl = entryControl;
        this.outputFormat = outputFormat;
        this.filter = filter;
        this.viewRestrictions = viewRestrictions;
        this.hideIfMatches = hideIfMatches;
        this.reverse = reverse;
        setKey();
        this.complex = ValueFinder.isComplexFieldName(getName());
        this.withTooltip = compactOrSingleOption;
    }

    /**
     * Builds a plain field whose options are all null or false.
     */
    public static ConfiFormField create(final String fieldName) {
        return new ConfiFormField(fieldName, null, false, null, null, null, null, null, false, false);
    }

    /**
     * Matching uses the viewer field's root name, the text before the first dot, so a viewer for
     * "address.city" counts as a field for a definition named "address".
     */
    public static boolean hasFieldFor(final List<RegEntryViewer> fields, final RegEntryDef def) {
        if (fields == null || def == null) return false;
        for (final RegEntryViewer viewer : fields) {
            if (viewer.getField() != null && def.getName().equals(viewer.getField().extractRootName())) {
                return true;
            }
        }
        return false;
    }

    public boolean isWithTooltip() {
        return withTooltip;
    }

    public boolean isEditDisabled() {
        return editDisabled;
    }

    public void setEditDisabled(boolean editDisabled) {
        this.editDisabled = editDisabled;
    }

    public String getViewRestrictions() {
        return viewRestrictions;
    }

    /**
     * Null parts are rendered as the text "null". For example, name "a" with every other part null
     * and hideIfEmpty false gives the key "anullnullfalsenull".
     */
    private void setKey() {
        this._key = name + outputFormat + css + hideIfEmpty + labelOverride;
    }

    /**
     * A blank css falls back to a default width. View controls and fields with withTooltip set get
     * 60px, and edit controls get 170px. Because the view and tooltip check comes first, an edit
     * control with withTooltip set gets 60px. Any other blank value is returned as stored.
     */
    public String getCss() {
        if (StringUtils.isBlank(css)) {
            if (isViewControl() || isWithTooltip()) {
                return "min-width:60px;width:60px;text-align: center;";
            } else if (isEditControl()) {
                return "min-width:170px;width:170px;text-align: center;";
            }
        }
        return css;
    }

    public boolean isHideIfEmpty() {
        return hideIfEmpty;
    }

    public String getName() {
        return (isExpression()) ? getLabelFromExpression() : name;
    }

    /**
     * Returns true for both edit and view controls, because only the null state counts as an
     * ordinary field.
     */
    public boolean isEntryControl() {
        return entryControl != null;
    }

    public boolean isEditControl(){
        return isEntryControl() && Boolean.TRUE.equals(entryControl);
    }

    public boolean isViewControl(){
        return isEntryControl() && Boolean.FALSE.equals(entryControl);
    }

    public String getOutputFormat() {
        return outputFormat;
    }

    /**
     * labelOverride, filter, the entry-control flag and the restrictions are ignored, so two
     * fields that differ only in label are equal even though their keys differ.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ConfiFormField that = (ConfiFormField) o;

        return !(hideIfEmpty != that.hideIfEmpty ||
                (css != null ? !css.equals(that.css) : that.css != null) ||
                (outputFormat != null ? !outputFormat.equals(that.outputFormat) : that.outputFormat != null) ||
                (name != null ? !name.equals(that.name) : that.name != null));

    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, so equal fields hash alike.
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (css != null ? css.hashCode() : 0);
        result = 31 * result + (outputFormat != null ? outputFormat.hashCode() : 0);
        result = 31 * result + (hideIfEmpty ? 1 : 0);
        return result;
    }

    public void setLabelOverride(final String label) {
        this.labelOverride = label;
        setKey();
    }

    /**
     * Holds the key built by setKey. Unlike equals, the key includes labelOverride.
     */
    private String _key;
    public String getKey() {
        return _key;
    }

    @Override
    public String toString() {
        return "ConfiFormField{" +
                "name='" + name + '\'' +
                ", outputFormat='" + outputFormat + '\'' +
                ", css='" + css + '\'' +
                ", hideIfEmpty='" + hideIfEmpty + '\'' +
                ", labelOverride='" + labelOverride + '\'' +
                '}';
    }

    public boolean isExpression() {
        return GeneralUtils.isExpression(name);
    }

    /**
     * For an expression this returns the text after the first colon; otherwise it returns the
     * whole name.
     */
    public String getAsExpression() {
        return isExpression() ? getExpression() : getName();
    }

    /**
     * Returns the text before the first colon even when the name is not an expression.
     */
    public String getLabel() {
        return getLabelFromExpression();
    }

    /**
     * Only the first colon splits the name. "Total:a+b" gives "Total", "A:b:c" gives "A", and a
     * name without a colon is returned whole.
     */
    public String getLabelFromExpression() {
        final int pos = name.indexOf(":");
        return pos > -1 ? name.substring(0, pos) : name;
    }

    /**
     * Returns everything after the first colon, so "A:b:c" yields "b:c". A name without a colon is
     * returned unchanged.
     */
    private String getExpression() {
        final int pos = name.indexOf(":");
        return pos > -1 ? name.substring(pos + 1) : name;
    }

    /**
     * Returns the same text as getExpression, so a name containing a colon is split even if it is
     * not an expression.
     */
    public String getNameOnly() {
        return getExpression();
    }

    /**
     * Each exported name becomes an ordinary field with an empty label and empty format, filter
     * and messages.
     */
    public static  List<ConfiFormField> toFields(final String[] fieldsInExport) {
        final List<ConfiFormField> fields = new ArrayList<>();
        for (String field : fieldsInExport) {
            fields.add(new ConfiFormField(field, null, "", false, null, "", "", "", "", "", false, false));
        }
        return fields;
    }

    public static Collection<ConfiFormField> toFields(final List<RegEntryDef> defs) {
        return toFields(defs, false, "", false);
    }

    public static ConfiFormField toField(final RegEntryDef def) {
        // Collections.nCopies(1, def) makes a one-element list, and iterator().next() takes the
        // single field built from it.
        return toFields(Collections.nCopies(1, def), false, "", false).iterator().next();
    }

    public static ConfiFormField toField(final RegEntryDef def, final boolean hideIfEmpty, final String hideIfMatches, final boolean reverse) {
        return toFields(Collections.nCopies(1, def), hideIfEmpty, hideIfMatches, reverse).iterator().next();
    }

    public static Collection<ConfiFormField> toFields(final List<RegEntryDef> defs,
                                                      final boolean hideIfEmpty) {
        return toFields(defs, hideIfEmpty, "",  false);
    }

    public static Collection<ConfiFormField> toFields(final List<RegEntryDef> defs,
                                                      final boolean hideIfEmpty,
                                                      final String hideIfMatches,
                                                      final boolean reverse) {
        final List<ConfiFormField> fields = new ArrayList<>();
        for (final RegEntryDef def : defs) {
            String title = def.getTitle();
            // Action buttons, voting selects and enroll definitions get an empty title, so
            // hasLabelOverride is false for them.
            if (def instanceof ActionButtonDef || def instanceof VotingMultiUserSelectRegEntryDef || def instanceof EnrollRegEntryDef) {
                title = "";
            }
            // Only css and restriction settings are taken from the definition; output format,
            // filter and empty message stay blank.
            fields.add(new ConfiFormField(def.getName(), def.getCss(), title , hideIfEmpty, null, "", "", "", def.getRestrictionsSettings(), hideIfMatches, reverse, false));
        }
        return fields;
    }

    public boolean hasCss() {
        return StringUtils.isNotBlank(css);
    }

    /**
     * The name becomes EDIT_CONTROL_NAME or VIEW_CONTROL_NAME, and editControl is boxed into
     * entryControl so that isEditControl and isViewControl follow it. A null label becomes "".
     */
    public static ConfiFormField createEntryControl(final boolean editControl, final String css, String label,
                                                    String viewRestrictions, final String hideIfMatches, final boolean reverse, final boolean compactOrSingleOption) {
        label = StringUtils.isEmpty(label) ? "" : label;
        return new ConfiFormField(editControl ? EDIT_CONTROL_NAME : VIEW_CONTROL_NAME, css, label, false,
                editControl, "", "", "", viewRestrictions, hideIfMatches, reverse, compactOrSingleOption);
    }

    /**
     * Recomputes the key and the complex flag so that both match the new name.
     */
    public void setName(String name) {
        this.name = name;
        setKey();
        this.complex = ValueFinder.isComplexFieldName(getName());
    }

    /**
     * Returns the text before the first dot, or the whole name when it has no dot.
     */
    public String extractRootName() {
        String fieldName = this.name;
        if (fieldName.indexOf('.') > -1) {
            final int dotpos = fieldName.indexOf('.');
            if (dotpos > -1) {
                return fieldName.substring(0, dotpos);
            }
        }
        return fieldName;
    }

    public String getLabelOverride() {
        return labelOverride;
    }

    public boolean hasLabelOverride() {
        return StringUtils.isNotBlank(labelOverride);
    }

    /**
     * Strips every character that is not an ASCII letter or digit from getName(). For example,
     * "First name (2)" becomes "Firstname2", and a blank name gives "".
     */
    public String getNameFlattened() {
        final String fieldName = getName();
        return StringUtils.isBlank(fieldName) ? "" : fieldName.replaceAll("[^a-zA-Z0-9]", "").trim();
    }

    public String getNameFlattenedAndCleaned() {
        return StringUtils.replace(StringUtils.replace(getNameFlattened(), "(" ,""), ")", "").trim();
    }

    public boolean isSimple() {
        return ! isComplex();
    }

    public boolean isComplex() {
        return complex;
    }

    public String getMessageToShowWhenEmpty() {
        return messageToShowWhenEmpty;
    }

    public boolean hasDefaultValueMessage(){
        return StringUtils.isNotBlank(messageToShowWhenEmpty);
    }

    public String getHideIfMatches() {
        return hideIfMatches;
    }

    public boolean isReverse() {
        return reverse;
    }

    public void setHideIfEmpty(boolean hideIfEmpty) {
        this.hideIfEmpty = hideIfEmpty;
    }

    public String getFilter() {
        return filter;
    }

    /**
     * Returns "" for a blank filter; otherwise returns the filter base64-encoded by MacroUtils.
     */
    public String getFilterEncoded() {
        return StringUtils.isBlank(filter) ? "" :  MacroUtils.base64Encode(filter);
    }

}

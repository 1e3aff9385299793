/*
 * Describes a link from a field to another form's records: page id, form name, field name, whether
 * the stored value is the record id, a sort order and a label field. Page id, form name, field
 * name, refToValue, pageIdOriginal and pageTitle can change through setters, while sort type and
 * label field are fixed. The sort helpers read sortType trimmed and case-insensitively.
 */
package com.calnetor.confluence.plugins.confiforms.model;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

import java.io.Serializable;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;

/**
 * Reference from a field to the values of another form: "[pageId|formName|fieldName|refToValue|sortType|labelFieldName]".
 */
public class RegEntryValueReference implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * One shared instance with empty strings in every text part and refToValue false; its toString
     * is "[|||false||]". Because setters exist, a change made to it is seen by every holder.
     */
    public static final RegEntryValueReference EMPTY = new RegEntryValueReference("", "", "", false, "", "");

    private String pageId;
    private String formName;
    private String fieldName;
    private boolean refToValue;
    private final String sortType;
    private final String labelFieldName;
    /**
     * pageIdOriginal and pageTitle are left out of equals, hashCode and toString, so two
     * references that differ only here are equal.
     */
    private String pageIdOriginal;
    private String pageTitle;

    public RegEntryValueReference(String pageId, String formName, String fieldName, boolean refToValue, String sortType, String labelFieldName) {
        this.pageId = pageId;
        this.formName = formName;
        this.fieldName = fieldName;
        this.refToValue = refToValue;
        this.sortType = sortType;
        this.labelFieldName = labelFieldName;
    }

    /**
     * Reference to the records (by id) of the given form on the page being rendered.
     */
    public static RegEntryValueReference create(String formName, ConversionContext conversionContext) {
        // Without a context or entity the page id is "". The reference points at record ids
        // (refToValue true) with no field, sort or label.
        String pageId = conversionContext == null || conversionContext.getEntity() == null ? "" : String.valueOf(conversionContext.getEntity().getId());
        return new RegEntryValueReference(pageId, formName, "", true, "", "");
    }

    public String getPageId() {
        return pageId;
    }

    public String getFormName() {
        return formName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getLabelFieldName() {
        return labelFieldName;
    }

    public String getSortType() {
        return sortType;
    }

    public boolean isRefToValue() {
        return refToValue;
    }

    public void setRefToValue(boolean refToValue) {
        this.refToValue = refToValue;
    }

    public String getPageIdOriginal() {
        return pageIdOriginal;
    }

    public void setPageIdOriginal(String pageIdOriginal) {
        this.pageIdOriginal = pageIdOriginal;
    }

    public String getPageTitle() {
        return pageTitle;
    }

    public void setPageTitle(String pageTitle) {
        this.pageTitle = pageTitle;
    }

    public boolean hasSortingType() {
        return StringUtils.isNotBlank(sortType);
    }

    public boolean isAscending() {
        // Trimming first makes " asc " ascending. A null sortType trims to null and so is neither
        // ascending nor descending.
        return "ASC".equalsIgnoreCase(StringUtils.trim(sortType));
    }

    public boolean isDescending() {
        return "DESC".equalsIgnoreCase(StringUtils.trim(sortType));
    }

    public boolean isNoSort() {
        // Any sortType other than ASC or DESC, such as blank or "random", counts as no sort.
        // hasSortingType can therefore be true while isNoSort is true too.
        return !isAscending() && !isDescending();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The instanceof check, unlike getClass, lets a subclass instance equal a base instance
        // with the same six values.
        if (!(o instanceof RegEntryValueReference)) {
            return false;
        }
        RegEntryValueReference that = (RegEntryValueReference) o;
        return refToValue == that.refToValue && Objects.equals(pageId, that.pageId) && Objects.equals(formName, that.formName)
                && Objects.equals(fieldName, that.fieldName) && Objects.equals(sortType, that.sortType) && Objects.equals(labelFieldName, that.labelFieldName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(pageId, formName, fieldName, refToValue, sortType, labelFieldName);
    }

    @Override
    public String toString() {
        // Null sort and label print as "", but null page, form or field names print as "null". For
        // example, page 12, form "f", field "a", true, null, null gives "[12|f|a|true||]".
        return "[" + pageId + "|" + formName + "|" + fieldName + "|" + refToValue + "|" + StringUtils.defaultString(sortType) + "|" + StringUtils.defaultString(labelFieldName) + "]";
    }
}

/*
 * Combines several field references into one, starting from the reference it was built from. The
 * constructor puts the object itself first into an insertion-ordered set, and
 * addRegEntryValueReference appends more references. getMultiRefs hands that set out. has reports
 * whether any reference in the set points to the same form on the same page.
 */
package com.calnetor.confluence.plugins.confiforms.model;

import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.util.LinkedHashSet;
import java.util.Set;

public class RegEntryValueMultiReference extends RegEntryValueReference
{
    /**
     * Keeps insertion order, so the reference built by the constructor always comes first.
     */
    private final Set<RegEntryValueReference> multiRefs = new LinkedHashSet<>();

    private RegEntryValueMultiReference(String pageId, String formName, String fieldName, boolean refToValue, String sortType, String labelFieldName)
    {
        super(pageId, formName, fieldName, refToValue, sortType, labelFieldName);
        // Adding itself means getMultiRefs always holds at least one element, even if nothing else
        // is added.
        multiRefs.add(this);
    }

    /**
     * Copies the page id, form, field, ref-to-value flag, sort type and label field from smartRef,
     * which must not be null.
     */
    public RegEntryValueMultiReference(RegEntryValueReference smartRef)
    {
        this(smartRef.getPageId(), smartRef.getFormName(), smartRef.getFieldName(), smartRef.isRefToValue(), smartRef.getSortType(), smartRef.getLabelFieldName());
    }
    
    public void addRegEntryValueReference(RegEntryValueReference regEntryValueReference)
    {
        multiRefs.add(regEntryValueReference);
    }

    public Set<RegEntryValueReference> getMultiRefs()
    {
        // Returns the live set, so changes made by the caller change this object.
        return multiRefs;
    }

    /**
     * Compares only form name and page id, after GeneralUtils.unnullify on both sides, and ignores
     * the field name. A null argument gives false.
     */
    public boolean has(RegEntryValueReference smartDefRefToAdd)
    {
        if (smartDefRefToAdd != null) {
            for (RegEntryValueReference ref : multiRefs) {
                if (GeneralUtils.unnullify(ref.getFormName()).equals(GeneralUtils.unnullify(smartDefRefToAdd.getFormName())) &&
                        GeneralUtils.unnullify(ref.getPageId()).equals(GeneralUtils.unnullify(smartDefRefToAdd.getPageId()))) {
                    return true;
                }
            }
        }
        return false;
    }
}

/*
 * Scans a list of field definitions to tell whether a form has date fields or fields needing
 * initialization; a null or empty list gives false.
 */
package com.calnetor.confluence.plugins.confiforms.util;

import com.calnetor.confluence.plugins.confiforms.model.types.DateRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;

import java.util.List;

public class FormInitHelper {

    public boolean hasDateFields (List<RegEntryDef> fieldDefs) {
        if (fieldDefs != null) {
            for(RegEntryDef def : fieldDefs) {
                if (def instanceof DateRegEntryDef) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasInitFields (List<RegEntryDef> fieldDefs) {
        if (fieldDefs != null) {
            for(RegEntryDef def : fieldDefs) {
                // Context fields don't count even when they require initialization; the first
                // match ends the scan.
                if (def.requiresInitialization() && !def.isContextField() ) {
                    return true;
                }
            }
        }
        return false;
    }

}

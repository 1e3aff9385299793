/*
 * A viewer that carries extra fields besides the one it inherits, so that one button definition
 * can resolve values for several definitions. getFieldFor first scans the added fields in the
 * order they were added and falls back to the parent's lookup when none matches.
 */
package com.calnetor.confluence.plugins.confiforms.model;

import com.calnetor.confluence.plugins.confiforms.model.types.ActionMultiButtonRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.util.ArrayList;
import java.util.List;

public class MultiFieldRegEntryViewer extends RegEntryViewer {

    private final List<ConfiFormField> fields = new ArrayList<>();

    public MultiFieldRegEntryViewer(RegEntryDef def, List<RegEntryDef> defs, ConfiFormField field, UserServiceContext userServiceContext) {
        super(def, defs, field, userServiceContext);
    }

    public static MultiFieldRegEntryViewer create(RegEntryViewer fieldViewer, ActionMultiButtonRegEntryDef buttonRegEntryDef) {
        // Reuses the definitions, field and user context of the existing viewer but makes the
        // button definition this viewer's own.
        return new MultiFieldRegEntryViewer(buttonRegEntryDef, fieldViewer.getDefs(), fieldViewer.getField(), fieldViewer.getUserServiceContext());
    }

    public void addField(ConfiFormField field) {
        fields.add(field);
    }

    @Override
    ConfiFormField getFieldFor(RegEntryDef def) {
        for (ConfiFormField field : fields) {
            // Matches on the field's root name, so the first added field with that root wins and
            // any later duplicates are never returned.
            if (field.extractRootName().equals(def.getName())) {
                return field;
            }
        }
        return super.getFieldFor(def);
    }
}

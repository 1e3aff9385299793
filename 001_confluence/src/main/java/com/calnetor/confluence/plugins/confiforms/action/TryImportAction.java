/*
 * Import variant of the try-save service. Before running the inherited flow, it resets the
 * per-thread rule execution counter and calls tryTranformMultiSelectValues(true). When field
 * definitions are transformed, it swaps file fields for attachment-picker definitions.
 */
package com.calnetor.confluence.plugins.confiforms.action;

import com.calnetor.confluence.plugins.confiforms.model.RuleExecutingCounterThreadLocal;
import com.calnetor.confluence.plugins.confiforms.model.types.FileRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;

import java.util.List;

public class TryImportAction extends TrySaveAction {

    @Override
    public String execute() throws Exception {
        RuleExecutingCounterThreadLocal.reset();
        tryTranformMultiSelectValues(true);
        return super.execute();
    }

    @Override
    protected void transformFieldDefs(List<RegEntryDef> fieldDefs) {
        if (fieldDefs != null) {
            // Definitions are replaced by index with set, so the list keeps its size and order. A
            // FileRegEntryDef whose isFile is false is left as it is.
            for (int i = 0; i < fieldDefs.size(); ++i) {
                RegEntryDef def = fieldDefs.get(i);
                if (def instanceof FileRegEntryDef && def.isFile()) {
                    fieldDefs.set(i, ((FileRegEntryDef) def).toAttachmentPickerDef());
                }
            }
        }
    }

}

/*
 * Tracks an edited copy of a record next to the state it had before editing, so callers can ask
 * whether one field, or any field, differs. create or updateWith copies a RegEntry's identity data
 * and field map, and setPreviousState supplies the baseline that hasChanged compares against.
 * toRegEntry turns the working copy back into a plain RegEntry and drops the baseline.
 */
package com.calnetor.confluence.plugins.confiforms.model;

import com.calnetor.confluence.plugins.confiforms.service.ValueFinder;

import java.util.LinkedHashMap;

import org.apache.commons.lang.StringUtils;

public class WorkingCopyRegEntry extends RegEntry {
    /**
     * Baseline for hasChanged; while it is null, every field with a non-empty current value counts
     * as changed.
     */
    private RegEntry _previousState = null;

    public void setPreviousState(RegEntry previousState) {
        this._previousState = previousState;
    }

    public RegEntry getPreviousState() {
        return _previousState;
    }

    /**
     * A blank name checks every field. Null and "<values/>" both count as empty, so a current
     * "<values/>" against a missing previous value is no change. Any exception during lookup
     * reports no change.
     */
    @Override
    public boolean hasChanged(String property) {
        if (StringUtils.isBlank(property)) {
            return hasAnythingChanged();
        }
        try {
            String prop1 = getFieldValue(property);
            String prop2 = _previousState == null ? null : _previousState.getFieldValue(property);
            if (prop1 == null || "<values/>".equals(prop1)) {
                prop1 = "";
            }
            if (prop2 == null || "<values/>".equals(prop2)) {
                prop2 = "";
            }
            return !prop1.equals(prop2);
        } catch (Exception _ignore) {
            return false;
        }
    }

    /**
     * Only keys in this entry's own map are checked, skipping context variables, and then the
     * standard fields; the first difference found stops the scan.
     */
    private boolean hasAnythingChanged() {
        for (String prop : fields.keySet()) {
            if (ValueFinder.isContextVariable(prop))
                continue;
            if (hasChanged(prop)) {
                return true;
            }
        }
        String[] standardFields = getStandardFields();
        for (String f: standardFields) {
            if (hasChanged(f)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The previous state is carried over only when the source is itself a working copy; from a
     * plain RegEntry the new copy has no baseline.
     */
    public static WorkingCopyRegEntry create(RegEntry entry) {
        WorkingCopyRegEntry regEntry = new WorkingCopyRegEntry();
        regEntry.updateWith(entry);
        if (entry instanceof WorkingCopyRegEntry) {
            regEntry.setPreviousState(((WorkingCopyRegEntry) entry).getPreviousState());
        }
        return regEntry;
    }

    /**
     * The field map is copied into a new insertion-ordered map, so later edits here do not change
     * the source entry's map. The previous state is left as it was.
     */
    public void updateWith(RegEntry entry) {
        this.id = entry.id;
        this.recordId = entry.recordId;
        this.ownedBy = entry.ownedBy;
        this.createdBy = entry.createdBy;
        this.created = entry.created;
        this.fields = new LinkedHashMap<String, String>(entry.fields);
    }

    public RegEntry toRegEntry() {
        RegEntry entry = new RegEntry(id);
        entry.recordId = recordId;
        entry.ownedBy = ownedBy;
        entry.createdBy = createdBy;
        entry.created = created;
        entry.fields = new LinkedHashMap<String, String>(fields);
        return entry;
    }
}

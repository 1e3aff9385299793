/*
 * Groups the change logs made by one user at one timestamp. getHeader produces the same
 * "<when>_<who>" ID that ChangeLogHeader.create parses. Each log can be exported as a CSV line
 * prefixed with date and user, or as a JSON object holding standard and defined field values.
 */
package com.calnetor.confluence.plugins.confiforms.model;

import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.ValueFinder;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class ChangeSet {

    private long when;
    private String who;
    private List<ChangeLog> logs;

    public ChangeSet() {
    }

    /**
     * The single log is wrapped in a new list, while the list constructor and setLogs keep the
     * caller's list reference.
     */
    public ChangeSet(String who, long when, ChangeLog log) {
        this.when = when;
        this.who = who;
        this.logs = new ArrayList<ChangeLog>();
        this.logs.add(log);
    }

    public ChangeSet(String who, long when, List<ChangeLog> logs) {
        this.when = when;
        this.who = who;
        this.logs = logs;
    }

    public long getWhen() {
        return when;
    }

    public String getWho() {
        return who;
    }

    public void setLogs(List<ChangeLog> logs) {
        this.logs = logs;
    }

    public List<ChangeLog> getLogs() {
        return logs;
    }

    public boolean isEmpty() {
        return logs == null || logs.isEmpty();
    }

    public String getHeader() {
        return String.valueOf(when) + '_' + who;
    }

    public String asCSV(List<RegEntryDef> defs, UserServiceContext userServiceContext) {
        StringBuilder sb = new StringBuilder();
        if(getLogs() != null) {
            // The date is formatted once per set; every log line repeats the same date and user
            // ahead of the log's own CSV cells, and each line ends with "\n".
            String formattedDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(this.when));
            for (ChangeLog log : this.logs) {
                sb.append(formattedDate).append(",").append(this.who).append(",").append(log.asCSV(defs, userServiceContext)).append("\n");
            }
        }
        return sb.toString();
    }

    public List<JSONObject> asJSON(List<RegEntryDef> defs, UserServiceContext userServiceContext) {
        List<JSONObject> jsonObjects = new ArrayList<>();
        if(getLogs() != null) {
            for (ChangeLog log : this.logs) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("when", new Date(this.when));
                jsonObject.put("user", this.who);
                jsonObject.put("action", log.getTypeAsLabel());
                if (log.getRegEntry() != null) {
                    RegEntry regEntry = log.getRegEntry();
                    // Standard fields are written first, then defined fields, so a defined field
                    // whose name matches a standard one overwrites it in the JSON object.
                    for(String field : RegEntry.getAllStandardFields()) {
                        String value = regEntry.getFieldValue(field);
                        jsonObject.put(field, value);
                    }
                    for (String field : RegEntryDef.asFieldNames(defs)) {
                        // Falls back to a system definition when the field is not user-defined.
                        // With no definition at all, the entry's own export value is used. Complex
                        // field names go through ValueFinder. Otherwise the definition formats the
                        // resolved field value.
                        RegEntryDef def = RegEntryDef.findDefinition(defs, field);
                        if (def == null) {
                            def = RegEntryDef.fromSystemDefinition(field, userServiceContext);
                        }
                        String value = def == null ?
                                regEntry.getValueForExport(field, defs, userServiceContext) :
                                ValueFinder.isComplexFieldName(field) ?
                                    ValueFinder.lookupFieldValue(regEntry, field, def, defs, userServiceContext, ValueFinder.isFieldWithCollectionOperation(field), true) :
                                    def.getValueForExport(regEntry.getAdvancedFieldValue(field, def, defs, userServiceContext));
                        jsonObject.put(field, value);
                    }
                }
                jsonObjects.add(jsonObject);
            }
        }

        return jsonObjects;
    }
}

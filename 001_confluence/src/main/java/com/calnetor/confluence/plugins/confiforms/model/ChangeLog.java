/*
 * Pairs a record with a create, update or delete type and renders it as a CSV row that begins with
 * the type label.
 */
package com.calnetor.confluence.plugins.confiforms.model;

import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;

public class ChangeLog {
    public enum Type {CREATE, UPDATE,DELETE}
    private RegEntry regEntry;
    private Type type;

    public Type getType() {
        return type;
    }

    public String getTypeAsLabel() {
        // A null type falls through both checks and is labelled "CREATED".
        return isDelete() ? "DELETED" : isUpdate() ? "UPDATED" : "CREATED";
    }

    String asCSV(List<RegEntryDef> defs, UserServiceContext userServiceContext) {
        // Each value is CSV-escaped and nulls become empty cells. For example, values ["a", null]
        // build "a,,", which trims to "a,", giving "UPDATED,a,".
        List<String> strings = regEntry.toCSV(defs, new String[0], userServiceContext);
        StringBuilder sb = new StringBuilder();
        for(String v : strings) {
            sb.append(v == null ? "" : StringEscapeUtils.escapeCsv(v)).append(",");
        }
        return getTypeAsLabel() + "," + removeTrailing(sb.toString());
    }

    /**
     * Removes at most one trailing comma, so an empty final cell produced by a preceding null
     * stays in place.
     */
    private static String removeTrailing(String value) {
        if(value != null && value.endsWith(",")) {
            return value.substring(0, value.length() - 1);
        }
        return value;
    }

    public ChangeLog(RegEntry regEntry, Type type) {
        this.regEntry = regEntry;
        this.type = type;
    }

    public RegEntry getRegEntry() {
        return regEntry;
    }

    public boolean isCreate() {
        return Type.CREATE.equals(type);
    }

    public boolean isUpdate() {
        return Type.UPDATE.equals(type);
    }

    public boolean isDelete() {
        return Type.DELETE.equals(type);
    }

}

/*
 * Renders a field whose choices come from rows returned by an SQL query on a configured database
 * connection, or from preset entries when those are given, as a chain of dependent dropdowns with
 * one per column. asHtml converts the rows to entries and derives column definitions from the
 * first row. It then builds one select per column, with options limited by the stored choice, plus
 * a hidden input carrying the chosen row id and a hidden JSON copy of every row for client-side
 * filtering. The stored value is a row id; loadEntry, the read-only view, export and validation
 * each re-run the query and find the row whose id matches it. Both dbConfigId and SQL must be set,
 * otherwise each of these paths returns an empty result.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.service.db.DBResultRow;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class DBSmartClassifierEntryDef extends RegEntryDef implements SmartClassifierDefType {

    private String SQL;
    private String dbConfigId;
    /**
     * When non-null, these entries replace the query in asHtml only; presetValues turns null into
     * an empty list, so any call switches the query off for rendering, while loadEntry and
     * tryToLoadChosenValue still query.
     */
    private List<RegEntry> presetEntries;

    protected DBSmartClassifierEntryDef(String name, String title, String description, String placeholder, boolean required, String css, String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    @Override
    public String getType() {
        return "dbsmartclass";
    }

    public void setSQL(String SQL) {
        this.SQL = SQL;
    }

    public void setDbConfigId(String dbConfigId) {
        this.dbConfigId = dbConfigId;
    }

    public void presetValues(List<RegEntry> entries) {
        this.presetEntries = entries == null ? new ArrayList<RegEntry>() : entries;
    }

    @Override
    protected String asHtml(String value) {
        // Without a connection id or a query nothing can be listed, so the field renders as empty
        // markup.
        if (StringUtils.isBlank(dbConfigId) || StringUtils.isBlank(SQL))
            return "";

        List<RegEntry> dbEntries = new ArrayList<RegEntry>();
        String[] classifierFieldNames = new String[0];

        // Column names come from the first query row only, with "id" and "entryId" dropped so they
        // get no dropdown; preset entries instead use every field key of the first entry.
        if (presetEntries == null) {
            List<DBResultRow> dbRows = userServiceContext.getStorageManager().queryForRows(dbConfigId, SQL, userServiceContext);
            for (DBResultRow dbRow : dbRows) {
                dbEntries.add(dbRow.asRegEntry());
            }
            classifierFieldNames = extractClassifierNames(dbRows);
        } else {
            dbEntries.addAll(presetEntries);
            if (!dbEntries.isEmpty())
                classifierFieldNames = extractClassifierNames(presetEntries.iterator().next());
        }

        // An empty result yields no markup at all, not even the hidden input, so no value is
        // submitted for this field.
        if (dbEntries.isEmpty())
            return "";

        // Definitions come from the first entry and are used for every row when resolving labels
        // and captions, so all rows are expected to share its columns.
        List<RegEntryDef> defs = RegEntryDef.describeAsTextDefs(dbEntries.iterator().next());

        StringBuilder html = new StringBuilder();

        // This list grows by one column per iteration and the same list is passed to getOptions,
        // so the select for column i is filtered on columns 0 to i.
        List<String> prevClassifierFieldNames = new ArrayList<String>();
        for (int i = 0; i < classifierFieldNames.length; i++) {
            String classifierFieldName = classifierFieldNames[i];
            if (html.length() > 0)
                html.append("<br/>");
            // Every select but the last filters the next column on change, and the last sets the
            // hidden value; for columns country and city, country calls
            // filterClassifierChoices(name,'country','city',form) and city calls
            // setClassifierValue(name,'city',form).
            String nextClassifierFieldName = i + 1 < classifierFieldNames.length ? classifierFieldNames[i + 1] : null;
            prevClassifierFieldNames.add(classifierFieldName);

            // Labels appear only with two or more columns; with no stored value every select after
            // the first, and its label, starts hidden so choices are made top-down.
            html.append(classifierFieldNames.length > 1 ? getLabelFor(classifierFieldName, defs, StringUtils.isBlank(value) && i > 0) : "")
                    .append("<select ").append(getCssAsStyle(css)).append(" data-classifiers=\"").append(GeneralUtils.encodeBase64String(getDependentOfClassifierFieldNames(prevClassifierFieldNames))).append("\"")
                    .append(" style=\"margin-top:5px;").append((StringUtils.isBlank(value) && i > 0) ? "display:none" : "").append("\"")
                    .append(nextClassifierFieldName != null ? " onchange=\"filterClassifierChoices('" + name + "','" + classifierFieldName + "','" + nextClassifierFieldName + "', this.form)\" "
                            : " onchange=\"setClassifierValue('" + name + "','" + classifierFieldName + "', this.form)\" ").append(" class=\"select\" name=\"").append(name).append("_").append(classifierFieldName).append("\" id=\"i_").append(name).append("_").append(classifierFieldName).append("\">")
                    .append(getOptions(dbEntries, classifierFieldName, value, prevClassifierFieldNames, defs))
                    .append("</select> ");
        }
        // This hidden input carries the field's name and the chosen row id; its value is
        // XML-escaped, which is why the lookups also accept the escaped form of an id.
        html.append("<input ").append(getCssAsStyle(css)).append(" data-type=\"smart-classifier\" type=\"hidden\" id=\"i_" + name + "\" data-id=\"i_").append(name).append("Holder\" name=\"").append(name).append("\" title=\"").append(GeneralUtils.escapeXml(title)).append("\"")
                .append((value == null || value.trim().length() == 0) ? "" : (" value=\"" + GeneralUtils.escapeXml(value) + "\"")).append("/>");
        // Every row's column values, captions and id are serialized into this hidden span for
        // client-side filtering.
        html.append("<span id=\"i_").append(name).append("HolderJSON\" style=\"display:none\">").append(GeneralUtils.escapeXml(getDataSetAttribute(dbEntries, classifierFieldNames, defs), true)).append("</span>");
        html.append("<span id=\"i_").append(name).append("_span\" style=\"display:none; color:green\" alt=\"Successfully selected\" title=\"Successfully selected\" class=\"aui-icon cf-field-icon cf-field-icon-classifier aui-icon-small aui-iconfont-success\"></span>");
        html.append("<span id=\"i_").append(name).append("_span_error\" style=\"display:none; color:red\" alt=\"Continue to select options\" title=\"Continue to select options\" class=\"aui-icon cf-field-icon cf-field-icon-classifier aui-icon-small aui-iconfont-error\"></span>");

        return html.toString();
    }

    /**
     * Keeps the key order of the entry's field map and, unlike the row variant, removes no id
     * columns.
     */
    private String[] extractClassifierNames(RegEntry entry) {
        Set<String> names = new LinkedHashSet<String>(entry.getFields().keySet());
        return names.toArray(new String[names.size()]);
    }

    /**
     * LinkedHashSet keeps the first row's column order; an empty row list gives an empty array and
     * therefore no selects.
     */
    private String[] extractClassifierNames(List<DBResultRow> dbRows) {
        Set<String> names = new LinkedHashSet<String>();

        if (!dbRows.isEmpty()) {
            names.addAll(dbRows.iterator().next().keySet());
        }

        names.remove("id");
        names.remove("entryId");

        return names.toArray(new String[names.size()]);
    }

    /**
     * A column without a matching definition gets no label; the label's for attribute points at
     * the select id built in asHtml.
     */
    private String getLabelFor(String classifierFieldName, List<RegEntryDef> defs, boolean hide) {
        RegEntryDef def = RegEntryDef.findDefinition(defs, classifierFieldName);
        if (def == null)
            return "";

        return "<label style=\"width:140px;" + (hide ? "display:none" : "display: block;") + "\" id=\"i_labelfor_" + name + "_" + classifierFieldName + "\" for=\"i_" + name + "_" + classifierFieldName + "\">" + tryAsLink(def.getTitle()) + "</label>";
    }

    /**
     * Produces a JSON array such as [{"name":"country"},{"name":"city"}], which asHtml
     * Base64-encodes into data-classifiers.
     */
    private String getDependentOfClassifierFieldNames(List<String> fieldNames) {
        JSONArray jsonArray = new JSONArray();
        if (!fieldNames.isEmpty()) {
            for (String fieldName : fieldNames) {
                jsonArray.put(new JSONObject().put("name", fieldName));
            }
        }
        return jsonArray.toString();
    }


    /**
     * Each row becomes an object with the raw value under the column name, the display caption
     * under name plus "_caption", and the row id under "id", e.g.
     * {"country":"x","country_caption":"X","id":"7"}.
     */
    private String getDataSetAttribute(List<RegEntry> entries, String[] classifierFieldNames, List<RegEntryDef> defs) {
        if (entries == null || entries.size() == 0)
            return "";

        JSONArray jsonArray = new JSONArray();
        for (RegEntry entry : entries) {
            JSONObject jsonObject = new JSONObject();
            for (String classifierFieldName : classifierFieldNames) {
                jsonObject.put(classifierFieldName, entry.getFieldValue(classifierFieldName));

                RegEntryDef def = RegEntryDef.findDefinition(defs, classifierFieldName);
                // The caption comes from the column definition when one matches; otherwise the
                // entry formats the value itself against the whole definition list.
                String fieldCaption = (def != null) ? def.getValueForExport(entry.getFieldValue(classifierFieldName)) : entry.getValueForExport(classifierFieldName, defs, userServiceContext);
                jsonObject.put(classifierFieldName + "_caption", fieldCaption);
            }
            jsonObject.put("id", entry.getId());
            jsonArray.put(jsonObject);
        }
        return jsonArray.toString();
    }

    /**
     * entryId is the stored value, the chosen row's id; the matching row serves both as the filter
     * for earlier columns and as the source of the value to preselect here. If several rows share
     * that id, the last becomes selectedEntry.
     */
    private String getOptions(List<RegEntry> entries, String fieldName, String entryId, List<String> classifierFieldNames, List<RegEntryDef> defs) {
        StringBuilder sb = new StringBuilder();
        String entryValue = null;
        RegEntry selectedEntry = null;
        if (StringUtils.isNotBlank(entryId)) {
            for (RegEntry entry : entries) {
                if (entry.getId().equals(entryId))
                    selectedEntry = entry;
            }
        }

        // Options keep first-seen row order, and only rows agreeing with the selected row on every
        // earlier column are offered.
        Set<SmartClassifierEntryDef.Dropdown> uniqueValues = new LinkedHashSet<SmartClassifierEntryDef.Dropdown>();
        for (RegEntry entry : entries) {

            String fieldValue = entry.getFieldValue(fieldName);
            RegEntryDef def = RegEntryDef.findDefinition(defs, fieldName);
            String fieldCaption = (def != null) ? def.getValueForExport(fieldValue) : entry.getValueForExport(fieldName, defs, userServiceContext);

            if (StringUtils.isNotBlank(entryId) && entry.getId().equals(entryId))
                entryValue = fieldValue;

            if (matchesTheSelected(entry, fieldName, selectedEntry, classifierFieldNames))
                uniqueValues.add(new SmartClassifierEntryDef.Dropdown(fieldCaption, fieldValue));
        }

        // A leading empty option lets the column stay unselected.
        sb.append("<option></option>");
        for (SmartClassifierEntryDef.Dropdown dd : uniqueValues) {
            sb.append("<option ").append(dd.getValue().equals(entryValue) ? " selected=\"selected\" " : "")
                    .append(" value=\"").append(GeneralUtils.escapeXml(dd.getValue())).append("\">").append(GeneralUtils.escapeXml(dd.getCaption())).append("</option>");
        }
        return sb.toString();
    }

    /**
     * Returns the matched row as a RegEntry, or null when nothing matches.
     */
    public Object getOriginalFieldValue(String value) {
        return loadEntry(value);
    }

    /**
     * Always runs the query, ignoring preset entries, and returns the first row whose id equals
     * value as-is or after XML escaping. Returns null when configuration is missing, value is
     * blank, the query returns no rows or no id matches.
     */
    public RegEntry loadEntry(String value) {
        RegEntry entry;
        if (StringUtils.isBlank(dbConfigId) || StringUtils.isBlank(SQL))
            return null;

        if (StringUtils.isNotBlank(value)) {
            List<DBResultRow> dbRows = userServiceContext.getStorageManager().queryForRows(dbConfigId, SQL, userServiceContext);

            List<RegEntry> dbEntries = new ArrayList<RegEntry>();
            for (DBResultRow dbRow : dbRows) {
                dbEntries.add(dbRow.asRegEntry());
            }

            if (dbEntries.isEmpty())
                return null;

            entry = null;
            for (RegEntry entry_ : dbEntries) {
                if (value.equals(entry_.getId()) || value.equals(GeneralUtils.escapeXml(entry_.getId()))) {
                    entry = entry_;
                    break;
                }

            }
        } else {
            entry = null;
        }
        return entry;
    }

    /**
     * Compares entry with selectedEntry on every listed column except fieldName. With no selected
     * row or a null column value the comparison throws and the row counts as not matching. So
     * without a stored value the first select, whose list holds only itself, gets options, and
     * later selects get only the empty option.
     */
    private boolean matchesTheSelected(RegEntry entry, String fieldName, RegEntry selectedEntry, List<String> classifierFieldNames) {
        boolean matches = true;
        for (String classifierField : classifierFieldNames) {
            if (!classifierField.equals(fieldName)) {
                try {
                    if (!entry.getFieldValue(classifierField).equals(selectedEntry.getFieldValue(classifierField))) {
                        matches = false;
                    }
                } catch (Exception ex) {
                    matches = false;
                }
            }
        }
        return matches;
    }

    /**
     * A blank value renders nothing; otherwise the looked-up caption text is escaped into a span.
     */
    protected String asReadOnlyHtml(String value, String cssStyle, boolean withDescriptionAsTooltip) {
        String toShow = tryToLoadChosenValue(value);
        return (value == null || value.trim().length() == 0) ? "" :
                ("<span " + getCssAsStyleAndClasses(this.css) + getTooltip(withDescriptionAsTooltip) + " id=\"i_sel_" + name + "\">" + GeneralUtils.escapeXml(toShow)
                        + "</span>");
    }

    @Override
    public String getValueForExport(String value) {
        return tryToLoadChosenValue(value);
    }

    /**
     * Returns the chosen row's captions joined by " : ", e.g. "X : Y" for columns country and
     * city. It is empty when configuration is missing, value is blank, there are no rows or no id
     * matches. Any exception is swallowed, leaving whatever captions were appended before it.
     */
    private String tryToLoadChosenValue(String value) {
        if (StringUtils.isBlank(dbConfigId) || StringUtils.isBlank(SQL))
            return "";

        StringBuilder sb = new StringBuilder();
        try {
            if (StringUtils.isNotBlank(value)) {

                List<DBResultRow> dbRows = userServiceContext.getStorageManager().queryForRows(dbConfigId, SQL, userServiceContext);

                List<RegEntry> dbEntries = new ArrayList<RegEntry>();
                for (DBResultRow dbRow : dbRows) {
                    dbEntries.add(dbRow.asRegEntry());
                }

                if (dbEntries.isEmpty())
                    return "";

                RegEntry entry = null;

                List<RegEntryDef> defs = RegEntryDef.describeAsTextDefs(dbEntries.iterator().next());

                for (RegEntry entry_ : dbEntries) {
                    if (value.equals(entry_.getId()) || value.equals(GeneralUtils.escapeXml(entry_.getId()))) {
                        entry = entry_;
                        break;
                    }
                }

                if (entry == null)
                    return "";

                // Columns are taken from the query rows, so id and entryId are left out of the
                // label.
                String[] classifierFieldNames = extractClassifierNames(dbRows);
                for (String classifierFieldName : classifierFieldNames) {
                    if (sb.length() > 0)
                        sb.append(" : ");

                    RegEntryDef def = RegEntryDef.findDefinition(defs, classifierFieldName);
                    String fieldCaption = (def != null) ? def.getValueForExport(entry.getFieldValue(classifierFieldName)) : entry.getValueForExport(classifierFieldName, defs, userServiceContext);
                    sb.append(fieldCaption);
                }
            }

        } catch (Exception ex) {
            // just ignore
        }

        return sb.toString();
    }

    /**
     * Valid when there is no pattern, the pattern is exactly "[unique]", or the pattern with
     * "[unique]" removed matches, case-insensitively and in full, either the stored id or its
     * caption label. The label lookup, with its query, runs before any of these checks.
     */
    public boolean isValid(String value) {
        String labelValue = tryToLoadChosenValue(value);
        return validation == null || "[unique]".equals(validation) ||
                (value != null && Pattern.compile(validation.replace("[unique]", ""), Pattern.CASE_INSENSITIVE)
                        .matcher(value).matches()) ||
                (StringUtils.isNotBlank(labelValue) && Pattern.compile(validation.replace("[unique]", ""), Pattern.CASE_INSENSITIVE)
                        .matcher(labelValue).matches());
    }

    public int getHeight() {
        return 140;
    }
}

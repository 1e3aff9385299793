/*
 * Holds one saved or draft form record: an id, an auto-number, creator and owner usernames, a
 * creation time and an insertion-ordered map of field values keyed by name. Factories build
 * records from key/value maps, JSON objects or preset strings, and all of them route values
 * through the private setFieldValue. That method moves id-like names into the id and ownedBy into
 * the owner list, and stores the rest as fields. Readers resolve a name in order: stored fields,
 * then system properties such as id or created, then type-specific handling of definitions such as
 * formulas, auto-numbers and hidden defaults, delegated to ValueFinder. The CSV helpers build
 * their default column list from the same six standard names plus the definition names, so header
 * and row columns line up.
 */
package com.calnetor.confluence.plugins.confiforms.model;

import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.calnetor.confluence.plugins.confiforms.AbstractConfiFormMacro;
import com.calnetor.confluence.plugins.confiforms.ConfiFormFieldDefinitionMacro;
import com.calnetor.confluence.plugins.confiforms.action.SaveAction;
import com.calnetor.confluence.plugins.confiforms.model.types.AutoRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.FormulaRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.HiddenRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.MultiOwnerRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.MultiUserSelectRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.PasswordRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.SectionRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.TextRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.FieldProperty;
import com.calnetor.confluence.plugins.confiforms.service.ValueFinder;
import com.calnetor.confluence.plugins.confiforms.service.db.WSMapping;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.Parameters;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class RegEntry implements Serializable {
    /**
     * Alias for the id: setFieldValue stores a value given under this name, or under its lowercase
     * form "entryid", as the record id rather than as a field.
     */
    public static final String REGFORM_ENTRY_ID = "entryId";

    public static final String REGENTRY_ID_FOR_TEMPLATE = "REGENTRY_ID_IN_TEMPLATE_TO_REPLACE";

    /**
     * Default SimpleDateFormat pattern, used when no format or a blank one is passed to
     * getDateCreatedFormattedAs.
     */
    public static final String FORMAT = "yyyy-MM-dd HH:mm";

    public static final String ANONYMOUS_USER = "Anonymous";

    /**
     * The SF_ constants read here are declared further down, but they are compile-time constant
     * strings, so they are inlined and this static initializer never sees null. The set holds all
     * six standard names in declaration order.
     */
    private static final Set<String> SYSTEM_FIELDS_SET = new LinkedHashSet<String>(Arrays.asList(getAllStandardFields()));

    /**
     * An empty or whitespace-only id marks the record as unsaved; see isUnsaved.
     */
    protected String id = "";

    /**
     * Working identifier for records that have no id yet. XStream does not write it, so a record
     * read back through XStream does not get it from the stored form.
     */
    @XStreamOmitField
    protected String tempId;

    /**
     * Auto-number of the record; zero means none was assigned, and auto-number fields then read as
     * an empty string.
     */
    protected int recordId;

    /**
     * Comma-separated usernames; readers split on commas, and isOwnedBy trims each part before
     * comparing.
     */
    protected String ownedBy;

    protected String createdBy;

    /**
     * Creation time in epoch milliseconds; zero or less means unknown, and the date getters then
     * return null or an empty string.
     */
    protected long created;

    /**
     * LinkedHashMap keeps insertion order, which getFieldValueByIndex and the JSON and string
     * dumps depend on.
     */
    protected Map<String, String> fields = new LinkedHashMap<String, String>();

    private static final long serialVersionUID = 500L;

    /**
     * Each new record gets a random UUID as tempId, so unsaved records can be told apart before
     * they receive an id.
     */
    public RegEntry() {
        tempId = UUID.randomUUID().toString();
    }

    /**
     * Used by createCopy; the tempId is set to the id, so the copy reports the same value from
     * getTempIdOrId.
     */
    RegEntry(String id) {
        this.id = id;
        this.tempId = id;
    }

    public static RegEntry createRegEntryWithId(String entryId) {
        RegEntry regEntry = new RegEntry();
        // The id is trimmed, so " a1 " and "a1" give the same record id.
        regEntry.setId(GeneralUtils.unnullify(entryId).trim());
        return regEntry;
    }

    /**
     * A null name is ignored by addFieldValue, which leaves the record empty.
     */
    public static RegEntry createFromKeyValue(String name, String value) {
        RegEntry regEntry = new RegEntry();
        regEntry.addFieldValue(name, value);
        return regEntry;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    /**
     * Stores the given map itself, so later changes made by the caller show up in this record.
     */
    public void setFields(Map<String, String> fields) {
        this.fields = fields;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public Map<String, String> getFields() {
        return fields;
    }

    /**
     * Keeps only keys that do not start with an underscore and are purely alphanumeric. For
     * example, "first_name", "tags[0]" and "_index" are dropped, but the underscore-free copy
     * "firstname" written by createFromMap is kept.
     */
    public Map<String, String> getDefinedFields() {
        Map<String, String> definedFields = new LinkedHashMap<String, String>();
        for (Map.Entry<String, String> fieldKV : fields.entrySet()) {
            if (!fieldKV.getKey().startsWith("_") && StringUtils.isAlphanumeric(fieldKV.getKey())) {
                definedFields.put(fieldKV.getKey(), fieldKV.getValue());
            }
        }
        return definedFields;
    }

    /**
     * The four system values are read through getFieldValue, which checks the field map first, so
     * a stored field named "id" would hide the real id here.
     */
    public Map<String, String> getDefinedAndSystemFields() {
        Map<String, String> fields = getDefinedFields();
        String[] systemFields = getSystemFields();
        for (String systemField : systemFields) {
            fields.put(systemField, getFieldValue(systemField));
        }
        return fields;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    /**
     * Null names are skipped; a null value is stored and overwrites an earlier value under the
     * same name.
     */
    public void addFieldValue(String name, String value) {
        if (name != null) {
            fields.put(name, value);
        }
    }

    public boolean isUnsaved() {
        return id == null || id.trim().isEmpty();
    }

    public boolean isSaved() {
        return !isUnsaved();
    }

    public Date getDateCreated() {
        return getCreated() > 0 ? new Date(getCreated()) : null;
    }

    public String getDateCreatedFormatted() {
        return getDateCreatedFormattedAs(FORMAT);
    }

    public String getDateCreatedFormattedAs(String format) {
        // A new formatter is built on each call, so no SimpleDateFormat instance is shared between
        // calls. It formats in the JVM default time zone.
        return getCreated() > 0 ? new SimpleDateFormat(StringUtils.isEmpty(format) ? FORMAT : format).format(getDateCreated()) : "";
    }

    public boolean isCreatedBy(String username) {
        return createdBy != null && createdBy.equals(username);
    }

    /**
     * Matches the username against each comma-separated owner after trimming, so ownedBy "alice,
     * bob" matches "bob".
     */
    public boolean isOwnedBy(String username) {
        if (StringUtils.isNotBlank(username) && ownedBy != null) {
            String[] owners = ownedBy.split(",");
            for (String owner : owners) {
                if(owner.trim().equals(username)) {
                    return true;
                }
            }
        }

        // When no listed owner matches, an unsaved record counts as owned by any non-blank
        // username. A blank username is never an owner.
        return isUnsaved() && StringUtils.isNotBlank(username);
    }

    /**
     * Builds a JSON array text from each non-blank owner's lookup result; a blank or null ownedBy
     * gives "[]".
     */
    public String getOwnedByAsJson() {
        StringBuilder sb = new StringBuilder();
        if (StringUtils.isNotBlank(ownedBy)) {
            String[] usernamesArray = ownedBy.split(",");
            for (String uname : usernamesArray) {
                if (StringUtils.isNotBlank(uname)) {
                    if (sb.length() > 0) {
                        sb.append(",");
                    }
                    sb.append(MultiUserSelectRegEntryDef.userToJSONLookup(uname.trim(), null));
                }
            }
        }

        return "[" + sb + "]";
    }

    public String getOwnedBy() {
        return ownedBy;
    }

    public void setOwnedBy(String ownedBy) {
        this.ownedBy = ownedBy;
    }

    public int getRecordId() {
        return recordId;
    }

    public void setRecordId(int recordId) {
        this.recordId = recordId;
    }

    /**
     * Returns the value of the given field.
     *
     * @return the value of the given field type.
     */
    @HtmlSafe
    public String getFieldValue(String name) {
        // A stored field always wins, even over system names such as id or createdBy.
        if (fields.containsKey(name)) {
            return fields.get(name);
        } else { // used to extract 'function'
            try {
                // "_func" returns itself, and a name recognised by ValueFinder as a _func function
                // gets its extracted parameter back rather than a stored value.
                if (SF_FUNC.equals(name)) {
                    return SF_FUNC;
                }
                if (ValueFinder.isFunctionOf(SF_FUNC, name)) {
                    return ValueFinder.extractFunctionParameter(name, SF_FUNC);
                }

                if (SF_ID.equals(name)) {
                    return id;
                } else if (SF_OWNED_BY.equals(name)) {
                    return ownedBy;
                } else if (SF_CREATED_BY.equals(name)) {
                    return createdBy;
                } else if (SF_CREATED_WHEN.equals(name)) {
                    // The raw "created" value is the millisecond number, so an unset time reads as
                    // "0", while dateCreatedFormatted reads as "".
                    return String.valueOf(created);
                } else if (SF_CREATED_WHEN_FORMATTED.equals(name)) {
                    return getDateCreatedFormatted();
                } else if (SF_RECORD_ID.equals(name)) {
                    return String.valueOf(recordId);
                } else if (SF_META.equals(name)) {
                    return getMeta();
                } else if ("_asJSON".equals(name)) {
                    // "_asJSON" returns the whole record as JSON indented by two spaces.
                    return asJSON().toString(2);
                }
            } catch (Exception e) {
                // ignore
            }
        }

        // Unknown names, and any exception raised during the lookups above, give an empty string
        // rather than null.
        return "";
    }

    /**
     * Read-only view over the live field map: writes through the view fail, but later changes to
     * the record show through it.
     */
    public Map<String, Object> getRaw() {
        return Collections.unmodifiableMap(fields);
    }

    /**
     * Returns null when the list is null or the name blank. Otherwise it returns the first
     * definition, in list order, whose name equals the trimmed name or is followed by a dot in it.
     */
    public static RegEntryDef findRegEntryDef(String name, List<RegEntryDef> fieldDefs) {
        if (fieldDefs != null && StringUtils.isNotBlank(name)) {
            // Lookups against a previous state use the same definitions, so that prefix is removed
            // first: "_previousState.address.city" becomes "address.city".
            if (name.startsWith("_previousState.")) {
                name = name.substring("_previousState.".length());
            }

            final String trimmedName = name.trim();
            for (RegEntryDef def : fieldDefs) {
                if (def == null || def.getName() == null) {
                    continue;
                }

                // The dot check lets nested paths resolve to their root definition, e.g.
                // "address.city" finds the definition named "address", but "addressLine" does not.
                if (def.getName().equals(trimmedName) || trimmedName.startsWith(def.getName() + ".")) {
                    return def;
                }
            }
        }

        return null;
    }

    public static final String SF_ID = "id";

    public static final String SF_FUNC = "_func";

    public static final String SF_META = "meta";

    public static final String SF_RECORD_ID = "recordId";

    public static final String SF_CREATED_BY = "createdBy";

    public static final String SF_OWNED_BY = "ownedBy";

    public static final String SF_CREATED_WHEN = "created";

    public static final String SF_CREATED_WHEN_FORMATTED = "dateCreatedFormatted";

    /**
     * HTML summary with bold labels; a null creator or owner is shown as Anonymous.
     */
    public String getMeta() {
        return "<b>Id:</b> " + getId() + "\n"
                + "<b>Created:</b> " + getDateCreatedFormatted()
                + "<b>Created by:</b> " + (getCreatedBy() == null ? ANONYMOUS_USER :
                GeneralUtils.unnullify(getCreatedBy())) + "\n"
                + "<b>Owned by:</b> " + (getOwnedBy() == null ? ANONYMOUS_USER :
                GeneralUtils.unnullify(getOwnedBy()));
    }

    public String getMetaInlineHtml() {
        return "<b>id:</b> " + getId() + " "
                + "<b>Created on:</b> " + getDateCreatedFormatted()
                + " <b>Created by:</b> "
                + (getCreatedBy() == null ? ANONYMOUS_USER :
                GeneralUtils.unnullify(getCreatedBy()))
                + " <b>Owned by:</b> "
                + (getOwnedBy() == null ? ANONYMOUS_USER
                : GeneralUtils.unnullify(getOwnedBy()));
    }

    public String getMetaInline() {
        return "id:" + getId() + " "
                + "Created on: " + getDateCreatedFormatted()
                + " Created by: "
                + (getCreatedBy() == null ? ANONYMOUS_USER :
                GeneralUtils.unnullify(getCreatedBy()))
                + " Owned by: "
                + (getOwnedBy() == null ? ANONYMOUS_USER
                : GeneralUtils.unnullify(getOwnedBy()));
    }

    /**
     * Besides stored fields, the six standard names count as present, either exactly or in
     * all-lowercase form.
     */
    public boolean hasField(String field) {
        if(fields.containsKey(field)) {
            return true;
        } else if (SYSTEM_FIELDS_SET.contains(field)) {
            return true;
        } else {
            // Only the standard name is lowercased, so "createdby" matches while "CREATEDBY" does
            // not.
            for (String key : SYSTEM_FIELDS_SET) {
                if (key.toLowerCase().equals(field)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * The four system names used by getDefinedAndSystemFields and isSystemReserved; formatted date
     * and recordId are left out.
     */
    public static String[] getSystemFields() {
        return new String[]{SF_ID, SF_CREATED_BY, SF_OWNED_BY, SF_CREATED_WHEN};
    }

    /**
     * The six names that lead the default CSV column list and fill SYSTEM_FIELDS_SET.
     */
    public static String[] getAllStandardFields() {
        return new String[]{SF_ID, SF_CREATED_BY, SF_OWNED_BY, SF_CREATED_WHEN, SF_CREATED_WHEN_FORMATTED, SF_RECORD_ID};
    }

    /**
     * A record with no owner list counts as owned by its creator. An unsaved record with a
     * non-blank creator also passes, through the isOwnedBy fallback.
     */
    public boolean isOwnedByCreator() {
        return ownedBy == null || isOwnedBy(createdBy);
    }

    /**
     * Produces one value per export column, in the same order as asCSVHeader when both get the
     * same fieldsInExport.
     */
    public List<String> toCSV(List<RegEntryDef> defs, String[] fieldsInExport, UserServiceContext userServiceContext) {
        List<String> csvValues = new ArrayList<String>();
        // Without an explicit list, the columns are the six standard names followed by the
        // definition names; the set drops a definition that repeats a standard name.
        if (fieldsInExport == null || fieldsInExport.length == 0) {
            Set<String> header = new LinkedHashSet<String>();
            header.addAll(Arrays.asList(RegEntry.getAllStandardFields()));
            header.addAll(RegEntryDef.asFieldNames(defs));

            fieldsInExport = header.toArray(new String[header.size()]);
        }

        for (String fn : fieldsInExport) {
            String root = ValueFinder.extractRoot(fn);
            // Columns whose root is neither stored nor a standard name give an empty cell.
            // Auto-number columns are still exported, because their value comes from recordId
            // rather than from the map.
            if (!hasField(root) && !(RegEntryDef.findDefinition(defs, root) instanceof AutoRegEntryDef)) {
                csvValues.add("");
            } else {
                // The definition is taken from the form, then from the system definitions, then a
                // plain text definition, so a value is always found through some definition.
                RegEntryDef def = RegEntryDef.findDefinition(defs, root);
                if (def == null) {
                    def = RegEntryDef.fromSystemDefinition(root, userServiceContext);
                }
                if (def == null) {
                    def = TextRegEntryDef.create(root).setUserServiceContext(userServiceContext);
                }

                // Dotted or otherwise complex names are resolved by ValueFinder; simple names go
                // through getAdvancedFieldValue and are then formatted by the definition's export
                // rule.
                String value = ValueFinder.isComplexFieldName(fn) ?
                        ValueFinder.lookupFieldValue(this, fn, def, defs, userServiceContext, ValueFinder.isFieldWithCollectionOperation(fn), true)
                        : def.getValueForExport(getAdvancedFieldValue(fn, def, defs, userServiceContext));

                csvValues.add(value);
            }
        }
        return csvValues;
    }

    /**
     * Looks the value up for use in an expression (forExpression true); getValueForExportView
     * below passes false.
     */
    public String getValueForExport(String fieldName, List<RegEntryDef> defs, UserServiceContext userServiceContext) {
        return getAdvancedFieldValue(fieldName, findRegEntryDef(fieldName, defs), defs, userServiceContext);
    }

    /**
     * Same as getValueForExport, but the value is not looked up for use in an expression.
     */
    public String getValueForExportView(String fieldName, List<RegEntryDef> defs, UserServiceContext userServiceContext) {
        return getAdvancedFieldValue(fieldName, findRegEntryDef(fieldName, defs), defs, userServiceContext, false);
    }

    public static String[] getStandardFields() {
        return new String[]{SF_ID, SF_CREATED_BY, SF_OWNED_BY, SF_CREATED_WHEN};
    }

    @Override
    public String toString() {
        return this.asJSON().toString();
    }

    /**
     * JSON with the standard properties and a nested fields object. org.json drops a key when put
     * with a null value, so a null createdBy or ownedBy is absent.
     */
    public JSONObject asJSON() {
        JSONObject j = new JSONObject();
        j.put("id", getId());
        j.put("createdBy", getCreatedBy());
        j.put("ownedBy", getOwnedBy());
        j.put("created", getCreated());
        j.put("recordId", getRecordId());
        JSONObject fieldsJSON = new JSONObject();
        j.put("fields", fieldsJSON);
        for (Map.Entry<String, String> entry : fields.entrySet()) {
            fieldsJSON.put(entry.getKey(), entry.getValue());
        }

        return j;
    }

    /**
     * Writes each label:value pair back to back with no separator between pairs, followed by all
     * fields in map order.
     */
    public String asString() {
        StringBuilder sb = new StringBuilder();
        sb.append("id:").append(getId());
        sb.append("createdBy:").append(getCreatedBy());
        sb.append("ownedBy:").append(getOwnedBy());
        sb.append("created:").append(getCreated());
        sb.append("recordId:").append(getRecordId());
        for (Map.Entry<String, String> entry : fields.entrySet()) {
            sb.append(entry.getKey()).append(":").append(entry.getValue());
        }

        return sb.toString();
    }

    /**
     * Builds one space-separated line of creator, owners, id, every stored value except password
     * fields, and non-blank auto-number values. For example, creator "ann", no owner, id "x1", and
     * fields name "Bo" and pin (a password field) give "ann  x1  Bo".
     */
    public String expandAsString(List<RegEntryDef> defs, UserServiceContext userServiceContext) {
        // createdBy owner id fields<def>
        StringBuilder asString = new StringBuilder(createdBy == null ? "" : createdBy).append(" ").append(ownedBy == null ? "" : ownedBy).append(" ");
        asString.append(this.id).append(" ");
        if (fields != null && !fields.isEmpty()) {
            asString.append(" ");
            for (Map.Entry<String, String> e : fields.entrySet()) {
                RegEntryDef def = defs == null ? null : RegEntryDef.findDefinition(defs, e.getKey());
                // Values of fields defined as passwords are left out of the text.
                if (def instanceof PasswordRegEntryDef) {
                    continue;
                }

                asString.append(e.getValue()).append(" ");
            }
        }

        // Auto-number values live in recordId rather than the field map, so they are added
        // separately from the definitions.
        if (defs != null) {
            for (RegEntryDef def : defs) {
                if (def instanceof AutoRegEntryDef) {
                    String value = getAdvancedFieldValue(def.getName(), def, defs, userServiceContext);
                    if (StringUtils.isNotBlank(value)) {
                        asString.append(value).append(" ");
                    }
                }
            }
        }

        return asString.toString().trim();
    }

    /**
     * Null becomes an empty cell; other values are CSV-escaped, so a value with a comma or quote
     * is wrapped in quotes.
     */
    private static String appendValue(String value) {
        return value == null ? "" : StringEscapeUtils.escapeCsv(value);
    }

    /**
     * Uses the same default column list as toCSV, or the given names with duplicates removed, and
     * turns each into an escaped label.
     */
    public String[] asCSVHeader(List<RegEntryDef> defs, String[] fieldsInExport, String[] columnHeaders) {
        Set<String> header = new LinkedHashSet<String>();
        if (fieldsInExport == null || fieldsInExport.length == 0) {
            header.addAll(Arrays.asList(RegEntry.getAllStandardFields()));
            header.addAll(RegEntryDef.asFieldNames(defs));
        } else {
            Collections.addAll(header, fieldsInExport);
        }

        String[] headerValues = new String[header.size()];
        int i = 0;
        for (String h : header) {
            // Explicit column headers replace labels by position only. With headers {"Ref"} and
            // columns id and createdBy, the result is "Ref" then the label found for createdBy.
            String value = columnHeaders != null && columnHeaders.length > i ? columnHeaders[i] : findLabel(h, defs);
            headerValues[i++] = appendValue(value);
        }

        return headerValues;
    }

    /**
     * Joins the escaped labels with commas; removeTrailing strips the final comma, so an empty set
     * gives "".
     */
    public static String createCSVHeader(List<RegEntryDef> defs, Set<String> header) {
        StringBuilder h = new StringBuilder();
        for (String value : header) {
            h.append(appendValue(findLabel(value, defs))).append(",");
        }

        return removeTrailing(h.toString());
    }

    /**
     * Tries a definition title first, then a standard field's display name, and finally returns
     * the name unchanged. The list must not be null, as it is iterated directly.
     */
    public static String findLabel(String name, List<RegEntryDef> defs) {
        for (RegEntryDef def : defs) {
            if (def.getName().equals(name)) {
                return def.getTitle();
            }
        }

        Map<String, RegEntryDef.StandardField> standardTypes = RegEntryDef.getStandardTypes();
        RegEntryDef.StandardField standardField = standardTypes.get(name);
        if (standardField != null) {
            return standardField.getName();
        }

        return name;
    }

    /**
     * Removes at most one trailing comma.
     */
    private static String removeTrailing(String value) {
        if (value != null) {
            if (value.endsWith(",")) {
                return value.substring(0, value.length() - 1);
            }
        }

        return value;
    }

    public String getAdvancedFieldValue(String fieldName, RegEntryDef def, List<RegEntryDef> fieldDefs, UserServiceContext userServiceContext) {
        return getAdvancedFieldValue(fieldName, def, fieldDefs, userServiceContext, true);
    }

    /**
     * Main value resolver. Formulas are computed or read from the stored value; simple auto,
     * hidden, section and plain text fields are answered directly; everything else, and every
     * complex name, goes to ValueFinder.lookupFieldValue.
     */
    public String getAdvancedFieldValue(String fieldName, RegEntryDef def, List<RegEntryDef> fieldDefs, UserServiceContext userServiceContext, boolean forExpression) {
        // The definition carries show-as-text state that is cleared at the start of each lookup,
        // so one lookup does not carry it into the next.
        if (def != null) {
            def.resetShowAsText();
        }

        FieldProperty fieldProperty = FieldProperty.create(fieldName);

        // For formulas the stored value of the root field is tried first, converted through the
        // definition.
        if (def instanceof FormulaRegEntryDef) {
            Object calculated = getOriginalFieldValue(fieldProperty.getRootName(), fieldDefs);
            // The formula is evaluated again when nothing is stored or the definition reports that
            // recalculation is needed. Evaluation uses a key built from the definition's key
            // fields and a one-element list holding only this record.
            if(calculated == null || StringUtils.isBlank(calculated.toString()) || ((FormulaRegEntryDef)def).requiresReCalculation(fieldDefs)) {
                Map<String, String> cacheForKeys = new HashMap<String, String>();
                String keyFields = ((FormulaRegEntryDef) def).getKey();
                String expression = ((FormulaRegEntryDef) def).getExpression();
                Collection<ConfiFormField> keys = SaveAction.asConfiFormFields(keyFields);
                String key = AbstractConfiFormMacro.generateEntryKey(keys, this, fieldDefs, userServiceContext, cacheForKeys);
                ConfiLogger.log("Calculating expression " + expression + " for field = " + fieldProperty.getRootName() + " for entry id = " + this.id);
                calculated = AbstractConfiFormMacro.calculateExpression(def,
                        expression,
                        this,
                        key,
                        keys,
                        Collections.nCopies(1, this),
                        fieldDefs,
                        userServiceContext,
                        cacheForKeys);
                // BigDecimal results use plain notation, so 1E+3 is returned as "1000" instead of
                // scientific form.
                calculated = calculated == null ? "" : (calculated instanceof BigDecimal ? ((BigDecimal) calculated).toPlainString() : calculated).toString();
            } else {
                calculated = (calculated instanceof BigDecimal ? ((BigDecimal) calculated).toPlainString() : calculated).toString();
            }

            // For a complex name such as "total.something", the rest of the path after the root is
            // applied to the computed value by ValueFinder.
            if (fieldProperty.isComplex()) {
                return ValueFinder.findFieldValue(this, fieldDefs, calculated, fieldProperty.getRemaining(), def, userServiceContext, ValueFinder.isFieldWithCollectionOperation(fieldName), forExpression);
            }

            return calculated.toString();
        }

        if(!fieldProperty.isComplex()) {
            if (def instanceof AutoRegEntryDef) {
                // Auto-number fields read the record number, with zero giving "".
                return getRecordId() == 0 ? "" : String.valueOf(getRecordId());
            } else if (def instanceof HiddenRegEntryDef) {
                String root = ValueFinder.extractRoot(fieldName);
                String fieldValue = getFieldValue(root);
                // A hidden field with a blank stored value returns the definition's preset value.
                // A non-blank value falls through to ValueFinder.
                if (StringUtils.isBlank(fieldValue)) {
                    return ((HiddenRegEntryDef) def).getValue();
                }
            } else if (def instanceof SectionRegEntryDef) {
                return def.getTitle();
            } else if (def != null && def.getClass().equals(TextRegEntryDef.class) && hasField(fieldName)) {
                return getFieldValue(fieldName);
            }
        }

        // The collection-operation flag is computed only for complex names and is false for simple
        // ones.
        return ValueFinder.lookupFieldValue(this, fieldName, def, fieldDefs, userServiceContext,
                fieldProperty.isComplex() ? ValueFinder.isFieldWithCollectionOperation(fieldName) : false, forExpression);
    }

    /**
     * Lighter variant without ValueFinder or formulas: handles auto, hidden and section
     * definitions and otherwise returns the stored or system value.
     */
    public String getFieldValue(String fieldName, RegEntryDef def) {
       if (def instanceof AutoRegEntryDef) {
            return getRecordId() == 0 ? "" : String.valueOf(getRecordId());
        } else if (def instanceof HiddenRegEntryDef) {
            String fieldValue = getFieldValue(fieldName);
            return StringUtils.isBlank(fieldValue) ? ((HiddenRegEntryDef) def).getValue() : fieldValue;
        } else if (def instanceof SectionRegEntryDef) {
            return def.getTitle();
        }

        return getFieldValue(fieldName);
    }

    public boolean isByAnonymous() {
        return createdBy == null;
    }

    public void removeField(String fieldName) {
        fields.remove(fieldName);
    }

    /**
     * Returns original (derived) field value according to type.
     */
    public Object getOriginalFieldValue(String field, List<RegEntryDef> defs) {
        // On a working copy, "_previousState" returns the prior record object itself rather than a
        // string.
        if ("_previousState".equals(field) && this instanceof WorkingCopyRegEntry) {
            return ((WorkingCopyRegEntry) this).getPreviousState();
        }

        RegEntryDef def = RegEntryDef.findDefinition(defs, field);
        // Only the exact AutoRegEntryDef class reads recordId here, as a string, so an unset
        // number gives "0" rather than the "" from getAdvancedFieldValue. The definition then
        // turns the string into its typed value; without a definition the string is returned.
        String value = def != null && def.getClass().equals(AutoRegEntryDef.class) ? String.valueOf(recordId) : getFieldValue(field);
        return def != null ? def.getOriginalFieldValue(value) : value;
    }

    /**
     * Copies id, number, creator, owners and time. The tempId becomes the id, not the original's
     * random one.
     */
    public RegEntry createCopy() {
        RegEntry regEntry = new RegEntry(this.id);
        regEntry.recordId = recordId;
        regEntry.ownedBy = ownedBy;
        regEntry.createdBy = createdBy;
        regEntry.created = created;
        // Fields go into a new map, so later additions to either record do not reach the other.
        regEntry.fields = new HashMap<>(fields);

        return regEntry;
    }

    public static boolean isSystemReserved(String fieldName) {
        return isSystemReserved(fieldName, true);
    }

    /**
     * Checks against the four system names only; strict mode ignores case, so "ID" is reserved
     * when strict and not reserved otherwise.
     */
    public static boolean isSystemReserved(String fieldName, boolean strict) {
        for (String f : RegEntry.getSystemFields()) {
            if (strict ? f.equalsIgnoreCase(fieldName) : f.equals(fieldName)) {
                return true;
            }
        }

        return false;
    }

    public static RegEntry createFromMap(Map<String, String> keyAndValue) {
        return createFromMap(keyAndValue, true);
    }

    /**
     * Each key goes through setFieldValue without name validation, so id-like keys set the id and
     * ownedBy sets the owners. A null map gives an empty unsaved record.
     */
    public static RegEntry createFromMap(Map<String, String> keyAndValue, boolean generateIdIfMissing) {
        RegEntry regEntry = new RegEntry();
        if (keyAndValue != null) {
            for (Map.Entry<String, String> entry : keyAndValue.entrySet()) {
                String fieldName = entry.getKey();
                setFieldValue(regEntry, fieldName, entry.getValue(), false);
                // A key such as "first_name" is stored twice, as "first_name" and "firstname";
                // only the second passes getDefinedFields.
                if (fieldName.contains("_")) { // also store the value under the name without underscores
                    fieldName = fieldName.replaceAll("_", "");
                    setFieldValue(regEntry, fieldName, entry.getValue(), false);
                }
            }

            // When no id-like key was given, the id is derived with MacroUtils.signature from the
            // whole input map.
            if (generateIdIfMissing && regEntry.isUnsaved()) {
                regEntry.setId(MacroUtils.signature(keyAndValue));
            }
        }

        return regEntry;
    }

    /**
     * Same handling as createFromMap, for records read from a JSON source; the mapping's id or
     * label field decides the id when present.
     */
    public static RegEntry createFromJson(JSONObject jsonObject, WSMapping mapping) {
        RegEntry regEntry = new WsBackedRegEntry(jsonObject);
        if (jsonObject != null) {
            Iterator<String> keys = jsonObject.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                Object o = jsonObject.get(key);

                // Array elements are stored under indexed names, e.g. "tags" with three items
                // gives "tags[0]" to "tags[2]".
                if (o instanceof JSONArray) { // handle arrays a bit different
                    JSONArray jsonArray = (JSONArray) o;

                    for (int i = 0; i < jsonArray.length(); i++) {
                        Object v = jsonArray.get(i);
                        String fieldName = key;
                        setFieldValue(regEntry, fieldName + "[" + i + "]", v == null ? "" : v.toString(), false);
                        if (fieldName.contains("_")) { // also store the value under the name without underscores
                            fieldName = fieldName.replaceAll("_", "");
                            setFieldValue(regEntry, fieldName + "[" + i + "]", v == null ? "" : v.toString(), false);
                        }
                    }

                    // Each array overwrites "_index", so with several arrays it holds the length
                    // of whichever was processed last.
                    setFieldValue(regEntry, "_index", String.valueOf(jsonArray.length()), false); // record # of arrays (multi-value)
                } else {
                    String fieldName = key;
                    setFieldValue(regEntry, fieldName, o == null ? "" : o.toString(), false);
                    if (fieldName.contains("_")) { // also store the value under the name without underscores
                        fieldName = fieldName.replaceAll("_", "");
                        setFieldValue(regEntry, fieldName, o == null ? "" : o.toString(), false);
                    }

                }
            }

            // The id comes from the mapped id field, else the mapped label field, each passed
            // through MacroUtils.signature.
            if (regEntry.isUnsaved()) {
                if (mapping != null && mapping.getIdField() != null && regEntry.hasField(mapping.getIdField())) {
                   regEntry.setId(MacroUtils.signature(regEntry.getFieldValue(mapping.getIdField())));
                } else if (mapping != null && mapping.getLabelField() != null && regEntry.hasField(mapping.getLabelField())) {
                    regEntry.setId(MacroUtils.signature(regEntry.getFieldValue(mapping.getLabelField())));
                }

                // As a last resort, every key and its value are joined into one string and the id
                // is derived from that.
                if (regEntry.isUnsaved()) {
                    StringBuilder sb = new StringBuilder();
                    keys = jsonObject.keys();

                    while (keys.hasNext()) {
                        String key = keys.next();
                        Object o = jsonObject.get(key);
                        sb.append(key).append(o);
                    }

                    regEntry.setId(MacroUtils.signature(sb.toString()));
                }
            }
        }

        return regEntry;
    }

    public boolean hasOwner() {
        return StringUtils.isNotBlank(getOwnedBy());
    }

    public boolean isHasOwner() {
        return hasOwner();
    }

    /**
     * Splits without trimming, so "a, b" gives "a" and " b"; a null owner list gives an empty
     * array.
     */
    public String[] getOwnedByList() {
        return ownedBy == null ? new String[0] : ownedBy.split(",");
    }

    /**
     * Returns the value at that position in map iteration order; a position outside the map gives
     * "".
     */
    public String getFieldValueByIndex(int index) {
        if (fields != null) {
            int i = 0;
            for (Map.Entry<String, String> entry : fields.entrySet()) {
                if (index == i) {
                    return entry.getValue();
                }

                i++;
            }
        }

        return "";
    }

    /**
     * Appends a non-blank username unless that exact string is already listed, keeping existing
     * order: "alice,bob" plus "carol" gives "alice,bob,carol", while plus "bob" leaves it
     * unchanged.
     */
    public void addOwner(String username) {
        if (StringUtils.isNotBlank(username)) {
            Set<String> owners = new LinkedHashSet<String>(Arrays.asList(getOwnedByList()));
            owners.add(username);

            StringBuilder sb = new StringBuilder();
            for (String owner : owners) {
                if (sb.length() > 0) {
                    sb.append(",");
                }

                sb.append(owner);
            }

            this.ownedBy = sb.toString();
        }
    }

    /**
     * Standard properties are written after the fields, so they overwrite stored fields of the
     * same name; number and time are converted to strings.
     */
    public Map<String, String> toMap() {
        Map<String, String> entryData = new LinkedHashMap<String, String>(getFields());
        entryData.put("createdBy", createdBy);
        entryData.put("ownedBy", ownedBy);
        entryData.put("recordId", String.valueOf(recordId));
        entryData.put("created", String.valueOf(created));
        entryData.put("id", id);

        return entryData;
    }

    public void resetTempId() {
        // With the tempId cleared, getTempIdOrId returns null while the id is blank.
        this.tempId = null;
    }

    /**
     * Compares ids after trimming, so " a1" and "a1" are the same.
     */
    public boolean isSameId(String id) {
        return GeneralUtils.unnullify(getId()).trim().equals(GeneralUtils.unnullify(id).trim());
    }

    public boolean hasRecordIdSet() {
        return recordId > 0;
    }

    /**
     * Parses the preset text into name/value pairs, fills user and time placeholders, lets the
     * optional transformer rename and rewrite each pair, and stores it with name validation. A
     * blank preset gives an empty record.
     */
    public static RegEntry createFromPreset(String presetValues, UserFromEntry user, RegEntryValueTransformer transformer) {
        if (StringUtils.isBlank(presetValues)) {
            return new RegEntry();
        }

        RegEntry regEntry = new RegEntry();
        Parameters parameters = Parameters.parse(presetValues);
        for (Map.Entry<String, String> parameterEntry : parameters.getParameters().entrySet()) {
            String fieldName = parameterEntry.getKey();
            String val = parameterEntry.getValue();
            String value = processValue(val, user);

            if (transformer != null) {
                // The field is renamed first, and onValue then receives the new name.
                fieldName = transformer.onField(fieldName);
                value = transformer.onValue(fieldName, value);
            }

            // The validating overload is used, so names that fail validation are dropped without
            // error, and values are stored under the root of the name.
            setFieldValue(regEntry, fieldName, value);
        }

        return regEntry;
    }

    /**
     * Shared write path for the factories. When validateName is false, any letter case of "id" is
     * also taken as the id.
     */
    private static void setFieldValue(RegEntry regEntry, String fieldName, String value, boolean validateName) {
        // The literal "[empty]" stands for an empty value.
        if ("[empty]".equals(value)) {
            value = "";
        }

        if (!(RegEntry.SF_ID.equals(fieldName) || REGFORM_ENTRY_ID.equals(fieldName) || REGFORM_ENTRY_ID.toLowerCase().equals(fieldName)
                || (!validateName && RegEntry.SF_ID.equalsIgnoreCase(fieldName)))) {
            // Owner values are normalised by MultiOwnerRegEntryDef.prepareValue before being
            // stored as the owner list.
            if (RegEntry.SF_OWNED_BY.equals(fieldName)) {
                regEntry.setOwnedBy(MultiOwnerRegEntryDef.prepareValue(value));
            } else {
                try {
                    if (validateName) {
                        // Validation runs on the root of the name so that dotted or indexed names
                        // are still accepted.
                        ConfiFormFieldDefinitionMacro.validateName(ValueFinder.extractRoot(fieldName), false); // must be valid to support complex type
                    }

                    if (validateName) {
                        regEntry.addFieldValue(ValueFinder.extractRoot(fieldName), value);
                    } else {
                        regEntry.addFieldValue(fieldName, value);
                    }
                } catch (Exception e) {
                    // skip this parameter
                }
            }
        } else {
            // Id-like names set the record id, trimmed, instead of creating a field.
            regEntry.setId(GeneralUtils.unnullify(value).trim());
        }
    }

    private static void setFieldValue(RegEntry regEntry, String fieldName, String value) {
        setFieldValue(regEntry, fieldName, value, true);
    }

    /**
     * Replaces [user.name], [user.fullName], [now] (current epoch milliseconds) and [user.email].
     * Without a user, the names become Anonymous and the email becomes empty.
     */
    private static String processValue(String value, UserFromEntry user) {
          return value.replaceAll("\\[user.name\\]", user != null ? user.getUsername() : "Anonymous")
                .replaceAll("\\[user.fullName\\]", user == null ? "Anonymous" : user.getFullName())
                .replaceAll("\\[now\\]", String.valueOf(System.currentTimeMillis()))
                .replaceAll("\\[user.email\\]", user == null ? "" : user.getEmail());
    }

    /**
     * Hands each field of the other record to the merger, which decides how it is applied to this
     * record, then takes the other's owners only when they are non-null. Returns this record,
     * unchanged when the other is null.
     */
    public RegEntry merge(RegEntry anotherEntry, FieldValueMerger fieldValueMerger) {
        if (anotherEntry != null) {
            Map<String, String> anotherEntryFields = anotherEntry.getFields();
            for (Map.Entry<String, String> keyValue : anotherEntryFields.entrySet()) {
                fieldValueMerger.prepareValue(this, keyValue.getKey(), keyValue.getValue());
            }

            if (anotherEntry.getOwnedBy() != null) {
                setOwnedBy(anotherEntry.getOwnedBy());
            }
        }

        return this;
    }

    public String getOwnedByName() {
        return getOwnedBy();
    }

    public String getCreatedByName() {
        return getCreatedBy();
    }

    public boolean hasChanged() {
        return hasChanged(null);
    }

    /**
     * This implementation reports no change for any property, including the null used by
     * hasChanged().
     */
    public boolean hasChanged(String property) {
        return false;
    }

    /**
     * Gives the real id once one is set, and the tempId for records without one.
     */
    public String getTempIdOrId() {
        return StringUtils.isBlank(id) ? tempId : id;
    }

    /**
     * Used by createFromPreset: onField is called first, and onValue receives the renamed field.
     */
    public static interface RegEntryValueTransformer {
        public String onValue(String fieldName, String value);
        public String onField(String fieldName);
    }
}

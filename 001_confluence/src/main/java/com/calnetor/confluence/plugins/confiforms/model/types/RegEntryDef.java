/*
 * Defines the abstract base for form field definitions. Each instance carries the common field
 * settings (name, title, description, validation regex, CSS, view and edit restrictions), an
 * ordered id-to-label options map and an optional ValuesLoader that fills the map on first use.
 * The static factory fromParameters turns a macro parameter map into a concrete definition chosen
 * by its "type" string. It reuses the generic slots values, extras, separator and extraContext
 * with a meaning per type, and wires loaders that read options from other forms' records, SQL
 * lookups, web services, Confluence labels, spaces or Jira field configuration. getValues runs a
 * loader once, under a thread-local guard against nested loading, and marks the definition
 * initialized; toHtml and toReadOnlyHtml wrap the abstract asHtml and asReadOnlyHtml, and static
 * helpers parse "id=label|..." option strings, smart field references and "class:"-prefixed CSS
 * strings.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.UserMacroConfig;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.calnetor.confluence.plugins.confiforms.AbstractConfiFormMacro;
import com.calnetor.confluence.plugins.confiforms.integrations.experimental.JiraServiceHelper;
import com.calnetor.confluence.plugins.confiforms.model.CssStyleRule;
import com.calnetor.confluence.plugins.confiforms.model.DbConnReference;
import com.calnetor.confluence.plugins.confiforms.model.IdLabelPair;
import com.calnetor.confluence.plugins.confiforms.model.MultiValueHolder;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.RegEntryValueMultiReference;
import com.calnetor.confluence.plugins.confiforms.model.RegEntryValueReference;
import com.calnetor.confluence.plugins.confiforms.model.SortingType;
import com.calnetor.confluence.plugins.confiforms.model.WsConnReference;
import com.calnetor.confluence.plugins.confiforms.service.CacheableJiraConnectionManager;
import com.calnetor.confluence.plugins.confiforms.service.FieldProperty;
import com.calnetor.confluence.plugins.confiforms.service.ResultCacheableStorageManager;
import com.calnetor.confluence.plugins.confiforms.service.StorageManager;
import com.calnetor.confluence.plugins.confiforms.service.ValueFinder;
import com.calnetor.confluence.plugins.confiforms.service.db.JSONResult;
import com.calnetor.confluence.plugins.confiforms.service.db.WSMapping;
import com.calnetor.confluence.plugins.confiforms.util.ComparatorFactory;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.Option;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;
import com.calnetor.confluence.plugins.confiforms.util.ValueLookupHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Cloneable lets copy() use Object.clone, which copies fields shallowly. The copy shares
 * restrictions, smartDefRef, the database and web-service references, userServiceContext and
 * valuesLoader with the original; only the options map is replaced, by copy() itself.
 */
public abstract class RegEntryDef implements Cloneable {

    /**
     * Marker that may be embedded in the validation string. isUniqueValue looks for it anywhere,
     * and isValidByRegExp removes it before compiling the rest as a regex, so "[unique]\\d+" means
     * a unique value made only of digits.
     */
    public static final String UNIQUE = "[unique]";
    public static final String REQUIRED = "[required]";
    /**
     * In a css string, semicolon-separated segments starting with this prefix name CSS classes and
     * all other segments are inline styles. For "color:red;class:big", extractStyles gives
     * "color:red;" and extractCSSClasses gives "big".
     */
    public static final String CSS_CLASS_PREFIX = "class:";
    protected String name;
    protected String title;
    protected String description;
    protected String placeholder;
    /**
     * Starts as an empty string, but the main constructor assigns whatever css it receives, so
     * null is possible after construction; the css helpers below treat null and blank alike.
     */
    protected String css = "";
    protected String validation;
    protected String validationMessage;
    /**
     * May be null when a constructor receives null. hasRestrictions and hasEditRestrictions check
     * for that, and updateRestrictions substitutes NO_RESTRICTIONS for null.
     */
    protected Restrictions restrictions;
    protected boolean required;
    /**
     * fromParametersInternal fills this from the "controlledVocabulary" macro parameter.
     */
    protected boolean strictValidation = false; //serves as controlled vocabulary for select lists
    /**
     * fromParametersInternal sets it from a leading "true" on the values parameter for the select,
     * select2, status and dynamic select/multi-label types. The same parsed flag is passed to
     * other setters under other meanings.
     */
    private boolean tracksChanges; //serves for different cases
    /**
     * When true, readOnlyAwareToHtml renders through toReadOnlyHtml with the field's own css
     * instead of toHtml.
     */
    private boolean readOnly = false;
    /**
     * Set by forceToShowAsText and cleared by resetShowAsText; within this class only the getter
     * reads it.
     */
    private boolean showAsTextValue = false;
    /**
     * Becomes true once the options map has been set or loaded. getValues calls the loader only
     * while it is false, and copy() carries the flag to the clone so a loaded definition is not
     * loaded again.
     */
    boolean initialized = false;
    /**
     * Null for definitions whose options are fixed at construction. fromParametersInternal assigns
     * an anonymous loader for smart, database, web-service, label and spaces types, and
     * setJiraSelectValues assigns one for the Jira select type.
     */
    ValuesLoader valuesLoader = null;

    /**
     * Some type definitions may have multiple values options (especially after they have been
     * retrieved from external sources). This map contains a set of discrete values that may be
     * selected by a user. For example, it is for the select and checkbox-groups and "smart" defs.
     * <p>
     * Represents ID/Value pair (or key-value, or something like that).
     * <p>
     * Has two main parts: Key and Value, where key is used for some internal structures,
     * values is conceived to be displayed to a user & etc
     */
    Map<String, String> values = new LinkedHashMap<>();

    /**
     * Copies each definition with copy(), so every copy has its own options map while sharing the
     * other referenced objects; iterating a null list throws NullPointerException.
     */
    public static List<RegEntryDef> createCopy(
            List<RegEntryDef>
                    fieldDefs) {
        List<RegEntryDef> defs = new ArrayList<>();
        for (RegEntryDef def : fieldDefs) {
            defs.add(def.copy());
        }
        return defs;
    }

    /**
     * Returns true on the first definition whose type is date, datetime, datetime interval or
     * persian date. Simpledate and time are not counted, and a null list gives false.
     */
    public static boolean hasDatePickers(List<RegEntryDef> fieldDefs) {
        if (fieldDefs != null) {
            for (RegEntryDef def : fieldDefs) {
                if (def.isDateField()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * By given def finds if this def exists in the defs set (by field name)
     *
     * @param defs
     * @param def
     * @return
     */
    public static boolean hasDef(List<RegEntryDef> defs, RegEntryDef def) {
        // Matching is by name only, not by type or identity. A definition with a null name never
        // matches, and null arguments give false.
        if (defs != null && def != null) {
            for (RegEntryDef entryDef : defs) {
                if (def.getName() != null && def.getName().equals(entryDef.getName())) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Compares getType() against the same four type constants that hasDatePickers relies on.
     */
    private boolean isDateField() {
        return FIELD_DEF_TYPE_DATE.equals(getType()) ||
                FIELD_DEF_TYPE_DATETIME.equals(getType()) ||
                FIELD_DEF_TYPE_DATETIME_INTERVAL.equals(getType()) ||
                FIELD_DEF_TYPE_PERSIANDATE.equals(getType());
    }

    /**
     * Base answer; definitions whose value is computed return true.
     */
    public boolean isCalculated() {
        return false;
    }

    /**
     * Calculates size of a value based on its class
     *
     * @param value
     * @return
     */
    public int findSize(Object value) {
        // A collection counts its elements, and anything else counts the characters of its string
        // form: a three-element list gives 3, "abcd" gives 4, null gives 0.
        if (value instanceof Collection) {
            return ((Collection) value).size();
        }
        return value == null ? 0 : value.toString().length();
    }

    /**
     * Standard Confluence page metadata fields
     */

    public static Map<String, StandardField> getStandardTypes() {
        // Returns a fresh LinkedHashMap, so callers can change the result without touching the
        // static registry. Iteration keeps the registration order of the static block.
        return new LinkedHashMap<>(standardTypes);
    }

    /**
     * These strings are matched against the "type" macro parameter in fromParametersInternal's
     * switch, case-sensitively except for the Jira select type. Changing a value changes which
     * stored form definitions resolve to which class.
     */
    public static final String FIELD_DEF_TYPE_ID = "id";
    public static final String FIELD_DEF_TYPE_META = "meta";
    public static final String FIELD_DEF_TYPE_TEXT = "text";
    public static final String FIELD_DEF_TYPE_NUMBER = "number";
    public static final String FIELD_DEF_TYPE_NUMBER_HIDDEN = "numberhidden";
    public static final String FIELD_DEF_TYPE_PASSWORD = "password";
    public static final String FIELD_DEF_TYPE_MASKEDTEXT = "maskedtext";
    public static final String FIELD_DEF_TYPE_TIMESTAMP = "timestamp";
    public static final String FIELD_DEF_TYPE_TEXTAREA = "textarea";
    public static final String FIELD_DEF_TYPE_STORAGE_FORMAT = "storageformat";
    public static final String FIELD_DEF_TYPE_LINK = "link";
    public static final String FIELD_DEF_TYPE_FILE = "file";
    public static final String FIELD_DEF_TYPE_ATTACHMENT_PICKER = "attachment";
    public static final String FIELD_DEF_TYPE_SELECT = "select";
    public static final String FIELD_DEF_TYPE_SELECT2 = "select2";
    //security group select2 (single select)
    public static final String FIELD_DEF_TYPE_SEC_GROUP_SELECT2 = "securitygroup";
    //security group select2 (multi select)
    public static final String FIELD_DEF_TYPE_SEC_GROUP_MULTI = "securitygroupmulti";
    public static final String FIELD_DEF_TYPE_DYNAMICSELECT = "dynamicselect";
    public static final String FIELD_DEF_TYPE_DYNAMICMULTILABEL = "dynamicmultilabel";
    public static final String FIELD_DEF_TYPE_CONFLUENCEMULTILABEL = "confluencemultilabel";
    public static final String FIELD_DEF_TYPE_SMART_SELECT = "smartselect";
    public static final String FIELD_DEF_TYPE_SMART_SELECT2 = "smartselect2";
    public static final String FIELD_DEF_TYPE_SMART_MULTI_SELECT = "smartmultiselect";
    public static final String FIELD_DEF_TYPE_SMART_CHECKBOX = "smartcheckbox";
    public static final String FIELD_DEF_TYPE_SMART_RADIO = "smartradio";
    public static final String FIELD_DEF_TYPE_DB_DYNAMICSELECT = "dbdynamicselect";
    public static final String FIELD_DEF_TYPE_DB_DYNAMICMULTILABEL = "dbdynamicmultilabel";
    public static final String FIELD_DEF_TYPE_DB_SELECT = "dbselect";
    public static final String FIELD_DEF_TYPE_DB_SELECT2 = "dbselect2";
    public static final String FIELD_DEF_TYPE_DB_MULTI_SELECT = "dbmultiselect";
    public static final String FIELD_DEF_TYPE_DB_CHECKBOX = "dbcheckbox";
    public static final String FIELD_DEF_TYPE_DB_RADIO = "dbradio";
    public static final String FIELD_DEF_TYPE_DB_SMART_CLASS = "dbsmartclass";
    public static final String FIELD_DEF_TYPE_WS_DYNAMICSELECT = "wsdynamicselect";
    public static final String FIELD_DEF_TYPE_WS_DYNAMICMULTILABEL = "wsdynamicmultilabel";
    public static final String FIELD_DEF_TYPE_WS_SELECT = "wsselect";
    public static final String FIELD_DEF_TYPE_WS_SELECT2 = "wsselect2";
    public static final String FIELD_DEF_TYPE_WS_MULTI_SELECT = "wsmultiselect";
    public static final String FIELD_DEF_TYPE_WS_CHECKBOX = "wscheckbox";
    public static final String FIELD_DEF_TYPE_WS_RADIO = "wsradio";
    /**
     * Not a switch case label; the default branch of fromParametersInternal compares it ignoring
     * case.
     */
    public static final String FIELD_DEF_WS_JIRA_SELECT = "wsjiraselect";
    public static final String FIELD_DEF_TYPE_SMART_CLASS = "smartclass";
    public static final String FIELD_DEF_TYPE_USER = "user";
    public static final String FIELD_DEF_TYPE_USER_SIMPLE = "usersimple";
    public static final String FIELD_DEF_TYPE_PAGE = "page";

    public static final String FIELD_DEF_TYPE_JIRA_ISSUE = "jira";
    public static final String FIELD_DEF_TYPE_INSIGHT_OBJECT = "insight";
    public static final String FIELD_DEF_TYPE_INSIGHT_OBJECT_SELECT = "insightselect";
    public static final String FIELD_DEF_TYPE_INSIGHT_OBJECT_MULTI = "multiinsight";
    public static final String FIELD_DEF_TYPE_JIRA_ISSUE_MULTI = "multijira";
    public static final String FIELD_DEF_TYPE_JIRA_JQL = "jql";
    public static final String FIELD_DEF_TYPE_SMART_MULTI_ROW = "smartmultirow";
    public static final String FIELD_DEF_TYPE_SMART_CONFI_QUERY = "smartconfiquery";

    public static final String FIELD_DEF_TYPE_CHECKBOX = "checkbox";
    public static final String FIELD_DEF_TYPE_DATE = "date";
    public static final String FIELD_DEF_TYPE_ENROLL = "enroll";
    public static final String FIELD_DEF_TYPE_DATETIME = "datetime";
    public static final String FIELD_DEF_TYPE_DATETIME_INTERVAL = "datetimeinterval";
    public static final String FIELD_DEF_TYPE_SIMPLEDATE = "simpledate";
    public static final String FIELD_DEF_TYPE_CHECKBOX_GROUP = "checkbox_group";
    public static final String FIELD_DEF_TYPE_RADIO_GROUP = "radio_group";
    public static final String FIELD_DEF_TYPE_STATUS = "status";
    public static final String FIELD_DEF_TYPE_MULTI = "multi";
    public static final String FIELD_DEF_TYPE_MULTIPAGE = "multipage";
    public static final String FIELD_DEF_TYPE_MULTI_USER = "multiuser";
    //multi-owner records selection field
    public static final String FIELD_DEF_TYPE_MULTI_OWNER = "multiowner";
    public static final String FIELD_DEF_TYPE_VOTING = "voting";
    public static final String FIELD_DEF_TYPE_VERSION = "version";
    public static final String FIELD_DEF_TYPE_AUTO = "auto";
    public static final String FIELD_DEF_TYPE_CALCULATED = "calc";
    public static final String FIELD_DEF_TYPE_FORMULA = "formula";
    public static final String FIELD_DEF_TYPE_CANVAS = "canvas";
    public static final String FIELD_DEF_TYPE_WYSIWYG = "wysiwyg";
    public static final String FIELD_DEF_TYPE_HIDDEN = "hidden";

    //read only field
    public static final String FIELD_DEF_TYPE_READ_ONLY = "read_only";
    public static final String FIELD_DEF_TYPE_INFOPANEL = "infopanel";

    public static final String FIELD_DEF_TYPE_HIDDEN_HTML = "hiddenhtml";
    public static final String FIELD_DEF_TYPE_SECTION = "section";
    public static final String FIELD_DEF_TYPE_AUTOPAGE = "autopage";
    public static final String FIELD_DEF_TYPE_IPADDRESS = "ip";

    //autolink field
    public static final String FIELD_DEF_TYPE_AUTO_LINK = "autolink";

    public static final String FIELD_DEF_TYPE_HTML = "html";
    public static final String FIELD_DEF_TYPE_CONTROLS_HOLDER = "holder";
    public static final String FIELD_DEF_TYPE_ACTION_BUTTON = "action_button";
    public static final String FIELD_DEF_TYPE_CAPTCHA = "captcha";
    public static final String FIELD_DEF_TYPE_CURRENCY = "currency";
    public static final String FIELD_DEF_TYPE_COMMENT = "comment";
    public static final String FIELD_DEF_TYPE_TIME = "time";
    public static final String FIELD_DEF_TYPE_PERSIANDATE = "persiandate";
    public static final String FIELD_DEF_TYPE_MARKDOWN = "markdown";

    // Fields to allow references between form entries
    //  Web Service object reference
    public static final String FIELD_DEF_TYPE_WS_OBJECT_REF = "objectRef";
    //  Database object reference
    public static final String FIELD_DEF_TYPE_DB_ROW_REF = "rowRef";

    // Field type to show list of available spaces
    public static final String FIELD_DEF_TYPE_SPACES = "spaces";

    /**
     * Keyed by the system field name, not by type. fromSystemDefinition and isStandardField read
     * it, and getStandardTypes copies it.
     */
    private static final Map<String, StandardField> standardTypes = new LinkedHashMap<>();

    static {
        // Registers seven system fields, each with a display label and the field type used to
        // build it: id and meta map to their own types, createdBy to usersimple, ownedBy to
        // multiowner, created to timestamp, dateCreatedFormatted to text and recordId to number.
        standardTypes.put(FIELD_DEF_TYPE_ID, new StandardField("ID", FIELD_DEF_TYPE_ID));
        standardTypes.put(FIELD_DEF_TYPE_META, new StandardField("Metadata", FIELD_DEF_TYPE_META));
        standardTypes.put("createdBy", new StandardField("Created By", FIELD_DEF_TYPE_USER_SIMPLE));
        //owned by system field to be associated with records
        standardTypes.put("ownedBy", new StandardField("Owned By", FIELD_DEF_TYPE_MULTI_OWNER));
        standardTypes.put("created", new StandardField("Created timestamp", FIELD_DEF_TYPE_TIMESTAMP));
        standardTypes.put("dateCreatedFormatted", new StandardField("Date created", FIELD_DEF_TYPE_TEXT));
        standardTypes.put("recordId", new StandardField("Record Id", FIELD_DEF_TYPE_NUMBER));
    }

    /**
     * Public and assigned from several places: fromParameters after construction, individual
     * factory branches and setSmartDefRef. The anonymous loaders capture the context they were
     * built with separately, so reassigning this field does not change what they use.
     */
    public UserServiceContext userServiceContext;
    /**
     * isDbDef and toJSON test this for null. The factory sets it for database-backed types from
     * extras (connection id) and values (SQL or query id).
     */
    private DbConnReference dbDef;
    /**
     * Set for web-service types from extras (config id) and values (service URL); getWsServiceUrl
     * dereferences it without a check.
     */
    private WsConnReference wsDef;
    private WSMapping WsMapping;

    /*
     Flag that this field is system one
     By default system fields are invisible in UI, added to the system record,
     but have no impact on the UI
     */
    private boolean system;
    /**
     * A non-null reference is what makes isSmartDef true. setSmartDefRef assigns it together with
     * the context, and addSmartDefRef may replace it with a multi reference.
     */
    private RegEntryValueReference smartDefRef;

    /**
     * Leaves every field at its default, including a null name, so the name check in the main
     * constructor does not run for instances created this way.
     */
    RegEntryDef() {
    }

    /**
     * Detects autolink fields by class rather than by type string; a null list gives false.
     */
    public static boolean hasAutolinkDefs(List<RegEntryDef> fieldDefs) {
        if (fieldDefs != null) {
            for (RegEntryDef def : fieldDefs) {
                if (def instanceof AutoLinkRegEntryDef) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Creates a copy of this definition with its own values map
     *
     * @return
     */
    public RegEntryDef copy() {
        // The argument is evaluated first, so getValues() may run this definition's loader before
        // copying, and the clone gets a new LinkedHashMap of those options. setValuesWithMap marks
        // the clone initialized, and the next line resets the flag to this definition's state,
        // which already reflects any load just done. CloneNotSupportedException cannot arise
        // because the class is Cloneable, but the checked exception still has to be handled.
        try {
            RegEntryDef clone = (RegEntryDef) this.clone();
            clone.setValuesWithMap(new LinkedHashMap<>(this.getValues()));
            clone.setInitialized(this.initialized);
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void setCss(String css) {
        this.css = css;
    }

    /**
     * By a given id returns a value or null
     *
     * @param id
     * @return
     */
    public String lookupLabelById(String id) {
        // Reads the options field directly and so never triggers the loader; on a definition whose
        // options are not loaded yet it returns null for every id.
        return values.get(id);
    }

    /**
     * Returns formatted value ready for export.
     * By default does nothing, just returns same value.
     * May be overriden in concrete field definitions.
     *
     * @param value - value to format
     * @return formatted value
     */
    public String getValueForExport(String value) {
        // Base export maps null to an empty string and leaves other values unchanged.
        return value != null ? value : "";
    }

    /**
     * Base definitions accept any value.
     */
    public boolean isLegalValue(String value) {
        return true;
    }

    public String getValidationMessage() {
        return validationMessage;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isAutoField() {
        return false;
    }

    public static RegEntryDef findDefinition(List<RegEntryDef> defs, String field) {
        // Delegates to RegEntry.findRegEntryDef, which takes the arguments in the opposite order.
        return RegEntry.findRegEntryDef(field, defs);
    }

    public int getHeight() {
        // Default height of 80 for definitions that do not supply their own.
        return 80;
    }

    public Object getOriginalFieldValue(String value) {
        // Base returns the stored string itself. loadFormFieldValues relies on overriding types
        // returning structured holders such as CustomMultiValueHolder or IdLabelPair.
        return value;
    }

    public boolean hasValidation() {
        // A blank validation counts as none, so whitespace alone does not enable validation.
        return !StringUtils.isBlank(validation);
    }

    public boolean isUniqueValue() {
        // The marker may appear anywhere in the validation string, alone or alongside a regex.
        return validation != null && validation.contains(UNIQUE);
    }

    public boolean hasValidationMessage() {
        return !StringUtils.isBlank(validationMessage);
    }

    public static boolean isStandardTimestampField(String fieldName) {
        // Only the "created" system field counts as a timestamp here.
        return "created".equals(fieldName);
    }

    public RegEntryDef toTextRegEntryDef() {
        return toTextRegEntryDef(true);
    }

    public RegEntryDef toTextRegEntryDef(boolean escapeValue) {
        // When this object's exact class is TextRegEntryDef, the flag is set on this very instance
        // and it is returned. Any other class, including subclasses of TextRegEntryDef, gets a new
        // text definition built from the shared settings. The new definition carries no options
        // and no smart, database or web-service reference.
        TextRegEntryDef regEntryDef = this.getClass().equals(TextRegEntryDef.class) ?
                (TextRegEntryDef) this :
                new TextRegEntryDef(getName(), getTitle(), getDescription(), getPlaceholder(), isRequired(), getCss(),
                        getValidation(), getValidationMessage(), isStrictValidation(), restrictions);
        regEntryDef.escapeValue = escapeValue;
        return regEntryDef;
    }

    public RegEntryDef toHtmlRegEntryDef() {
        // Always builds a new HTML definition from the shared settings, without options or
        // external references.
        return new HtmlRegEntryDef(getName(), getTitle(), getDescription(), getPlaceholder(), isRequired(), getCss(), getValidation(),
                getValidationMessage(), isStrictValidation(), restrictions);
    }

    public void setSystem(boolean system) {
        this.system = system;
    }

    public boolean isSystem() {
        return system;
    }

    public boolean isConvertibleToNumeric() {
        return false;
    }

    public boolean isFormula() {
        return false;
    }

    public boolean isSmartDef() {
        // Smart status depends only on whether a reference was set, not on the type string.
        return smartDefRef != null;
    }

    /**
     * Sometimes it is important to keep values in sync between instances of the same RegEntryDef (e.g. caching)
     *
     * @param formDef
     */
    public void mergeValues(RegEntryDef formDef) {
        // Keys from formDef overwrite existing ones and new keys are appended. Both maps are read
        // as fields, so neither side's loader runs.
        values.putAll(formDef.values);
    }

    /**
     * Adding explicit init at the beginning of the method
     *
     * @param formDef
     */
    public void mergeValuesEnsureInit(RegEntryDef formDef) {
        // Unlike mergeValues, this goes through getValues on both definitions, so either loader
        // may run before the merge.
        this.getValues().putAll(formDef.getValues());
    }

    /**
     * By default all fields can be included to filters, but some of them
     * Have no control (e.g. text elements)
     *
     * @return
     */
    public boolean isFilterable() {
        // Base definitions may be used in filters.
        return true;
    }

    public JSONObject toJSON() {
        // Serializes settings and options for client-side use. Options are read straight from the
        // field, so a definition whose loader has not run yet exports none.
        JSONObject defJSON = new JSONObject();
        defJSON.put("name", name);
        defJSON.put("title", title);
        defJSON.put("type", getType());
        defJSON.put("description", description);
        defJSON.put("placeholder", placeholder);
        defJSON.put("validation", validation);
        defJSON.put("css", css);
        defJSON.put("validationMessage", validationMessage);
        defJSON.put("required", required);
        defJSON.put("readOnly", readOnly);

        defJSON.put("smartField", isSmartDef());
        defJSON.put("dbField", isDbDef());
        defJSON.put("formula", isFormula());
        defJSON.put("autoField", isAutoField());
        if (values != null && !values.isEmpty()) {
            // The map goes in as a JSON object, whose key order is not guaranteed, so the ordered
            // "valuePairs" array is built beside it.
            defJSON.put("values", values);
            JSONArray valuePairs = new JSONArray();
            // Definitions that implement SortableValues and have a sorting type emit pairs in
            // SelectRegEntryDef's sorted order; all others keep the map's insertion order.
            if (this instanceof SortableValues && ((SortableValues) this).hasSortingType()) {
                List<Map.Entry<String, String>> entries =
                        SelectRegEntryDef.getSortedEntries(values, ((SortableValues) this).getSort());
                for (Map.Entry<String, String> idAndValue : entries) {
                    valuePairs.put(new JSONObject().put("id", idAndValue.getKey()).put("value", idAndValue.getValue()));
                }
            } else {
                for (Map.Entry<String, String> entry : values.entrySet()) {
                    valuePairs.put(new JSONObject().put("id", entry.getKey()).put("value", entry.getValue()));
                }
            }
            defJSON.put("valuePairs", valuePairs);
        }
        // Each config block is added only when the matching reference is set, and a definition can
        // emit more than one.
        if (isSmartDef()) {
            JSONObject smartDefObj = new JSONObject();
            RegEntryValueReference smartDefRef = getSmartDefRef();
            smartDefObj.put("pageId", smartDefRef.getPageId());
            smartDefObj.put("formName", smartDefRef.getFormName());
            smartDefObj.put("fieldName", smartDefRef.getFieldName());
            defJSON.put("smartFieldConfig", smartDefObj);
        }
        if (isWsDef()) {
            JSONObject wsDefObj = new JSONObject();
            WsConnReference wsDef = getWsDef();
            wsDefObj.put("wsServiceId", wsDef.getWsConfigId());
            wsDefObj.put("serviceUrl", wsDef.getServiceUrl());
            defJSON.put("wsFieldConfig", wsDefObj);
        }
        if (isDbDef()) {
            DbConnReference dbDef = getDbDef();
            JSONObject dbDefObj = new JSONObject();
            dbDefObj.put("connectionId", dbDef.getDbConfigId());
            dbDefObj.put("sql", dbDef.getSql());
            defJSON.put("dbFieldConfig", dbDefObj);
        }
        // Restrictions are emitted as their raw comma-separated strings, or "" when absent.
        defJSON.put("viewRestrictions", getRestrictionsSettings());
        defJSON.put("editRestrictions", getEditRestrictionsSettings());
        return defJSON;
    }

    public void resetShowAsText() {
        this.showAsTextValue = false;
    }

    /**
     * Keeps list order and includes null names as null; a null list throws NullPointerException.
     */
    public static List<String> asFieldNames(List<RegEntryDef> defs) {
        List<String> fieldNames = new ArrayList<>();
        for (RegEntryDef def : defs) {
            fieldNames.add(def.getName());
        }
        return fieldNames;
    }

    /**
     * By default all fields are not html safe fields, so "false"
     * Those fields which really html safe returns "true"
     *
     * @return
     */
    public boolean isHtml() {
        // Base definitions produce text that still needs escaping.
        return false;
    }

    /**
     * Builds one plain text definition per field key of the entry, with the key as both name and
     * title and no restrictions. A null entry gives an empty list.
     */
    public static List<RegEntryDef> describeAsTextDefs(RegEntry entry) {
        List<RegEntryDef> defs = new ArrayList<>();
        if (entry == null) {
            return defs;
        }
        Map<String, String> fields = entry.getFields();
        for (String fieldName : fields.keySet()) {
            defs.add(new TextRegEntryDef(fieldName, fieldName, "", "", false, "", "", "", false, Restrictions.NO_RESTRICTIONS));
        }
        return defs;
    }

    public void clearValues() {
        // Clears the map in place and leaves the initialized flag as it is, so the loader does not
        // run again and the definition stays without options.
        if (values != null) {
            values.clear();
        }
    }

    public boolean hasValues() {
        // Reads the field, so a loader-backed definition that has not loaded yet reports false.
        return values != null && !values.isEmpty();
    }

    void setDbDef(DbConnReference dbDef) {
        // Package-private, so only code in this package attaches database settings.
        this.dbDef = dbDef;
    }

    void setWsDef(WsConnReference wsDef) {
        // Package-private for the same reason; web-service settings come from the factory.
        this.wsDef = wsDef;
    }

    public DbConnReference getDbDef() {
        return dbDef;
    }

    public boolean isDbDef() {
        return dbDef != null;
    }

    public WsConnReference getWsDef() {
        return wsDef;
    }

    public boolean isWsDef() {
        return wsDef != null;
    }

    public String getWsServiceUrl() {
        // Callers must check isWsDef first, since a missing web-service reference makes this throw
        // NullPointerException.
        return wsDef.getServiceUrl();
    }

    public boolean isUseRemoteLoading() {
        // Base definitions load all options up front; types that fetch options on demand return
        // true.
        return false;
    }

    public void removeValuesNotInGivenSet(Set<String> ids) {
        // Goes through getValues, so the loader runs first. retainAll on the key set removes the
        // other entries from the map itself.
        getValues().keySet().retainAll(ids);
    }

    public void updateRestrictions(Restrictions restrictions) {
        // Null is replaced by NO_RESTRICTIONS, so this path never leaves a null restrictions
        // object.
        this.restrictions = restrictions == null ? Restrictions.NO_RESTRICTIONS : restrictions;
    }

    public void clearRestrictions() {
        this.restrictions = Restrictions.NO_RESTRICTIONS;
    }

    public boolean isLocal() {
        // Dynamic multi-label definitions count as local even though they carry a smart reference.
        // Any other definition is local only with no database, web-service or smart reference and
        // when it is not a JiraIssueLoadingDef.
        if (this instanceof DynamicMultiLabelRegEntryDef) {
            return true;
        }
        return !isDbDef() && !isWsDef() && !isSmartDef() && !(this instanceof JiraIssueLoadingDef);
    }

    /**
     * Adds a smart field reference. A single reference is turned into a multi reference,
     * references that are already present are not added again.
     *
     * @param smartDefRefToAdd
     */
    public void addSmartDefRef(RegEntryValueReference smartDefRefToAdd) {
        // Covers three cases. An existing multi reference gets the new reference added unless
        // already present. With no reference yet, a multi reference wrapping the argument is set,
        // even when the argument is null. A single reference is wrapped together with the new one
        // and stored only when something was added. Example: with A set, adding B stores a multi
        // of A and B, and adding A again changes nothing.
        RegEntryValueReference smartRef = getSmartDefRef();
        if (smartRef instanceof RegEntryValueMultiReference) {
            if (smartDefRefToAdd != null && !((RegEntryValueMultiReference) smartRef).has(smartDefRefToAdd)) {
                ((RegEntryValueMultiReference) smartRef).addRegEntryValueReference(smartDefRefToAdd);
            }
        } else if (smartRef == null) {
            RegEntryValueMultiReference regEntryValueMultiReference = new RegEntryValueMultiReference(smartDefRefToAdd);
            this.setSmartDefRef(regEntryValueMultiReference, userServiceContext);
        } else {
            RegEntryValueMultiReference regEntryValueMultiReference = new RegEntryValueMultiReference(smartRef);
            if (smartDefRefToAdd != null && !regEntryValueMultiReference.has(smartDefRefToAdd)) {
                regEntryValueMultiReference.addRegEntryValueReference(smartDefRefToAdd);
                this.setSmartDefRef(regEntryValueMultiReference, userServiceContext);
            }
        }
    }

    public void setWsMapping(WSMapping WSMapping) {
        // The mapping names the JSON root path and the id and label properties used when reading
        // web-service responses.
        this.WsMapping = WSMapping;
    }

    public WSMapping getWsMapping() {
        return WsMapping;
    }

    /**
     * Describes a system field by display label and field type; instances come only from the
     * static registry, since the constructor is private.
     */
    public static final class StandardField {
        private final String name;
        private final String type; //one of FIELD_DEF_TYPE map

        private StandardField(String name, String type) {
            this.name = name;
            this.type = type;
        }

        public String getName() {
            return name;
        }

        /**
         * Private, but readable from the outer class, where fromSystemDefinition uses it to pick
         * the field type.
         */
        private String getType() {
            return type;
        }

        @Override
        public String toString() {
            return "StandardField{" +
                    "name='" + name + '\'' +
                    ", type='" + type + '\'' +
                    '}';
        }
    }

    /**
     * The name is validated after all fields are assigned. A blank name throws, so no instance
     * from this constructor lacks one, and a blank title falls back to the name.
     */
    protected RegEntryDef(String name, String title, String description, String placeholder, boolean required, String css, String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
        this.name = name;
        this.title = title;
        this.description = description;
        this.placeholder = placeholder;
        this.required = required;
        this.css = css;
        this.validation = validation;
        this.validationMessage = validationMessage;
        this.strictValidation = strictValidation;
        this.restrictions = restrictions;

        if (name == null || name.trim().isEmpty()) {
            throw new IllegalArgumentException("Entry field name definition is missing");
        }
        if (StringUtils.isBlank(title)) {
            this.title = name;
        }
    }

    /**
     * Holds comma-separated lists for viewing and editing. RegEntryDef splits them on commas and
     * treats blank strings as no restriction.
     */
    public static class Restrictions {
        private final String restrictions;
        private final String editRestrictions;
        /**
         * Both strings are empty, so hasRestrictions and hasEditRestrictions return false for it.
         */
        public static final Restrictions NO_RESTRICTIONS = new Restrictions("", "");

        public Restrictions(String restrictions, String editRestrictions) {
            this.restrictions = restrictions;
            this.editRestrictions = editRestrictions;
        }

        public String getEditRestrictions() {
            return editRestrictions;
        }

        public String getRestrictions() {
            return restrictions;
        }

        @Override
        public String toString() {
            return "Restrictions{" +
                    "editRestrictions='" + editRestrictions + '\'' +
                    ", restrictions='" + restrictions + '\'' +
                    '}';
        }
    }

    public boolean hasDefaultValues() {
        // Same test as hasValues: reads the field without triggering the loader.
        return values != null && !values.isEmpty();
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the part of the name after "__" when present, otherwise the name itself
     *
     * @return
     */
    public String getNameCleaned() {
        // Returns the second "__"-separated part when there is one. "a__b__c" gives "b" and "__b"
        // gives "b", while "a__" splits into just "a" and is returned unchanged.
        if (StringUtils.isBlank(name)) {
            return "";
        }
        if (name.contains("__") && name.split("__").length > 1) {
            return name.split("__")[1];
        }
        return name;
    }

    public String getNameClassSafe() {
        // Keeps the root name and replaces any remaining part with "_" plus a hash of it, so names
        // with property paths still yield a single token; a blank name gives "".
        if (StringUtils.isBlank(name)) {
            return "";
        }
        FieldProperty fp = FieldProperty.create(name);
        return fp.getRootName() + (fp.hasRemaining() ? "_" + MacroUtils.hash(fp.getRemaining()) : "");
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Concrete definitions return one of the FIELD_DEF_TYPE constants; isDateField, toJSON and
     * getTypeDetails depend on it.
     */
    public abstract String getType();

    public String getTypeDetails() {
        // Smart details win over database, which wins over web service, so at most one suffix is
        // added; a database dropdown yields "select - database field".
        StringBuilder builder = new StringBuilder();
        if (isSmartDef()) {
            RegEntryValueReference smartRef = getSmartDefRef();
            builder.
                    append(" - smart field to form: ").
                    append(smartRef.getFormName()).
                    append(", field: ").
                    append(smartRef.getFieldName()).
                    append(", page: ").
                    append(smartRef.getPageId());
        } else if (isDbDef()) {
            builder.append(" - database field");
        } else if (isWsDef()) {
            builder.append(" - webservice field");
        }
        return getType() + builder;
    }

    public String getTitle() {
        return title;
    }

    public String getTitleHtml() {
        // The title is run through tryAsLink, so "Label|url" renders as a link.
        return createTitleHtml(title);
    }

    public String createTitleHtml(String label) {
        return tryAsLink(label);
    }

    public void addDefaultValue(String id, String value) {
        // Writes the field directly and does not change the initialized flag.
        values.put(id, value);
    }

    public void removeDefaultValue(String id) {
        // Removes from the field directly; a missing id is ignored.
        values.remove(id);
    }

    /**
     * Converts string to map
     *
     * @param values
     */
    public static Map<String, String> fromStringToMap(String
                                                              values) {
        //supports the form "true[...]"
        Map<String, String> valuesMap = new LinkedHashMap<>();
        // Parses "id=label|id=label" into an ordered map, tolerating missing brackets and a
        // "true[" or "false[" prefix. For "true[a=A|b=B]", the brackets are removed and splitting
        // on "|" yields a to A and b to B. Ids are trimmed but labels are not. Text after the
        // first "=" is the label, so "a=b=c" gives a to "b=c". Parts without "=" are dropped, and
        // a repeated id keeps its first position with the last label. Null gives an empty map.
        if (values != null) {
            // The cut is at the prefix length minus one, so "true[a=A]" becomes "[a=A]" and the
            // bracket handling below still applies.
            if (values.startsWith("true[")) {
                values = values.substring("true[".length() - 1);
            }
            if (values.startsWith("false[")) {
                values = values.substring("false[".length() - 1);
            }
            values = values.trim();
            // Brackets are added when missing, so bare input such as "x=1" goes through the same
            // stripping as "[x=1]".
            if (!values.startsWith("[")) {
                values = "[" + values;
            }
            if (!values.endsWith("]")) {
                values = values + "]";
            }
            if (values.startsWith("[") && values.endsWith("]")) {
                values = values.substring(1, values.length() - 1);
                if (!values.trim().isEmpty()) {
                    // The pipe is escaped because String.split takes a regex. Blank parts, such as
                    // one after a trailing "|", are skipped below.
                    String[] val = values.split("\\|");
                    for (String aVal : val) {
                        if (StringUtils.isNotBlank(aVal)) {
                            try {
                                int posForId = aVal.indexOf("=");
                                if (posForId > -1) {
                                    valuesMap.put(aVal.substring(0, posForId).trim(), aVal.substring(posForId + 1));
                                }
                            } catch (Exception e) {

                            }
                        }
                    }
                }
            }
        }
        return valuesMap;
    }

    public String tryToGetLabelForValue(String value) {
        // Uses the options field directly, so a definition that has not loaded falls back to the
        // multi-select path or null.
        return tryToGetLabelForValue(value, this.values, isMultiSelect(), this);
    }

    public static String tryToGetLabelForValue(String value, Map<String, String> options, boolean multiSelect, RegEntryDef def) {
        // An exact id match returns its label. Otherwise multi-select values are parsed by
        // MultiValueHolder, whose second argument flags MultiSelectRegEntryDef instances, and any
        // parsing error yields null.
        String label = value == null || options == null || !options.containsKey(value) ? null : options.get(value);
        if (label != null) {
            return label;
        }
        try {
            if (StringUtils.isNotBlank(value) && multiSelect) {
                return new MultiValueHolder(value, def instanceof MultiSelectRegEntryDef).getLabelsAsString();
            }
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * Can be used when filling the values from string
     * Note: if values are loaded periodically - e.g. in case of dyn or ws defs - shouldAddEmpty value must be FALSE
     *
     * @param values
     */
    public RegEntryDef addValuesFromString(String values, boolean shouldAddEmptyValue) {
        // Blank input is ignored. The empty option is inserted before the parsed ones, so it
        // appears first, and only when parsing produced something. The initialized flag is not
        // changed, so a loader assigned later still runs on first getValues and adds its options
        // after these.
        if (values != null && !values.trim().isEmpty()) {
            Map<String, String> paramsParsed = fromStringToMap(values);
            if (!paramsParsed.isEmpty() && shouldAddEmptyValue) {
                this.values.put("", "");
            }
            this.values.putAll(paramsParsed);
        }
        return this;
    }

    /**
     * Without the empty option; used for checkbox, radio and multi-select groups.
     */
    public RegEntryDef addValuesFromString(String values) {
        return addValuesFromString(values, false);
    }

    public RegEntryDef addValuesAsIs(String key, String values) {
        // Stores the whole string under one key rather than parsing it; blank strings are ignored.
        if (values != null && !values.trim().isEmpty()) {
            this.values.put(key, values);
        }
        return this;
    }

    public RegEntryDef addValuesAsIs(Map<String, String> keyAndValues, boolean shouldAddEmpty) {
        // The empty option is put first so it precedes the loaded options, unless the map already
        // had a "" key, which keeps its earlier position. Marks the definition initialized;
        // getValues feeds loader results through here.
        if (shouldAddEmpty) {
            values.put("", "");
        }
        if (keyAndValues != null) {
            values.putAll(keyAndValues);
        }
        setInitialized(true);
        return this;
    }

    /**
     * Default report method
     */
    @HtmlSafe
    public final String toHtml() {
        // Renders with no value.
        return toHtml(null);
    }

    @HtmlSafe
    public String toHtml(String value) {
        // The wrapping span's id is derived from the field name so the row can be found in the
        // page; the inner markup comes from the concrete asHtml.
        return "<span id=\"i_holdingrow_" + name + "\">" + asHtml(value) + "</span>";
    }

    @HtmlSafe
    public String toHtml(String value, String description) {
        // Same wrapper, with the description markup appended after the field only when it is not
        // blank; the description is inserted as given.
        return "<span id=\"i_holdingrow_" + name + "\">" + asHtml(value) + (StringUtils.isNotBlank(description) ? description : "") + "</span>";
    }

    @HtmlSafe
    public final String readOnlyAwareToHtml() {
        // Renders the read-only or editable form, depending on readOnly, with no value.
        return readOnlyAwareToHtml(null);
    }

    @HtmlSafe
    public final String readOnlyAwareToHtml(String value) {
        // Any exception from rendering becomes an error panel with the sanitized message, so one
        // failing field does not abort the whole page render.
        try {
            return isReadOnly() ? toReadOnlyHtml(value, css) : toHtml(value);
        } catch (Exception e) {
            return "<div class=\"aui-message aui-message-error\" id=\"action-errors-confiform\" style=\"margin-top: 10px;padding-bottom: 10px;\">" + GeneralUtils.xssOWASPSafe(e.getMessage()) + "</div>";
        }
    }

    /**
     * Sending field value and creating a html part of the field without any wrappings
     * Like holder etc
     */
    protected abstract String asHtml(String value);


    @HtmlSafe
    public final String toReadOnlyHtml(String value, String css) {
        // Delegates without a description tooltip.
        return toReadOnlyHtml(value, css, false);
    }

    @HtmlSafe
    public final String toReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip) {
        // Final wrapper over the abstract asReadOnlyHtml, so every read-only render passes through
        // one entry point.
        return asReadOnlyHtml(value, css, withDescriptionAsTooltip);
    }

    /**
     * Overriding method for view only or read only contexts
     *
     * @param value
     * @param css
     * @param withDescriptionAsTooltip
     * @return
     */
    @HtmlSafe
    protected abstract String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip);

    protected String getTooltip(boolean withDescriptionAsTooltip) {
        // Returns a complete title attribute with surrounding spaces, ready to splice into a tag,
        // or "" when tooltips are off or the description is blank; the description is escaped with
        // xssSafe.
        return (withDescriptionAsTooltip && isDescriptionSet() ? " title=\"" + GeneralUtils.xssSafe(description) + "\" " : "");
    }


    public boolean isDescriptionSet() {
        // Blank descriptions count as unset.
        return StringUtils.isNotBlank(description);
    }

    public String getDescriptionRawValue() {
        // Unescaped; getDescription returns the sanitized form.
        return description;
    }

    /**
     * Using xss safe
     *
     * @return
     */
    @HtmlSafe
    public String getDescription() {
        // Sanitizes on every call and leaves the stored description untouched.
        return GeneralUtils.xssOWASPSafe(description);
    }

    public boolean isPlaceholderSet() {
        // Blank placeholders count as unset.
        return StringUtils.isNotBlank(placeholder);
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    @HtmlSafe
    public String getLabelHtml() {
        // Uses the field title as the label text.
        return createLabelHtml(title);
    }

    @HtmlSafe
    public String createLabelHtml(String label) {
        // The label's for attribute points at "i_" plus the field name, its text goes through
        // tryAsLink, and the required marker is appended.
        return "<label style=\"font-weight:bold\" id=\"i_labelfor_" + name + "\" for=\"i_" + name + "\">" + tryAsLink(label) + getRequiredMark() + " </label>";
    }

    public String getRequiredMark() {
        // Returns "" for optional fields, so callers can append it unconditionally.
        return required ? " <span class=\"cf_required\" style=\"color:red;font-weight: bolder;font-size: larger;\" " +
                " title=\"required\">* </span>" : "";
    }

    String tryAsLink(String title) {
        // "Label|url" becomes a link that opens in a new tab, with the url passed through
        // sanitizeUrl and the label sanitized. Any parts after the second are ignored, text
        // without "|" is only sanitized, and blank gives "".
        if (StringUtils.isBlank(title)) {
            return "";
        }
        String[] labelAndLink = title.split("\\|");
        if (labelAndLink.length > 1) { //label and link
            return "<a href=\"" + GeneralUtils.sanitizeUrl(labelAndLink[1]) + "\" target=\"_blank\">" + GeneralUtils.xssOWASPSafe(labelAndLink[0]) + "</a>";
        } else {
            return GeneralUtils.xssOWASPSafe(title);
        }
    }

    /**
     * If noExtract is set to true, the field name is used as is, otherwise only its root part
     *
     * @param fieldName
     * @param userServiceContext
     * @param noExtract
     * @return
     */
    public static RegEntryDef fromSystemDefinition(String fieldName, UserServiceContext userServiceContext, boolean noExtract) {
        // With noExtract false, a name with a property path is first reduced to its root, so the
        // lookup hits the registry key; the css argument is null.
        return fromSystemDefinition(noExtract ? fieldName : ValueFinder.extractRoot(fieldName),
                userServiceContext, null);
    }

    public static RegEntryDef fromSystemDefinition(String fieldName, UserServiceContext userServiceContext) {
        // Defaults to extracting the root name.
        return fromSystemDefinition(fieldName, userServiceContext, false);
    }

    public static RegEntryDef fromSystemDefinition(String fieldName, UserServiceContext userServiceContext, String css) {
        // Names not in the registry give null. Otherwise a minimal parameter map (name, css,
        // registry type and label) goes through the factory non-lazily, and the result is flagged
        // as a system field. Every registry type has a factory case, so the non-lazy call does not
        // reach the unknown-type exception.
        Map<String, String> macroParameters = new HashMap<>();
        macroParameters.put("fieldName", fieldName);
        macroParameters.put("css", css);
        StandardField standardField = standardTypes.get(fieldName);
        if (standardField == null) {
            return null;
        }
        macroParameters.put("type", standardField.getType());
        macroParameters.put("fieldLabel", standardField.getName());
        RegEntryDef regEntryDef = fromParameters(macroParameters, userServiceContext, false);
        regEntryDef.setSystem(true);
        return regEntryDef;
    }

    public static boolean isStandardField(String fieldName) {
        // For a complex name only the root part is looked up, so a property path on a system field
        // still counts as standard.
        if (ValueFinder.isComplexFieldName(fieldName)) {
            return standardTypes.containsKey(ValueFinder.extractRoot(fieldName));
        }
        return standardTypes.containsKey(fieldName);
    }

    /**
     * if lazy is set to true, then just returns TextRegEntryDef
     * implementation for the case where field is not found
     *
     * @param macroParameters
     * @param userServiceContext
     * @return
     */
    public static RegEntryDef fromParameters
    (
            Map<String, String> macroParameters, UserServiceContext userServiceContext, boolean lazy) {
        // Builds the definition, then attaches the context, so every non-null result carries it
        // even when its branch did not set it.
        RegEntryDef regEntryDef = fromParametersInternal(macroParameters, userServiceContext, lazy);
        if (regEntryDef != null) {
            regEntryDef.userServiceContext = userServiceContext;
        }
        return regEntryDef;
    }

    /**
     * The factory proper: reads the common settings from fixed parameter keys, strips a leading
     * true/false from values, then switches on the type.
     */
    private static RegEntryDef fromParametersInternal
    (
            Map<String, String> macroParameters, UserServiceContext userServiceContext, boolean lazy) {

        // Logs every incoming parameter before validation, which helps trace the failing
        // definition when an exception follows.
        ConfiLogger.log("Creating field: " + GeneralUtils.dumpParameters(macroParameters));
        String type = macroParameters.get("type");
        // A missing or empty type defaults to text.
        if (type == null || StringUtils.isEmpty(type)) {
            type = FIELD_DEF_TYPE_TEXT;
        }
        String name = macroParameters.get("fieldName");
        String title = macroParameters.get("fieldLabel");
        // values, separator, extras, extraContext and mapping are generic slots whose meaning
        // depends on the type: extras, for instance, is the connection id for database and
        // web-service types, the sort setting for fixed dropdowns and the application link name
        // for Jira types.
        String values = macroParameters.get("values");
        String separator = macroParameters.get("separator");
        String extraContext = macroParameters.get("extracontext");
        String extras = macroParameters.get("extras"); //arbitrary values, meaning depends on the field type
        String mapping = macroParameters.get("mapping");
        String description = macroParameters.get("fieldDescription");
        String placeholder = macroParameters.get("fieldPlaceholder");
        String validation = macroParameters.get("validation");
        // The message is sanitized here, when the definition is built, not when it is rendered.
        String validationMessage = GeneralUtils.xssOWASPSafe(macroParameters.get("validationMessage"));
        boolean required = Boolean.parseBoolean(macroParameters.get("required"));
        String css = macroParameters.get("css");
        String restrictions = macroParameters.get("restrictions");
        String editRestrictions = macroParameters.get("editRestrictions");

        boolean strictValidation = Boolean.parseBoolean(macroParameters.get("controlledVocabulary"));

        // Checked before the type switch, so the error carries the full parameter dump instead of
        // coming from a constructor.
        if (name == null || name.trim().isEmpty()) {
            throw new IllegalArgumentException("Name for the field definition [" + toEntryDefinition(macroParameters) + "] is missing");
        }
        // A leading "true" is removed from values and turns trackChanges on, while a leading
        // "false" is removed without setting it. "true[a=A]" becomes "[a=A]" with trackChanges on;
        // plain "true" stays "true" and so parses to no options. trackChanges is then reused per
        // type, as horizontal layout, time picker, simple view and so on.
        boolean trackChanges = false;
        if (values != null && values.startsWith("true")) {
            if (!values.equals("true")) {
                values = values.substring("true".length());
            }
            trackChanges = true;
        }
        if (values != null && values.startsWith("false")) {
            if (!values.equals("false")) {
                values = values.substring("false".length());
            }
        }
        // Null when no context is given. Branches that only pass it on accept null, while others
        // dereference the context directly and need one.
        StorageManager storageManager = userServiceContext != null ? userServiceContext.getStorageManager() : null;
        // Every matched case returns, so falling out of the switch means the type was unknown and
        // lazy was false.
        switch (type) {
            case FIELD_DEF_TYPE_TEXT:
                return new TextRegEntryDef(name, title, description, placeholder, required, css, validation,
                        validationMessage, strictValidation, new Restrictions(restrictions, editRestrictions));
            case FIELD_DEF_TYPE_ID:
                return new IDRegEntryDef(name, title, description, placeholder, required, css, validation,
                        validationMessage, strictValidation, new Restrictions(restrictions, editRestrictions));
            case FIELD_DEF_TYPE_META:
                return new MetaDataRegEntryDef(name, title, description, placeholder, required, css, validation,
                        validationMessage, strictValidation, new Restrictions(restrictions, editRestrictions));
            // Context access here is guarded against null, so timestamps can be built without a
            // context; extraContext true selects the user's time zone.
            case FIELD_DEF_TYPE_TIMESTAMP: {
                TimestampTextRegEntryDef def = new TimestampTextRegEntryDef(name, title, description, placeholder, required, css, validation,
                        validationMessage, strictValidation, new Restrictions(restrictions, editRestrictions));
                def.setFormatSettingsManager(userServiceContext != null ? userServiceContext.getFormatSettingsManager() : null);
                def.setInUserTimeZone(Boolean.parseBoolean(extraContext));
                def.setLocaleManager(userServiceContext != null ? userServiceContext.getLocaleManager() : null);
                def.userServiceContext = userServiceContext;
                return def;
            }
            // separator true picks the interval variant, extras turns on Persian numerals and the
            // leading "true" enables the time picker. Both variants dereference the context, so
            // one is required.
            case FIELD_DEF_TYPE_PERSIANDATE: {
                if (Boolean.parseBoolean(separator)) {
                    PersianIntervalRegEntryDef d =
                            new PersianIntervalRegEntryDef(name, title, description, placeholder, required, css, validation,
                                    validationMessage, strictValidation, new Restrictions(restrictions, editRestrictions));
                    d.setFormatSettingsManager(userServiceContext.getFormatSettingsManager());
                    d.setUsePersianNumbers(Boolean.parseBoolean(extras));
                    d.setWithTimePicker(trackChanges);
                    d.userServiceContext = userServiceContext;
                    return d;
                }
                PersianCalendarRegEntryDef d =
                        new PersianCalendarRegEntryDef(name, title, description, placeholder, required, css, validation,
                                validationMessage, strictValidation, new Restrictions(restrictions, editRestrictions));
                d.setFormatSettingsManager(userServiceContext.getFormatSettingsManager());
                d.setUsePersianNumbers(Boolean.parseBoolean(extras));
                d.setWithTimePicker(trackChanges);
                d.userServiceContext = userServiceContext;
                return d;
            }
            case FIELD_DEF_TYPE_TEXTAREA:
                return new TextAreaRegEntryDef(name, title, description, placeholder, required, css, validation,
                        validationMessage, strictValidation, new Restrictions(restrictions, editRestrictions));
            // Storage-format definitions keep the context for rendering.
            case FIELD_DEF_TYPE_STORAGE_FORMAT: {
                StorageFormatEntryDef storageFormatEntryDef = new StorageFormatEntryDef(name, title, description, placeholder, required, css, validation,
                        validationMessage, strictValidation, new Restrictions(restrictions, editRestrictions));
                storageFormatEntryDef.userServiceContext = userServiceContext;
                return storageFormatEntryDef;
            }
            case FIELD_DEF_TYPE_HTML: {
                // extras true switches off the policy set by setApplyOWASPPolicy for this HTML
                // field.
                HtmlRegEntryDef htmlRegEntryDef = new HtmlRegEntryDef(name, title, description, placeholder, required, css, validation,
                        validationMessage, strictValidation, new Restrictions(restrictions, editRestrictions));
                htmlRegEntryDef.setApplyOWASPPolicy(!Boolean.parseBoolean(extras));
                return htmlRegEntryDef;
            }
            case FIELD_DEF_TYPE_HIDDEN_HTML: {
                // values supplies the fixed value instead of options.
                HiddenHtmlRegEntryDef hiddenRegEntryDef = new HiddenHtmlRegEntryDef(name, title, description, placeholder, required, css, validation,
                        validationMessage, strictValidation, new Restrictions(restrictions, editRestrictions));
                hiddenRegEntryDef.setValue(values);
                hiddenRegEntryDef.setApplyOWASPPolicy(!Boolean.parseBoolean(extras));
                return hiddenRegEntryDef;
            }
            case FIELD_DEF_TYPE_LINK: {
                LinkRegEntryDef linkRegEntryDef = new LinkRegEntryDef(name, title, description, placeholder, required, css, validation,
                        validationMessage, strictValidation, new Restrictions(restrictions, editRestrictions));
                // extras true turns off opening links in a new tab; otherwise the definition's
                // default applies.
                if (Boolean.parseBoolean(extras)) {
                    linkRegEntryDef.setOpenInNewTab(false);
                }
                return linkRegEntryDef;
            }
            case FIELD_DEF_TYPE_FILE: {
                // values is the accepted file pattern, extras the fancy uploader flag, separator
                // the always-latest-version flag and extraContext the images-as-links flag. The
                // context's form page is required.
                FileRegEntryDef fileRegEntryDef = new FileRegEntryDef(name, title, description, placeholder, required, css, validation,
                        validationMessage, strictValidation, new Restrictions(restrictions, editRestrictions));
                fileRegEntryDef.setConfiFormsPage(userServiceContext.getConfiFormsPage());
                fileRegEntryDef.userServiceContext = userServiceContext;
                fileRegEntryDef.setAcceptPattern(values);
                fileRegEntryDef.setFancy(Boolean.parseBoolean(extras));
                fileRegEntryDef.setUseAlwaysLatestAttachmentVersion(Boolean.parseBoolean(separator));
                fileRegEntryDef.setShowImagesAsLinks(Boolean.parseBoolean(extraContext));
                return fileRegEntryDef;
            }
            case FIELD_DEF_TYPE_COMMENT: {
                CommentRegEntryDef commentRegEntryDef =
                        new CommentRegEntryDef(name, title, description, placeholder, required, css, validation,
                                validationMessage, strictValidation, new Restrictions(restrictions, editRestrictions));
                commentRegEntryDef.userServiceContext = userServiceContext;
                // separator, values, extras and extraContext carry the inline-comment switch, the
                // inline label, the show-comments flag and the legacy editor flag.
                commentRegEntryDef.setInlineCommentsEnabled(Boolean.parseBoolean(separator)); //re-using for inline
                commentRegEntryDef.setInlineCommentsLabel(values);
                commentRegEntryDef.setShowComments(Boolean.parseBoolean(extras));
                commentRegEntryDef.setUseLegacyEditor(Boolean.parseBoolean(extraContext));
                return commentRegEntryDef;
            }
            case FIELD_DEF_TYPE_ATTACHMENT_PICKER: {
                AttachmentsPickerRegEntryDef attachmentsPickerRegEntryDef = new AttachmentsPickerRegEntryDef(name, title, description, placeholder, required, css,
                        validation, validationMessage, strictValidation, new Restrictions(restrictions, editRestrictions));
                attachmentsPickerRegEntryDef.setConfiFormsPage(userServiceContext.getConfiFormsPage());
                attachmentsPickerRegEntryDef.userServiceContext = userServiceContext;
                // extras names the source page, the leading "true" includes children pages'
                // attachments and separator includes all versions.
                attachmentsPickerRegEntryDef.setSourcePage(extras);
                attachmentsPickerRegEntryDef.setIncludeAttachmentsFromChildrenPages(trackChanges); //re-using
                attachmentsPickerRegEntryDef.setIncludeAllVersions(Boolean.parseBoolean(separator));
                return attachmentsPickerRegEntryDef;
            }
            case FIELD_DEF_TYPE_SELECT: {
                // Fixed options are parsed from values with an empty first option; extras is read
                // as the sorting setting.
                SelectRegEntryDef select = new SelectRegEntryDef(name, title, description, placeholder, required, css, validation,
                        validationMessage, strictValidation, new Restrictions(restrictions, editRestrictions));
                select.addValuesFromString(values, true);
                select.setTracksChanges(trackChanges);
                select.setSort(SortingType.create(extras));
                return select;
            }
            case FIELD_DEF_TYPE_SELECT2: {
                Select2RegEntryDef select2 = new Select2RegEntryDef(name, title, description, placeholder, required, css, validation,
                        validationMessage, strictValidation, new Restrictions(restrictions, editRestrictions));
                select2.addValuesFromString(values, true);
                select2.setTracksChanges(trackChanges);
                select2.setSort(SortingType.create(extras));
                return select2;
            }
            case FIELD_DEF_TYPE_SEC_GROUP_SELECT2: {
                // separator is used as the group prefix. The user manager comes from the context's
                // storage manager, so a context is required.
                SecurityGroupsSelect2RegEntryDef select3 = new SecurityGroupsSelect2RegEntryDef(name, title, description, placeholder, required, css, validation,
                        validationMessage, strictValidation, new Restrictions(restrictions, editRestrictions));
                select3.setPrefix(separator);
                select3.setUserManager(userServiceContext.getStorageManager().getUserManager());
                return select3;
            }
            case FIELD_DEF_TYPE_SEC_GROUP_MULTI: {
                SecurityGroupsMultiSelectRegEntryDef select4 = new SecurityGroupsMultiSelectRegEntryDef(name, title, description, placeholder, required, css, validation,
                        validationMessage, strictValidation, new Restrictions(restrictions, editRestrictions));
                select4.setPrefix(separator);
                select4.setUserManager(userServiceContext.getStorageManager().getUserManager());
                return select4;
            }
            case FIELD_DEF_TYPE_DYNAMICSELECT: {
                // values is parsed as a smart reference to another form's field; the current and
                // storage page ids resolve @self, @parent and entry placeholders in it.
                final RegEntryValueReference ref = constructValueReference(userServiceContext, values,
                        getCurrentPageId(userServiceContext), getStoragePageId(userServiceContext));
                // Forced to refer to record ids, whatever the fourth part of the reference said.
                ref.setRefToValue(true);
                DynamicSelectRegEntryDef dynamicSelectRegEntryDef = new DynamicSelectRegEntryDef(name, title, description, placeholder, required, css, validation,
                        validationMessage, strictValidation, new Restrictions(restrictions, editRestrictions));
                // extras feeds both fixed options and the sort setting below. This does not mark
                // the definition initialized, so the loader still runs on first getValues and
                // appends the referenced form's values after these.
                dynamicSelectRegEntryDef.addValuesFromString(extras, true);
                dynamicSelectRegEntryDef.valuesLoader = new ValuesLoader() {
                    @Override
                    public Map<String, String> loadValues() {
                        // Passes forDynamicField true, so a plain select in the referenced form is
                        // read through its ".label" property.
                        return loadFormFieldValues(title, ref, userServiceContext, true);
                    }

                    @Override
                    public boolean shouldAddEmptyValue() {
                        return false;
                    }
                };
                // This branch never uses proxy mode; the dynamic multi-label branch reads it from
                // extraContext.
                dynamicSelectRegEntryDef.setUseAsProxy(false); //rudimentary
                dynamicSelectRegEntryDef.setTracksChanges(trackChanges);
                dynamicSelectRegEntryDef.setSort(SortingType.create(extras));
                dynamicSelectRegEntryDef.setSmartDefRef(ref, userServiceContext);
                return dynamicSelectRegEntryDef;
            }
            case FIELD_DEF_TYPE_DB_DYNAMICSELECT: {
                // extras is the database connection id and values the SQL or query id, which the
                // loader also captures.
                DBDynamicSelectRegEntryDef selectDef = new DBDynamicSelectRegEntryDef(name, title, description,
                        placeholder, required, css, validation, validationMessage, strictValidation,
                        new Restrictions(restrictions, editRestrictions));
                selectDef.setDbDef(DbConnReference.create(extras, values));
                boolean useAsProxy = Boolean.parseBoolean(extraContext);
                // With extraContext true the definition is a proxy and gets no loader, so its
                // options stay empty unless set through another path.
                if (!useAsProxy) {

                    final String sqlOrQueryId = values;
                    selectDef.valuesLoader = new ValuesLoader() {
                        @Override
                        public Map<String, String> loadValues() {
                            // No entry is passed, so SQL that references record fields yields an
                            // empty map until loaded for a specific record.
                            return loadDBValues(sqlOrQueryId, extras, userServiceContext, null);
                        }

                        @Override
                        public boolean shouldAddEmptyValue() {
                            return true;
                        }
                    };
                } else {
                    selectDef.setUseAsProxy(useAsProxy);
                }
                return selectDef;
            }
            case FIELD_DEF_TYPE_DYNAMICMULTILABEL: {
                final RegEntryValueReference refMulti = constructValueReference(userServiceContext, values,
                        getCurrentPageId(userServiceContext), getStoragePageId(userServiceContext));
                // Unlike the dynamic dropdown, this reference points at field values rather than
                // record ids.
                refMulti.setRefToValue(false);
                DynamicMultiLabelRegEntryDef dynamicMultiLabelRegEntryDef = new DynamicMultiLabelRegEntryDef(name, title,
                        description, placeholder, required, css, validation, validationMessage, strictValidation,
                        new Restrictions(restrictions, editRestrictions));
                dynamicMultiLabelRegEntryDef.addValuesFromString(extras, true);
                boolean useAsProxy = Boolean.parseBoolean(extraContext);
                if (!useAsProxy) {
                    dynamicMultiLabelRegEntryDef.valuesLoader = new ValuesLoader() {
                        @Override
                        public Map<String, String> loadValues() {
                            return loadFormFieldValues(title, refMulti, userServiceContext, true);
                        }

                        @Override
                        public boolean shouldAddEmptyValue() {
                            return false;
                        }
                    };
                } else {
                    dynamicMultiLabelRegEntryDef.setUseAsProxy(useAsProxy);
                }
                dynamicMultiLabelRegEntryDef.setTracksChanges(trackChanges);
                dynamicMultiLabelRegEntryDef.setSmartDefRef(refMulti, userServiceContext);
                // Sorting is fixed here, regardless of extras.
                dynamicMultiLabelRegEntryDef.setSort(new SortingType(false, false));
                return dynamicMultiLabelRegEntryDef;
            }
            case FIELD_DEF_TYPE_DB_DYNAMICMULTILABEL: {
                // Database multi-label mirrors the database dynamic dropdown wiring, including the
                // empty first option.
                DBDynamicMultiLabelRegEntryDef dynamicSelectRegEntryDef2 =
                        new DBDynamicMultiLabelRegEntryDef(name, title, description,
                                placeholder, required, css, validation, validationMessage, strictValidation,
                                new Restrictions(restrictions, editRestrictions));
                dynamicSelectRegEntryDef2.setDbDef(DbConnReference.create(extras, values));
                boolean useAsProxy = Boolean.parseBoolean(extraContext);
                if (!useAsProxy) {

                    final String sqlOrQueryId = values;
                    dynamicSelectRegEntryDef2.valuesLoader = new ValuesLoader() {
                        @Override
                        public Map<String, String> loadValues() {
                            return loadDBValues(sqlOrQueryId, extras, userServiceContext, null);
                        }

                        @Override
                        public boolean shouldAddEmptyValue() {
                            return true;
                        }
                    };
                } else {
                    dynamicSelectRegEntryDef2.setUseAsProxy(useAsProxy);
                }
                return dynamicSelectRegEntryDef2;
            }
            case FIELD_DEF_TYPE_CONFLUENCEMULTILABEL: {
                // Options are Confluence labels; apart from the common settings, nothing is read
                // from the macro parameters.
                ConfluenceMultiLabelRegEntryDef dynamicLabelsRegEntryDef =
                        new ConfluenceMultiLabelRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage,
                                strictValidation, new Restrictions(restrictions, editRestrictions));
                dynamicLabelsRegEntryDef.valuesLoader = new ValuesLoader() {
                    @Override
                    public Map<String, String> loadValues() {
                        // The loader collects the current user's labels, when someone is logged
                        // in, plus the labels in the form page's space. It sorts the names and
                        // maps each to itself, so duplicates collapse into one option. Any failure
                        // is logged, and the map is returned as built so far.
                        Map<String, String> labelsMap = new LinkedHashMap<>();
                        LabelManager labelManager = userServiceContext.getStorageManager().getLabelManager();
                        //load labels
                        ConfluenceUser user = AuthenticatedUserThreadLocal.get();

                        List<String> labels = new ArrayList<>();
                        try {
                            if (user != null) {
                                List usersLabels = labelManager.getUsersLabels(user.getName());
                                for (Object l : usersLabels) {
                                    Label label = (Label) l;
                                    labels.add(label.getName());
                                }
                            }
                            // The space is the one holding the form page from the context.
                            List labelsInSpace = labelManager.getLabelsInSpace(userServiceContext.getConfiFormsPage().getSpace().getKey());
                            for (Object l : labelsInSpace) {
                                Label label = (Label) l;
                                labels.add(label.getName());
                            }
                            // Sorting happens before insertion, so the LinkedHashMap keeps
                            // alphabetical order.
                            Collections.sort(labels);
                            for (String label : labels) {
                                labelsMap.put(label, label);
                            }
                        } catch (Exception e) {
                            ConfiLogger.logWarn("Could not properly load user and space labels. Skipped.", e);
                        }
                        return labelsMap;
                    }

                    @Override
                    public boolean shouldAddEmptyValue() {
                        return false;
                    }
                };
                return dynamicLabelsRegEntryDef;
            }
            case FIELD_DEF_TYPE_DB_SELECT: {
                // Database dropdown: fixed wiring with no proxy option, and an empty option added
                // first when loaded.
                SelectRegEntryDef selectDef2 = new SelectRegEntryDef(name, title, description,
                        placeholder, required, css, validation, validationMessage, strictValidation,
                        new Restrictions(restrictions, editRestrictions));
                selectDef2.setDbDef(DbConnReference.create(extras, values));
                final String sqlOrQueryId = values;
                selectDef2.valuesLoader = new ValuesLoader() {
                    @Override
                    public Map<String, String> loadValues() {
                        return loadDBValues(sqlOrQueryId, extras, userServiceContext, null);
                    }

                    @Override
                    public boolean shouldAddEmptyValue() {
                        return true;
                    }
                };
                return selectDef2;
            }
            case FIELD_DEF_TYPE_DB_SELECT2: {
                // Same as the database dropdown, but with the select2 widget.
                Select2RegEntryDef select2Def2 = new Select2RegEntryDef(name, title, description,
                        placeholder, required, css, validation, validationMessage, strictValidation,
                        new Restrictions(restrictions, editRestrictions));
                select2Def2.setDbDef(DbConnReference.create(extras, values));
                final String sqlOrQueryId2 = values;
                select2Def2.valuesLoader = new ValuesLoader() {
                    @Override
                    public Map<String, String> loadValues() {
                        return loadDBValues(sqlOrQueryId2, extras, userServiceContext, null);
                    }

                    @Override
                    public boolean shouldAddEmptyValue() {
                        return true;
                    }
                };
                return select2Def2;
            }
            case FIELD_DEF_TYPE_DB_MULTI_SELECT: {
                // The database multi-select loads without an empty option.
                MultiSelectRegEntryDef multiSelectRegEntryDef = new MultiSelectRegEntryDef(name, title, description,
                        placeholder, required, css, validation, validationMessage, strictValidation,
                        new Restrictions(restrictions, editRestrictions));

                multiSelectRegEntryDef.setDbDef(DbConnReference.create(extras, values));
                final String sqlOrQueryId3 = values;
                multiSelectRegEntryDef.valuesLoader = new ValuesLoader() {
                    @Override
                    public Map<String, String> loadValues() {
                        return loadDBValues(sqlOrQueryId3, extras, userServiceContext, null);
                    }

                    @Override
                    public boolean shouldAddEmptyValue() {
                        return false;
                    }
                };

                return multiSelectRegEntryDef;
            }
            case FIELD_DEF_TYPE_DB_CHECKBOX: {
                // extraContext sets horizontal layout; the loader adds no empty option.
                CheckboxGroupRegEntryDef group2 = new CheckboxGroupRegEntryDef(name, title, description,
                        placeholder, required, css, validation, validationMessage, strictValidation,
                        new Restrictions(restrictions, editRestrictions));
                group2.setDbDef(DbConnReference.create(extras, values));
                group2.setUseHorizontalLayout(Boolean.parseBoolean(extraContext));
                final String sqlOrQueryId4 = values;
                group2.valuesLoader = new ValuesLoader() {
                    @Override
                    public Map<String, String> loadValues() {
                        return loadDBValues(sqlOrQueryId4, extras, userServiceContext, null);
                    }

                    @Override
                    public boolean shouldAddEmptyValue() {
                        return false;
                    }
                };
                return group2;
            }
            case FIELD_DEF_TYPE_DB_RADIO: {
                // The database radio group loads its options without an empty entry.
                RadioGroupRegEntryDef group3 = new RadioGroupRegEntryDef(name, title, description,
                        placeholder, required, css, validation, validationMessage, strictValidation,
                        new Restrictions(restrictions, editRestrictions));
                group3.setDbDef(DbConnReference.create(extras, values));
                group3.setUseHorizontalLayout(Boolean.parseBoolean(separator));
                group3.setUseHorizontalLayout(Boolean.parseBoolean(extraContext));
                final String sqlOrQueryId5 = values;
                group3.valuesLoader = new ValuesLoader() {
                    @Override
                    public Map<String, String> loadValues() {
                        return loadDBValues(sqlOrQueryId5, extras, userServiceContext, null);
                    }

                    @Override
                    public boolean shouldAddEmptyValue() {
                        return false;
                    }
                };
                return group3;
            }
            case FIELD_DEF_TYPE_WS_DYNAMICSELECT: {
                // extras is the web-service config id, values the service URL and mapping the JSON
                // paths; separator true sorts loaded options by label.
                WSDynamicSelectRegEntryDef wsDynamicSelectRegEntryDef = new WSDynamicSelectRegEntryDef(name, title,
                        description, placeholder, required, css, validation,
                        validationMessage, strictValidation, new Restrictions(restrictions, editRestrictions));
                wsDynamicSelectRegEntryDef.setWsDef(WsConnReference.create(extras, values));
                wsDynamicSelectRegEntryDef.setWsMapping(WSMapping.create(mapping));
                boolean sortByLabel = Boolean.parseBoolean(separator);
                wsDynamicSelectRegEntryDef.setSortByLabel(sortByLabel);
                boolean useAsProxy = Boolean.parseBoolean(extraContext);
                // With extraContext true the definition is a proxy and gets no loader.
                if (!useAsProxy) {

                    final String serviceUrl = values;
                    wsDynamicSelectRegEntryDef.valuesLoader = new ValuesLoader() {
                        @Override
                        public Map<String, String> loadValues() {
                            // No entry is passed, so a URL referencing record fields gives an
                            // empty map until loaded for a specific record.
                            return loadWSValues(serviceUrl, extras, userServiceContext, mapping, sortByLabel, null);
                        }

                        @Override
                        public boolean shouldAddEmptyValue() {
                            return true;
                        }

                    };
                } else {
                    wsDynamicSelectRegEntryDef.setUseAsProxy(useAsProxy);
                }
                return wsDynamicSelectRegEntryDef;
            }
            case FIELD_DEF_TYPE_WS_DYNAMICMULTILABEL: {
                // Same wiring as the web-service dynamic dropdown, but without an empty option.
                WSDynamicMultiLabelRegEntryDef dynamicSelectRegEntryDef5 =
                        new WSDynamicMultiLabelRegEntryDef(name, title, description,
                                placeholder, required, css, validation, validationMessage, strictValidation,
                                new Restrictions(restrictions, editRestrictions));
                dynamicSelectRegEntryDef5.setWsDef(WsConnReference.create(extras, values));
                dynamicSelectRegEntryDef5.setWsMapping(WSMapping.create(mapping));
                boolean sortByLabel = Boolean.parseBoolean(separator);
                dynamicSelectRegEntryDef5.setSortByLabel(sortByLabel);
                boolean useAsProxy = Boolean.parseBoolean(extraContext);
                if (!useAsProxy) {

                    final String serviceUrl = values;
                    dynamicSelectRegEntryDef5.valuesLoader = new ValuesLoader() {
                        @Override
                        public Map<String, String> loadValues() {
                            return loadWSValues(serviceUrl, extras, userServiceContext, mapping, sortByLabel, null);
                        }

                        @Override
                        public boolean shouldAddEmptyValue() {
                            return false;
                        }

                    };
                } else {
                    dynamicSelectRegEntryDef5.setUseAsProxy(useAsProxy);
                }
                return dynamicSelectRegEntryDef5;
            }
            case FIELD_DEF_TYPE_WS_SELECT: {
                // separator true both sorts inside loadWSValues and sets a fixed sorting type on
                // the dropdown.
                SelectRegEntryDef selectDef3 = new SelectRegEntryDef(name, title, description, placeholder, required,
                        css, validation, validationMessage, strictValidation, new Restrictions(restrictions, editRestrictions));
                selectDef3.setWsDef(WsConnReference.create(extras, values));
                selectDef3.setWsMapping(WSMapping.create(mapping));
                boolean sortByLabel = Boolean.parseBoolean(separator);
                if (sortByLabel) {
                    selectDef3.setSort(new SortingType(false, false));
                }
                //auto trigger values loading
                final String serviceUrl2 = values;
                // No proxy alternative here, so options are always fetched on first getValues.
                selectDef3.valuesLoader = new ValuesLoader() {
                    @Override
                    public Map<String, String> loadValues() {
                        return loadWSValues(serviceUrl2, extras, userServiceContext, mapping, sortByLabel, null);
                    }

                    @Override
                    public boolean shouldAddEmptyValue() {
                        return true;
                    }
                };
                return selectDef3;
            }
            case FIELD_DEF_TYPE_WS_SELECT2: {
                // Select2 variant of the web-service dropdown.
                Select2RegEntryDef select2Def3 = new Select2RegEntryDef(name, title, description, placeholder, required,
                        css, validation, validationMessage, strictValidation, new Restrictions(restrictions, editRestrictions));
                select2Def3.setWsDef(WsConnReference.create(extras, values));
                select2Def3.setWsMapping(WSMapping.create(mapping));
                boolean sortByLabel = Boolean.parseBoolean(separator);
                if (sortByLabel) {
                    select2Def3.setSort(new SortingType(false, false));
                }
                //auto trigger values loading
                final String serviceUrl21 = values;
                select2Def3.valuesLoader = new ValuesLoader() {
                    @Override
                    public Map<String, String> loadValues() {
                        return loadWSValues(serviceUrl21, extras, userServiceContext, mapping, sortByLabel, null);
                    }

                    @Override
                    public boolean shouldAddEmptyValue() {
                        return true;
                    }
                };
                return select2Def3;
            }
            case FIELD_DEF_TYPE_WS_MULTI_SELECT: {
                // Multi-select variant without an empty option.
                MultiSelectRegEntryDef group4 = new MultiSelectRegEntryDef(name, title, description,
                        placeholder, required, css, validation, validationMessage, strictValidation,
                        new Restrictions(restrictions, editRestrictions));
                group4.setWsDef(WsConnReference.create(extras, values));
                group4.setWsMapping(WSMapping.create(mapping));

                boolean sortByLabel = Boolean.parseBoolean(separator);
                if (sortByLabel) {
                    group4.setSort(new SortingType(false, false));
                }
                //auto trigger values loading
                final String serviceUrl6 = values;
                group4.valuesLoader = new ValuesLoader() {
                    @Override
                    public Map<String, String> loadValues() {
                        return loadWSValues(serviceUrl6, extras, userServiceContext, mapping, sortByLabel, null);
                    }

                    @Override
                    public boolean shouldAddEmptyValue() {
                        return false;
                    }
                };
                return group4;
            }
            case FIELD_DEF_TYPE_WS_CHECKBOX: {
                // Checkbox variant; extraContext gives horizontal layout.
                CheckboxGroupRegEntryDef group5 = new CheckboxGroupRegEntryDef(name, title, description,
                        placeholder, required, css, validation, validationMessage, strictValidation,
                        new Restrictions(restrictions, editRestrictions));
                group5.setWsDef(WsConnReference.create(extras, values));
                group5.setWsMapping(WSMapping.create(mapping));
                group5.setUseHorizontalLayout(Boolean.parseBoolean(extraContext));
                boolean sortByLabel = Boolean.parseBoolean(separator);
                if (sortByLabel) {
                    group5.setSort(new SortingType(false, false));
                }
                //auto trigger values loading
                final String serviceUrl4 = values;
                group5.valuesLoader = new ValuesLoader() {
                    @Override
                    public Map<String, String> loadValues() {
                        return loadWSValues(serviceUrl4, extras, userServiceContext, mapping, sortByLabel, null);
                    }

                    @Override
                    public boolean shouldAddEmptyValue() {
                        return false;
                    }
                };
                return group5;
            }
            case FIELD_DEF_TYPE_WS_RADIO: {
                // Radio variant, loaded without an empty option.
                RadioGroupRegEntryDef group6 = new RadioGroupRegEntryDef(name, title, description,
                        placeholder, required, css, validation, validationMessage, strictValidation,
                        new Restrictions(restrictions, editRestrictions));
                group6.setUseHorizontalLayout(Boolean.parseBoolean(separator));
                group6.setWsDef(WsConnReference.create(extras, values));
                group6.setWsMapping(WSMapping.create(mapping));
                group6.setUseHorizontalLayout(Boolean.parseBoolean(extraContext));
                boolean sortByLabel = Boolean.parseBoolean(separator);
                if (sortByLabel) {
                    group6.setSort(new SortingType(false, false));
                }
                //auto trigger values loading
                final String serviceUrl5 = values;
                group6.valuesLoader = new ValuesLoader() {
                    @Override
                    public Map<String, String> loadValues() {
                        return loadWSValues(serviceUrl5, extras, userServiceContext, mapping, sortByLabel, null);
                    }

                    @Override
                    public boolean shouldAddEmptyValue() {
                        return false;
                    }
                };
                return group6;
            }
            case FIELD_DEF_TYPE_WS_OBJECT_REF: {
                // Object reference field: extras is the config id, values the URL and mapping the
                // JSON paths.
                TextObjRefEntryDef objRefEntryDef = new TextObjRefEntryDef(name, title, description, placeholder, required, css,
                        validation, validationMessage, strictValidation, new Restrictions(restrictions, editRestrictions));
                objRefEntryDef.setWsDef(WsConnReference.create(extras, values));
                objRefEntryDef.setWsMapping(WSMapping.create(mapping));
                final String serviceUrl3 = values;
                boolean useAsProxy = Boolean.parseBoolean(extraContext);
                if (!useAsProxy) {
                    objRefEntryDef.valuesLoader = new ValuesLoader() {
                        @Override
                        public Map<String, String> loadValues() {
                            // Options are loaded unsorted. As a side effect the first loaded key
                            // becomes the field's default value, or "" when nothing came back.
                            Map<String, String> wsValues = loadWSValues(serviceUrl3, extras, userServiceContext, mapping, false, null);
                            objRefEntryDef.setDefaultValue(wsValues.isEmpty() ? "" : wsValues.entrySet().iterator().next().getKey());
                            return wsValues;
                        }

                        @Override
                        public boolean shouldAddEmptyValue() {
                            return false;
                        }
                    };
                }
                // Proxy mode is set here for both outcomes, unlike the dropdown types, which set
                // it only when it is true.
                objRefEntryDef.setUseAsProxy(useAsProxy);
                return objRefEntryDef;
            }
            case FIELD_DEF_TYPE_DB_ROW_REF: {
                // The row reference mirrors the web-service object reference, using a database
                // query.
                TextDBRefEntryDef rowRefEntryDef = new TextDBRefEntryDef(name, title, description, placeholder, required, css, validation,
                        validationMessage, strictValidation, new Restrictions(restrictions, editRestrictions));
                rowRefEntryDef.setDbDef(DbConnReference.create(extras, values));
                boolean useAsProxy = Boolean.parseBoolean(extraContext);
                if (!useAsProxy) {
                    final String sqlOrQueryId6 = values;
                    rowRefEntryDef.valuesLoader = new ValuesLoader() {
                        @Override
                        public Map<String, String> loadValues() {
                            Map<String, String> dbValues = loadDBValues(sqlOrQueryId6, extras, userServiceContext, null);
                            // As with the object reference, the first loaded key becomes the
                            // default value.
                            rowRefEntryDef.setDefaultValue(dbValues.isEmpty() ? "" : dbValues.entrySet().iterator().next().getKey());
                            return dbValues;
                        }

                        @Override
                        public boolean shouldAddEmptyValue() {
                            return false;
                        }
                    };
                }
                rowRefEntryDef.setUseAsProxy(useAsProxy);
                return rowRefEntryDef;
            }
            case FIELD_DEF_TYPE_SMART_SELECT:
            case FIELD_DEF_TYPE_SMART_SELECT2: {
                // smartselect and smartselect2 share this branch; the type picks SelectRegEntryDef
                // or Select2RegEntryDef.
                final RegEntryValueReference ref1 = constructValueReference(userServiceContext, values,
                        getCurrentPageId(userServiceContext), getStoragePageId(userServiceContext));
                SelectRegEntryDef selectDef1 = FIELD_DEF_TYPE_SMART_SELECT.equals(type) ? (
                        new SelectRegEntryDef(name, title, description, placeholder, required, css, validation,
                                validationMessage, strictValidation, new Restrictions(restrictions, editRestrictions))
                ) : (
                        new Select2RegEntryDef(name, title, description, placeholder, required, css, validation,
                                validationMessage, strictValidation, new Restrictions(restrictions, editRestrictions))
                );
                selectDef1.valuesLoader = new ValuesLoader() {
                    @Override
                    public Map<String, String> loadValues() {
                        // forDynamicField false, so labels come from the referenced field itself;
                        // an empty option is added first.
                        return loadFormFieldValues(title, ref1, userServiceContext, false);
                    }

                    @Override
                    public boolean shouldAddEmptyValue() {
                        return true;
                    }
                };
                // Sorting is cleared; the order comes from the reference's own sort settings,
                // applied during loading.
                selectDef1.setSort(null);
                selectDef1.setSmartDefRef(ref1, userServiceContext);
                // Only the select2 variant supports remote loading, switched on by separator.
                if (selectDef1 instanceof Select2RegEntryDef) {
                    ((Select2RegEntryDef) selectDef1).setUseRemoteLoading(Boolean.parseBoolean(separator));
                }
                // When the reference points at field values rather than record ids, options are
                // loaded right away. getValues returns the same map object, so the assignment only
                // triggers the load.
                if (!selectDef1.getSmartDefRef().isRefToValue()) {
                    selectDef1.values = selectDef1.getValues(); //initializing values
                }
                return selectDef1;
            }
            case FIELD_DEF_TYPE_SMART_MULTI_SELECT: {
                final RegEntryValueReference ref5 = constructValueReference(userServiceContext, values,
                        getCurrentPageId(userServiceContext), getStoragePageId(userServiceContext));
                // Smart multi-select: reference from values, no empty option, and separator
                // switches remote loading.
                MultiSelectRegEntryDef group8 = new MultiSelectRegEntryDef(name, title, description,
                        placeholder, required, css, validation, validationMessage, strictValidation,
                        new Restrictions(restrictions, editRestrictions));

                group8.setSmartDefRef(ref5, userServiceContext);
                group8.valuesLoader = new ValuesLoader() {
                    @Override
                    public Map<String, String> loadValues() {
                        return loadFormFieldValues(title, ref5, userServiceContext, false);
                    }

                    @Override
                    public boolean shouldAddEmptyValue() {
                        return false;
                    }
                };
                group8.setUseRemoteLoading(Boolean.parseBoolean(separator));
                // Same eager-loading rule as the smart dropdown.
                if (!group8.getSmartDefRef().isRefToValue()) {
                    group8.values = group8.getValues(); //initializing values
                }
                return group8;
            }
            case FIELD_DEF_TYPE_SMART_CHECKBOX: {
                final RegEntryValueReference ref3 = constructValueReference(userServiceContext, values,
                        getCurrentPageId(userServiceContext), getStoragePageId(userServiceContext));
                // Smart checkbox group; extraContext gives horizontal layout.
                CheckboxGroupRegEntryDef group7 = new CheckboxGroupRegEntryDef(name, title, description, placeholder, required,
                        css, validation, validationMessage, strictValidation, new Restrictions(restrictions, editRestrictions));
                //auto trigger values loading
                group7.setSmartDefRef(ref3, userServiceContext);
                group7.setUseHorizontalLayout(Boolean.parseBoolean(extraContext));
                group7.valuesLoader = new ValuesLoader() {
                    @Override
                    public Map<String, String> loadValues() {
                        return loadFormFieldValues(title, ref3, userServiceContext, false);
                    }

                    @Override
                    public boolean shouldAddEmptyValue() {
                        return false;
                    }
                };
                // Eager load for value references, as above.
                if (!group7.getSmartDefRef().isRefToValue()) {
                    group7.values = group7.getValues(); //initializing values
                }
                return group7;
            }
            case FIELD_DEF_TYPE_SMART_RADIO: {
                final RegEntryValueReference ref6 = constructValueReference(userServiceContext, values,
                        getCurrentPageId(userServiceContext), getStoragePageId(userServiceContext));
                // Smart radio group, wired like the smart checkbox group.
                RadioGroupRegEntryDef group9 = new RadioGroupRegEntryDef(name, title, description, placeholder, required,
                        css, validation, validationMessage, strictValidation, new Restrictions(restrictions, editRestrictions));
                //auto trigger values loading
                group9.setSmartDefRef(ref6, userServiceContext);
                group9.setUseHorizontalLayout(Boolean.parseBoolean(extraContext));
                group9.valuesLoader = new ValuesLoader() {
                    @Override
                    public Map<String, String> loadValues() {
                        return loadFormFieldValues(title, ref6, userServiceContext, false);
                    }

                    @Override
                    public boolean shouldAddEmptyValue() {
                        return false;
                    }
                };
                // Eager load for value references.
                if (!group9.getSmartDefRef().isRefToValue()) {
                    group9.values = group9.getValues(); //initializing values
                }
                return group9;
            }
            case FIELD_DEF_TYPE_CHECKBOX_GROUP: {
                // Fixed checkbox options from values, with no empty option. The leading "true"
                // becomes horizontal layout and separator is the stored-value separator.
                CheckboxGroupRegEntryDef group = new CheckboxGroupRegEntryDef(name, title, description,
                        placeholder, required, css, validation, validationMessage, strictValidation,
                        new Restrictions(restrictions, editRestrictions));
                group.setSeparator(separator);
                group.setUseHorizontalLayout(trackChanges);
                group.setSort(SortingType.create(extras));
                return group.addValuesFromString(values);
            }
            case FIELD_DEF_TYPE_RADIO_GROUP:
            case "radio": {
                // Also accepts the alias "radio"; the leading "true" gives horizontal layout.
                RadioGroupRegEntryDef group1 = new RadioGroupRegEntryDef(name, title, description, placeholder, required, css,
                        validation, validationMessage, strictValidation, new Restrictions(restrictions, editRestrictions));
                group1.setUseHorizontalLayout(trackChanges);
                group1.setSort(SortingType.create(extras));
                return group1.addValuesFromString(values);
            }
            case FIELD_DEF_TYPE_CHECKBOX: {
                // values is the label for the checked state and extras for the unchecked one,
                // keyed by "true" and "false"; values "Yes" and extras "No" give true to Yes and
                // false to No. setValuesFrom marks the options initialized.
                CheckboxRegEntryDef checkboxRegEntryDef = new CheckboxRegEntryDef(name, title, description, placeholder, required, css, validation,
                        validationMessage, strictValidation, new Restrictions(restrictions, editRestrictions));
                Map<String, String> options = new LinkedHashMap<>();
                if (StringUtils.isNotEmpty(values)) {
                    options.put(Boolean.TRUE.toString().toLowerCase(), values);
                }
                if (StringUtils.isNotEmpty(extras)) {
                    options.put(Boolean.FALSE.toString().toLowerCase(), extras);
                }
                checkboxRegEntryDef.setValuesFrom(options);
                return checkboxRegEntryDef;
            }
            case FIELD_DEF_TYPE_STATUS: {
                // Fixed status options with an empty first option; trackChanges comes from the
                // leading "true".
                StatusRegEntryDef statusRegEntryDef = new StatusRegEntryDef(name, title, description, placeholder, required, css, validation,
                        validationMessage, strictValidation, new Restrictions(restrictions, editRestrictions));
                statusRegEntryDef.setTracksChanges(trackChanges);
                return statusRegEntryDef.addValuesFromString(values, true);
            }
            case FIELD_DEF_TYPE_MULTI:
            case "multiselect": {
                // Also accepts the alias "multiselect"; fixed options, no empty option.
                MultiSelectRegEntryDef multiSelectRegEntryDef = new MultiSelectRegEntryDef(name, title, description, placeholder, required, css, validation,
                        validationMessage, strictValidation, new Restrictions(restrictions, editRestrictions));
                multiSelectRegEntryDef.setSeparator(separator);
                multiSelectRegEntryDef.setSort(SortingType.create(extras));
                return multiSelectRegEntryDef.addValuesFromString(values);
            }
            case FIELD_DEF_TYPE_MULTI_USER: {
                // The leading "true" selects the simple view; separator splits stored user lists.
                MultiUserSelectRegEntryDef multiUserSelectRegEntryDef = new MultiUserSelectRegEntryDef(name, title, description, placeholder, required, css,
                        validation, validationMessage, strictValidation, new Restrictions(restrictions, editRestrictions));
                multiUserSelectRegEntryDef.setStorageManager(storageManager);
                multiUserSelectRegEntryDef.setSeparator(separator);
                multiUserSelectRegEntryDef.setSimpleView(trackChanges);
                return multiUserSelectRegEntryDef;
            }
            case FIELD_DEF_TYPE_MULTIPAGE: {
                // The leading "true" hides the space key, extras lists the spaces to search and
                // extraContext opens pages in a new tab.
                MultiPageRegEntryDef multiPageRegEntryDef = new MultiPageRegEntryDef(name, title, description, placeholder, required, css,
                        validation, validationMessage, strictValidation, new Restrictions(restrictions, editRestrictions));
                multiPageRegEntryDef.userServiceContext = userServiceContext;
                multiPageRegEntryDef.setHideSpaceKey(trackChanges);
                multiPageRegEntryDef.setSpacesToLook(extras);
                multiPageRegEntryDef.setOpenInNewTab(Boolean.parseBoolean(extraContext));
                return multiPageRegEntryDef;
            }
            case FIELD_DEF_TYPE_MULTI_OWNER: {
                // Wired like the multi-user field.
                MultiOwnerRegEntryDef multiOwnerRegEntryDef = new MultiOwnerRegEntryDef(name, title, description, placeholder, required, css,
                        validation, validationMessage, strictValidation, new Restrictions(restrictions, editRestrictions));
                multiOwnerRegEntryDef.setStorageManager(storageManager);
                multiOwnerRegEntryDef.setSeparator(separator);
                multiOwnerRegEntryDef.setSimpleView(trackChanges);
                return multiOwnerRegEntryDef;
            }
            case FIELD_DEF_TYPE_CANVAS:
                return new DrawingCanvasRegEntryDef(name, title, description, placeholder, required, css, validation,
                        validationMessage, strictValidation, new Restrictions(restrictions, editRestrictions));
            case FIELD_DEF_TYPE_WYSIWYG: {
                // Here extras true turns the policy set by setApplyOWASPPolicy on, the opposite
                // sense from the HTML type. separator turns on the no-styling variant and the
                // leading "true" the legacy editor.
                WysiwygRegEntryDef d2 = new WysiwygRegEntryDef(name, title, description, placeholder, required, css, validation,
                        validationMessage, strictValidation, new Restrictions(restrictions, editRestrictions));
                d2.setApplyOWASPPolicy(Boolean.parseBoolean(extras));
                d2.setApplyOWASPPolicyNoStyling(Boolean.parseBoolean(separator));
                d2.setUseLegacyEditor(trackChanges);
                return d2;
            }
            case FIELD_DEF_TYPE_MARKDOWN: {
                // Dereferences the storage manager and the context, so a context is required;
                // extras sets the markup type.
                WikiMarkupMarkdownRegEntryDef markdownRegEntryDef =
                        new WikiMarkupMarkdownRegEntryDef(name, title, description, placeholder, required, css, validation,
                                validationMessage, strictValidation, new Restrictions(restrictions, editRestrictions));
                markdownRegEntryDef.setWikiStyleRenderer(storageManager.getWikiStyleRenderer());
                markdownRegEntryDef.setConfiFormsPage(userServiceContext.getConfiFormsPage());
                markdownRegEntryDef.setType(extras);
                return markdownRegEntryDef;
            }
            case FIELD_DEF_TYPE_HIDDEN: {
                // values becomes the fixed hidden value.
                HiddenRegEntryDef d = new HiddenRegEntryDef(name, title, description, placeholder, required, css, validation,
                        validationMessage, strictValidation, new Restrictions(restrictions, editRestrictions));
                d.setValue(values);
                return d;
            }
            case FIELD_DEF_TYPE_READ_ONLY: {
                // values is the displayed read-only value.
                ReadOnlyRegEntryDef r = new ReadOnlyRegEntryDef(name, title, description, placeholder, required, css, validation,
                        validationMessage, strictValidation, new Restrictions(restrictions, editRestrictions));
                r.setValue(values);
                return r;
            }
            case FIELD_DEF_TYPE_INFOPANEL: {
                // values is the panel content and extras the panel type.
                InfoPanelRegEntryDef p = new InfoPanelRegEntryDef(name, title, description, placeholder, required, css, validation,
                        validationMessage, strictValidation, new Restrictions(restrictions, editRestrictions));
                p.setValue(values);
                p.setType(extras);
                return p;
            }
            case FIELD_DEF_TYPE_SECTION: {
                // values is the section header.
                SectionRegEntryDef sectionRegEntryDef = new SectionRegEntryDef(name, title, description, placeholder, required, css, validation,
                        validationMessage, strictValidation, new Restrictions(restrictions, editRestrictions));
                sectionRegEntryDef.setHeader(values);
                return sectionRegEntryDef;
            }
            case FIELD_DEF_TYPE_AUTOPAGE: {
                // Page and permission managers come from the context. The leading "true" hides the
                // space key, and extras limits tracking to unsaved records.
                AutoPageRegEntryDef pageRegEntryDef = new AutoPageRegEntryDef(name, title, description, placeholder, required, css, validation,
                        validationMessage, strictValidation, new Restrictions(restrictions, editRestrictions));
                pageRegEntryDef.setPageManager(userServiceContext.getPageManager());
                pageRegEntryDef.setPermissionManager(userServiceContext.getStorageManager().getPermissionManager());
                pageRegEntryDef.setHideSpaceKey(trackChanges);
                pageRegEntryDef.setTrackForUnsavedOnly(Boolean.parseBoolean(extras));
                return pageRegEntryDef;
            }
            case FIELD_DEF_TYPE_IPADDRESS: {
                // extras limits tracking to unsaved records.
                IPAddressTrackingRegEntryDef ipAddressDef = new IPAddressTrackingRegEntryDef(name, title, description, placeholder, required, css, validation,
                        validationMessage, strictValidation, new Restrictions(restrictions, editRestrictions));
                ipAddressDef.setTrackForUnsavedOnly(Boolean.parseBoolean(extras));
                return ipAddressDef;
            }
            case FIELD_DEF_TYPE_AUTO_LINK: {
                // values is the link pattern, the leading "true" also applies it on update and
                // extras opens links in a new tab.
                AutoLinkRegEntryDef autoLinkRegEntryDef = new AutoLinkRegEntryDef(name, title, description, placeholder, required, css, validation,
                        validationMessage, strictValidation, new Restrictions(restrictions, editRestrictions));
                autoLinkRegEntryDef.setPattern(values);
                autoLinkRegEntryDef.setShouldOnUpdate(trackChanges);
                autoLinkRegEntryDef.setOpensInNewTab(Boolean.parseBoolean(extras));
                return autoLinkRegEntryDef;
            }
            case FIELD_DEF_TYPE_MASKEDTEXT: {
                // values is the input mask and extras the type-and-pattern setting.
                MaskedTextRegEntryDef maskedTextRegEntryDef = new MaskedTextRegEntryDef(name, title, description, placeholder, required, css, validation,
                        validationMessage, strictValidation, new Restrictions(restrictions, editRestrictions));
                maskedTextRegEntryDef.setMask(values);
                maskedTextRegEntryDef.setTypeAndPattern(extras);
                return maskedTextRegEntryDef;
            }
            case FIELD_DEF_TYPE_CURRENCY: {
                // values is the currency prefix and extras the decimal format pattern; the locale
                // and format settings need a context.
                CurrencyRegEntryDef currencyRegEntryDef = new CurrencyRegEntryDef(name, title, description, placeholder, required, css, validation,
                        validationMessage, strictValidation, new Restrictions(restrictions, editRestrictions));
                currencyRegEntryDef.setCurrencyPrefix(values);
                currencyRegEntryDef.setDecimalFormatPattern(extras);
                currencyRegEntryDef.setLocaleManager(userServiceContext.getLocaleManager());
                currencyRegEntryDef.setFormatSettingsManager(userServiceContext.getFormatSettingsManager());
                return currencyRegEntryDef;
            }
            case FIELD_DEF_TYPE_PASSWORD:
                return new PasswordRegEntryDef(name, title, description, placeholder, required, css, validation,
                        validationMessage, strictValidation, new Restrictions(restrictions, editRestrictions));
            case FIELD_DEF_TYPE_CAPTCHA:
                return new CaptchaRegEntryDef(name, title, description, placeholder, required, css, validation,
                        validationMessage, strictValidation, new Restrictions(restrictions, editRestrictions));
            case FIELD_DEF_TYPE_NUMBER: {
                // separator true renders a numeric input element; format and locale settings come
                // from the context.
                NumericRegEntryDef numericRegEntryDef = new NumericRegEntryDef(name, title, description, placeholder, required, css, validation,
                        validationMessage, strictValidation, new Restrictions(restrictions, editRestrictions));
                numericRegEntryDef.setFormatSettingsManager(userServiceContext.getFormatSettingsManager());
                numericRegEntryDef.setLocaleManager(userServiceContext.getLocaleManager());
                numericRegEntryDef.setRenderAsNumericInputField(Boolean.parseBoolean(separator));
                return numericRegEntryDef;
            }
            case FIELD_DEF_TYPE_NUMBER_HIDDEN: {
                // Hidden numeric values use the same format and locale settings.
                NumericHiddenRegEntryDef numericRegEntryDef2 = new NumericHiddenRegEntryDef(name, title, description, placeholder, required, css, validation,
                        validationMessage, strictValidation, new Restrictions(restrictions, editRestrictions));
                numericRegEntryDef2.setFormatSettingsManager(userServiceContext.getFormatSettingsManager());
                numericRegEntryDef2.setLocaleManager(userServiceContext.getLocaleManager());
                return numericRegEntryDef2;
            }
            case FIELD_DEF_TYPE_USER: {
                // The leading "true" picks the simple user definition instead of the full user
                // picker.
                if (trackChanges) {
                    SimpleUserRegEntryDef userRegEntryDef = new SimpleUserRegEntryDef(name, title, description, placeholder, required, css, validation,
                            validationMessage, strictValidation, new Restrictions(restrictions, editRestrictions));
                    userRegEntryDef.setStorageManager(storageManager);
                    return userRegEntryDef;
                }
                UserRegEntryDef userRegEntryDef = new UserRegEntryDef(name, title, description, placeholder, required, css, validation,
                        validationMessage, strictValidation, new Restrictions(restrictions, editRestrictions));
                userRegEntryDef.setStorageManager(storageManager);
                return userRegEntryDef;
            }

            case FIELD_DEF_TYPE_USER_SIMPLE: {
                // Always the simple user definition; the createdBy system field uses this type.
                SimpleUserRegEntryDef userRegEntryDef = new SimpleUserRegEntryDef(name, title, description,
                        placeholder, required, css, validation, validationMessage, strictValidation,
                        new Restrictions(restrictions, editRestrictions));
                userRegEntryDef.setStorageManager(storageManager);
                return userRegEntryDef;
            }

            case FIELD_DEF_TYPE_PAGE: {
                // extras lists the spaces to search, the leading "true" hides the space key and
                // extraContext opens pages in a new tab.
                PageRegEntryDef pageRegEntryDef1 = new PageRegEntryDef(name, title, description, placeholder, required, css, validation,
                        validationMessage, strictValidation, new Restrictions(restrictions, editRestrictions));
                pageRegEntryDef1.setPageManager(userServiceContext.getPageManager());
                pageRegEntryDef1.setPermissionManager(userServiceContext.getStorageManager().getPermissionManager());
                pageRegEntryDef1.setHideSpaceKey(trackChanges);
                String spacesToLook = extras;
                // Placeholders in the space list are resolved once, here, against an empty record
                // plus context data, so they draw on context values rather than a record's fields.
                if (StringUtils.isNotEmpty(spacesToLook) && ValueFinder.hasEntryRef(spacesToLook)) {
                    spacesToLook = ValueFinder.applyContextDataVars(spacesToLook, ValueFinder.createCopyWithExtendedContext(new RegEntry(), userServiceContext),
                            AuthenticatedUserThreadLocal.get(),
                            new ArrayList<RegEntryDef>(),
                            false,
                            true, userServiceContext);
                }
                pageRegEntryDef1.setSpacesToLook(spacesToLook);
                pageRegEntryDef1.setOpenInNewTab(Boolean.parseBoolean(extraContext));
                return pageRegEntryDef1;
            }
            case FIELD_DEF_TYPE_INSIGHT_OBJECT: {
                // extras is the application link name, and each definition wraps the connection
                // manager in its own CacheableJiraConnectionManager.
                InsightObjectRegEntryDef insightObjectRegEntryDef =
                        new InsightObjectRegEntryDef(name, title, description, placeholder, required, css,
                                validation, validationMessage, strictValidation, new Restrictions(restrictions, editRestrictions));
                insightObjectRegEntryDef.setJiraConnectionManager(new CacheableJiraConnectionManager(userServiceContext.getJiraConnectionManager()));
                insightObjectRegEntryDef.setAppLinkName(extras);
                return insightObjectRegEntryDef;
            }
            case FIELD_DEF_TYPE_INSIGHT_OBJECT_SELECT: {
                // values is the object type, and extraContext hides object keys.
                InsightObjectSelectorRegEntryDef insightObjectSelectorRegEntryDef =
                        new InsightObjectSelectorRegEntryDef(name, title, description, placeholder, required, css,
                                validation, validationMessage, strictValidation, new Restrictions(restrictions, editRestrictions));
                insightObjectSelectorRegEntryDef.setJiraConnectionManager(new CacheableJiraConnectionManager(userServiceContext.getJiraConnectionManager()));
                insightObjectSelectorRegEntryDef.setAppLinkName(extras);
                insightObjectSelectorRegEntryDef.setObjectType(values);
                insightObjectSelectorRegEntryDef.setHideInsightKey(Boolean.parseBoolean(extraContext));
                return insightObjectSelectorRegEntryDef;
            }
            case FIELD_DEF_TYPE_JIRA_ISSUE: {
                // extras is the application link name and separator the list of issue fields.
                JiraIssueRegEntryDef jiraIssueRegEntryDef =
                        new JiraIssueRegEntryDef(name, title, description, placeholder, required, css,
                                validation, validationMessage, strictValidation, new Restrictions(restrictions, editRestrictions));
                jiraIssueRegEntryDef.setJiraConnectionManager(new CacheableJiraConnectionManager(userServiceContext.getJiraConnectionManager()));
                jiraIssueRegEntryDef.setAppLinkName(extras);
                jiraIssueRegEntryDef.setFields(separator);
                return jiraIssueRegEntryDef;
            }
            case FIELD_DEF_TYPE_JIRA_ISSUE_MULTI: {
                // Multi-issue variant with the same settings.
                MultiJiraIssueRegEntryDef jiraIssueRegEntryDef =
                        new MultiJiraIssueRegEntryDef(name, title, description, placeholder, required, css,
                                validation, validationMessage, strictValidation, new Restrictions(restrictions, editRestrictions));
                jiraIssueRegEntryDef.setJiraConnectionManager(new CacheableJiraConnectionManager(userServiceContext.getJiraConnectionManager()));
                jiraIssueRegEntryDef.setAppLinkName(extras);
                jiraIssueRegEntryDef.setFields(separator);
                return jiraIssueRegEntryDef;
            }
            case FIELD_DEF_TYPE_INSIGHT_OBJECT_MULTI: {
                // Multi-select variant of the object selector.
                MultiInsightObjectRegEntryDef multiInsightObjectRegEntryDef =
                        new MultiInsightObjectRegEntryDef(name, title, description, placeholder, required, css,
                                validation, validationMessage, strictValidation, new Restrictions(restrictions, editRestrictions));
                multiInsightObjectRegEntryDef.setJiraConnectionManager(new CacheableJiraConnectionManager(userServiceContext.getJiraConnectionManager()));
                multiInsightObjectRegEntryDef.setAppLinkName(extras);
                multiInsightObjectRegEntryDef.setObjectType(values);
                multiInsightObjectRegEntryDef.setHideInsightKey(Boolean.parseBoolean(extraContext));
                return multiInsightObjectRegEntryDef;
            }
            case FIELD_DEF_TYPE_JIRA_JQL: {
                // values is the label text.
                JiraJQLRegEntryDef jiraJQLRegEntryDef =
                        new JiraJQLRegEntryDef(name, title, description, placeholder, required, css,
                                validation, validationMessage, strictValidation, new Restrictions(restrictions, editRestrictions));
                jiraJQLRegEntryDef.setJiraConnectionManager(new CacheableJiraConnectionManager(userServiceContext.getJiraConnectionManager()));
                jiraJQLRegEntryDef.setAppLinkName(extras);
                jiraJQLRegEntryDef.setLabelText(values);
                return jiraJQLRegEntryDef;
            }
            case FIELD_DEF_TYPE_SMART_MULTI_ROW: {
                // values describes a classifier whose reference becomes the smart reference.
                // separator adds lookup, extraContext puts the new-item block on top, extras sets
                // the render type and mapping the sort field.
                SmartMultiRowEntryDef smartMultiRowEntryDef =
                        new SmartMultiRowEntryDef(name, title, description, placeholder, required, css,
                                validation, validationMessage, strictValidation, new Restrictions(restrictions, editRestrictions));
                SmartClassifierEntryDef.SmartClassifier sc = SmartClassifierEntryDef.SmartClassifier.createClassifier(values, userServiceContext);
                smartMultiRowEntryDef.setSmartDefRef(sc.toRegEntryValueReference(), userServiceContext);
                smartMultiRowEntryDef.setWithLookup(Boolean.parseBoolean(separator));
                smartMultiRowEntryDef.setRenderNewItemBlockOnTop(Boolean.parseBoolean(extraContext));
                smartMultiRowEntryDef.setRenderType(extras);
                smartMultiRowEntryDef.setSortedBy(mapping);
                smartMultiRowEntryDef.userServiceContext = userServiceContext;
                smartMultiRowEntryDef.valuesLoader = new ValuesLoader() {
                    @Override
                    public Map<String, String> loadValues() {
                        // The smart reference is read at load time, not at build time, so a
                        // reference replaced later through addSmartDefRef is the one used.
                        return loadFormFieldValues(title, smartMultiRowEntryDef.getSmartDefRef(), userServiceContext, false);
                    }

                    @Override
                    public boolean shouldAddEmptyValue() {
                        return false;
                    }
                };
                return smartMultiRowEntryDef;
            }
            case FIELD_DEF_TYPE_SMART_CONFI_QUERY: {
                // Same classifier-based reference; separator is the filter and extras the render
                // type.
                SmartConfiQueryDef smartConfiQueryDef =
                        new SmartConfiQueryDef(name, title, description, placeholder, required, css,
                                validation, validationMessage, strictValidation, new Restrictions(restrictions, editRestrictions));
                SmartClassifierEntryDef.SmartClassifier sc = SmartClassifierEntryDef.SmartClassifier.createClassifier(values, userServiceContext);
                smartConfiQueryDef.setSmartDefRef(sc.toRegEntryValueReference(), userServiceContext);
                smartConfiQueryDef.userServiceContext = userServiceContext;
                smartConfiQueryDef.setFilter(separator);
                smartConfiQueryDef.setRenderType(extras);
                smartConfiQueryDef.valuesLoader = new ValuesLoader() {
                    @Override
                    public Map<String, String> loadValues() {
                        return loadFormFieldValues(title, smartConfiQueryDef.getSmartDefRef(), userServiceContext, false);
                    }

                    @Override
                    public boolean shouldAddEmptyValue() {
                        return false;
                    }
                };
                return smartConfiQueryDef;
            }
            case FIELD_DEF_TYPE_SMART_CLASS: {
                // extras is the sort setting. The raw values string is stored under the key
                // "values" instead of being parsed into options.
                SmartClassifierEntryDef smartClassifierEntryDef =
                        new SmartClassifierEntryDef(name, title, description, placeholder, required, css, validation,
                                validationMessage, strictValidation, new Restrictions(restrictions, editRestrictions));
                smartClassifierEntryDef.setSort(SortingType.create(extras));
                SmartClassifierEntryDef.SmartClassifier sc = SmartClassifierEntryDef.SmartClassifier.createClassifier(values, userServiceContext);
                smartClassifierEntryDef.setSmartDefRef(sc.toRegEntryValueReference(), userServiceContext);
                smartClassifierEntryDef.userServiceContext = userServiceContext;
                return smartClassifierEntryDef.addValuesAsIs("values", values);
            }
            case FIELD_DEF_TYPE_DB_SMART_CLASS: {
                // values is the SQL for both the definition and the loader, and extras the
                // connection id.
                DBSmartClassifierEntryDef selectDef = new DBSmartClassifierEntryDef(name, title, description,
                        placeholder, required, css, validation, validationMessage, strictValidation,
                        new Restrictions(restrictions, editRestrictions));
                selectDef.setSQL(values);
                selectDef.setDbDef(DbConnReference.create(extras, values));
                selectDef.setDbConfigId(extras);
                selectDef.userServiceContext = userServiceContext;
                final String finalValues = values;
                selectDef.valuesLoader = new ValuesLoader() {
                    @Override
                    public Map<String, String> loadValues() {
                        return loadDBValues(finalValues, extras, userServiceContext, null);
                    }

                    @Override
                    public boolean shouldAddEmptyValue() {
                        return true;
                    }
                };
                return selectDef;
            }
            case FIELD_DEF_TYPE_AUTO: {
                AutoRegEntryDef autoRegEntryDef = new AutoRegEntryDef(name, title, description, placeholder, required, css, validation,
                        validationMessage, strictValidation, new Restrictions(restrictions, editRestrictions));
                // values becomes a prefix for generated numbers, except when blank or a lone ":".
                if (StringUtils.isNotBlank(values) && !":".equals(values.trim())) {
                    autoRegEntryDef.setPrefix(values);
                }
                return autoRegEntryDef;
            }
            case FIELD_DEF_TYPE_VERSION: {
                return new VersionRegEntryDef(name, title, description, placeholder, required, css, validation,
                        validationMessage, strictValidation, new Restrictions(restrictions, editRestrictions));
            }
            case FIELD_DEF_TYPE_CALCULATED: {
                // values is the key and extras the expression.
                CalculatedRegEntryDef def1 = new CalculatedRegEntryDef(name, title, description, placeholder, required, css, validation,
                        validationMessage, strictValidation, new Restrictions(restrictions, editRestrictions));
                def1.setKey(values);
                def1.setExpression(extras);
                return def1;
            }
            case FIELD_DEF_TYPE_FORMULA: {
                // extraContext true skips recalculation on view.
                FormulaRegEntryDef def1 = new FormulaRegEntryDef(name, title, description, placeholder, required, css, validation,
                        validationMessage, strictValidation, new Restrictions(restrictions, editRestrictions));
                def1.setKey(values);
                def1.setExpression(extras);
                def1.setNoRecalculationOnView(Boolean.parseBoolean(extraContext));
                return def1;
            }
            case FIELD_DEF_TYPE_DATE: {
                // extras is a date format pattern, kept only if SimpleDateFormat accepts it;
                // extraContext selects the user's time zone.
                DateRegEntryDef dateRegEntryDef = new DateRegEntryDef(name, title, description, placeholder, required, css, validation,
                        validationMessage, strictValidation, new Restrictions(restrictions, editRestrictions));
                dateRegEntryDef.setFormatSettingsManager(userServiceContext.getFormatSettingsManager());
                dateRegEntryDef.setLocaleManager(userServiceContext.getLocaleManager());
                dateRegEntryDef.setFormat(tryValidateAsFormattingPattern(extras));
                dateRegEntryDef.userServiceContext = userServiceContext;
                dateRegEntryDef.setInUserTimeZone(Boolean.parseBoolean(extraContext));
                return dateRegEntryDef;
            }
            case FIELD_DEF_TYPE_TIME: {
                // values goes to setInterval and extras is a validated format; extraContext
                // selects the user's time zone.
                TimeRegEntryDef timeRegEntryDef = new TimeRegEntryDef(name, title, description, placeholder, required, css, validation,
                        validationMessage, strictValidation, new Restrictions(restrictions, editRestrictions));
                timeRegEntryDef.setFormatSettingsManager(userServiceContext.getFormatSettingsManager());
                timeRegEntryDef.setLocaleManager(userServiceContext.getLocaleManager());
                timeRegEntryDef.setInterval(values);
                timeRegEntryDef.userServiceContext = userServiceContext;
                timeRegEntryDef.setFormat(tryValidateAsFormattingPattern(extras));
                timeRegEntryDef.setInUserTimeZone(Boolean.parseBoolean(extraContext));
                return timeRegEntryDef;
            }
            case FIELD_DEF_TYPE_ENROLL: {
                EnrollRegEntryDef enrollRegEntryDef = new EnrollRegEntryDef(name, title, description,
                        placeholder, required, css, validation, validationMessage, strictValidation,
                        new Restrictions(restrictions, editRestrictions));
                enrollRegEntryDef.setStorageManager(storageManager);
                enrollRegEntryDef.setButtonCaptionText(values);
                return enrollRegEntryDef;
            }
            case FIELD_DEF_TYPE_ACTION_BUTTON: {
                ActionButtonRegEntryDef actionButtonRegEntryDef =
                        new ActionButtonRegEntryDef(name, title, description,
                                placeholder, required, css, validation, validationMessage, strictValidation,
                                new Restrictions(restrictions, editRestrictions));
                actionButtonRegEntryDef.setButtonCaptionText(values);
                actionButtonRegEntryDef.setAfterSubmitMessage(separator);
                actionButtonRegEntryDef.setActionValues(extras);
                return actionButtonRegEntryDef;
            }
            case FIELD_DEF_TYPE_VOTING: {
                VotingMultiUserSelectRegEntryDef votingRegDef = new VotingMultiUserSelectRegEntryDef(name, title,
                        description, placeholder, required, css, validation,
                        validationMessage, strictValidation, new Restrictions(restrictions, editRestrictions));
                votingRegDef.setStorageManager(storageManager);
                votingRegDef.setVoteCaptionText(values);
                votingRegDef.setCancelCaptionText(extras);
                votingRegDef.setHideVotesCount(Boolean.parseBoolean(separator));
                return votingRegDef;
            }
            case FIELD_DEF_TYPE_DATETIME: {
                // values goes to setInterval, extras is a validated format and extraContext
                // selects the user's time zone.
                DateTimeRegEntryDef dateTimeRegEntryDef = new DateTimeRegEntryDef(name, title, description,
                        placeholder, required, css, validation, validationMessage, strictValidation,
                        new Restrictions(restrictions, editRestrictions));
                dateTimeRegEntryDef.setFormatSettingsManager(userServiceContext.getFormatSettingsManager());
                dateTimeRegEntryDef.setInterval(values);
                dateTimeRegEntryDef.setLocaleManager(userServiceContext.getLocaleManager());
                dateTimeRegEntryDef.userServiceContext = userServiceContext;
                dateTimeRegEntryDef.setFormat(tryValidateAsFormattingPattern(extras));
                dateTimeRegEntryDef.setInUserTimeZone(Boolean.parseBoolean(extraContext));
                return dateTimeRegEntryDef;
            }
            case FIELD_DEF_TYPE_DATETIME_INTERVAL: {
                // Same settings as datetime, for the interval variant.
                DateTimeIntervalRegEntryDef dateTimeRegEntryDef = new DateTimeIntervalRegEntryDef(name, title,
                        description, placeholder, required, css, validation, validationMessage, strictValidation,
                        new Restrictions(restrictions, editRestrictions));
                dateTimeRegEntryDef.setFormatSettingsManager(userServiceContext.getFormatSettingsManager());
                dateTimeRegEntryDef.setInterval(values);
                dateTimeRegEntryDef.setLocaleManager(userServiceContext.getLocaleManager());
                dateTimeRegEntryDef.userServiceContext = userServiceContext;
                dateTimeRegEntryDef.setFormat(tryValidateAsFormattingPattern(extras));
                dateTimeRegEntryDef.setInUserTimeZone(Boolean.parseBoolean(extraContext));
                return dateTimeRegEntryDef;
            }
            case FIELD_DEF_TYPE_SIMPLEDATE: {
                // Always uses the user's time zone, and the leading "true" makes the date default
                // to today.
                SimpleDateRegEntryDef simpleDateRegEntryDef =
                        new SimpleDateRegEntryDef(name, title, description, placeholder,
                                required, css, validation, validationMessage, strictValidation,
                                new Restrictions(restrictions, editRestrictions));
                simpleDateRegEntryDef.setFormatSettingsManager(userServiceContext.getFormatSettingsManager());
                simpleDateRegEntryDef.setLocaleManager(userServiceContext.getLocaleManager());
                simpleDateRegEntryDef.setDefaultsToToday(trackChanges);
                simpleDateRegEntryDef.setInUserTimeZone(true);
                simpleDateRegEntryDef.userServiceContext = userServiceContext;
                return simpleDateRegEntryDef;
            }
            case FIELD_DEF_TYPE_SPACES: {
                // Options are the spaces the storage manager returns for the user, keyed by space
                // key with names escaped by xssSafe. Without a context the loader returns no
                // spaces. An empty option is added first.
                SpacesDef select2 = new SpacesDef(name, title, description, placeholder, required, css, validation,
                        validationMessage, strictValidation, new Restrictions(restrictions, editRestrictions));
                select2.userServiceContext = userServiceContext;
                select2.valuesLoader = new ValuesLoader() {
                    @Override
                    public Map<String, String> loadValues() {
                        Map<String, String> vals = new LinkedHashMap<>();
                        if (userServiceContext != null) {
                            List<Space> spaces = userServiceContext.getStorageManager().findUserSpaces();
                            //load spaces user has access to...
                            if (spaces != null) {
                                for (Space space : spaces) {
                                    vals.put(space.getKey(), GeneralUtils.xssSafe(space.getName()));
                                }
                            }
                        }
                        return vals;
                    }

                    @Override
                    public boolean shouldAddEmptyValue() {
                        return true;
                    }
                };
                return select2;
            }
            // Unmatched types land here. The Jira select type, compared ignoring case, is built
            // with its options loaded immediately; with lazy set, any other unknown type becomes a
            // plain text field.
            default: {
                //Jira select field type is matched ignoring case
                if (FIELD_DEF_WS_JIRA_SELECT.equalsIgnoreCase(type)) {
                    JiraSelectFieldDef def2 = new JiraSelectFieldDef(name, title, description, placeholder, required,
                            css, validation, validationMessage, strictValidation, new Restrictions(restrictions, editRestrictions));
                    return setJiraSelectValues(userServiceContext, def2, extras, values, mapping);
                }
                if (lazy) {
                    return new TextRegEntryDef(name, title, description, placeholder, required, css, validation,
                            validationMessage, strictValidation, new Restrictions(restrictions, editRestrictions));
                }
            }
        }

        // Reached only when no case returned, that is, an unknown type with lazy false.
        throw new IllegalArgumentException("Unknown type '" + type + "' given for the field from parameters = '" + toEntryDefinition(macroParameters) + "'");
    }

    private static String tryValidateAsFormattingPattern(String format) {
        // Formats the current date once as a probe. A null or invalid pattern throws and yields
        // null, which setFormat then receives.
        try {
            new SimpleDateFormat(format).format(new Date());
            return format;
        } catch (Throwable e) {
            return null;
        }
    }

    public static String getCurrentPageId(UserServiceContext userServiceContext) {
        // Any failure along the chain, including a null context or form page, yields null instead
        // of an exception.
        try {
            return userServiceContext.getConfiFormsPage().getCurrentEntityObject().getIdAsString();
        } catch (Throwable e) {
            return null;
        }
    }

    public static String getStoragePageId(UserServiceContext userServiceContext) {
        // Null when the context, the page or the storage id is missing.
        try {
            Long storagePageId = userServiceContext.getConfiFormsPage().getStoragePageId();
            return storagePageId == null ? null : storagePageId.toString();
        } catch (Throwable e) {
            return null;
        }
    }

    /*
     * Returns the map entries sorted by value, null values first; entries with equal values are
     * ordered by key, so none is lost.
     */
    private static <K extends Comparable<? super K>, V extends Comparable<? super V>>
    SortedSet<Map.Entry<K, V>> entriesSortedByValues(Map<K, V> map) {
        // A TreeSet drops elements that compare equal, so ties on value are broken by key. For
        // a->"x", b->"x", c->null the order is c, a, b: nulls first, then equal values by key.
        SortedSet<Map.Entry<K, V>> sortedEntries = new TreeSet<>(
                Map.Entry.<K, V>comparingByValue(Comparator.nullsFirst(Comparator.naturalOrder())).thenComparing(Map.Entry.comparingByKey())
        );
        sortedEntries.addAll(map.entrySet());
        return sortedEntries;
    }

    /**
     * Loads values from a web service
     *
     * @param serviceUrl         - GET/POST url
     * @param wsConfigId         - ws config id
     * @param userServiceContext - usual stuff for context
     * @return
     */
    public static Map<String, String> loadWSValues(String serviceUrl, String wsConfigId,
                                                   UserServiceContext userServiceContext, String mapping, boolean sort, RegEntry entry) {
        // Returns an empty map early when the URL references record fields and no record is given.
        // Placeholder support is prepared only when the URL, the id expression or the label
        // expression contains entry references. The URL is then resolved, the service queried,
        // rows taken from the mapping's root path and each row turned into options. With sort
        // true, the options are reordered by label.
        WSMapping wsmapping = WSMapping.create(mapping);
        String rootToUse = wsmapping.getRootToUse();
        String idField = wsmapping.getIdField();
        String labelField = wsmapping.getLabelField();
        if (ValueFinder.hasEntryRef(serviceUrl, true) &&
                entry == null) { //to avoid loading of values from entry ref initially (expecting it will be loaded on demand)
            return Collections.emptyMap();
        }
        List<RegEntryDef> fieldDefs = new ArrayList<>();
        if (ValueFinder.hasEntryRef(serviceUrl) ||
                (idField != null && ValueFinder.hasEntryRef(idField)) ||
                (labelField != null && ValueFinder.hasEntryRef(labelField))) {
            // System and context field definitions are loaded so that placeholders naming them
            // resolve.
            ValueFinder.ensureSystemDefsAreLoaded(fieldDefs, userServiceContext);
            ValueFinder.ensureContextDefsAreLoaded(fieldDefs, userServiceContext);
        }
        if (ValueFinder.hasEntryRef(serviceUrl)) {
            // The URL is resolved against a copy of the entry carrying the working context
            // (current page, storage page and form name).
            serviceUrl = ValueFinder.applyContextDataVars(serviceUrl, ValueFinder.createCopyWithContext(entry, getWorkingContext(userServiceContext), userServiceContext), AuthenticatedUserThreadLocal.get(), fieldDefs, false, true, userServiceContext);
        }
        JSONResult jsonResult = userServiceContext.getStorageManager().queryWebService(wsConfigId, serviceUrl, userServiceContext, entry);
        //now let's try to get values
        Map<String, String> data = new LinkedHashMap<>();
        // Each object at the root path yields options through extractIdAndLabel, which flattens
        // arrays.
        List<Object> rows = jsonResult.getValuesByPath(rootToUse);
        for (Object object : rows) {
            extractIdAndLabel(userServiceContext, object, idField, fieldDefs, labelField, data);
        }
        // Unsorted results keep the service's order.
        if (!sort) {
            return data;
        }
        // Rebuilds a LinkedHashMap in label order, nulls first and ties by id.
        Set<Map.Entry<String, String>> entries = entriesSortedByValues(data);
        Map<String, String> sorted = new LinkedHashMap<>();
        for (Map.Entry<String, String> loadedEntry : entries) {
            sorted.put(loadedEntry.getKey(), loadedEntry.getValue());
        }
        return sorted;
    }

    private static void extractIdAndLabel(UserServiceContext userServiceContext, Object object, String idField, List<RegEntryDef> fieldDefs, String labelField, Map<String, String> data) {
        // Arrays are walked recursively, so nested arrays of rows are flattened into the same map.
        if (object instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) object).length(); i++) {
                extractIdAndLabel(userServiceContext, ((JSONArray) object).get(i), idField, fieldDefs, labelField, data);
            }
            return;
        }
        Object valueForId = null;
        // An id expression with entry references is evaluated as a template against the row
        // converted to an entry; otherwise it is read as a property path, with a null path treated
        // as "".
        if (idField != null && object instanceof JSONObject && ValueFinder.hasEntryRef(idField)) {
            valueForId = ValueFinder.applyContextDataVars(idField, RegEntry.createFromJson((JSONObject) object, null),
                    AuthenticatedUserThreadLocal.get(), fieldDefs, false, true, userServiceContext);
        } else {
            valueForId = ValueLookupHelper.getProperty(object, idField == null ? "" : idField, null);
        }
        String label = null;
        // The label follows the same rule as the id.
        if (labelField != null && object instanceof JSONObject && ValueFinder.hasEntryRef(labelField)) {
            label = ValueFinder.applyContextDataVars(labelField, RegEntry.createFromJson((JSONObject) object, null),
                    AuthenticatedUserThreadLocal.get(), fieldDefs, false, true, userServiceContext);
        } else {
            label = ValueLookupHelper.getPropertyAsString(object, labelField, null);
        }
        // A blank id falls back to MacroUtils.signature of the label, so label-only lists still
        // get keys; a repeated key overwrites the earlier label in place.
        data.put(valueForId == null || StringUtils.isBlank(valueForId.toString()) ? MacroUtils.signature(label) : valueForId.toString(), label);
    }

    /**
     * Builds the working context with references to the current and storage pages and the form name
     *
     * @param userServiceContext
     * @return
     */
    private static Map<String, String> getWorkingContext(UserServiceContext userServiceContext) {
        // Starts from ValueFinder's context and adds _storagePage and _formName from the original
        // content object, then _page and _storagePage from the current one. The second assignment
        // overrides _storagePage when both objects exist, and any error keeps whatever was added
        // so far.
        Map<String, String> workingContext = ValueFinder.getWorkingContext(userServiceContext);
        try {
            if (userServiceContext.getConfiFormsPage() != null && userServiceContext.getConfiFormsPage().getOriginalCEO() != null) {
                ContentEntityObject originalCEO = userServiceContext.getConfiFormsPage().getOriginalCEO();
                workingContext.put("_storagePage", originalCEO.getIdAsString());
                workingContext.put("_formName", userServiceContext.getConfiFormsPage().getFormName());
            }
            if (userServiceContext.getConfiFormsPage() != null && userServiceContext.getConfiFormsPage().getCurrentEntityObject() != null) {
                ContentEntityObject contentEntityObject = userServiceContext.getConfiFormsPage().getCurrentEntityObject();
                workingContext.put("_page", contentEntityObject.getIdAsString());
                workingContext.put("_storagePage", String.valueOf(userServiceContext.getConfiFormsPage().getStoragePageId()));
            }
        } catch (Throwable e) {
            //skipping errors
        }
        return workingContext;
    }

    /**
     * Returns an empty map early when the SQL or query id references record fields and no record
     * is given. Otherwise placeholders are resolved against the record, or an empty one, plus the
     * working context, and the lookup goes to the storage manager with the connection id.
     */
    public static Map<String, String> loadDBValues(String sqlOrQueryId,
                                                   String dbConfigId,
                                                   UserServiceContext userServiceContext,
                                                   RegEntry entry) {
        if (ValueFinder.hasEntryRef(sqlOrQueryId, true) &&
                entry == null) { //to avoid loading of values from entry ref initially (expecting it will be loaded on demand)
            return Collections.emptyMap();
        }
        sqlOrQueryId = ValueFinder.applyContextDataVars(sqlOrQueryId, ValueFinder.createCopyWithContext(
                entry == null ? new RegEntry() : entry, getWorkingContext(userServiceContext), userServiceContext),
                AuthenticatedUserThreadLocal.get(),
                new ArrayList<RegEntryDef>(),
                false,
                true, userServiceContext);
        return userServiceContext.getStorageManager().lookupValues(dbConfigId, sqlOrQueryId, userServiceContext, entry);
    }

    void setSmartDefRef(RegEntryValueReference ref, UserServiceContext userServiceContext) {
        // The context is stored with the reference, since loading through the reference needs it.
        this.smartDefRef = ref;
        this.userServiceContext = userServiceContext;
    }

    public RegEntryValueReference getSmartDefRef() {
        return smartDefRef;
    }

    public UserServiceContext getUserServiceContext() {
        return userServiceContext;
    }

    private static String toEntryDefinition(Map<String, String> macroParameters) {
        // One "key:value" line per parameter, for error messages.
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : macroParameters.entrySet()) {
            sb.append(entry.getKey()).append(":").append(entry.getValue()).append(" \n");
        }
        return sb.toString();
    }

    public void setInitialized(boolean initialized) {
        // Controls whether getValues calls the loader; setting it back to false forces a reload on
        // the next access.
        this.initialized = initialized;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Static and per thread. While any definition's loader runs on this thread, every getValues
     * call on the same thread returns the raw map without loading, which keeps a loader that reads
     * options, its own or another definition's, from recursing.
     */
    private static final ThreadLocal<Boolean> valuesLoading = ThreadLocal.withInitial(() -> false);

    public Map<String, String> getValues() {
        // Inside a loader, returns the current, possibly empty, map.
        if (valuesLoading.get()) {
            return values;
        }
        // The loader runs only while the definition is not initialized. Its result passes through
        // addValuesAsIs, which puts the empty option before the loaded ones when requested and
        // sets the flag.
        if (!isInitialized() && valuesLoader != null) {
            valuesLoading.set(true);
            // The finally clears the guard even when the loader throws. The flag then stays false,
            // so the next call retries the load.
            try {
                ConfiLogger.log("Field '" + getName() + "', field type = '" + getType() + "' is not initialized yet...");
                addValuesAsIs(valuesLoader.loadValues(), valuesLoader.shouldAddEmptyValue());
                setInitialized(true);
                ConfiLogger.log("Field '" + getName() + "' has values (count) initialized just now: " + (values != null ? values.size() : 0));
            } finally {
                valuesLoading.set(false);
            }
        } else {
            ConfiLogger.log("Field '" + getName() + "' has values (count) initialized (earlier): " + (values != null ? values.size() : 0));
        }
        return values;
    }

    /**
     * Use only for initialization
     */
    public void setValuesFrom(Map<String, String> values) {
        // Refills the existing map object in place and marks it initialized; options loaded
        // earlier are discarded.
        this.values.clear();
        this.values.putAll(values);
        setInitialized(true);
    }

    /**
     * Adopts the caller's map object itself, so later changes to it show up here; marks the
     * definition initialized.
     */
    public void setValuesWithMap(Map<String, String> values) {
        this.values = values;
        setInitialized(true);
    }

    public interface ValuesLoader {
        /**
         * A loader with no options and no empty entry, used when a Jira select lacks project,
         * issue type or field. Map.of gives an immutable map, which addValuesAsIs only reads
         * through putAll.
         */
        ValuesLoader EMPTY_LOADER = new ValuesLoader() {
            @Override
            public Map<String, String> loadValues() {
                return Map.of();
            }

            @Override
            public boolean shouldAddEmptyValue() {
                return false;
            }
        };

        /**
         * The returned map is merged into the options; it is called at most once per definition
         * unless initialized is reset.
         */
        Map<String, String> loadValues();

        /**
         * True puts an empty "" option before the loaded ones.
         */
        boolean shouldAddEmptyValue();
    }

    /**
     * Limits loading to a single record id of the referenced form.
     */
    protected Map<String, String> getOptionValueById(String fieldName, RegEntryValueReference smartDefRef,
                                                     UserServiceContext userServiceContext, String entryId) {
        return loadFormFieldValues(fieldName, smartDefRef, userServiceContext, false, entryId);
    }

    /**
     * Loads all records of the referenced form.
     */
    private static Map<String, String> loadFormFieldValues(String smartFieldName, RegEntryValueReference regEntryValueReference,
                                                           UserServiceContext userServiceContext, boolean forDynamicField) {
        return loadFormFieldValues(smartFieldName, regEntryValueReference, userServiceContext, forDynamicField, null);
    }

    /**
     * Collects a smart field's options from one or more references to forms on other pages. A
     * value reference maps each record id to a label, after a view-rights check, optional
     * own-records filtering and sorting. Otherwise the referenced field's definition decides:
     * distinct stored labels, ids of dynamic values, or its fixed options. Options from several
     * references merge into one map. Any failure surfaces as IllegalArgumentException, so one bad
     * reference stops the whole load.
     */
    private static Map<String, String> loadFormFieldValues(String smartFieldName, RegEntryValueReference regEntryValueReference,
                                                           UserServiceContext userServiceContext, boolean forDynamicField, String entryId) {
        // A single reference is wrapped in a one-element set; nCopies tolerates a null reference,
        // which the loop then skips.
        Set<RegEntryValueReference> refs = regEntryValueReference instanceof RegEntryValueMultiReference ?
                ((RegEntryValueMultiReference) regEntryValueReference).getMultiRefs() :
                new LinkedHashSet<>(Collections.nCopies(1, regEntryValueReference));
        // A later reference with an identical key replaces the earlier label but keeps its
        // position.
        Map<String, String> values = new LinkedHashMap<>();
        for (RegEntryValueReference ref : refs) {
            try {

                // Missing or EMPTY references contribute nothing.
                if (ref == null || ref.equals(RegEntryValueReference.EMPTY)) {
                    continue;
                }
                String labelFieldName = ref.getLabelFieldName();
                String pageId = ref.getPageId();
                String formName = ref.getFormName();
                String fieldName = ref.getFieldName();
                // A blank page id is a configuration error and throws rather than being skipped.
                if (StringUtils.isBlank(pageId)) {
                    throw new IllegalArgumentException("Smart field '" + smartFieldName + "' does not reference a page with a ConfiForms Form defined");
                }
                if (StringUtils.isBlank(formName)) {
                    //form name is not required here
                }
                // A non-numeric page id throws NumberFormatException, which is an
                // IllegalArgumentException and so is rethrown unchanged by the catch below. A
                // missing page is skipped.
                ContentEntityObject page = getContentEntityObject(userServiceContext.getPageManager(), Long.parseLong(pageId));
                if (page == null) {
                    continue;
                }
                // The conversion context is used to parse macros in the page body.
                DefaultConversionContext dcc = new DefaultConversionContext(page.toPageContext());
                if (ref.isRefToValue()) {
                    List<RegEntry> entries = new ArrayList<>();
                    //WITH RIGHTS CHECK
                    boolean hasViewRights = AbstractConfiFormMacro.isWithViewRights(formName, userServiceContext, page);
                    // Without view rights no records are loaded, so nothing is added. With rights
                    // but no records, the rest of the work for this reference is skipped.
                    if (hasViewRights) {
                        ResultCacheableStorageManager storageManager = new ResultCacheableStorageManager(userServiceContext);
                        if (StringUtils.isNotBlank(entryId)) {
                            RegEntry byId = storageManager.findById(page, formName, entryId, false);
                            if (byId != null) {
                                entries.add(byId);
                            }
                        } else {
                            // With an entry id only that record is loaded, otherwise all records
                            // of the form.
                            entries.addAll(storageManager.findAll(page, formName, true).getEntries());
                        }
                        //nothing found - no values from this form
                        if (entries.isEmpty()) {
                            continue;
                        }
                    }
                    //START check also if only own stuff needs to be shown
                    try {
                        // Reads the form's showOnlyOwnRecords setting from the confiform macros on
                        // the page; an XhtmlException while parsing leaves the list unfiltered.
                        Map<String, UserMacroConfig> macroLibraryMacros = userServiceContext.getUserMacroLibraryMacros();
                        List<MacroDefinition> macroDefinitions =
                                MacroUtils.findMacroDefinitions(
                                        "confiform",
                                        page.getBodyAsString(),
                                        userServiceContext.getXhtmlUtils(), dcc, macroLibraryMacros,
                                        userServiceContext);
                        boolean showOnlyOwnRecords = Boolean.parseBoolean(
                                MacroUtils.getConfiFormParameter(macroDefinitions, formName, "showOnlyOwnRecords"));

                        String username = AuthenticatedUserThreadLocal.getUsername();
                        // Filtering applies only when the setting is on and the user has neither
                        // super rights on the form nor administrative access.
                        if (showOnlyOwnRecords && !MacroUtils.isWithSuperRights(
                                page, formName,
                                userServiceContext.getXhtmlUtils(), dcc,
                                userServiceContext.getStorageManager().getUserAccessor(),
                                username, macroLibraryMacros, userServiceContext)
                                && !MacroUtils.isHasAdministrativeAccess(
                                userServiceContext.getStorageManager().getPermissionManager(),
                                userServiceContext.getStorageManager().getUserAccessor())) {
                            // Records not owned by the current user are removed.
                            entries.removeIf(entry -> !entry.isOwnedBy(username));
                        }
                    } catch (XhtmlException e) {

                    }
                    //END checking also if only own records
                    List<RegEntryDef> defs = MacroUtils.findFieldDefs(dcc, formName, page.getBodyAsString(), userServiceContext, true);
                    // Sorting by the referenced field uses a caching value extractor. When its
                    // values turn out not to be of one type, or sorting throws, the list is sorted
                    // again with the non-caching extractor. The descending flag is the inverse of
                    // isAscending.
                    if (!ref.isNoSort()) {
                        //attempt to cache extracted values while sorting
                        try {
                            StorageManager.CachingCFValueExtractor extractor = new StorageManager.CachingCFValueExtractor(defs, userServiceContext, true);
                            entries.sort(ComparatorFactory.getComparator(new String[]{fieldName}, new boolean[]{!ref.isAscending()}, extractor));
                            if (!extractor.isValuesOfSameType()) {
                                entries.sort(ComparatorFactory.getComparator(new String[]{fieldName}, new boolean[]{!ref.isAscending()}, new StorageManager.CachingCFValueExtractor(defs, userServiceContext, false)));
                            }
                        } catch (Exception e) {
                            entries.sort(ComparatorFactory.getComparator(new String[]{fieldName}, new boolean[]{!ref.isAscending()}, new StorageManager.CachingCFValueExtractor(defs, userServiceContext, false)));
                        }
                    }
                    // For dynamic fields, a plain select in the referenced form is read through
                    // its ".label" property, so "status" becomes "status.label" and the option
                    // shows the label rather than the id. Smart selects, and names that already
                    // have a property, are left as they are.
                    if (forDynamicField) {
                        RegEntryDef def = RegEntryDef.findDefinition(defs, fieldName);
                        if (def instanceof SelectRegEntryDef && !def.isSmartDef()) { //smart defs have their internal field ref
                            if (!FieldProperty.create(fieldName).isComplex()) {
                                fieldName = fieldName + ".label";
                            }
                        }
                    }

                    // Makes system and context definitions available so that label expressions
                    // naming them resolve.
                    ValueFinder.ensureSystemDefsAreLoaded(defs, userServiceContext);
                    ValueFinder.ensureContextDefsAreLoaded(defs, userServiceContext);
                    long start = System.currentTimeMillis();
                    for (RegEntry entry : entries) {
                        // Each record's id becomes the key, and findDropDownLabel supplies the
                        // label.
                        values.put(entry.getId(),
                                findDropDownLabel(entry, fieldName, labelFieldName, defs, userServiceContext));
                    }
                    ConfiLogger.log("Dropdown labels for the field '" + smartFieldName + "' with the size of " + entries.size() + " records from form = '"
                            + formName + "', field name = '" + fieldName + "', have been found and intialized in " +
                            (System.currentTimeMillis() - start) + " ms");
                } else {
                    //value findings
                    MacroDefinition fieldOriginalDefinition =
                            MacroUtils.findFieldOriginalDefinition(dcc, formName, fieldName, page.getBodyAsString(),
                                    userServiceContext.getXhtmlUtils(), userServiceContext.getUserMacroLibraryMacros(), userServiceContext);
                    // If the page has no definition of the field, this reference adds nothing.
                    if (fieldOriginalDefinition == null) {
                        continue;
                    }
                    String vals = MacroUtils.getParameter(fieldOriginalDefinition, "values");
                    // When the definition has no fixed options, the distinct non-blank labels of
                    // the stored records are used, each as both key and label.
                    if (vals == null) {
                        //need to analyze values here...
                        ResultCacheableStorageManager storageManager = new ResultCacheableStorageManager(userServiceContext);
                        List<RegEntry> entries = new ArrayList<>();
                        if (StringUtils.isNotBlank(entryId)) {
                            RegEntry byId = storageManager.findById(page, formName, entryId, false);
                            if (byId != null) {
                                entries.add(byId);
                            }
                        } else {
                            entries.addAll(storageManager.findAll(page, formName, true).getEntries());
                        }
                        List<RegEntryDef> defs = MacroUtils.findFieldDefs(dcc, formName, page.getBodyAsString(), userServiceContext, true);
                        Set<String> foundVals = new LinkedHashSet<>();
                        for (RegEntry entry : entries) {
                            String fieldValue = findDropDownLabel(entry, fieldName, labelFieldName, defs, userServiceContext);
                            if (StringUtils.isNotBlank(fieldValue)) {
                                foundVals.add(fieldValue);
                            }
                        }
                        List<String> sortedVals = new ArrayList<>(foundVals);
                        if (!ref.isNoSort()) {
                            // Plain string comparison, negated for descending: ["b","a"] ascending
                            // becomes ["a","b"].
                            sortedVals.sort((o1, o2) -> (ref.isDescending() ? -1 : 1) * o1.compareTo(o2));
                        }
                        for (String val : sortedVals) {
                            values.put(val, val);
                        }
                    } else if (FIELD_DEF_TYPE_DYNAMICSELECT.equals(MacroUtils.getParameter(fieldOriginalDefinition, "type")) ||
                            FIELD_DEF_TYPE_DYNAMICMULTILABEL.equals(MacroUtils.getParameter(fieldOriginalDefinition, "type"))) { //switching to field names support for dynamic select
                        // For dynamic dropdown and multi-label fields, the ids stored in records
                        // become the options. This branch always loads every record and ignores
                        // entryId.
                        ResultCacheableStorageManager storageManager = new ResultCacheableStorageManager(userServiceContext);
                        List<RegEntry> entries = storageManager.findAll(page, formName, true).getEntries();
                        List<RegEntryDef> defs = MacroUtils.findFieldDefs(dcc, formName, page.getBodyAsString(), userServiceContext, true);
                        RegEntryDef def = RegEntryDef.findDefinition(defs, fieldName);
                        if (def != null) {
                            Set<String> foundVals = new LinkedHashSet<>();
                            for (RegEntry entry : entries) {
                                // Multi-value holders contribute all their ids and single id-label
                                // pairs their id; other values are ignored.
                                Object originalFieldValue = def.getOriginalFieldValue(entry.getFieldValue(fieldName));
                                if (originalFieldValue instanceof DynamicMultiLabelRegEntryDef.CustomMultiValueHolder) { //multi-field
                                    DynamicMultiLabelRegEntryDef.CustomMultiValueHolder valueHolder =
                                            (DynamicMultiLabelRegEntryDef.CustomMultiValueHolder) originalFieldValue;
                                    Collection<String> ids = valueHolder.getIds();
                                    if (ids != null) {
                                        foundVals.addAll(ids);
                                    }
                                } else if (originalFieldValue instanceof IdLabelPair) {
                                    IdLabelPair idLabelPair = (IdLabelPair) originalFieldValue;
                                    foundVals.add(idLabelPair.getId());
                                }
                            }
                            List<String> sortedVals = new ArrayList<>(foundVals);
                            if (!ref.isNoSort()) {
                                // Same string ordering as in the branch above.
                                sortedVals.sort((o1, o2) -> (ref.isDescending() ? -1 : 1) * o1.compareTo(o2));
                            }
                            for (String val : sortedVals) {
                                values.put(val, val);
                            }
                        }
                    } else {
                        //TODO: support form values as names directly...
                        List<RegEntry> list = createAsEntries(fromStringToMap(vals), "name");
                        // Fixed options are wrapped as synthetic records so the entry comparators
                        // can sort them by label before they are added back.
                        if (!ref.isNoSort()) {
                            list.sort(ref.isAscending() ? ComparatorFactory.getComparator("name") : ComparatorFactory.getReverseComparator("name"));
                        }
                        for (RegEntry entry : list) {
                            // Keys stay the fixed option ids, and labels are their names.
                            values.put(entry.getId(), entry.getFieldValue("name"));
                        }
                    }
                }
            } catch (Exception e) {
                // Logged together with the whole reference, then rethrown. An
                // IllegalArgumentException keeps its message; any other exception is wrapped with
                // the field name and the reference.
                ConfiLogger.log("Could not find values from referenced form. Field '" + smartFieldName + "' configuration error for " + regEntryValueReference, e);
                if (e instanceof IllegalArgumentException){ //then re-throw
                    throw (IllegalArgumentException) e;
                }
                throw new IllegalArgumentException("Could not find values from referenced form for the field '" + smartFieldName + "', Configuration used: '" + regEntryValueReference + "', Caused by: " + e.getMessage());
            }
        }
        return values;
    }

    /**
     * One synthetic record per option, with the id set to the key and the named field to the
     * label; map order is kept.
     */
    public static List<RegEntry> createAsEntries(Map<String, String> idAndValue, String fieldName) {
        List<RegEntry> entries = new ArrayList<>();
        for (Map.Entry<String, String> entry : idAndValue.entrySet()) {
            RegEntry regEntry = new RegEntry();
            regEntry.setId(entry.getKey());
            regEntry.addFieldValue(fieldName, entry.getValue());
            entries.add(regEntry);
        }
        return entries;
    }

    /**
     * Like createAsEntries, but the field holds the key instead of the label.
     */
    public static List createAsEntriesUseIds(Map<String, String> idAndValue, String fieldName) {
        List<RegEntry> entries = new ArrayList<>();
        for (Map.Entry<String, String> entry : idAndValue.entrySet()) {
            RegEntry regEntry = new RegEntry();
            regEntry.setId(entry.getKey());
            regEntry.addFieldValue(fieldName, entry.getKey());
            entries.add(regEntry);
        }
        return entries;
    }

    /**
     * Builds an options map from the entries, keyed by entry id or by field value
     *
     * @param entries
     * @param fieldName
     * @param labelFieldName
     * @param defs
     * @param useIdAsKey
     * @return
     */
    public static Map<String, String> asValuesMap(List<RegEntry> entries, String fieldName, String labelFieldName, List<RegEntryDef> defs, UserServiceContext userServiceContext, boolean useIdAsKey) {
        // Keys are either record ids or the field's stored value. A blank value falls back to the
        // id, so no option has an empty key, and a repeated key keeps its first position with the
        // last label.
        Map<String, String> options = new LinkedHashMap<>();
        for (RegEntry entry : entries) {
            String key = useIdAsKey ? entry.getId() : entry.getFieldValue(fieldName);
            if (StringUtils.isBlank(key)) {
                key = entry.getId(); //to avoid empty keys
            }
            options.put(key, findDropDownLabel(entry, fieldName, labelFieldName, defs, userServiceContext));
        }
        return options;
    }

    /**
     * Builds the value pairs string (value=value|...) for a select
     *
     * @param values
     * @return
     */
    public static String asValuePairs(Collection<String> values) {
        // Joins each value as "value=value|", so ["a","b"] gives "a=a|b=b|"; the trailing "|"
        // yields a blank part that fromStringToMap skips.
        StringBuilder sb = new StringBuilder();
        for (String value : values) {
            sb.append(value).append("=");
            sb.append(value);
            sb.append("|");
        }
        return sb.toString();
    }

    /**
     * A label field is tried first: as a plain field when it has no placeholders, and as a
     * template otherwise. Failing that, each comma-separated field name contributes its value, and
     * the non-blank ones are joined with ", ", so fields "first,last" holding John and Smith give
     * "John, Smith".
     */
    public static String findDropDownLabel(RegEntry entry, String fieldName, String labelFieldName, List<RegEntryDef> defs, UserServiceContext userServiceContext) {
        String label = "";
        if (StringUtils.isNotBlank(labelFieldName)) {
            // An expression with entry references skips the direct lookup and goes straight to
            // template evaluation below.
            String labelFieldNameVal = ValueFinder.hasEntryRef(labelFieldName) ? "" :
                    ValueFinder.lookupFieldValue(entry, labelFieldName, findDefinition(defs, labelFieldName),
                            defs, userServiceContext, true, true);
            if (StringUtils.isNotBlank(labelFieldNameVal)) {
                label = labelFieldNameVal;
            } else {
                labelFieldNameVal = ValueFinder.applyContextDataVars(labelFieldName, entry, AuthenticatedUserThreadLocal.get(),
                        defs, false, false, userServiceContext, true);
                if (StringUtils.isNotBlank(labelFieldNameVal)) {
                    label = labelFieldNameVal;
                }
            }
        }
        // Reached when there was no label field or it produced a blank label.
        if (StringUtils.isBlank(label)) {
            StringBuilder sb = new StringBuilder();
            String[] fieldNames = fieldName.split(",");
            for (String s : fieldNames) {
                RegEntryDef def = findDefinition(defs, s);
                // For smart fields other than dynamic dropdowns, the value is looked up through
                // the referenced field's name, so the referenced record's label is shown; a blank
                // result falls back to the stored value.
                if (def != null && def.isSmartDef() && !(def instanceof DynamicSelectRegEntryDef)) { //dynamic select should defined in a diff way
                    label = ValueFinder.lookupFieldValue(entry, s + "." + def.getSmartDefRef().getFieldName(), def,
                            defs, userServiceContext, true, false);
                    if (StringUtils.isBlank(label)){
                        label = getDefStringValue(s, entry, def, defs, userServiceContext);
                    }
                } else if (def != null && (def.isMultiSelect() || def instanceof CheckboxGroupRegEntryDef ||
                        def instanceof FileRegEntryDef || def instanceof AutoRegEntryDef)) { //special care for multi-select fields
                    // Multi-value fields, checkbox groups, files and autonumbers are looked up
                    // through ValueFinder with their definition.
                    label = ValueFinder.lookupFieldValue(entry, s, def,
                            defs, userServiceContext, true, false);
                } else {
                    // All other fields use the definition's advanced value, or the raw value when
                    // no definition exists.
                    label = getDefStringValue(s, entry, def, defs, userServiceContext);
                }
                if (StringUtils.isNotBlank(label)) {
                    if (sb.length() > 0) {
                        sb.append(", ");
                    }
                    sb.append(label);
                }
            }
            label = sb.toString();
        }
        return label;
    }

    private static String getDefStringValue(String fieldName, RegEntry entry, RegEntryDef def, List<RegEntryDef> fieldDefs,
                                            UserServiceContext userServiceContext) {
        // Without a definition, the raw stored value is returned.
        return def == null ? entry.
                getFieldValue(fieldName) :
                entry.getAdvancedFieldValue(fieldName, def, fieldDefs, userServiceContext, false);
    }

    /**
     * Returns the latest version of the page or null if the page does not exist
     *
     * @param pageManager
     * @param pageId
     * @return
     */
    private static ContentEntityObject getContentEntityObject(PageManager pageManager, long pageId) {
        // Always the latest version; a missing page gives null, which the caller skips.
        Page page = pageManager.getPage(pageId);
        return page != null ? page.getLatestVersion() : null;
    }

    public String getParameterValue(String key, Map parameters) {
        // Expects request-style parameters whose values are String arrays. Returns the first
        // element, "" for an empty array and null when the key is absent.
        if (parameters != null && parameters.containsKey(key)) {
            String[] vals = (String[]) parameters.get(key);
            return vals.length > 0 ? vals[0] : "";
        }
        return null;
    }

    public boolean isFile() {
        return false;
    }

    @HtmlSafe
    public String getCssForView() {
        // Only inline styles are emitted; class segments are dropped.
        return prepareCssAsStyle(css);
    }

    /**
     * If there is a match it does not replace with new value
     * (otherwise - keeps a few "cf-field" values)
     *
     * @param css
     * @return
     */
    public String getCssAsStyle(String css) {
        // A string that already starts with " style=" and contains " cf-field=" counts as prepared
        // and is returned as is, so repeated calls do not wrap it twice. Otherwise the style
        // attribute is built and a cf-field attribute holding the root field name is appended.
        if (StringUtils.isNotBlank(css) && css.startsWith(" style=") && css.contains(" cf-field=")) {
            return css;
        }
        return prepareCssAsStyle(css) + " cf-field=\"" + getRootFieldName() + "\"";
    }

    public String getCssAsStyleAndClasses(String css) {
        // Same guard, but class segments also become a class attribute.
        if (StringUtils.isNotBlank(css) && css.startsWith(" style=") && css.contains(" cf-field=")) {
            return css;
        }
        return prepareCssAsStyleAndCSSClasses(css) + " cf-field=\"" + getRootFieldName() + "\"";
    }

    /**
     * Root name of the field, used for the cf-field attribute
     *
     * @return
     */
    private String getRootFieldName() {
        // The root part of the name, so property paths share one cf-field value.
        return ValueFinder.extractRoot(getName());
    }

    public static String prepareCssAsStyle(String css) {
        // Blank gives "". Otherwise class segments are removed and the rest is sanitized into a
        // style attribute; "color:red;class:big" gives a style of "color:red;" before sanitizing.
        return css == null || css.trim().isEmpty() ? "" : " style=\"" + GeneralUtils.xssOWASPSafe(extractStyles(css)) + "\"";
    }

    public static String prepareCssAsStyleAndCSSClasses(String css) {
        // Builds separate style and class attributes, each HTML-escaped. "color:red;class:big"
        // gives style="color:red;" and class="big", while "class:big" alone gives only the class
        // attribute.
        return (StringUtils.isBlank(css) ? "" : (StringUtils.isNotBlank(extractStyles(css)) ? " style=\"" + StringEscapeUtils.escapeHtml(extractStyles(css)) + "\"" : "")) +
                (hasCSSClassRef(css) ? " class=\"" + StringEscapeUtils.escapeHtml(extractCSSClasses(css)) + "\"" : "");
    }

    /**
     * Returns raw value, never null
     *
     * @param css
     * @return
     */
    public static String getCSSClasses(String css) {
        // Null input gives "" instead of null.
        return GeneralUtils.unnullify(extractCSSClasses(css));
    }

    private static String extractCSSClasses(String css) {
        // Blank input is returned unchanged, which may mean null.
        if (StringUtils.isBlank(css)) return css;
        StringBuilder sb = new StringBuilder();
        String[] styles = css.split(";");
        for (String s : styles) {
            if (sb.length() > 0) {
                sb.append(" ");
            }
            // Only segments that begin exactly with the prefix contribute, so a space before
            // "class:" makes the segment a style.
            if (s != null && s.startsWith(CSS_CLASS_PREFIX)) {
                sb.append(s.substring(CSS_CLASS_PREFIX.length()));
            }
        }
        return sb.toString().trim();
    }

    public static String extractStyles(String css) {
        // Non-class segments are kept with their separators, and a class segment leaves only its
        // separator behind, so "color:red;class:big" gives "color:red;".
        if (StringUtils.isBlank(css)) return css;
        StringBuilder sb = new StringBuilder();
        String[] styles = css.split(";");
        for (String s : styles) {
            if (sb.length() > 0) {
                sb.append(";");
            }
            if (!(s == null || s.startsWith(CSS_CLASS_PREFIX))) {
                sb.append(s);
            }
        }
        return sb.toString();
    }

    private static boolean hasCSSClassRef(String css) {
        // Looks for the prefix anywhere, not only at segment starts.
        return css != null && css.contains(CSS_CLASS_PREFIX);
    }

    public String getCss() {
        return css;
    }

    @HtmlSafe
    public String getCssJson() {
        // Blank css gives "", not an empty JSON object.
        if (StringUtils.isBlank(css)) return "";
        List<CssStyleRule> rules = CssStyleRule.createRules(css);
        JSONObject json = new JSONObject();
        for (CssStyleRule rule : rules) {
            // Each rule becomes a JSON property, with its value escaped by xssSafe.
            json.put(rule.getName(), GeneralUtils.xssSafe(rule.getValue()));
        }
        return json.toString();
    }

    public static RegEntryValueReference constructValueReference(UserServiceContext userServiceContext,
                                                                 String values, String currentPageId, String storagePageId) {
        // Parses "[pageId|formName|fieldName|refToValue|sort|labelField]", with the brackets and
        // the last two parts optional. With a current page, "[@self|orders|status|true]" becomes
        // the storage page id, form "orders", field "status", a record reference with no sort and
        // no label field, and "@self" is kept as both original page and title. The text "null" in
        // the form, field, sort or label part stands for "". Fewer than four parts, or any parse
        // failure, falls back to the current page with empty form and field, or to EMPTY when
        // there is no current page.
        try {
            if (StringUtils.isNotBlank(values)) {
                values = values.trim();
                if (!values.startsWith("[")) {
                    values = "[" + values;
                }
                if (!values.endsWith("]")) {
                    values = values + "]";
                }
                if (values.startsWith("[") && values.endsWith("]")) {
                    values = values.substring(1, values.length() - 1);
                    String[] parts = values.split("\\|");
                    if (parts.length >= 4) {
                        String pageId = parts[0];
                        String pageIdOriginal = pageId;
                        // The page id is resolved here, while the original text is kept for the
                        // checks below.
                        pageId = preparePageId(userServiceContext, pageId, currentPageId, storagePageId);
                        String formName = parts[1];
                        String fieldName = parts[2];
                        boolean refToValue = Boolean.parseBoolean(parts[3]);
                        String sortType = tryToGetSortType(parts);
                        String labelFieldName = tryToGetLabelFieldName(parts);
                        // A page id that resolved to blank uses the current page instead.
                        RegEntryValueReference regEntryValueReference = new RegEntryValueReference(
                                StringUtils.isBlank(pageId) ? currentPageId : pageId,
                                "null".equalsIgnoreCase(formName) ? "" : formName,
                                "null".equalsIgnoreCase(fieldName) ? "" : fieldName,
                                refToValue, sortType, labelFieldName);
                        //keeping the original page reference
                        if (StringUtils.isNotBlank(pageIdOriginal) &&
                                (ValueFinder.hasEntryRef(pageIdOriginal) || pageIdOriginal.contains("@self"))) {
                            // The unresolved page text is kept when it holds entry placeholders or
                            // @self.
                            regEntryValueReference.setPageIdOriginal(pageIdOriginal);
                        }
                        // @self and @parent are also recorded as page titles.
                        if ("@self".equals(pageIdOriginal)) {
                            regEntryValueReference.setPageTitle("@self");
                        }
                        if ("@parent".equals(pageIdOriginal)) {
                            regEntryValueReference.setPageTitle("@parent");
                        }
                        return regEntryValueReference;
                    }
                }
            }
        } catch (Exception e) {
            //skipping invalid references
        }
        return StringUtils.isBlank(currentPageId) ? RegEntryValueReference.EMPTY :
                new RegEntryValueReference(currentPageId, "", "", true, "", "");
    }

    /**
     * @param pageId
     * @param currentPageId
     * @param storagePageId - id of the page storing the form data
     * @return
     */
    public static String preparePageId(UserServiceContext userServiceContext, String pageId, String currentPageId, String storagePageId) {
        //handling blank cases
        if (StringUtils.isBlank(currentPageId)) {
            // Without a current page, the id comes back unresolved, placeholders included.
            return pageId;
        }
        if (StringUtils.isBlank(pageId)) {
            // A blank id becomes the current page.
            return currentPageId;
        }
        // Entry page placeholders and @self all become the storage page id. @parent then becomes
        // the storage page's parent id, so "@parent" on a storage page whose parent has id 42
        // gives "42". @parent stays as it is when that page or its parent is missing, and a
        // non-numeric storage id throws NumberFormatException.
        String preparingPageId = StringUtils.replace(pageId, "[entry._page.id]", storagePageId);
        preparingPageId = StringUtils.replace(preparingPageId, "[entry._page]", storagePageId);
        preparingPageId = StringUtils.replace(preparingPageId, "@self", storagePageId);

        //@parent support
        if (preparingPageId.contains("@parent")) {
            Page storagePage = userServiceContext.getPageManager().getPage(Long.parseLong(storagePageId));
            if (storagePage != null && storagePage.getParent() != null) {
                preparingPageId = StringUtils.replace(preparingPageId, "@parent", storagePage.getParent().getIdAsString());
            }
        }
        return preparingPageId;
    }

    private static String tryToGetSortType(String[] parts) {
        // The fifth part is optional; an out-of-range index is caught and gives "".
        try {
            String part = parts[4];
            return "null".equalsIgnoreCase(part) ? "" : part;
        } catch (Exception e) {

        }
        return "";
    }

    private static String tryToGetLabelFieldName(String[] parts) {
        // The sixth part, handled the same way.
        try {
            String part = parts[5];
            return "null".equalsIgnoreCase(part) ? "" : part;
        } catch (Exception e) {

        }
        return "";
    }

    private static String getString(JSONObject object, String name) {
        return object.isNull(name) ? null : object.getString(name);
    }

    public boolean isValid(String value) {
        // Base validation is the regex check.
        return isValidByRegExp(value);
    }

    public boolean isValidByRegExp(String value) {
        // With no validation, or exactly "[unique]", anything is accepted, including null.
        // Otherwise null fails and the value must match the whole regex with the marker removed:
        // with "[unique]\\d{3}", "123" passes and "12a" fails. The pattern is compiled on every
        // call.
        return validation == null || UNIQUE.equals(validation) || value != null && Pattern.compile(validation.replace(UNIQUE, "")).matcher(value).matches();
    }

    public String getValidation() {
        return validation;
    }

    public void setTracksChanges(boolean tracksChanges) {
        // Factory branches also set this from the leading "true" on values.
        this.tracksChanges = tracksChanges;
    }

    public boolean isTracksChanges() {
        return tracksChanges;
    }

    public boolean hasRestrictions() {
        // Blank view restrictions count as none.
        return restrictions != null && StringUtils.isNotBlank(restrictions.getRestrictions());
    }

    public boolean hasEditRestrictions() {
        return restrictions != null && StringUtils.isNotBlank(restrictions.getEditRestrictions());
    }

    public String[] getRestrictions() {
        // Splits on commas without trimming, so "a, b" yields "a" and " b"; no restrictions give
        // an empty array.
        return hasRestrictions() ? restrictions.getRestrictions().split(",") : new String[0];
    }

    public String[] getEditRestrictions() {
        // Same splitting for edit restrictions.
        return hasEditRestrictions() ? restrictions.getEditRestrictions().split(",") : new String[0];
    }

    /**
     * By default all items are visible
     * but some of them may have it's own restrictions
     * so we have to add this fluent way of overriding
     *
     * @return
     */
    public boolean isVisible() {
        // Base definitions are always visible.
        return true;
    }

    public boolean isSection() {
        return false;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isExpression() {
        return false;
    }

    public boolean isShowAsTextValue() {
        return showAsTextValue;
    }

    public void forceToShowAsText() {
        // Only the flag changes here; resetShowAsText clears it.
        this.showAsTextValue = true;
    }

    public String getEditRestrictionsSettings() {
        // The raw comma-separated list, or "".
        return hasEditRestrictions() ? restrictions.getEditRestrictions() : "";
    }

    public String getRestrictionsSettings() {
        return hasRestrictions() ? restrictions.getRestrictions() : "";
    }

    public Map<String, String> getValuesCopy() {
        // A snapshot copy made through getValues, so the loader runs first.
        return new LinkedHashMap<>(getValues());
    }

    public boolean isMultiSelect() {
        return false;
    }

    public boolean isSelect2Based() {
        // Decided by the Select2BasedDef marker type, not by the type string.
        return this instanceof Select2BasedDef;
    }

    public boolean isEmptyValue(String value) {
        // Whitespace-only values count as empty.
        return StringUtils.isBlank(value);
    }

    protected String appendToCss(String css, String valueAsStyleClass) {
        // With no class attribute in css, one is appended; otherwise the class is put first inside
        // every existing class attribute. ' style="x"' with "on" gives ' style="x" class="on"', '
        // class="a"' gives ' class="on a"' and null css gives ' class="on"'.
        if (StringUtils.isBlank(css) || !css.contains("class=")) {
            if (css == null) {
                css = "";
            }
            css = css + " class=\"" + valueAsStyleClass + "\"";
        } else {
            css = StringUtils.replace(css, "class=\"", "class=\"" + valueAsStyleClass + " ");
        }
        return css;
    }

    public boolean isStrictValidation() {
        return strictValidation;
    }

    public void setStrictValidation(boolean strictValidation) {
        this.strictValidation = strictValidation;
    }

    public boolean requiresInitialization() {
        // Any non-blank css makes this true.
        return StringUtils.isNotBlank(css);
    }

    public boolean isContextField() {
        // Decided by ValueFinder from the field name alone.
        return ValueFinder.isContextVariable(name);
    }

    public String getLabel() {
        // The base label is the title.
        return title;
    }

    public String getLabelHtmlSafe() {
        // HTML-escaped label, or "" when null.
        String label = getLabel();
        return label == null ? "" : StringEscapeUtils.escapeHtml(label);
    }

    @Override
    public String toString() {
        return "Field [" +
                "name='" + name + '\'' +
                ", title='" + title + '\'' +
                ", description='" + GeneralUtils.unnullify(description) + '\'' +
                ", type='" + getType() + '\'' +
                ']';
    }

    /**
     * Builds a Jira select's options now rather than on first use. The mapping's root is the issue
     * type name and its id field the Jira field id, while values gives the project key and extras
     * the config id. With all three present, placeholders are resolved, the issue type id is
     * looked up, the field configuration is fetched and its allowed values become options. A
     * missing issue type id throws, and missing inputs leave the empty loader.
     */
    private static RegEntryDef setJiraSelectValues(UserServiceContext userServiceContext, JiraSelectFieldDef def,
                                                   String wsConfigId, String projectKey, String mapping) {
        def.setWsDef(WsConnReference.create(wsConfigId, projectKey));
        WSMapping wsMapping = WSMapping.create(mapping);
        String issueType = wsMapping.getRootToUse();
        String fieldName = wsMapping.getIdField();
        if (!StringUtils.isBlank(projectKey) && !StringUtils.isBlank(issueType) && !StringUtils.isBlank(fieldName)) {
            projectKey = ValueFinder.applyContextDataVars(projectKey, ValueFinder.createCopyWithContext(
                    new RegEntry(), userServiceContext), AuthenticatedUserThreadLocal.get(),
                    new ArrayList<RegEntryDef>(), false, true, userServiceContext);
            issueType = ValueFinder.applyContextDataVars(issueType, ValueFinder.createCopyWithContext(
                    new RegEntry(), userServiceContext), AuthenticatedUserThreadLocal.get(),
                    new ArrayList<RegEntryDef>(), false, true, userServiceContext);
            Map<String, String> issueTypesMap = null;
            try {
                // A failure to read issue types behaves as an empty map, which then ends in the
                // not-found exception below.
                issueTypesMap = JiraServiceHelper.getIssueTypesMap(userServiceContext, wsConfigId, projectKey);
            } catch (Exception e) {
                issueTypesMap = new HashMap<>();
            }
            String issueTypeId = issueTypesMap.get(issueType);
            // The createmeta URL is built and stored before the issue type id is checked.
            String serviceUrl = "/rest/api/2/issue/createmeta/" + GeneralUtils.urlEncode(projectKey) + "/issuetypes/" + GeneralUtils.urlEncode(issueTypeId);
            serviceUrl = ValueFinder.applyContextDataVars(serviceUrl, ValueFinder.createCopyWithContext(
                    new RegEntry(), userServiceContext), AuthenticatedUserThreadLocal.get(),
                    new ArrayList<RegEntryDef>(), false, true, userServiceContext);
            def.setServiceUrl(serviceUrl);
            if (StringUtils.isNotBlank(issueTypeId)) {
                JSONResult jsonResult;
                try {
                    // A failed query is logged and treated as an empty result, so the field gets
                    // no options and no exception.
                    JSONObject jsonObject = JiraServiceHelper.queryFieldConfiguration(userServiceContext, serviceUrl, wsConfigId, null);
                    jsonResult = JSONResult.create(jsonObject.toString());
                } catch (Exception e) {
                    ConfiLogger.logWarn("Could not get fields configuration... Issue type id =' " + issueTypeId + "'", e);
                    jsonResult = JSONResult.createEmpty();
                }
                // The path picks the field entry whose fieldId equals the configured field.
                String rootToUse = "fields.(fieldId=" + fieldName + ")";
                // now let's try to get values
                String idField = "id";
                String labelField = "value";
                Map<String, String> data = new LinkedHashMap<>();
                // An empty option is offered unless the schema marks a multi-select or
                // multi-checkbox field.
                boolean shouldAddEmpty = true;
                boolean hasSubValues = false;
                // Records the allowedValues path, with id and value as properties, on the
                // definition.
                def.setWsMapping(new WSMapping(rootToUse + ".allowedValues", idField, labelField));
                Map<String, Map<String, String>> subValues = new HashMap<>();
                Object byPath = jsonResult.getByPath(rootToUse);
                if (byPath != null) {
                    Object schema = ValueLookupHelper.getProperty(byPath, "schema.custom", null);
                    if (schema != null) {
                        if (schema.toString().contains(":multiselect") ||
                                schema.toString().contains(":multicheckboxes")) {
                            shouldAddEmpty = false;
                        }
                        // Cascading selects also collect child options for each parent.
                        if (schema.toString().contains(":cascadingselect")) {
                            hasSubValues = true;
                        }
                    }
                    List<Object> rows = jsonResult.getValuesByPath(rootToUse + ".allowedValues");
                    for (Object object : rows) {
                        extractIdAndLabel(userServiceContext, object, idField, Collections.emptyList(), labelField, data);
                        if (hasSubValues) {
                            Object children = ValueLookupHelper.getProperty(object, "children", null);
                            if (children instanceof JSONArray) {
                                JSONArray array = (JSONArray) children;
                                Map<String, String> subData = new LinkedHashMap<>();
                                for (int i = 0; i < array.length(); i++) {
                                    extractIdAndLabel(userServiceContext, array.get(i), idField, Collections.emptyList(), labelField, subData);
                                }
                                // Child options are stored under their parent's id, apart from the
                                // top-level options.
                                subValues.put(ValueLookupHelper.getPropertyAsString(object, "id", null), subData);
                            }
                        }
                    }
                }
                // The loader only hands back these prepared maps; getValues merges them on first
                // access.
                def.valuesLoader = new JiraSelectFieldLoader(data, subValues, shouldAddEmpty);
            } else {
                throw new IllegalArgumentException("Issue type id was not found for projectKey = '" +
                        GeneralUtils.xssSafe(projectKey) + "', issue type = '" + GeneralUtils.xssSafe(issueType) + "'");
            }
        } else {
            def.valuesLoader = ValuesLoader.EMPTY_LOADER;
        }
        return def;
    }

    /**
     * Holds precomputed options. loadValues returns the same map on every call, and cascading
     * child options are exposed separately through getSubValues.
     */
    public static class JiraSelectFieldLoader implements ValuesLoader {
        private final Map<String, String> values;
        private final Map<String, Map<String, String>> subValues;
        private final boolean shouldAddEmpty;

        public JiraSelectFieldLoader(Map<String, String> values, Map<String, Map<String, String>> subValues, boolean shouldAddEmpty) {
            this.values = values;
            this.subValues = subValues;
            this.shouldAddEmpty = shouldAddEmpty;
        }

        @Override
        public Map<String, String> loadValues() {
            return values;
        }

        public Map<String, Map<String, String>> getSubValues() {
            return subValues;
        }

        @Override
        public boolean shouldAddEmptyValue() {
            return shouldAddEmpty;
        }

        public boolean hasSubValues() {
            // True only when at least one parent has children recorded.
            return subValues != null && !subValues.isEmpty();
        }
    }

    /**
     * Lists the types offered for selection as Option pairs of type constant and display name,
     * sorted by ComparatorFactory on "value". Some constants, such as id, meta, usersimple,
     * multiowner and smartconfiquery, are not listed, although the factory builds them.
     */
    public static List<Option> getAvailableTypes() {
        List<Option> fieldTypes = new ArrayList<>();
        fieldTypes.add(Option.create(RegEntryDef.FIELD_DEF_TYPE_TEXT, "Text"));
        fieldTypes.add(Option.create(RegEntryDef.FIELD_DEF_TYPE_ACTION_BUTTON, "Action Button"));
        fieldTypes.add(Option.create(RegEntryDef.FIELD_DEF_TYPE_ATTACHMENT_PICKER, "Attachments Picker"));
        fieldTypes.add(Option.create(RegEntryDef.FIELD_DEF_TYPE_AUTO_LINK, "Autolink"));
        fieldTypes.add(Option.create(RegEntryDef.FIELD_DEF_TYPE_AUTO, "Autonumber"));
        fieldTypes.add(Option.create(RegEntryDef.FIELD_DEF_TYPE_AUTOPAGE, "Autopage (tracking record source)"));
        fieldTypes.add(Option.create(RegEntryDef.FIELD_DEF_TYPE_CALCULATED, "Calculated"));
        fieldTypes.add(Option.create(RegEntryDef.FIELD_DEF_TYPE_CAPTCHA, "Captcha"));
        fieldTypes.add(Option.create(RegEntryDef.FIELD_DEF_TYPE_CHECKBOX, "Checkbox"));
        fieldTypes.add(Option.create(RegEntryDef.FIELD_DEF_TYPE_CHECKBOX_GROUP, "Checkbox Group"));
        fieldTypes.add(Option.create(RegEntryDef.FIELD_DEF_TYPE_COMMENT, "Comment"));
        fieldTypes.add(Option.create(RegEntryDef.FIELD_DEF_TYPE_CONFLUENCEMULTILABEL, "Confluence Multi-label"));
        fieldTypes.add(Option.create(RegEntryDef.FIELD_DEF_TYPE_CURRENCY, "Currency"));
        fieldTypes.add(Option.create(RegEntryDef.FIELD_DEF_TYPE_DATE, "Date"));
        fieldTypes.add(Option.create(RegEntryDef.FIELD_DEF_TYPE_DATETIME, "DateTime"));
        fieldTypes.add(Option.create(RegEntryDef.FIELD_DEF_TYPE_DATETIME_INTERVAL, "DateTime Interval"));
        fieldTypes.add(Option.create(RegEntryDef.FIELD_DEF_TYPE_DB_SELECT, "Database Dropdown"));
        fieldTypes.add(Option.create(RegEntryDef.FIELD_DEF_TYPE_DB_SELECT2, "Database Dropdown (advanced)"));
        fieldTypes.add(Option.create(RegEntryDef.FIELD_DEF_TYPE_DB_MULTI_SELECT, "Database Multi-select"));
        fieldTypes.add(Option.create(RegEntryDef.FIELD_DEF_TYPE_DB_CHECKBOX, "Database Checkbox"));
        fieldTypes.add(Option.create(RegEntryDef.FIELD_DEF_TYPE_DB_RADIO, "Database Radio Group"));
        fieldTypes.add(Option.create(RegEntryDef.FIELD_DEF_TYPE_DB_SMART_CLASS, "Database Smart Classifier"));
        fieldTypes.add(Option.create(RegEntryDef.FIELD_DEF_TYPE_DB_ROW_REF, "Database Row Referencing Field"));
        fieldTypes.add(Option.create(RegEntryDef.FIELD_DEF_TYPE_DB_DYNAMICMULTILABEL, "Database Dynamic Multi-label"));
        fieldTypes.add(Option.create(RegEntryDef.FIELD_DEF_TYPE_CANVAS, "Drawing Canvas"));
        fieldTypes.add(Option.create(RegEntryDef.FIELD_DEF_TYPE_SELECT, "Dropdown"));
        fieldTypes.add(Option.create(RegEntryDef.FIELD_DEF_TYPE_SELECT2, "Dropdown (advanced)"));
        fieldTypes.add(Option.create(RegEntryDef.FIELD_DEF_TYPE_DYNAMICSELECT, "Dynamic Dropdown"));
        fieldTypes.add(Option.create(RegEntryDef.FIELD_DEF_TYPE_DB_DYNAMICSELECT, "Dynamic Dropdown (Database)"));
        fieldTypes.add(Option.create(RegEntryDef.FIELD_DEF_TYPE_WS_DYNAMICSELECT, "Dynamic Dropdown (Webservice)"));
        fieldTypes.add(Option.create(RegEntryDef.FIELD_DEF_TYPE_DYNAMICMULTILABEL, "Dynamic Multi-label"));
        fieldTypes.add(Option.create(RegEntryDef.FIELD_DEF_TYPE_ENROLL, "Enroll Button"));
        fieldTypes.add(Option.create(RegEntryDef.FIELD_DEF_TYPE_FILE, "File/Attachment"));
        fieldTypes.add(Option.create(RegEntryDef.FIELD_DEF_TYPE_FORMULA, "Formula"));
        fieldTypes.add(Option.create(RegEntryDef.FIELD_DEF_TYPE_LINK, "Link"));
        fieldTypes.add(Option.create(RegEntryDef.FIELD_DEF_TYPE_HIDDEN, "Hidden"));
        fieldTypes.add(Option.create(RegEntryDef.FIELD_DEF_TYPE_HIDDEN_HTML, "Hidden HTML"));
        fieldTypes.add(Option.create(RegEntryDef.FIELD_DEF_TYPE_HTML, "HTML"));
        fieldTypes.add(Option.create(RegEntryDef.FIELD_DEF_TYPE_INSIGHT_OBJECT, "Insight Object"));
        fieldTypes.add(Option.create(RegEntryDef.FIELD_DEF_TYPE_INSIGHT_OBJECT_MULTI, "Insight Object (multi-select)"));
        fieldTypes.add(Option.create(RegEntryDef.FIELD_DEF_TYPE_INSIGHT_OBJECT_SELECT, "Insight Objects Dropdown"));
        fieldTypes.add(Option.create(RegEntryDef.FIELD_DEF_TYPE_PERSIANDATE, "Jalali Calendar"));
        fieldTypes.add(Option.create(RegEntryDef.FIELD_DEF_TYPE_INFOPANEL, "Info Panel (readonly)"));
        fieldTypes.add(Option.create(RegEntryDef.FIELD_DEF_TYPE_IPADDRESS, "IP Address"));
        fieldTypes.add(Option.create(RegEntryDef.FIELD_DEF_TYPE_MARKDOWN, "Markdown Editor"));
        fieldTypes.add(Option.create(RegEntryDef.FIELD_DEF_TYPE_MASKEDTEXT, "Masked Text"));
        fieldTypes.add(Option.create(RegEntryDef.FIELD_DEF_TYPE_MULTI, "Multi-select"));
        fieldTypes.add(Option.create(RegEntryDef.FIELD_DEF_TYPE_NUMBER, "Numeric"));
        fieldTypes.add(Option.create(RegEntryDef.FIELD_DEF_TYPE_NUMBER_HIDDEN, "Numeric (hidden)"));
        fieldTypes.add(Option.create(RegEntryDef.FIELD_DEF_TYPE_JIRA_ISSUE, "Jira Issue"));
        fieldTypes.add(Option.create(RegEntryDef.FIELD_DEF_TYPE_JIRA_ISSUE_MULTI, "Jira Issues (multi-select)"));
        fieldTypes.add(Option.create(RegEntryDef.FIELD_DEF_TYPE_JIRA_JQL, "Jira JQL"));
        fieldTypes.add(Option.create(RegEntryDef.FIELD_DEF_WS_JIRA_SELECT, "Jira Select Field"));
        fieldTypes.add(Option.create(RegEntryDef.FIELD_DEF_TYPE_PAGE, "Page/Blogpost"));
        fieldTypes.add(Option.create(RegEntryDef.FIELD_DEF_TYPE_MULTIPAGE, "Page/Blogpost (multi-select)"));
        fieldTypes.add(Option.create(RegEntryDef.FIELD_DEF_TYPE_PASSWORD, "Password"));
        fieldTypes.add(Option.create(RegEntryDef.FIELD_DEF_TYPE_RADIO_GROUP, "Radio Group"));
        fieldTypes.add(Option.create(RegEntryDef.FIELD_DEF_TYPE_READ_ONLY, "Readonly"));
        fieldTypes.add(Option.create(RegEntryDef.FIELD_DEF_TYPE_SECTION, "Section"));
        fieldTypes.add(Option.create(RegEntryDef.FIELD_DEF_TYPE_SEC_GROUP_SELECT2, "Security Group"));
        fieldTypes.add(Option.create(RegEntryDef.FIELD_DEF_TYPE_SEC_GROUP_MULTI, "Security Group (multi-select)"));
        fieldTypes.add(Option.create(RegEntryDef.FIELD_DEF_TYPE_SIMPLEDATE, "Simple Date"));
        fieldTypes.add(Option.create(RegEntryDef.FIELD_DEF_TYPE_SMART_CLASS, "Smart Classifier"));
        fieldTypes.add(Option.create(RegEntryDef.FIELD_DEF_TYPE_SMART_SELECT, "Smart Dropdown"));
        fieldTypes.add(Option.create(RegEntryDef.FIELD_DEF_TYPE_SMART_SELECT2, "Smart Dropdown (advanced)"));
        fieldTypes.add(Option.create(RegEntryDef.FIELD_DEF_TYPE_SMART_MULTI_SELECT, "Smart Multi-select"));
        fieldTypes.add(Option.create(RegEntryDef.FIELD_DEF_TYPE_SMART_MULTI_ROW, "Smart Multi-row"));
        fieldTypes.add(Option.create(RegEntryDef.FIELD_DEF_TYPE_SMART_CHECKBOX, "Smart Checkbox"));
        fieldTypes.add(Option.create(RegEntryDef.FIELD_DEF_TYPE_SMART_RADIO, "Smart Radio Group"));
        fieldTypes.add(Option.create(RegEntryDef.FIELD_DEF_TYPE_SPACES, "Spaces"));
        fieldTypes.add(Option.create(RegEntryDef.FIELD_DEF_TYPE_STATUS, "Status"));
        fieldTypes.add(Option.create(RegEntryDef.FIELD_DEF_TYPE_STORAGE_FORMAT, "Storage Format"));
        fieldTypes.add(Option.create(RegEntryDef.FIELD_DEF_TYPE_TEXTAREA, "Textarea"));
        fieldTypes.add(Option.create(RegEntryDef.FIELD_DEF_TYPE_TIME, "Time"));
        fieldTypes.add(Option.create(RegEntryDef.FIELD_DEF_TYPE_TIMESTAMP, "Timestamp (epoch)"));
        fieldTypes.add(Option.create(RegEntryDef.FIELD_DEF_TYPE_USER, "User"));
        fieldTypes.add(Option.create(RegEntryDef.FIELD_DEF_TYPE_MULTI_USER, "User (multi-select)"));
        fieldTypes.add(Option.create(RegEntryDef.FIELD_DEF_TYPE_VERSION, "Version"));
        fieldTypes.add(Option.create(RegEntryDef.FIELD_DEF_TYPE_VOTING, "Voting Control"));
        fieldTypes.add(Option.create(RegEntryDef.FIELD_DEF_TYPE_WS_OBJECT_REF, "Webservice Object Referencing Field"));
        fieldTypes.add(Option.create(RegEntryDef.FIELD_DEF_TYPE_WS_SELECT, "Webservice Dropdown"));
        fieldTypes.add(Option.create(RegEntryDef.FIELD_DEF_TYPE_WS_SELECT2, "Webservice Dropdown (advanced)"));
        fieldTypes.add(Option.create(RegEntryDef.FIELD_DEF_TYPE_WS_DYNAMICMULTILABEL, "Webservice Dynamic Multi-label"));
        fieldTypes.add(Option.create(RegEntryDef.FIELD_DEF_TYPE_WS_MULTI_SELECT, "Webservice Multi-select"));
        fieldTypes.add(Option.create(RegEntryDef.FIELD_DEF_TYPE_WS_CHECKBOX, "Webservice Checkbox"));
        fieldTypes.add(Option.create(RegEntryDef.FIELD_DEF_TYPE_WS_RADIO, "Webservice Radio Group"));
        fieldTypes.add(Option.create(RegEntryDef.FIELD_DEF_TYPE_WYSIWYG, "WYSIWYG Simple Editor"));
        fieldTypes.sort(ComparatorFactory.getComparator("value"));
        return fieldTypes;
    }
}

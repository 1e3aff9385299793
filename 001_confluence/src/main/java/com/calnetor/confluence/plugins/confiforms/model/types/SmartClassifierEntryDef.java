/*
 * Renders a form field as a chain of dependent drop-downs whose options come from the entries of
 * another form, and turns the stored entry id back into readable captions. A config string under
 * the "values" key is parsed by SmartClassifier into a page id, a form name and an ordered list of
 * classifier fields. asHtml loads the source entries and field definitions, optionally sorts the
 * entries, then emits one select per classifier field. It also emits a hidden input for the chosen
 * entry id and a JSON span of every entry for client-side filtering. Read-only display, export and
 * validation all resolve the stored id through tryToLoadChosenValue.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.renderer.PageContext;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.RegEntryValueReference;
import com.calnetor.confluence.plugins.confiforms.model.SortingType;
import com.calnetor.confluence.plugins.confiforms.service.FieldProperty;
import com.calnetor.confluence.plugins.confiforms.service.ResultCacheableStorageManager;
import com.calnetor.confluence.plugins.confiforms.service.ValueFinder;
import com.calnetor.confluence.plugins.confiforms.util.ComparatorFactory;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The field's stored value is the id of one entry of the source form; every rendering and lookup
 * below matches against RegEntry.getId().
 */
public class SmartClassifierEntryDef extends RegEntryDef implements SmartClassifierDefType {
    /**
     * When null, asHtml keeps entries in the order they were loaded; when set, it sorts them on
     * every classifier field with the same direction.
     */
    private SortingType sort;
    /**
     * When null, asHtml loads all entries from storage on each render; presetValues fills it so
     * rendering reuses a supplied list instead.
     */
    private List<RegEntry> presetEntries;

    protected SmartClassifierEntryDef(String name, String title, String description, String placeholder, boolean required,
                                      String css, String validation, String validationMessage, boolean strictValidation,
                                      Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    @Override
    public String getType() {
        return "smartclass";
    }

    /**
     * Supplies the sort key of one field of one object for ComparatorFactory, choosing the key
     * type by field definition. Numeric-capable fields give numbers, file fields give the
     * attachment name, auto fields and status fields give their export text, and anything else
     * gives the raw text, optionally probed into a number.
     */
    public static class RegEntryValueExtractor implements ComparatorFactory.ValueExtractor {

        private final List<RegEntryDef> defs;
        private final boolean withProbing;
        private final UserServiceContext userServiceContext;

        public RegEntryValueExtractor(List<RegEntryDef> defs, boolean withProbing, UserServiceContext userServiceContext) {
            this.defs = defs;
            this.withProbing = withProbing;
            this.userServiceContext = userServiceContext;
        }

        @Override
        public Object getValue(Object obj, String fieldName) {
            RegEntryDef def = RegEntryDef.findDefinition(defs, fieldName);
            // A RegEntry is read directly; any other object is read through findFieldValue with a
            // fresh empty RegEntry as the holder.
            String fieldValue = obj instanceof RegEntry ?
                    ValueFinder.lookupFieldValue((RegEntry)  obj, fieldName, def, defs, userServiceContext, true, false) :
                    ValueFinder.findFieldValue(new RegEntry(), defs, obj, fieldName, def, userServiceContext, true, false);
            // Numeric conversion needs all three: a numeric-capable definition, a non-complex
            // field name and text that parses as a number, so blank or text values fall through to
            // the later branches.
            if(def instanceof ConvertableToNumeric && !FieldProperty.create(fieldName).isComplex() && GeneralUtils.isNumber(fieldValue)) {
                return ((ConvertableToNumeric) def).toNumeric(fieldValue, true);
            } else if(def != null && def.isFile()) {
                return FileRegEntryDef.getAttachmentName(fieldValue);
            } else if(def != null && def.isAutoField() && obj instanceof RegEntry) {
                return ((RegEntry) obj).getValueForExport(fieldName, defs, userServiceContext);
            } else if(def != null && def.getType().equals("status") && !ValueFinder.isComplexFieldName(fieldName)) {
                return def.getValueForExport(fieldValue);
            } else {
                // With probing, "10" becomes Long 10 and sorts after Long 9; without it, "10"
                // sorts before "9" as text.
                return withProbing ? tryAsNumberOrAsIs(fieldValue) : fieldValue;
            }
        }
    }

    /**
     * Tries Long first, then Double, else returns the text unchanged. "42" gives Long 42, "1e3"
     * fails Long and gives Double 1000.0, "abc" and null fail NumberUtils.isNumber and come back
     * as given.
     */
    public static Object tryAsNumberOrAsIs(String fv) {
        if(NumberUtils.isNumber(fv)) {
            try {
                return Long.parseLong(fv);
            } catch (Exception e) {
                try {
                    return Double.parseDouble(fv);
                } catch (Exception e1) {
                    return fv;
                }
            }
        } else {
            return fv;
        }
    }

    @Override
    public void presetValues(List<RegEntry> entries) {
        // A null list becomes an empty list rather than staying null, so asHtml then renders empty
        // selects instead of loading from storage.
        presetEntries = entries == null ? new ArrayList<RegEntry>() : entries;
    }

    @Override
    protected String asHtml(String value) {
        // The classifier is rebuilt from the config string on every render; nothing parsed is
        // cached on the field.
        SmartClassifier cl = SmartClassifier.createClassifier(getValues().get("values"), userServiceContext);
        // Long.parseLong throws on a non-numeric page id, and asHtml has no catch around it, so
        // such a config fails the whole render.
        Page page = userServiceContext.getPageManager().getPage(Long.parseLong(cl.getPageId()));
        // The list is sorted in place below, so a preset list handed in through presetValues is
        // reordered too.
        List<RegEntry> entries = presetEntries == null ? new ResultCacheableStorageManager(userServiceContext).findAll(page, cl.getFormName(), false).getEntries() : presetEntries;
        List<RegEntryDef> defs = new ArrayList<RegEntryDef>();
        try{
            // A failure here is swallowed and leaves defs empty; labels then come back blank and
            // captions fall back to each entry's own export value.
            defs.addAll(MacroUtils.findFieldDefs(new DefaultConversionContext(page.toPageContext()), cl.getFormName(), page.getBodyAsString(), userServiceContext));
        } catch (Exception e) {}

        if(sort != null) {
            // Sorting uses the expanded names from prepareForSorting, while the selects below use
            // the raw classifier names.
            String[] classifierFieldNames = prepareForSorting(cl, userServiceContext);
            try {
                // The first attempt compares probed numbers; if the comparator throws, the sort is
                // repeated with plain string keys.
                Collections.sort(entries, ComparatorFactory.< RegEntry >getComparator(
                        classifierFieldNames,
                        getOrdering(cl, sort.isReverse()),
                        new RegEntryValueExtractor(defs, true, userServiceContext)));
            } catch (Exception e) {
                Collections.sort(entries, ComparatorFactory.< RegEntry >getComparator(
                        classifierFieldNames,
                        getOrdering(cl, sort.isReverse()),
                        new RegEntryValueExtractor(defs, false, userServiceContext)));
            }
        }

        StringBuilder html = new StringBuilder();
        // Grows by one name per level, so the select for level i is filtered on levels 0 to i and
        // its data-classifiers lists those same names.
        List<String> prevClassifierFieldNames = new ArrayList<String>();
        String[] classifierFieldNames = cl.getClassifierFieldNames();
        for(int i = 0; i < classifierFieldNames.length; i += 1) {
            String classifierFieldName = classifierFieldNames[i];
            if(html.length() > 0) {
                html.append("<br/>");
            }
            // The last level has no successor, so it gets setClassifierValue instead of
            // filterClassifierChoices as its change handler.
            String nextClassifierFieldName = i + 1 < classifierFieldNames.length ? classifierFieldNames[i + 1] : null;
            prevClassifierFieldNames.add(classifierFieldName);
            // Labels appear only when there are two or more levels. With no chosen value, every
            // level after the first is hidden: for "region,city" the region select shows while the
            // city label and select get display:none.
            html.append(classifierFieldNames.length > 1 ? getLabelFor(classifierFieldName, defs, (StringUtils.isBlank(value) && i > 0)) : "").
                append( "<select " + getCssAsStyle(css)  + " data-classifiers=\"" + GeneralUtils.encodeBase64String(getDependentOfClassifierFieldNames(prevClassifierFieldNames)) + "\""+ " style=\"margin-top:5px;" + (StringUtils.isBlank(value) && i > 0 ? "display:none" : "") + "\"" +
                (nextClassifierFieldName != null ?
                        " onchange=\"filterClassifierChoices('" + name + "','" + classifierFieldName + "','" + nextClassifierFieldName + "', this.form)\" " :
                        " onchange=\"setClassifierValue('" + name + "','" + classifierFieldName + "', this.form)\" ") +
                " class=\"select\" name=\""+ name + "_" + classifierFieldName +"\" id=\"i_" + name + "_"+ classifierFieldName +"\">" +
                    getOptions(entries, classifierFieldName, value, prevClassifierFieldNames, defs)).append("</select> ");
        }

        // This hidden input carries the field's real value, the chosen entry id; the value
        // attribute is left out when the id is blank.
        html.append("<input "  + getCssAsStyle(css) + " data-type=\"smart-classifier\" type=\"hidden\"  id=\"i_" + name + "\" data-id=\"i_" + name + "Holder\" name=\""+ name + "\" " +
                "title=\"" + GeneralUtils.escapeXml(title) + "\""+ (value == null || value.trim().isEmpty() ? "" : " value=\"" + GeneralUtils.escapeXml(value) + "\"") + "/>");

        // Holds the JSON from getDataSetAttribute, XML-escaped and hidden, as the data the change
        // handlers filter on.
        html.append("<span id=\"i_" + name + "HolderJSON\" style=\"display:none\">" +
                GeneralUtils.escapeXml(getDataSetAttribute(entries, classifierFieldNames, defs), true) + "</span>");


        // Both status icons start hidden; only their ids and classes tie them to the field.
        html.append("<span id=\"i_" + name + "_span\" style=\"display:none; color:green\" alt=\"Successfully selected\" title=\"Successfully selected\" class=\"aui-icon cf-field-icon cf-field-icon-classifier aui-icon-small aui-iconfont-success\"></span>");
        html.append("<span id=\"i_" + name + "_span_error\" style=\"display:none; color:red\" alt=\"Continue to select options\" title=\"Continue to select options\" class=\"aui-icon cf-field-icon cf-field-icon-classifier aui-icon-small aui-iconfont-error\"></span>");

        return html.toString();
    }

    /**
     * Expands each classifier field into the path a comparator reads. A field that is itself a
     * SmartClassifierEntryDef with sub-levels "region,city" yields "loc.region" and "loc.city", a
     * smart-def field yields its name plus "." plus its referenced field, and any other field
     * yields its plain name. A field is left out entirely when the source page cannot be found.
     */
    private String[] prepareForSorting(SmartClassifier smartClassifier, UserServiceContext userServiceContext) {
        List<String> names = new ArrayList<String>();
        String[] classifierFieldNames = smartClassifier.getClassifierFieldNames();
        if(classifierFieldNames != null) {
            for(String name : classifierFieldNames) {
                AbstractPage abstractPage = userServiceContext.getPageManager().getAbstractPage(Long.parseLong(smartClassifier.getPageId()));
                if(abstractPage != null) {
                    List<RegEntryDef> defs = new ArrayList<RegEntryDef>();
                    try{
                        defs.addAll(MacroUtils.findFieldDefs(new DefaultConversionContext(new PageContext(abstractPage)), smartClassifier.getFormName(), abstractPage.getBodyAsString(), userServiceContext, true));
                    } catch (Exception e) {}

                    RegEntryDef def = RegEntryDef.findDefinition(defs, name);
                    // The exact-class test means a subclass of this type is not expanded here and
                    // goes on to the isSmartDef check instead.
                    if(def != null && def.getClass().equals(SmartClassifierEntryDef.class)) {
                        SmartClassifier cl = SmartClassifier.createClassifier(def.getValues().get("values"), userServiceContext);
                        String[] subNames = cl.getClassifierFieldNames();
                        for(String sname : subNames) {
                            names.add(name + "." + sname);
                        }
                    } else if(def != null && def.isSmartDef()) {
                        RegEntryValueReference smartDefRef = def.getSmartDefRef();
                        String fieldName = smartDefRef.getFieldName();
                        names.add(name + "." + fieldName);
                    } else {
                        names.add(name);
                    }
                }
            }
        }
        return names.toArray(new String[names.size()]);
    }

    /**
     * Returns an empty string when the field has no definition; otherwise the label's for
     * attribute points at that level's select id and its text comes from tryAsLink on the title.
     */
    private String getLabelFor(String classifierFieldName, List<RegEntryDef> defs, boolean hide) {
        RegEntryDef def = RegEntryDef.findDefinition(defs, classifierFieldName);
        if(def == null) {
            return "";
        }
        return "<label style=\"width:140px;" + (hide ? "display:none" : "display: block;") + "\" id=\"i_labelfor_" + this.name + "_" + classifierFieldName + "\" for=\"i_" + this.name + "_" + classifierFieldName + "\">" + tryAsLink(def.getTitle()) + "</label>";
    }

    /**
     * One flag per classifier field, all set to the same reverse value, so every level sorts in
     * the same direction.
     */
    private boolean[] getOrdering(SmartClassifier classifier, boolean reverse) {
        boolean[] ordering = new boolean[classifier.getClassifierFieldNames().length];
        for(int i = 0; i < classifier.getClassifierFieldNames().length; i += 1) {
            ordering[i] = reverse;
        }
        return ordering;
    }

    /**
     * Builds one object per name, e.g. ["region","city"] gives
     * [{"name":"region"},{"name":"city"}]; an empty list gives "[]". The caller Base64-encodes the
     * result.
     */
    private String getDependentOfClassifierFieldNames(List<String> fieldNames) {
        JSONArray jsonArray = new JSONArray();
        if(!fieldNames.isEmpty()) {
            for(String fieldName : fieldNames) {
                jsonArray.put(new JSONObject().put("name", fieldName));
            }
        }
        return jsonArray.toString();
    }

    /**
     * Returns "" rather than "[]" when there are no entries. Otherwise each entry gives an object
     * holding every classifier field's raw value, a "<field>_caption" export text and the entry
     * "id", e.g. {"region":"eu","region_caption":"Europe","id":"7"}.
     */
    private String getDataSetAttribute(List<RegEntry> entries, String[] classifierFieldNames, List<RegEntryDef> defs) {
        if(entries == null || entries.size() == 0) {
            return "";
        } else {
            JSONArray jsonArray = new JSONArray();
            for(RegEntry entry : entries) {
                JSONObject jsonObject = new JSONObject();
                for(String classifierFieldName : classifierFieldNames) {
                    jsonObject.put(classifierFieldName, entry.getFieldValue(classifierFieldName));
                    RegEntryDef def = RegEntryDef.findDefinition(defs, classifierFieldName);
                    String fieldCaption = def != null ? def.getValueForExport(entry.getFieldValue(classifierFieldName)) : entry.getValueForExport(classifierFieldName, defs, userServiceContext);
                    jsonObject.put(classifierFieldName + "_caption", fieldCaption);
                }
                jsonObject.put("id", entry.getId());
                jsonArray.put(jsonObject);
            }
            return jsonArray.toString();
        }
    }

    /**
     * Builds the option list for one level. It finds the selected entry by id, with the last match
     * winning, and keeps the distinct caption and value pairs of entries that agree with it on the
     * other listed levels. A leading empty option is always added, and the option whose value
     * equals the selected entry's value for this level is marked selected.
     */
    private String getOptions(List<RegEntry> entries, String fieldName, String entryId, List<String> classifierFieldNames, List<RegEntryDef> defs) {
        StringBuilder sb = new StringBuilder();
        String entryValue = null;
        RegEntry selectedEntry = null;
        if(StringUtils.isNotBlank(entryId)){
            for(RegEntry entry: entries){
                if(entry.getId().equals(entryId)){
                    selectedEntry = entry;
                }
            }
        }
        // Keeps first-seen order from the (possibly sorted) entries and drops repeats that have
        // both the same caption and the same value.
        Set<Dropdown> uniqueValues = new LinkedHashSet<Dropdown>();
        for(RegEntry entry : entries) {
            String fieldValue = entry.getFieldValue(fieldName);
            RegEntryDef def = RegEntryDef.findDefinition(defs, fieldName);
            String fieldCaption = def != null ? def.getValueForExport(fieldValue) : entry.getValueForExport(fieldName, defs, userServiceContext);
            if(StringUtils.isNotBlank(entryId) && entry.getId().equals(entryId)) {
                entryValue = fieldValue;
            }
            if(matchesTheSelected(entry, fieldName, selectedEntry, classifierFieldNames))
            {
                uniqueValues.add(new Dropdown(fieldCaption, fieldValue));
            }
        }
        sb.append("<option></option>");
        for(Dropdown dd : uniqueValues) {
            sb.append("<option ").append(dd.getValue().equals(entryValue) ? " selected=\"selected\" " : "").append(" value=\"").append(GeneralUtils.escapeXml(dd.getValue())).append("\">").append(GeneralUtils.escapeXml(dd.getCaption())).append("</option>");
        }
        return sb.toString();
    }

    public void setSort(SortingType sort) {
        this.sort = sort;
    }

    public SortingType getSort() {
        return sort;
    }

    /**
     * Equality and hash use both caption and value, so one value with two captions gives two
     * options; compareTo orders by caption alone.
     */
    static class Dropdown implements Comparable{
        private String value;
        private String caption;

        Dropdown(String caption, String value) {
            this.caption = caption;
            this.value = value;
        }

        String getCaption() {
            return caption;
        }

        String getValue() {
            return value;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Dropdown dropdown = (Dropdown) o;

            if (caption != null ? !caption.equals(dropdown.caption) : dropdown.caption != null) return false;
            if (value != null ? !value.equals(dropdown.value) : dropdown.value != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = value != null ? value.hashCode() : 0;
            result = 31 * result + (caption != null ? caption.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            return "Dropdown{" +
                    "caption='" + caption + '\'' +
                    ", value='" + value + '\'' +
                    '}';
        }

        @Override
        public int compareTo(Object o) {
            return getCaption().compareTo(((Dropdown)o).getCaption());
        }
    }

    // An entry matches when every other classifier field equals the selected entry's value; no selection means no match
    private static boolean matchesTheSelected(RegEntry entry, String fieldName, RegEntry selectedEntry, List<String> classifierFieldNames) {
        // When fieldName is the only listed name, as on the first level, the loop compares nothing
        // and every entry matches even with no selection. A null value on either side throws and
        // counts as a mismatch.
        boolean matches = true;
        for(String classifierField: classifierFieldNames){
            if(!classifierField.equals(fieldName)){
                try{
                    if(!entry.getFieldValue(classifierField).equals(selectedEntry.getFieldValue(classifierField))){
                        matches = false;
                    }
                } catch(Exception e){
                    matches = false;
                }
            }
        }
        return matches;
    }

    @Override
    protected String asReadOnlyHtml(String value, String cssStyle, boolean withDescriptionAsTooltip) {
        // Shows the caption path rather than the stored id, loading the entry with direct set to
        // false.
        String toShow = tryToLoadChosenValue(value, false);
        // A blank stored value renders nothing at all, not an empty span.
        return value != null && value.trim().length() != 0 ? "<span " + getCssAsStyleAndClasses(cssStyle) + getTooltip(withDescriptionAsTooltip) + " id=\"i_sel_" + this.name + "\">" + GeneralUtils.escapeXml(toShow) + "</span>" :
                "";
    }

    @Override
    public String getValueForExport(String value) {
        // Export gives the same caption path as read-only display, e.g. "Europe > Paris", not the
        // entry id.
        return tryToLoadChosenValue(value, /*direct*/false);
    }

    /**
     * Loads the chosen entry from the classifier's form and joins the caption of each classifier
     * level with " > ", skipping blank captions. Any exception is swallowed and returns whatever
     * was built so far, so a failure at the second level still yields the first caption.
     */
    private String tryToLoadChosenValue(String value, boolean direct) {
        StringBuilder sb = new StringBuilder();
        try {
            if(StringUtils.isNotBlank(value)) {
                SmartClassifier cl = SmartClassifier.createClassifier(getValues().get("values"), userServiceContext);
                Page page;
                page = userServiceContext.getPageManager().getPage(Long.parseLong(cl.getPageId()));
                if(page != null){
                    RegEntry entry = new ResultCacheableStorageManager(userServiceContext).findById(page, cl.getFormName(), value, direct);
                    if(entry != null){
                        List<RegEntryDef> defs = MacroUtils.findFieldDefs(new DefaultConversionContext(page.toPageContext()), cl.getFormName(), page.getBodyAsString(), userServiceContext, true);
                        String[] classifierFieldNames = cl.getClassifierFieldNames();
                        for(String classifierFieldName: classifierFieldNames) {
                            RegEntryDef def = RegEntryDef.findDefinition(defs, classifierFieldName);
                            String fieldCaption = "";
                            if(def != null && def.isSmartDef()) {
                                // A smart-def level is looked up through its referenced field,
                                // e.g. "city.name". Any other level is looked up as this field's
                                // own name plus the level, e.g. "location.city".
                                fieldCaption = ValueFinder.lookupFieldValue(entry, classifierFieldName + "." +  def.getSmartDefRef().getFieldName(), def, defs, userServiceContext, true, true);
                            } else {
                                fieldCaption = ValueFinder.lookupFieldValue(entry, name + "." + classifierFieldName, def, defs, userServiceContext, true, true);
                            }
                            // If the path lookup gives nothing, the raw value's export text is
                            // used, from the definition when known, else from the entry itself.
                            if(StringUtils.isBlank(fieldCaption)) {
                                fieldCaption = def != null ? def.getValueForExport(entry.getFieldValue(classifierFieldName)) : entry.getValueForExport(classifierFieldName, defs, userServiceContext);
                            }
                            if (StringUtils.isNotBlank(fieldCaption)) {
                                if(sb.length() > 0){
                                    sb.append(" > ");
                                }
                                sb.append(fieldCaption);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return sb.toString();
    }

    /**
     * Parsed form of the config string: the source page, the source form and the ordered
     * classifier fields. pageIdOriginal keeps the id as written before it is resolved.
     */
    public static class SmartClassifier {
        private String pageId;
        private String formName;
        private String[] classifierFieldNames;
        private String pageIdOriginal;

        public String[] getClassifierFieldNames() {
            // Never returns null, so callers can loop without a null check.
            return classifierFieldNames == null ? new String[0] : classifierFieldNames;
        }

        /**
         * Returns null instead of throwing when the field list is null or empty.
         */
        private String getLastFieldName() {
            try {
                return classifierFieldNames[classifierFieldNames.length - 1];
            } catch (Exception e) {
                return null;
            }
        }

        public String getFormName() {
            return formName;
        }

        public String getPageId() {
            return pageId;
        }

        /**
         * Accepts "[123:Orders]region,city", giving page "123", form "Orders" and fields region
         * and city. It also accepts "[123|Orders|region,city]", which fails the ":" split and is
         * cut at the outer brackets and split on "|". With only one or two "|" tokens, no fields
         * are set, and a first token ending ":null" loses that suffix. Text not starting with "["
         * leaves page, form and fields unset before page resolution.
         */
        public static SmartClassifier createClassifier(String values, UserServiceContext userServiceContext) {
            SmartClassifier smartClassifier = new SmartClassifier();
            // Both page placeholders become "@self" before parsing, so they reach preparePageId as
            // the same token.
            values = StringUtils.replace(GeneralUtils.unnullify(values), "[entry._page.id]", "@self");
            values = StringUtils.replace(GeneralUtils.unnullify(values), "[entry._page]", "@self");
            if(values.startsWith("[")) {
                int endOfMeta = values.indexOf("]");
                if(endOfMeta > -1) {
                    String[] pageIdAndFormName = values.substring(1, endOfMeta).split(":");
                    if(pageIdAndFormName.length == 2){
                        smartClassifier.pageId = pageIdAndFormName[0];
                        smartClassifier.formName = pageIdAndFormName[1];
                        String substring = values.substring(endOfMeta + 1);
                        smartClassifier.classifierFieldNames = StringUtils.isBlank(substring) ? new String[0] : substring.split(",");
                    } else {
                        String[] classifierConfig = StringUtils.splitByWholeSeparatorPreserveAllTokens(values.substring(1, values.length() - 1), "|");
                        if(classifierConfig.length > 2){
                            smartClassifier.pageId = classifierConfig[0];
                            smartClassifier.formName = classifierConfig[1];
                            smartClassifier.classifierFieldNames = StringUtils.isBlank(classifierConfig[2]) ? new String[0] : classifierConfig[2].split(",");
                        } else if(classifierConfig.length > 0) {
                            if(classifierConfig[0].endsWith(":null")){
                                smartClassifier.pageId = classifierConfig[0].replaceAll(":null", "");
                            } else {
                                smartClassifier.pageId = classifierConfig[0];
                            }
                            smartClassifier.formName = classifierConfig.length > 1 ? classifierConfig[1] : "";
                        }
                    }
                }
            }
            String pageIdOriginal = smartClassifier.pageId;
            // The written id is resolved against the current and storage page ids; the raw form
            // stays in pageIdOriginal for toRegEntryValueReference.
            smartClassifier.pageId = preparePageId(userServiceContext, smartClassifier.pageId, getCurrentPageId(userServiceContext), getStoragePageId(userServiceContext));

            smartClassifier.pageIdOriginal = pageIdOriginal;
            return smartClassifier;
        }

        public RegEntryValueReference toRegEntryValueReference() {
            // The reference gets the fields as a trimmed comma list, with the flag true, "ASC" and
            // an empty last argument passed as fixed values.
            RegEntryValueReference regEntryValueReference = new RegEntryValueReference(String.valueOf(pageId), formName, asRaw(classifierFieldNames), true, "ASC", "");
            regEntryValueReference.setPageIdOriginal(pageIdOriginal);
            return regEntryValueReference;
        }

        /**
         * Joins trimmed names with commas, e.g. [" region", "city "] gives "region,city"; a null
         * array gives "".
         */
        private String asRaw(String[] fieldNames) {
            StringBuilder sb = new StringBuilder();
            if(fieldNames != null) {
                for(String fieldName : fieldNames) {
                    if(sb.length() > 0) {
                        sb.append(",");
                    }
                    sb.append(fieldName.trim());
                }
            }
            return sb.toString();
        }
    }

    @Override
    public boolean isValid(String value) {
        String labelValue = tryToLoadChosenValue(value, true);
        return validation == null || "[unique]".equals(validation) ||
                (value != null && Pattern.compile(validation.replace("[unique]", ""), Pattern.CASE_INSENSITIVE).matcher(value).matches() ||
                (StringUtils.isNotBlank(labelValue) && Pattern.compile(validation.replace("[unique]", ""), Pattern.CASE_INSENSITIVE).matcher(labelValue).matches()));
    }

    @Override
    public int getHeight() {
        // Reserves 25 pixels plus 55 per level, so three levels give 25 + 3 × 55 = 190. A missing
        // values map or a config with no levels falls back to 140.
        Map<String, String> values = getValues();
        if(values != null) {
            SmartClassifier cl = SmartClassifier.createClassifier(values.get("values"), userServiceContext);
            if(cl.getClassifierFieldNames() != null && cl.getClassifierFieldNames().length > 0) {
                return 25 + (cl.getClassifierFieldNames().length * 55);
            }
        }
        return 140;
    }
}

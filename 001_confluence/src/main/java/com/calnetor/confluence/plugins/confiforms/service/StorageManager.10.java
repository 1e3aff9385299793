package com.calnetor.confluence.plugins.confiforms.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.beehive.ClusterLockService;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.thoughtworks.xstream.XStream;
import com.calnetor.confluence.plugins.confiforms.action.BaseAction;
import com.calnetor.confluence.plugins.confiforms.action.config.VarConfig;
import com.calnetor.confluence.plugins.confiforms.model.ConfiFormField;
import com.calnetor.confluence.plugins.confiforms.model.Form2Export;
import com.calnetor.confluence.plugins.confiforms.model.MultiValueHolder;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.WorkingCopyRegEntry;
import com.calnetor.confluence.plugins.confiforms.model.types.AutoRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.FileRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.HiddenRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.MultiPageRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.MultiValueSupportRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.PageRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.SectionRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.settings.ConfiFormsSettingsManager;
import com.calnetor.confluence.plugins.confiforms.service.storage.ConfiFormsStorageV3MigrationAwareService;
import com.calnetor.confluence.plugins.confiforms.service.storage.FormIndex;
import com.calnetor.confluence.plugins.confiforms.service.storage.StorageIntegrityCheckReport;
import com.calnetor.confluence.plugins.confiforms.service.storage.StorageReport;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.FilterMatcher;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.RegEntriesSorter;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.json.JSONArray;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

@Component
public class StorageManager implements InitializingBean {

    private ConfiContentPropertyManager confiContentPropertyManager;
    private UserAccessor userAccessor;
    private XhtmlContent xhtmlUtils;
    private PermissionManager permissionManager;
    private UserMacroLibraryManager userMacroLibraryManager;
    private ConfiFormsSettingsManager confiFormsSettingsManager;
    private ConfiFormsStorageV3MigrationAwareService confiFormsStorageService;
    private ClusterLockService clusterLockService;
    private ActiveObjects ao;

    public static class ConfiQuery {
        private final String query;
        private final String id;

        /**
         * At most one of query and id may be non-blank; both blank is allowed and then neither
         * isById nor isByQuery holds.
         */
        public ConfiQuery(String query, String id) {
            this.query = query;
            this.id = id;
            if (StringUtils.isNotBlank(query) && StringUtils.isNotBlank(id)) {
                throw new IllegalArgumentException("Either filter/query or ID shall be provided. Not both.");
            }
        }

        public static ConfiQuery createById(String id) {
            return new ConfiQuery(null, id);
        }

        public static ConfiQuery createByQuery(String query) {
            return new ConfiQuery(query, null);
        }

        public String getQuery() {
            return query;
        }

        public String getId() {
            return id;
        }

        public boolean isById() {
            return StringUtils.isNotBlank(id);
        }

        public boolean isByQuery() {
            return StringUtils.isNotBlank(query);
        }
    }

    public interface EntriesProvider {
        List<RegEntry> loadEntries(ContentEntityObject contentObject, String formName, ConfiQuery query);
    }

    public void setParallelLoadingState(boolean parallelLoadingEnabled) {
        confiFormsStorageService.setParallelLoadingEnabled(parallelLoadingEnabled);
    }

    public void setPhysicalDeletionsEnabled(boolean physicalDeletionsEnabled) {
        confiFormsStorageService.setPhysicalDeletionsEnabled(physicalDeletionsEnabled);
    }

    public VarConfig findVariable(String variableName) {
        if (StringUtils.isNotBlank(variableName)) {
            List<VarConfig> varConfigs = loadVarConfigs();
            // Variables the current user has no access to are dropped before the name lookup, so a
            // restricted variable yields null just like a missing one.
            varConfigs.removeIf((config -> !BaseAction.hasAccessToConfig(config.getRestrictionsSet(), userAccessor, AuthenticatedUserThreadLocal.getUsername())));
            for (VarConfig variable : varConfigs) {
                if (variableName.equals(variable.getName())) {
                    return variable;
                }
            }
        }
        return null;
    }

    public int countAll() {
        return confiFormsStorageService.countAll();
    }

    public void deleteDirectById(long pageId, String formName, String entryId) {
        confiFormsStorageService.deleteEntry(pageId, formName, entryId);
    }

    public byte[] export(List<Form2Export> form2Exports, List<RegEntryDef> defs, String format, ConfiQuery query, String[] fieldsInExport, boolean flatten, UserServiceContext userServiceContext, boolean append, String[] columnHeaders) throws UnsupportedEncodingException {
        return export(form2Exports, defs, format, query, fieldsInExport, flatten, userServiceContext, null, 0 , 1, append, columnHeaders, true);
    }

    public byte[] export(List<Form2Export> form2Exports, List<RegEntryDef> defs, String format, ConfiQuery query, String[] fieldsInExport, boolean flatten, UserServiceContext userServiceContext, String sort, int limitBy, int startAt, boolean append, String [] columnHeaders, boolean ignoreCase) throws UnsupportedEncodingException {
        // Queries by id load only that entry; every other query loads all entries of the form, and
        // text queries are filtered later in export.
        return export(form2Exports, (page, formName, entryQuery) -> entryQuery != null && entryQuery.isById() ? loadById(page, formName, entryQuery.getId()) : load(page, formName).getEntries(), defs, format, query, fieldsInExport, flatten, userServiceContext, sort, limitBy, startAt, append, columnHeaders, ignoreCase);
    }

    public byte[] export(List<Form2Export> form2Exports, EntriesProvider entriesProvider, List<RegEntryDef> defs, String format, ConfiQuery query, String[] fieldsInExport, boolean flatten, UserServiceContext userServiceContext, String sort, int limitBy, int startAt, boolean append, String [] columnHeaders, boolean ignoreCase) throws UnsupportedEncodingException {
        List<RegEntry> all = new ArrayList<>();

        for (Form2Export form2Export : form2Exports) {
            ContentEntityObject page = form2Export.getPage();
            String formName = form2Export.getFormName();
            List<RegEntry> entries = entriesProvider.loadEntries(page, formName, query);
            if (query != null && query.isByQuery()) {
                entries = new FilterMatcher(defs, userServiceContext, ignoreCase).matches(entries, query.getQuery());
            }

            // Decided per form, so forms on different pages can apply different ownership rules
            // within one export.
            boolean restrictToOwnRecords;
            try {
                boolean isAdmin = BaseAction.isWithSuperRights(page, formName, permissionManager, userAccessor, xhtmlUtils, userMacroLibraryManager.getUserMacros(), userServiceContext);

                String pageBody = page.getBodyAsString();
                DefaultConversionContext conversionContext = new DefaultConversionContext(page.toPageContext());
                List<MacroDefinition> macroDefinitions = MacroUtils.findMacroDefinitions("confiform", pageBody, xhtmlUtils, conversionContext, userMacroLibraryManager.getUserMacros(), userServiceContext);
                boolean showOnlyOwnRecords = Boolean.parseBoolean(MacroUtils.getConfiFormParameter(macroDefinitions, formName, "showOnlyOwnRecords"));

                // Users with super rights see every record even on forms set to show only own
                // records.
                restrictToOwnRecords = !isAdmin && showOnlyOwnRecords;
            } catch (XhtmlException e) {
                ConfiLogger.logWarn("Error reading form settings for export. " + e.getMessage(), e);
                // When the page's macro settings cannot be read, only the current user's own
                // records are exported rather than every record.
                restrictToOwnRecords = true;
            }

            if (restrictToOwnRecords) {
                entries = filterByUser(entries, AuthenticatedUserThreadLocal.getUsername());
            }

            all.addAll(entries);
        }

        // Flattening uses the requested export fields when given, otherwise every field of the
        // definitions.
        if (flatten) {
            all = flattenEntries(all, fieldsInExport == null || fieldsInExport.length == 0 ? ConfiFormField.toFields(defs) : ConfiFormField.toFields(fieldsInExport), defs);
        }

        // Temporary ids are reset after flattening and before sorting, so each exported entry
        // carries a fresh one.
        for (RegEntry entry : all) {
            entry.resetTempId();
        }

        // sort before cutting
        if (StringUtils.isNotBlank(sort)) {
            sort(all, sort, defs, userServiceContext);
        }

        // A startAt below 1 counts as 1, so the first entry is number 1; after the decrement,
        // startAt 3 with limitBy 10 keeps list indexes 2 to 11.
        if (startAt < 1) {
            startAt = 1;
        }
        // startAt becomes a zero-based offset here
        if (--startAt > 0) {
            limit(all, startAt, limitBy);
        } else {
            limit(all, String.valueOf(limitBy));
        }

        if ("csv".equals(format)) {
            try {
                return toCSV(all, defs, fieldsInExport, userServiceContext, columnHeaders);
            } catch (IOException e) {
                ConfiLogger.logWarn("Error generating CSV file. " + e.getMessage(), e);
                // On CSV failure the error message itself is returned as the file content.
                return ("Error generating CSV file. " + e.getMessage()).getBytes();
            }
        } else if ("xls".equals(format) || "xlsx".equals(format)) {
            try {
                return ExcelHelper.export(all, defs, fieldsInExport, userServiceContext, columnHeaders);
            } catch (Exception e) {
                ConfiLogger.logWarn("Error generating excel file. " + e.getMessage(), e);
                // On Excel failure an empty byte array is returned.
                return new byte[0];
            }
        } else if ("index".equals(format)) {
            return toIndex(all, defs, fieldsInExport, userServiceContext);
        } else {
            // Without append, any field that has no matching definition is stripped from the entry
            // before it is serialized.
            if (!append) {
                for (RegEntry entry : all) {
                    // clean up fields missing REDs in form

                    Map<String, String> fields = entry.getFields();
                    // The entry set is copied first, so removing fields from the entry does not
                    // disturb the iteration.
                    Set<Map.Entry<String, String>> fieldsSet = new LinkedHashSet<>(fields.entrySet());
                    for (Map.Entry<String, String> field : fieldsSet) {
                        if (!fieldExists(field.getKey(), defs)) {
                            entry.removeField(field.getKey());
                        }
                    }
                }
            }

            // store export values of auto, hidden and section fields in the entries
            boolean hasAutoField = false;
            for (RegEntryDef def : defs) {
                if (def.isAutoField()) {
                    hasAutoField = true;
                }
            }
            // Auto, hidden and section values are only written into entries when at least one
            // definition is an auto field.
            if (hasAutoField) {
                for (RegEntry entry : all) {
                    for (RegEntryDef def : defs) {
                        if (def instanceof AutoRegEntryDef || def instanceof HiddenRegEntryDef || def instanceof SectionRegEntryDef) {
                            entry.addFieldValue(def.getName(), def.getValueForExport(entry.getAdvancedFieldValue(def.getName(), def, defs, userServiceContext)));
                        }
                    }
                }
            }

            if (fieldsInExport != null) {
                for (String field : fieldsInExport) {
                    FieldProperty fp = FieldProperty.create(field);
                    // Complex field references are resolved into plain values; with append the
                    // value is stored under the full reference, otherwise under its root field
                    // name.
                    if (fp.isComplex()) {
                        RegEntryDef def = RegEntryDef.findDefinition(defs, fp.getRootName());
                        if (def != null) {
                            for (RegEntry entry : all) {
                                String value = ValueFinder.lookupFieldValue(entry, field, def, defs, userServiceContext, true, false);
                                entry.addFieldValue(append ? field : fp.getRootName(), value);
                            }
                        }
                    }
                }
            } else {
                // For JSON output without explicit fields, multi-value fields are replaced by
                // their JSON array text, or an empty string when the array is empty.
                if ("json".equals(format)) {
                    for (RegEntry entry : all) {
                        for (RegEntryDef def : defs) {
                            if (!def.isSystem() && def instanceof MultiValueSupportRegEntryDef) {
                                Object originalFieldValue = ((MultiValueSupportRegEntryDef) def).getOriginalFieldValueDecorated(entry.getFieldValue(def.getName()));
                                if (originalFieldValue instanceof MultiValueHolder) {
                                    MultiValueHolder mvh = (MultiValueHolder) originalFieldValue;
                                    JSONArray objects = mvh.toJSON();
                                    String value = objects.isEmpty() ? "" : objects.toString();
                                    entry.addFieldValue(def.getName(), value);
                                }
                            }
                        }
                    }
                }
            }

            // Replace working copies with plain entries
            for (int i = 0; i < all.size(); i++) {
                RegEntry regEntry = all.get(i);
                // Working copies are converted so the serialized output contains only plain
                // entries.
                if (regEntry instanceof WorkingCopyRegEntry) {
                    all.set(i, ((WorkingCopyRegEntry)regEntry).toRegEntry());
                }
            }

            if ("json".equals(format)) {
                return dumpToJSON(all);
            } else {
                // Serializing without references writes every object in full instead of emitting
                // XStream reference paths.
                xStream.setMode(XStream.NO_REFERENCES);
                String xml = transformToXml(all);
                return xml.getBytes(StandardCharsets.UTF_8);
            }
        }
    }

    protected void limit(List<RegEntry> entries, int startAt, int limit) {
        // A limit of 0 means no upper bound, so every entry from startAt onwards is kept.
        if (limit == 0) {
            limit = entries.size();
        }

        int index = 0;
        for (Iterator<RegEntry> iterator = entries.iterator(); iterator.hasNext(); ) {
            RegEntry entry = iterator.next();
            // An entry survives only when startAt <= index < startAt + limit; with startAt 2 and
            // limit 3, indexes 2, 3 and 4 are kept.
            if (index < startAt || index + 1 > startAt + limit) {
                iterator.remove();
            }
            index++;
        }
    }

    /**
     * Keeps the first limitBy entries; a blank, non-numeric or non-positive value leaves the list
     * unchanged, since parse failures are swallowed.
     */
    public static void limit(List<RegEntry> entries, String limitBy) {
        if (StringUtils.isNotBlank(limitBy)) {
            try {
                int limit = Integer.parseInt(limitBy);
                if (limit > 0) {
                    int c = 0;
                    for (Iterator<RegEntry> iterator = entries.iterator(); iterator.hasNext(); ) {
                        RegEntry entry = iterator.next();
                        // The counter is incremented before the check, so with limit 2 the third
                        // and later entries are removed.
                        if (++c > limit) {
                            iterator.remove();
                        }
                    }
                }
            } catch (Throwable e) {
                // just ignore
            }
        }
    }

    @Override
    public void afterPropertiesSet() {
        // The storage service is built once all properties are injected, taking the
        // parallel-loading and physical-delete flags from the stored settings at startup.
        confiFormsStorageService = new ConfiFormsStorageV3MigrationAwareService(
                confiContentPropertyManager, xStream, ao, clusterLockService,
                confiFormsSettingsManager.isParallelLoadingEnabled(), confiFormsSettingsManager.isActualDeleteSupportEnabled()
        );
    }

    /**
     * Gathers the per-entry properties listed in the index into one content property, then removes
     * the index and entry properties; ids whose property is blank are dropped.
     */
    public void migrateToV1(String formName, AbstractPage contentObject) {
        String xml = confiContentPropertyManager.getTextProperty(contentObject, "cf_" + formName + "_idx");
        if (StringUtils.isNotBlank(xml)) {
            FormIndex formIndex = (FormIndex) xStream.fromXML(xml);
            Set<String> ids = formIndex.getIds();

            List<RegEntry> entries = new ArrayList<>(ids.size());

            for (String id : ids) {
                String entryXml = confiContentPropertyManager.getTextProperty(contentObject, "cf_" + formName + "_" + id);
                if (StringUtils.isNotBlank(entryXml)) {
                    RegEntry regEntry = (RegEntry) xStream.fromXML(entryXml);
                    entries.add(regEntry);
                }
            }

            // The combined content is written before the old properties are removed, so a failure
            // in between leaves duplicate data rather than losing entries.
            confiContentPropertyManager.setTextProperty(contentObject, "confiform_content" + formName, xStream.toXML(entries));
            confiContentPropertyManager.removeProperty(contentObject, "cf_" + formName + "_idx");
            for (String id : ids) {
                confiContentPropertyManager.removeProperty(contentObject, "cf_" + formName + "_" + id);
            }
        }
    }

    /**
     * Splits the single content property into one property per entry plus an index that records
     * the highest record id.
     */
    public void migrateToV2(String formName, AbstractPage contentObject) {
        String xml = confiContentPropertyManager.getTextProperty(contentObject, "confiform_content" + formName);
        if (StringUtils.isNotBlank(xml)) {
            List<RegEntry> entries = (List<RegEntry>) xStream.fromXML(xml);
            for (RegEntry entry : entries) {
                confiContentPropertyManager.setTextProperty(contentObject, "cf_" + formName + "_" + entry.getId(), xStream.toXML(entry));
            }
            FormIndex formIndex = new FormIndex();
            for (RegEntry entry : entries) {
                formIndex.add(entry.getId());
                // The index's last record number ends as the largest record id among the entries.
                if (formIndex.getLastRecNumber() < entry.getRecordId()) {
                    formIndex.setLastRecNumber(entry.getRecordId());
                }
            }
            confiContentPropertyManager.setTextProperty(contentObject, "cf_" + formName + "_idx", xStream.toXML(formIndex));
            // The single property is removed only after all entry properties and the index are
            // written.
            confiContentPropertyManager.removeProperty(contentObject, "confiform_content" + formName);
        }
    }

    /**
     * Handles both older layouts in turn: the single content property and then the indexed
     * per-entry properties, each saved to the current storage before its source is removed.
     */
    public void migrateToV3(String formName, AbstractPage contentObject) {
        String xml = confiContentPropertyManager.getTextProperty(contentObject, "confiform_content" + formName);
        if (StringUtils.isNotBlank(xml)) {
            // The trailing true is passed only on these migration saves, not on regular saves.
            confiFormsStorageService.save(contentObject, formName, (List<RegEntry>) xStream.fromXML(xml), true);
            confiContentPropertyManager.removeProperty(contentObject, "confiform_content" + formName);
        }
        xml = confiContentPropertyManager.getTextProperty(contentObject, "cf_" + formName + "_idx");
        if (StringUtils.isNotBlank(xml)) {
            FormIndex formIndex = (FormIndex) xStream.fromXML(xml);
            Set<String> ids = formIndex.getIds();

            List<RegEntry> entries = new ArrayList<>(ids.size());

            for (String id : ids) {
                String entryXml = confiContentPropertyManager.getTextProperty(contentObject, "cf_" + formName + "_" + id);
                if (StringUtils.isNotBlank(entryXml)) {
                    RegEntry regEntry = (RegEntry) xStream.fromXML(entryXml);
                    entries.add(regEntry);
                }
            }

            confiFormsStorageService.save(contentObject, formName, entries, true);
            confiContentPropertyManager.removeProperty(contentObject, "cf_" + formName + "_idx");
            for (String id : ids) {
                confiContentPropertyManager.removeProperty(contentObject, "cf_" + formName + "_" + id);
            }
        }
    }

    public StorageReport analyzeStorage(String formName, Page page) {
        StorageReport storageReport = new StorageReport();
        String xml = confiContentPropertyManager.getTextProperty(page, "confiform_content" + formName);
        // A non-blank single content property marks the form as still on that layout, and its
        // length in characters is reported; the migration flag is checked only otherwise.
        if (StringUtils.isNotBlank(xml)) {
            storageReport.setV1StorageSize(xml.length());
        } else {
            boolean migrated = confiFormsStorageService.isMigrated(page, formName);
            storageReport.setMigrated(migrated);
        }
        return storageReport;
    }

    public StorageIntegrityCheckReport integrityCheck(AbstractPage page, String formName) {
        return confiFormsStorageService.integrityCheck(page, formName);
    }

    public void changeFormOwner(long oldPageId, long pageId, String formName) {
        confiFormsStorageService.changeFormOwner(oldPageId, pageId, formName);
    }

    /**
     * Duplicate record ids are renumbered past the current maximum in list order, so the first
     * holder keeps its id; ids 5, 5, 7 with max 7 become 5, 8, 7.
     */
    public void fixStorage(AbstractPage page, String formName) {
        List<RegEntry> entries = confiFormsStorageService.findAll(page, formName).getEntries();
        int maxRecordId = ConfiFormsStorageV3MigrationAwareService.findMaxRecordId(entries);
        Set<Integer> ids = new LinkedHashSet<>();
        for (RegEntry entry : entries) {
            if (ids.contains(entry.getRecordId())) {
                maxRecordId ++;
                entry.setRecordId(maxRecordId);
            }
            ids.add(entry.getRecordId());
        }
        confiFormsStorageService.save(page, formName, entries);
    }

    public boolean isMigrated(AbstractPage abstractPage, String formName) {
        return confiFormsStorageService.isMigrated(abstractPage, formName);
    }

    public List<RegEntry> filterAnonymous(List<RegEntry> entries) {
        // Modifies the given list in place, keeping only anonymous entries, and returns that same
        // list.
        entries.removeIf(entry -> !entry.isByAnonymous());
        return entries;
    }

    public void fixValueRef(ContentEntityObject ceo, String formName, RegEntry entry, RegEntryDef def, String oldVal, String newVal) {
        // A single-page field value is replaced outright, while multi-page and file fields replace
        // only the matching reference inside the stored multi-value text.
        if (def instanceof PageRegEntryDef) {
            entry.addFieldValue(def.getName(), newVal);
        }
        if (def instanceof MultiPageRegEntryDef || def instanceof FileRegEntryDef) {
            String updatedStorage = ((MultiValueSupportRegEntryDef) def).replaceValueRef(entry.getFieldValue(def.getName()), oldVal, newVal);
            entry.addFieldValue(def.getName(), updatedStorage);
        }
        // The entry is saved even when the definition type matches neither case, so the stored
        // entry is rewritten unchanged.
        confiFormsStorageService.save(ceo, formName, entry);
    }

    /**
     * Numeric text becomes a Long when it fits and a Double otherwise, for example "12" becomes
     * 12L and "1.5" becomes 1.5; anything else is returned as the original string.
     */
    public static Object tryAsNumberOrAsIs(String fv) {
        if (NumberUtils.isNumber(fv)) {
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

    public static void sort(List<RegEntry> entries, String sort, List<RegEntryDef> fieldDefs, UserServiceContext userServiceContext) {
        if (StringUtils.isBlank(sort)) {
            return;
        }
        // Sorting works on a copy of the definitions, so loading the system definitions does not
        // change the caller's list.
        List<RegEntryDef> fieldDefsCopy = new ArrayList<>(fieldDefs);
        ValueFinder.ensureSystemDefsAreLoaded(fieldDefsCopy, userServiceContext);
        CachingCFValueExtractor extractor = new CachingCFValueExtractor(fieldDefsCopy, userServiceContext, true);
        CachingCFValueExtractor extractorNoProbing = new CachingCFValueExtractor(fieldDefsCopy, userServiceContext, false);
        try {
            RegEntriesSorter.sort(entries, fieldDefsCopy, sort, extractor);
            // The first pass compares probed, possibly numeric values; when those turn out to be
            // of mixed types, or sorting throws, the list is sorted again without probing.
            if (!extractor.isValuesOfSameType()) {
                RegEntriesSorter.sort(entries, fieldDefsCopy, sort, extractorNoProbing);
            }
        } catch (Throwable e) {
            RegEntriesSorter.sort(entries, fieldDefsCopy, sort, extractorNoProbing);
        }
    }
}

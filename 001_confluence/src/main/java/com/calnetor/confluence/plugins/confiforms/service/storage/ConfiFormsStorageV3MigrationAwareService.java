/*
 * Keeps form entries as database rows through ActiveObjects, one row per entry, with the entry
 * serialized to XML by XStream. loadAll first asks whether a migration-state row exists for the
 * page and form, calls the inherited migrate if it does not, and then streams the live rows in
 * creation order and deserializes them. Removing an entry normally keeps its row, clearing the XML
 * and marking it deleted; deleteEntry and removeRaw delete rows outright. The batch save holds a
 * cluster lock per form and page while it writes entries and fills gaps in record ids with deleted
 * placeholder rows. Two flags, set at construction and changeable by setters, pick the loading
 * mode and how a new record id is numbered.
 */
package com.calnetor.confluence.plugins.confiforms.service.storage;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.beehive.ClusterLockService;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AbstractPage;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;
import com.calnetor.confluence.plugins.confiforms.ConfiFormFieldDefinitionMacro;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.service.ConfiContentPropertyManager;
import com.calnetor.confluence.plugins.confiforms.service.StorageException;
import com.calnetor.confluence.plugins.confiforms.util.AsyncPartitionableLoader;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;

import net.java.ao.Query;

import org.apache.commons.lang.StringUtils;
import org.springframework.util.StopWatch;

public class ConfiFormsStorageV3MigrationAwareService extends ConfiFormsLegacyStorageService {

    /**
     * Every query, stream, create, delete and flush in this class goes through this ActiveObjects
     * instance.
     */
    private final ActiveObjects ao;
    /**
     * Used only by the batch save, which locks one name per form and page.
     */
    private final ClusterLockService clusterLockService;
    /**
     * The constructor always overwrites this default.
     */
    private boolean parallelLoadingEnabled = true;
    /**
     * In the shown code this flag only decides how save numbers a new record id: the last live
     * row's record id plus one, or the count of all rows plus one.
     */
    private boolean physicalDeletionsEnabled = false;

    public ConfiFormsStorageV3MigrationAwareService(
            ConfiContentPropertyManager confiContentPropertyManager,
            XStream xStream,
            ActiveObjects ao,
            ClusterLockService clusterLockService, boolean parallelLoadingEnabled, boolean physicalDeletionsEnabled) {
        super(confiContentPropertyManager, xStream);
        this.ao = ao;
        this.clusterLockService = clusterLockService;
        this.parallelLoadingEnabled = parallelLoadingEnabled;
        this.physicalDeletionsEnabled = physicalDeletionsEnabled;
    }

    public void setParallelLoadingEnabled(boolean parallelLoadingEnabled) {
        this.parallelLoadingEnabled = parallelLoadingEnabled;
    }

    public void setPhysicalDeletionsEnabled(boolean physicalDeletionsEnabled) {
        this.physicalDeletionsEnabled = physicalDeletionsEnabled;
    }

    /**
     * A null page yields an empty storage without touching the database. Otherwise every call
     * costs one count query for the migration check before the rows are loaded.
     */
    @Override
    public FormStorage loadAll(ContentEntityObject contentObject, String formName) {
        if (contentObject == null) {
            return FormStorage.createEmpty(formName);
        }
        if (!isMigrated(contentObject, formName)) {
            migrate(contentObject, formName);
        }
        return loadV3(contentObject, formName);
    }

    /**
     * use this to to check if migration has been done already
     */
    @Override
    public boolean isMigrated(ContentEntityObject contentObject, String formName) {
        // Any number of matching migration-state rows above zero counts as migrated.
        return ao.count(ConfiFormsMigrationState.class,
                Query.
                        select().
                        where("CONTENT_ID = ? AND FORM_NAME = ?",
                                contentObject.getId(),
                                formName)) > 0;
    }

    /**
     * change Form owner from old to new page
     */
    @Override
    public void changeFormOwner(long oldPageId, long pageId, String formName) {
        // Matches every row for the old page and form, deleted ones included. Migration-state rows
        // are not moved to the new page.
        ConfiFormsEntity[] confiFormsEntities = ao.find(ConfiFormsEntity.class,
                Query.
                        select().
                        where("CONTENT_ID = ? AND FORM_NAME = ?",
                                oldPageId,
                                formName));
        for (ConfiFormsEntity confiFormsEntity : confiFormsEntities) {
            confiFormsEntity.setContentId(pageId);
            confiFormsEntity.save();
        }
        // Flushes all cached entity changes so later queries see the new content id.
        ao.flushAll();
    }

    /**
     * Loads the data in V3+ storage format
     */
    private FormStorage loadV3(ContentEntityObject contentObject, final String formName) {

        // The wall-clock start is used only for the final log line. The stopwatch is handed to the
        // returned FormStorage.
        long started = System.currentTimeMillis();
        final StopWatch stopWatch = new StopWatch();
        stopWatch.start();

        ConfiLogger.log("Using V3 data storage loader... Form: " + formName + ", page id = " + contentObject.getId());
        ConfiLogger.logMemory();

        try {
            long startedLoading = System.currentTimeMillis();

            // The lambdas need an effectively final holder to add to. The size counts characters
            // of non-blank XML, not bytes: rows of 120 and 80 characters give 200.
            final AtomicLong storageSize = new AtomicLong();
            try {
                List<RegEntry> regEntries = new ArrayList<RegEntry>();

                // The parallel path works in two passes. The stream, inside its transaction, only
                // collects XML strings. The strings are then deserialized in partitions by
                // AsyncPartitionableLoader, and each partition's list is appended to regEntries.
                if (parallelLoadingEnabled) {
                    final List<String> serializedEntries = new ArrayList<String>();
                    loadRecords(contentObject, formName, true, confiFormsEntity -> {

                        try {
                            String entryXml = confiFormsEntity.getEntryValue();
                            if (StringUtils.isNotBlank(entryXml)) {
                                serializedEntries.add(entryXml);
                                storageSize.set(storageSize.get() + entryXml.length());
                            }
                        } catch (Throwable e) {
                            // A failure on one row is logged and skipped, so a single bad row does
                            // not stop the rest of the form from loading.
                            ConfiLogger.logWarn("Loading data for record with id = " + confiFormsEntity.getEntryId() + " has failed. Record was not loaded.", e);
                        }
                    });

                    ConfiLogger.log("Data pre-loading for form '" + formName + "' (page " + contentObject.getId() + ") was completed in " + (System.currentTimeMillis() - startedLoading) + " ms");

                    AsyncPartitionableLoader.process(serializedEntries, partitioned -> {
                        List<RegEntry> entries = new ArrayList<>();
                        for (String entryXml : partitioned) {
                            try {
                                entries.add((RegEntry) xStream.fromXML(entryXml));
                            } catch (Throwable e) {
                                // The warning includes the full XML of the entry that could not be
                                // read.
                                ConfiLogger.logWarn("De-serializing data for record '" + entryXml + "' has failed. Record was not loaded.", e);
                            }
                        }
                        return entries;
                    }, regEntries::addAll);
                } else {
                    // The single-threaded path deserializes each row as it is streamed, inside the
                    // transaction, so the entries keep the CREATED ascending order of the query.
                    loadRecords(contentObject, formName, true, confiFormsEntity -> {

                        try {
                            String entryXml = confiFormsEntity.getEntryValue();
                            if (StringUtils.isNotBlank(entryXml)) {
                                storageSize.set(storageSize.get() + entryXml.length());
                                regEntries.add((RegEntry) xStream.fromXML(entryXml));
                            }
                        } catch (Throwable e) {
                            ConfiLogger.logWarn("Loading data for record with id = " + confiFormsEntity.getEntryId() + " has failed. Record was not loaded.", e);
                        }
                    });
                }

                ConfiLogger.log("Found and loaded " + regEntries.size() + " records");

                // The stopwatch is stopped before FormStorage is built. The finally block still
                // logs the elapsed time when loading throws.
                stopWatch.stop();
                return new FormStorage(formName, contentObject.getId(), regEntries, storageSize.get(), stopWatch);
            } finally {
                ConfiLogger.log("Data for form '" + formName + "' (page " + contentObject.getId() + ") was loaded and de-serialized (using " + (parallelLoadingEnabled ? "parallel" : "single-threaded") + " loader) in " + (System.currentTimeMillis() - started) + " ms");
                ConfiLogger.logMemory();
            }
        } catch (XStreamException e) {
            // Wraps the XStream failure in a StorageException that carries the page and form.
            throw new StorageException(contentObject, formName, e.getMessage(), e);
        }

    }

    /**
     * Deletes the matching rows outright instead of marking them deleted, addressing the page by
     * its id. A blank entry id, or an id with no rows, does nothing.
     */
    public void deleteEntry(long pageId, String formName, String entryId) {
        ConfiLogger.log("About to delete entry id: " + entryId + " from form: " + formName + " (page id = " + pageId + ")");
        if (StringUtils.isNotBlank(entryId)) {
            ConfiFormsEntity[] confiFormsEntities = findByContentFormAndId(pageId, formName, entryId);
            if (confiFormsEntities.length > 0) {
                ao.delete(confiFormsEntities);
                ao.flush(confiFormsEntities);
                ConfiLogger.log("Entry with id: " + entryId + " from form: " + formName + " (page id = " + pageId + ") has been deleted");
            }
        }
    }

    /**
     * Streams the rows of one form and page inside one transaction, in CREATED ascending order,
     * and hands each row to the callback. With currentOnly true, rows flagged deleted are skipped
     * and a null DELETED counts as live. With false, every row is passed, as the integrity check
     * needs. Only the listed columns are selected.
     */
    void loadRecords(ContentEntityObject contentObject, String formName, boolean currentOnly, ConfiFormsEntityCallback callback) {
        if (currentOnly) {
            ao.executeInTransaction(() -> {
                ao.stream(ConfiFormsEntity.class, Query
                        .select("ID, ENTRY_VALUE, CONTENT_ID, FORM_NAME, ENTRY_ID, CREATED, DELETED")
                        .where("CONTENT_ID = ? AND FORM_NAME = ? AND (DELETED = ? OR DELETED IS NULL)", contentObject.getId(), formName, false)
                        .order("CREATED ASC"), callback::onRow);
                return null;
            });
        } else {
            ao.executeInTransaction(() -> {
                ao.stream(ConfiFormsEntity.class, Query
                        .select("ID, ENTRY_VALUE, CONTENT_ID, FORM_NAME, ENTRY_ID, CREATED, DELETED")
                        .where("CONTENT_ID = ? AND FORM_NAME = ?", contentObject.getId(), formName)
                        .order("CREATED ASC"), callback::onRow);
                return null;
            });
        }
    }

    /**
     * Only the first matching row is used. A row with blank XML, such as a removed entry, returns
     * null without any migration fallback.
     */
    @Override
    public RegEntry loadById(ContentEntityObject contentObject, String formName, String entryId) {
        long started = System.currentTimeMillis();
        try {
            ConfiFormsEntity[] confiFormsEntities = findByContentFormAndId(contentObject, formName, entryId);
            if (confiFormsEntities != null && confiFormsEntities.length > 0) {
                String entryXml = confiFormsEntities[0].getEntryValue();
                if (StringUtils.isNotBlank(entryXml)) {
                    return (RegEntry) xStream.fromXML(entryXml);
                } else {
                    return null;
                }
            }

            // entry not found: if the form is still in legacy storage, migrate it and look there
            if (!isMigrated(contentObject, formName)) {
                List<RegEntry> entries = migrate(contentObject, formName);
                for (RegEntry entry : entries) {
                    if (entry.getId().equals(entryId)) {
                        return entry;
                    }
                }
            }

            return null;
        } finally {
            // Logs the time even when the entry is not found or reading fails.
            ConfiLogger.log("Entry by id:" + entryId + " for form '" + formName + "' (page " + contentObject.getId() + ") was loaded and de-serialized in " + (System.currentTimeMillis() - started) + " ms");
        }
    }

    @Override
    public int count(ContentEntityObject contentObject, String formName) {
        // Counts live rows only, unlike getNextRecNumber, which also counts deleted rows.
        return ao.count(ConfiFormsEntity.class,
                Query.select().where("CONTENT_ID = ? AND FORM_NAME = ? AND (DELETED = ? OR DELETED IS NULL)", contentObject.getId(), formName, false));
    }

    @Override
    public int countAll() {
        // Counts every row of every form and page, deleted rows included.
        return ao.count(ConfiFormsEntity.class,
                Query.select());
    }

    /**
     * Drops the legacy content property named "confiform_content" plus the form name, then deletes
     * every row of the form, including deleted ones. Migration-state rows are left, so isMigrated
     * stays true.
     */
    @Override
    public void removeRaw(ContentEntityObject contentObject, String formName) {

        // remove old property if exists
        confiContentPropertyManager.removeProperty(contentObject, "confiform_content" + formName);

        // remove all records
        ConfiFormsEntity[] confiFormsEntities = ao.find(ConfiFormsEntity.class,
                Query.
                        select().
                        where("CONTENT_ID = ? AND FORM_NAME = ?",
                                contentObject.getId(),
                                formName));
        if (confiFormsEntities != null) {

            if (confiFormsEntities.length > 0) {
                // delete in chunks of 500
                ConfiFormsEntity[][] chunked = chunkArray(confiFormsEntities, 500);
                for (ConfiFormsEntity[] entities : chunked) {
                    ao.delete(entities);
                    ao.flush(entities);
                }
            }
        }
    }


    /**
     * Splits an array into consecutive pieces of at most chunkSize. A null array gives null, and
     * an empty array gives an outer array of length zero.
     */
    static ConfiFormsEntity[][] chunkArray(ConfiFormsEntity[] array, int chunkSize) {
        if (array == null) {
            return null;
        }

        if (chunkSize <= 0) {
            throw new IllegalArgumentException("Chunk size must be larger than 0");
        }

        // Rounds up so the remainder gets its own chunk: 1201 / 500 = 2.402 gives 3.
        int numOfChunks = (int) Math.ceil((double) array.length / chunkSize);
        ConfiFormsEntity[][] output = new ConfiFormsEntity[numOfChunks][];

        for (int i = 0; i < numOfChunks; ++i) {
            int start = i * chunkSize;
            // The last chunk is shorter: for i = 2, start is 1000 and length is min(201, 500) =
            // 201.
            int length = Math.min(array.length - start, chunkSize);

            ConfiFormsEntity[] temp = new ConfiFormsEntity[length];
            System.arraycopy(array, start, temp, 0, length);
            output[i] = temp;
        }

        return output;
    }

    /**
     * Delegates to loadAll, so it can also trigger migration.
     */
    public FormStorage findAll(ContentEntityObject contentObject, String formName) {
        return loadAll(contentObject, formName);
    }

    @Override
    public String loadRaw(ContentEntityObject contentObject, String formName) {
        // Re-serializes the live entries as one XML document, after migrating the form if needed.
        return xStream.toXML(loadAll(contentObject, formName).getEntries());
    }

    /**
     * Runs in one transaction. An unsaved entry skips the lookup and always gets a new row, with
     * no record id assigned here. A saved entry updates its existing row, or gets a record id when
     * no row exists. The record id is set before serialization, so the stored XML carries it. The
     * caller's entry object is returned.
     */
    @Override
    public RegEntry save(ContentEntityObject contentObject, final String formName, final RegEntry entry) {

        ao.executeInTransaction(() -> {
            ConfiFormsEntity confiFormsEntity = null;

            if (!entry.isUnsaved()) {
                ConfiFormsEntity[] byContentFormAndId = findByContentFormAndId(contentObject, formName, entry.getId());
                if (byContentFormAndId.length > 0) {
                    confiFormsEntity = byContentFormAndId[0];
                } else {
                    // Example: with the flag on and the newest live row holding record id 7, the
                    // new id is 8. With it off and 10 rows stored, deleted ones included, it is
                    // 11.
                    entry.setRecordId(physicalDeletionsEnabled ? getLastSavedRecNumber(contentObject, formName) + 1 : getNextRecNumber(contentObject, formName));
                }
            }

            String serializedData = xStream.toXML(entry);
            if (confiFormsEntity == null) {
                confiFormsEntity = ao.create(ConfiFormsEntity.class);
                // A created time of zero or less falls back to now. Created, creator, page, form
                // and entry id are written only when a row is created, never on update.
                confiFormsEntity.setCreated(entry.getCreated() > 0 ? entry.getCreated() : System.currentTimeMillis());
                confiFormsEntity.setCreatedBy(entry.getCreatedBy());
                confiFormsEntity.setContentId(contentObject.getId());
                confiFormsEntity.setFormName(formName);
                confiFormsEntity.setEntryId(entry.getId());
            }
            // Saving an entry whose row was removed makes that row live again.
            confiFormsEntity.setDeleted(false);
            confiFormsEntity.setLastModified(System.currentTimeMillis());
            confiFormsEntity.setEntryValue(serializedData);
            confiFormsEntity.save();
            ao.flush(confiFormsEntity);
            return confiFormsEntity;
        });

        return entry;
    }

    @Override
    public void save(ContentEntityObject contentObject, String formName, List<RegEntry> entries) {
        save(contentObject, formName, entries, false);
    }

    @Override
    public void save(ContentEntityObject contentObject, final String formName, final List<RegEntry> entries, boolean migration) {
        if (entries != null && !entries.isEmpty()) {
            Lock lock = clusterLockService.getLockForName("cf_" + formName + "_" + contentObject.getId());
            lock.lock();
            try {
                // Holds the record ids 1..n that should exist, widened to 1..max when the highest
                // record id differs from the entry count. The set ignores duplicates. Example:
                // three entries with ids 1, 2 and 5 give {1,2,3} plus {4,5}; saving them leaves
                // {3,4}.
                Set<Integer> totalRecs = new LinkedHashSet<>();
                for (int i = 0; i < entries.size(); i++) {
                    totalRecs.add(i + 1);
                }
                int maxRecordId = findMaxRecordId(entries);
                if (maxRecordId != entries.size()) {
                    for (int i = 0; i < maxRecordId; i++) {
                        int recId = i + 1;
                        totalRecs.add(recId);
                    }
                }
                for (RegEntry entry : entries) {
                    save(contentObject, formName, entry);
                    // The id is removed after save, so a record id that save just assigned is the
                    // one taken off.
                    totalRecs.remove(entry.getRecordId());
                }
                // fill every record id not used by any entry with a deleted placeholder entry
                if (!totalRecs.isEmpty()) {
                    for (Integer recordId : totalRecs) {
                        // Each placeholder gets a random UUID. It is saved and then removed,
                        // leaving a deleted row with no XML that holds the gap's record id and
                        // counts toward getNextRecNumber.
                        RegEntry entry = new RegEntry();
                        entry.setRecordId(recordId);
                        entry.setId(UUID.randomUUID().toString());
                        entry.setCreated(System.currentTimeMillis());
                        // store and delete empty entry
                        save(contentObject, formName, entry);
                        removeEntry(contentObject, formName, entry.getId());
                    }
                }
                // Written only after all entries and placeholders, while the lock is still held.
                // Each entry is saved in its own transaction, so a failure part-way leaves the
                // earlier rows stored and no migration-state row.
                if (migration) {
                    ConfiFormsMigrationState migrationState = ao.create(ConfiFormsMigrationState.class);
                    migrationState.setContentId(contentObject.getId());
                    migrationState.setCreated(System.currentTimeMillis());
                    migrationState.setFormName(formName);
                    migrationState.save();
                }
            } finally {
                // Released in finally so a failed save does not keep the form locked across the
                // cluster.
                lock.unlock();
            }
        }
    }

    /**
     * Returns 0 for a null or empty list, or when no record id is above zero.
     */
    public static int findMaxRecordId(List<RegEntry> entries) {
        int recId = 0;
        if (entries != null && !entries.isEmpty()) {
            for (RegEntry entry : entries) {
                if (entry.getRecordId() > recId) {
                    recId = entry.getRecordId();
                }
            }
        }
        return recId;
    }

    /**
     * Marks every matching row deleted, clears its XML and updates lastModified; the rows stay.
     * Returns the entry read from the last matching row with non-blank XML, or null when none is
     * found or all are already removed.
     */
    @Override
    public RegEntry removeEntry(ContentEntityObject contentObject, String formName, final String entryId) {
        ConfiLogger.log("About to remove entry id: " + entryId + " from form: " + formName + " (page id = " + contentObject.getId() + ")");
        RegEntry entry = null;
        ConfiFormsEntity[] confiFormsEntities = findByContentFormAndId(contentObject, formName, entryId);
        if (confiFormsEntities.length > 0) {
            for (ConfiFormsEntity confiFormsEntity : confiFormsEntities) {
                if (StringUtils.isNotBlank(confiFormsEntity.getEntryValue())) {
                    entry = (RegEntry) xStream.fromXML(confiFormsEntity.getEntryValue());
                }
                confiFormsEntity.setEntryValue(null);
                confiFormsEntity.setDeleted(true);
                confiFormsEntity.setLastModified(System.currentTimeMillis());
                confiFormsEntity.save();
            }
            ao.flush(confiFormsEntities);
            ConfiLogger.log("Entry with id: " + entryId + " from form: " + formName + " (page id = " + contentObject.getId() + ") has been removed");
        }
        return entry;
    }

    /**
     * Returns all rows for the entry id, deleted ones included.
     */
    private ConfiFormsEntity[] findByContentFormAndId(ContentEntityObject contentObject, final String formName, final String entryId) {
        return ao.find(ConfiFormsEntity.class,
                Query.
                        select().
                        where("CONTENT_ID = ? AND FORM_NAME = ? AND ENTRY_ID = ?",
                                contentObject.getId(),
                                formName,
                                entryId));
    }

    /**
     * Runs the same query as the overload above, but takes a raw page id, as deleteEntry needs.
     */
    private ConfiFormsEntity[] findByContentFormAndId(long pageId, final String formName, final String entryId) {
        return ao.find(ConfiFormsEntity.class,
                Query.
                        select().
                        where("CONTENT_ID = ? AND FORM_NAME = ? AND ENTRY_ID = ?",
                                pageId,
                                formName,
                                entryId));
    }

    /**
     * Get the next available record number for the given content entity object and form name
     *
     * @param contentObject ContentEntityObject
     * @param formName      String
     * @return int
     */
    @Override
    public int getNextRecNumber(ContentEntityObject contentObject, String formName) {
        // Counts all rows of the form, deleted ones included, and adds one: four rows with one
        // deleted give 5.
        return ao.count(ConfiFormsEntity.class, Query.select()
                .where("CONTENT_ID = ? AND FORM_NAME = ?", contentObject.getId(), formName)) + 1;
    }

    /**
     * Record id of the most recently created row that is not deleted, or 0 if the form has no
     * such rows.
     */
    public int getLastSavedRecNumber(ContentEntityObject contentObject, String formName) {
        // Picks by newest CREATED, not by the highest record id. If live rows created at t1 and t2
        // hold record ids 3 and 2, the result is 2.
        ConfiFormsEntity[] entries = ao.find(ConfiFormsEntity.class,
                Query.select()
                        .where("CONTENT_ID = ? AND FORM_NAME = ? AND (DELETED = ? OR DELETED IS NULL)", contentObject.getId(), formName, false)
                        .order("CREATED DESC")
                        .limit(1));
        if (entries.length == 0) {
            return 0;
        } else {
            ConfiFormsEntity confiFormsEntity = entries[0];
            String entryXml = confiFormsEntity.getEntryValue();
            // The newest live row is deserialized as is. Removed rows have a null entry value, so
            // they are excluded by the query.
            RegEntry regEntry = (RegEntry) xStream.fromXML(entryXml);
            return regEntry.getRecordId();
        }
    }

    /**
     * Reads every row, deleted ones included. For each row with XML it reports the size and record
     * id and checks the field names. Every row is reported as found, and deleted rows are reported
     * as such. The elapsed time is stored on the report.
     */
    public StorageIntegrityCheckReport integrityCheck(AbstractPage page, String formName) {
        long start = System.currentTimeMillis();

        StorageIntegrityCheckReport report = StorageIntegrityCheckReport.create(page, formName);

        // Shared across rows, so each distinct field name is validated once per check, not once
        // per record.
        Set<String> checked = new HashSet<>();
        loadRecords(page, formName, false, confiFormsEntity -> {
            String entryXml = confiFormsEntity.getEntryValue();
            if (StringUtils.isNotBlank(entryXml)) {
                report.reportSize(entryXml.length());
                try {
                    RegEntry regEntry = (RegEntry) xStream.fromXML(entryXml);
                    report.reportRecordId(regEntry.getRecordId());

                    Map<String, String> fields = regEntry.getFields();
                    for (String fieldName : fields.keySet()) {
                        if (!checked.contains(fieldName)) {
                            try {
                                checked.add(fieldName);
                                // A name that fails validation throws MacroExecutionException and
                                // is reported as illegal.
                                ConfiFormFieldDefinitionMacro.validateName(fieldName, true, false, false);
                            } catch (MacroExecutionException e) {
                                report.reportIllegalFieldName(fieldName);
                            }
                        }
                    }

                } catch (Throwable e) {
                    // Any failure while reading the row, not only XStream errors, reports the row
                    // as broken with its entry id and XML.
                    report.brokenStorage(confiFormsEntity.getEntryId(), entryXml);
                }
            }
            if (confiFormsEntity.isDeleted()) {
                report.reportDeleted(confiFormsEntity.getEntryId());
            }
            report.reportFound(confiFormsEntity.getEntryId());
        });

        report.setTime(System.currentTimeMillis() - start);
        return report;
    }

    /**
     * A one-method callback, so loadRecords can take lambdas and pass callback::onRow to
     * ao.stream.
     */
    interface ConfiFormsEntityCallback {
        void onRow(ConfiFormsEntity confiFormsEntity);
    }
}

/*
 * Moves a form's entries from the legacy store, one XStream XML list held in a content property
 * named "confiform_content" plus the form name, into the storage that concrete subclasses
 * implement. migrate reads and deserializes the XML, writes the entries through the subclass's
 * save with the migration flag set, and removes the legacy property only after isMigrated confirms
 * the move. A form with no legacy data is still saved with a null list under the migration flag,
 * so it is recorded as migrated.
 */
package com.calnetor.confluence.plugins.confiforms.service.storage;

import com.atlassian.confluence.core.ContentEntityObject;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.service.ConfiContentPropertyManager;
import com.calnetor.confluence.plugins.confiforms.service.StorageException;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Provides functionality to migrate legacy data, kept as XStream serialized RegEntry objects
 * in a content property, to new storage
 */
abstract class ConfiFormsLegacyStorageService implements ConfiFormsStorageService {
    /**
     * Package-private so subclasses share the same property manager and XStream instance.
     */
    ConfiContentPropertyManager confiContentPropertyManager;
    XStream xStream;

    ConfiFormsLegacyStorageService(ConfiContentPropertyManager confiContentPropertyManager, XStream xStream) {
        this.confiContentPropertyManager = confiContentPropertyManager;
        this.xStream = xStream;
    }

    /**
     * Returns an empty list when no legacy XML exists, otherwise the deserialized entries, even if
     * the migration check then fails; XStream failures surface as StorageException.
     */
    List<RegEntry> migrate(ContentEntityObject contentObject, String formName) {
        long started = System.currentTimeMillis();
        List<RegEntry> regEntries = null;
        ConfiLogger.log("Looking for data with legacy (V1) data loader...");
        ConfiLogger.logMemory();

        try {
            // there is data and no migration, let's migrate it!
            String xml = confiContentPropertyManager.getTextProperty(contentObject, "confiform_content" + formName);
            // A missing or whitespace-only property both count as no data.
            if (xml == null || StringUtils.isBlank(xml)) {
                // no data, mark form as migrated change nothing
                save(contentObject, formName, null, true);
                return new ArrayList<RegEntry>();
            }

            ConfiLogger.log("Data for form '" + formName + "' (page " + contentObject.getId()
                    + ") was loaded in " + (System.currentTimeMillis() - started) + " ms");
            ConfiLogger.log("Data size in bytes: " + xml.length());
            ConfiLogger.logMemory();

            long deSerializationStarted = System.currentTimeMillis();

            try {
                // The XML must deserialize to a list of RegEntry; the cast is not checked at this
                // point.
                regEntries = (List<RegEntry>) xStream.fromXML(xml);

                ConfiLogger.log("Total number of records in the dataset: " + regEntries.size());

                ConfiLogger.log("Data de-serialization for form '" + formName + "' (page " + contentObject.getId()
                        + ") was completed in " + (System.currentTimeMillis() - deSerializationStarted) + " ms");

                ConfiLogger.log("Starting storage migration for " + regEntries.size() + " records... ");
                long startMigration = System.currentTimeMillis();
                // migrate data
                save(contentObject, formName, regEntries, true);
                // If the subclass does not report the form as migrated, the legacy property is
                // kept, so a later call repeats the whole migration.
                if (isMigrated(contentObject, formName)) {
                    // migration looks successful --> remove old data
                    confiContentPropertyManager.removeProperty(contentObject, "confiform_content" + formName);
                    ConfiLogger.log("ConfiForms data migration has completed in "
                            + (System.currentTimeMillis() - startMigration) + " ms");
                }
            } finally {
                ConfiLogger.logMemory();
            }
        } catch (XStreamException e) {
            // Wraps the XStream error with the page and form name; the outer finally still logs
            // the elapsed time.
            throw new StorageException(contentObject, formName, e.getMessage(), e);
        } finally {
            ConfiLogger.log("Data for form '" + formName + "' (page " + contentObject.getId()
                    + ") was loaded and de-serialized in " + (System.currentTimeMillis() - started) + " ms");
        }

        return regEntries;
    }

    public abstract boolean isMigrated(ContentEntityObject contentObject, String formName);
    public abstract void changeFormOwner(long oldContentId, long newContentId, String oldFormName);

}

package com.calnetor.confluence.plugins.confiforms.service.storage;

import com.atlassian.confluence.core.ContentEntityObject;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;

import java.util.List;

/**
 * Every method accepts a null contentObject. Implementations must then scope by form name, or by
 * entry id for removeEntry, without a page id.
 */
public interface ConfiFormsStorageService {

    /**
     *
     * @param contentObject can be null
     * @return raw data from db
     */
    String loadRaw(ContentEntityObject contentObject, String formName);

    /**
     *
     * @param contentObject can be null
     * @return storage with the entries of the form
     */
    FormStorage loadAll(ContentEntityObject contentObject, String formName);

    /**
     *
     * @param contentObject can be null
     * @return RegEntry by id
     */
    RegEntry loadById(ContentEntityObject contentObject, String formName, String id);

    /**
     * Remove all data by page id in scope of given form name
     *
     * @param contentObject can be null
     */
    void removeRaw(ContentEntityObject contentObject, String formName);

    /**
     * Save entry
     *
     * @param contentObject can be null
     * @return Saved entry
     */
    RegEntry save(ContentEntityObject contentObject, String formName, RegEntry entry);

    /**
     * 
     * Save Rows in batch
     * 
     * @param contentObject can be null
     */
    void save(ContentEntityObject contentObject, String formName, List<RegEntry> regEntries);
    /**
     * isMigration true means the rows come from legacy data. In that case a null list is accepted
     * and only the migration state is recorded.
     */
    void save(ContentEntityObject contentObject, String formName, List<RegEntry> regEntries, boolean isMigration);


    /**
     * If contentObject is null, in order to find entries, only unique entry id is used
     *
     * @param contentObject can be null
     * @param formName form name
     * @param entryId id
     */
    RegEntry removeEntry(ContentEntityObject contentObject, String formName, String entryId);

    /**
     *
     * @param contentObject can be null
     * @return amount of entries in form
     */
    int count(ContentEntityObject contentObject, String formName);

    /**
     *
     * @return number of entries in storage
     */
    int countAll();

    /**
     *
     * @return next record number for entry
     */
    int getNextRecNumber(ContentEntityObject contentObject, String formName);


}

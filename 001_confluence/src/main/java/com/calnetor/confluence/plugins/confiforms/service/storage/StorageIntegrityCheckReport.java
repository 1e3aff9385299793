/*
 * Collects the findings of a storage integrity scan for one form on one page and renders them as
 * indented JSON. The package-private report methods are called during the scan to record found,
 * deleted and broken rows, illegal field names, byte sizes and the highest record id. toString
 * then builds the result from them.
 */
package com.calnetor.confluence.plugins.confiforms.service.storage;

import com.atlassian.confluence.pages.AbstractPage;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Returned by storage to report integrity for given storage
 */
public class StorageIntegrityCheckReport {

    private long pageId;
    private String formName;
    private Map<String, String> brokenStorage = new LinkedHashMap<>();
    private Set<String> deleted = new LinkedHashSet<>();
    private Set<String> rows = new LinkedHashSet<>();
    private Set<String> illegalNames = new HashSet<>();
    private long size = 0L;
    private long time;
    private long lastRecordId;


    private StorageIntegrityCheckReport(long pageId, String formName) {
        this.pageId = pageId;
        this.formName = formName;
    }

    public static StorageIntegrityCheckReport create(AbstractPage page, String formName) {
        return new StorageIntegrityCheckReport(page.getId(), formName);
    }

    void brokenStorage(String entryId, String entryXml) {
        brokenStorage.put(entryId, entryXml);
    }

    void reportDeleted(String entryId) {
        deleted.add(entryId);
    }

    void reportFound(String entryId) {
        rows.add(entryId);
    }

    /**
     * Sizes add up across calls, so the total is the sum of every reported part.
     */
    void reportSize(long size) {
        this.size += size;
    }

    @Override
    public String toString() {
        JSONObject report = new JSONObject()
                .put("formName", formName)
                .put("pageId", pageId)
                .put("totalRowsCount", rows.size())
                .put("deletedRowsCount", deleted.size())
                .put("rows", rows)
                .put("deleted", deleted)
                .put("size", size)
                .put("time", time);
        // True when the highest reported record id differs from the count of distinct found rows;
        // for example, ids up to 5 with only 4 rows found gives 5 != 4.
        report.put("formHasMissingRows", lastRecordId != rows.size());
        if (!brokenStorage.isEmpty()) {
            JSONArray broken = new JSONArray();
            for (Map.Entry<String, String> entry : brokenStorage.entrySet()) {
                broken.put(new JSONObject().put("id", entry.getKey()).put("xml", entry.getValue()));
            }
            report.put("broken", broken);
        }
        // Illegal names sit in a HashSet, so their order in the JSON is not fixed, unlike rows and
        // deleted, which keep report order.
        if (!illegalNames.isEmpty()) {
            JSONArray illegalNamesJSON = new JSONArray();
            for (String illegalName: illegalNames) {
                illegalNamesJSON.put(new JSONObject().put("name", illegalName));
            }
            report.put("illegalFieldNames", illegalNamesJSON);
        }
        return report.toString(4);
    }

    public void setTime(long time) {
        this.time = time;
    }

    void reportIllegalFieldName(String fieldName) {
        illegalNames.add(fieldName);
    }

    /**
     * Keeps the maximum seen, so reporting 3 then 2 leaves 3.
     */
    void reportRecordId(int recordId) {
        if (recordId > lastRecordId) {
            lastRecordId = recordId;
        }
    }
}

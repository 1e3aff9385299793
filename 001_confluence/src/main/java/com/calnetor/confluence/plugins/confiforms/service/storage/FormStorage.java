/*
 * Serializable snapshot of a form's loaded rows, with the page id, storage size and a timing
 * StopWatch. Its copies duplicate each row, so callers can change them without touching the
 * original snapshot.
 */
package com.calnetor.confluence.plugins.confiforms.service.storage;

import com.calnetor.confluence.plugins.confiforms.model.RegEntry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.springframework.util.StopWatch;

/**
 * Holds the rows loaded for a form.
 */
public class FormStorage implements Serializable {

    private final String formName;
    private final long contentId;
    private final List<RegEntry> entries;
    private final long storageSize;
    /**
     * Being transient, the StopWatch is not serialized and is null in a deserialized instance;
     * toString also leaves it out.
     */
    private final transient StopWatch stopWatch;

    public FormStorage(final String formName, final long contentId, final List<RegEntry> entries, final long storageSize, final StopWatch stopWatch) {
        this.formName = formName;
        this.contentId = contentId;
        this.entries = entries;
        this.storageSize = storageSize;
        this.stopWatch = stopWatch;
    }

    /**
     * An empty storage has content id 0, size 0, an empty mutable list and a fresh StopWatch.
     */
    public static FormStorage createEmpty(final String formName) {
        return new FormStorage(formName, 0L, new ArrayList<>(), 0L, new StopWatch());
    }

    public String getFormName() {
        return formName;
    }

    /**
     * Returns the stored list itself, so changes to it affect this storage.
     */
    public List<RegEntry> getEntries() {
        return entries;
    }

    public long getStorageSize() {
        return storageSize;
    }

    public long getContentId() {
        return contentId;
    }

    public StopWatch getStopWatch() {
        return stopWatch;
    }

    @Override
    public String toString() {
        return "FormStorage{" +
                "formName='" + formName + '\'' +
                ", contentId=" + contentId +
                ", entries=" + entries +
                ", storageSize=" + storageSize +
                '}';
    }

    public boolean isEmpty() {
        return entries == null || entries.isEmpty();
    }

    public FormStorage createCopy() {
        return createCopyWithStopWatch(stopWatch);
    }

    /**
     * Each row is replaced by RegEntry.createCopy, so the copy's list and rows are separate from
     * this one while the given StopWatch is shared; createCopy passes this storage's own
     * StopWatch.
     */
    public FormStorage createCopyWithStopWatch(final StopWatch stopWatch) {
        List<RegEntry> entries = new ArrayList<>(getEntries());
        if (!entries.isEmpty()) {
            entries.replaceAll(RegEntry::createCopy);
        }
        return new FormStorage(formName, contentId, entries, storageSize, stopWatch);
    }
}

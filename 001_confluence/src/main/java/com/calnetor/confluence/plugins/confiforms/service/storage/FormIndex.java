/*
 * Tracks a form's row ids in insertion order, together with a last record number counter that
 * callers set explicitly.
 */
package com.calnetor.confluence.plugins.confiforms.service.storage;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Hold index of rows for given form
 */
public class FormIndex implements Serializable {

    private int lastRecNumber;

    /**
     * A LinkedHashSet ignores duplicate ids and keeps first-insertion order; every method
     * tolerates it being null, and add recreates it on demand.
     */
    private Set<String> ids = new LinkedHashSet<>();

    public int getLastRecNumber() {
        return lastRecNumber;
    }

    public Set<String> getIds() {
        return ids;
    }

    public int size() {
        return ids != null ? ids.size() : 0;
    }

    public void add(String entryId) {
        if (ids == null) {
            ids = new LinkedHashSet<>();
        }
        ids.add(entryId);
    }

    public void remove(String entryId) {
        if (ids != null) {
            ids.remove(entryId);
        }
    }

    public void setLastRecNumber(int lastRecNumber) {
        this.lastRecNumber = lastRecNumber;
    }

    public boolean isEmpty() {
        return ids == null || ids.isEmpty();
    }
}

/*
 * Keeps one set of page ids per thread; reset starts a new tracking run and add records each page.
 */
package com.calnetor.confluence.plugins.confiforms.model;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Tracks the pages included in the current thread to detect infinite include loops.
 */
public class IncludePageTrackingThreadLocal {

    private static final ThreadLocal<Set<Long>> includedPageIdsThreadLocal = new ThreadLocal<Set<Long>>();

    /**
     * reset must run on the thread first, since the ThreadLocal has no initial value; a repeated
     * id throws before anything is added.
     */
    public static void add(long pageId) {
        if (includedPageIdsThreadLocal.get().contains(pageId)) {
            throw new IllegalArgumentException("Include page seems to have an infinite loop... Tried to include (again) a page with id = " + pageId);
        }
        includedPageIdsThreadLocal.get().add(pageId);
    }

    public static void reset() {
        includedPageIdsThreadLocal.remove();
        includedPageIdsThreadLocal.set(new LinkedHashSet<Long>());
    }

}

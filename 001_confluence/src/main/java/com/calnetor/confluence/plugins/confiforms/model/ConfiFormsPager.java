/*
 * Computes paging for an ordered list of entries. create locates the current entry and the entries
 * one step before and after it to build the previous/next ids and a range label. apply trims a
 * list in place to the page that starts at the current entry. Empty or null lists produce
 * NO_PAGER, which is invisible and has an empty label. An entry id that is blank or not found
 * falls back to index 0.
 */
package com.calnetor.confluence.plugins.confiforms.model;

import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ConfiFormsPager {
    public static final ConfiFormsPager NO_PAGER = new ConfiFormsPager(null, null, 0, 0, 0, false, null);

    private final int current;
    private final int step;
    String previous = null;
    String next = null;
    int total = 0;
    boolean forceInternal = true;
    String additionalCondition = "";

    private ConfiFormsPager(final String next,
                            final String previous,
                            final int total,
                            final int current,
                            final int step,
                            final boolean forceInternal,
                            final String additionalCondition) {
        this.next = next;
        this.previous = previous;
        this.total = total;
        this.current = current;
        this.step = step;
        this.forceInternal = forceInternal;
        this.additionalCondition = GeneralUtils.unnullify(additionalCondition);
    }

    public boolean isForceInternal() {
        return forceInternal;
    }

    public boolean isVisible() {
        return isHasPrevious() || isHasNext();
    }

    public boolean isHasNext() {
        return StringUtils.isNotBlank(next);
    }

    public boolean isHasPrevious() {
        return StringUtils.isNotBlank(previous);
    }

    public boolean isHasNoNext() {
        return StringUtils.isBlank(next);
    }

    public boolean isHasNoPrevious() {
        return StringUtils.isBlank(previous);
    }

    public String getNext() {
        return next;
    }

    public String getPrevious() {
        return previous;
    }

    /**
     * Keeps the entries at 1-based positions idx+1 through idx+step. For example, with 10 entries,
     * the given id at index 3 and step 5, indexes 3 to 7 remain. The list must support
     * Iterator.remove.
     */
    public static void apply(final List<RegEntry> entries, final String regEntryId, final int step) {
        if (entries == null || entries.isEmpty()) return;

        final int idx = findEntryIndex(entries, regEntryId);

        int current = 0;
        for (final Iterator<RegEntry> iterator = entries.iterator(); iterator.hasNext(); ) {
            iterator.next();
            current++;
            if (current > step + idx || current <= idx) {
                iterator.remove();
            }
        }
    }

    /**
     * The next and previous ids lie step positions forward and back. An out-of-range position
     * yields null, which hides that link.
     */
    public static ConfiFormsPager create(final List<RegEntry> entries, final String regEntryId, final int step, final boolean forceInternal, final String additionalCondition) {
        if (entries == null || entries.isEmpty()) return NO_PAGER;
        final int idx = findEntryIndex(entries, regEntryId);
        final String nextId = findEntryTo(entries, regEntryId, step);
        final String prevId = findEntryTo(entries,regEntryId, -1 * step);
        return new ConfiFormsPager(nextId, prevId, entries.size(), idx, step, forceInternal, additionalCondition);
    }

    /**
     * For example, current 0 with step 10 and total 25 gives "1-10/25". Current 20 gives to =
     * min(30, 25) = 25 and so "21-25/25". When the range covers a single entry, such as "25/25",
     * only one number is shown.
     */
    public String getCurrentLabel() {
        if ( total == 0 ) return "";
        final int to = getTo(current, step, total);
        final int c = current + 1;
        return c == to ? c + "/" + total : c + "-" + to + "/" + total;
    }


    private int getTo(final int current, final int step, final int total) {
        return Math.min(current + step, total);
    }

    private static int findEntryIndex(final List<RegEntry> entries, final String regEntryId) {
        if (StringUtils.isNotBlank(regEntryId)) {
            for ( int i = 0; i < entries.size(); i++) {
                if (entries.get(i).getId().equals(regEntryId)) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * An unknown or blank id is treated as index 0, the same fallback findEntryIndex uses.
     */
    private static String findEntryTo(final List<RegEntry> entries, final String regEntryId, final int step) {
        if (StringUtils.isNotBlank(regEntryId)) {
            for ( int i = 0; i < entries.size(); i++) {
                if (entries.get(i).getId().equals(regEntryId)) {
                     return tryToGetId(entries, i, step);
                }
            }
        }
        return tryToGetId(entries, 0, step);
    }

    /**
     * A negative index or one past the end throws inside the try block and is turned into null.
     */
    private static String tryToGetId(final List<RegEntry> entries, final int index, final int step) {
        if ( entries == null || entries.isEmpty() ) return null;
        try {
            return entries.get(index + step).getId();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Integer division finds the page start. For example, index 13 with pagerSize 5 gives page 2,
     * so the id at index 10 is returned. A pagerSize of 0 or any other failure returns entryId
     * itself.
     */
    public static String findFirstEntryIdOnPageWith(final String entryId, final List<RegEntry> entries, final int pagerSize) {
        try {
            final int entryIndex = findEntryIndex(entries, entryId);
            final int page = entryIndex / pagerSize;
            return entries.get(page * pagerSize).getId();
        } catch (Exception e) {
            return entryId;
        }
    }

    public String getAdditionalCondition() {
        return additionalCondition;
    }

    @Override
    public String toString() {
        return "ConfiFormsPager{" +
                "current=" + current +
                ", step=" + step +
                ", previous='" + previous + '\'' +
                ", next='" + next + '\'' +
                ", total=" + total + ", additionalCondition=" + additionalCondition +
                '}';
    }
}

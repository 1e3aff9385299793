/*
 * Parses and formats change-log header IDs of the form "<millis>_<user>". Headers sort newest
 * first.
 */
package com.calnetor.confluence.plugins.confiforms.model;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ChangeLogHeader implements Comparable<ChangeLogHeader> {

    private final String dateFormat;
    private long when;

    public ChangeLogHeader(long when, String who, String dateFormat) {
        this.when = when;
        this.who = who;
        this.dateFormat = dateFormat;
    }

    public static ChangeLogHeader create(String changeHeader, String dateFormat) {
        // the user part may itself contain underscores
        String[] timeAndUser = changeHeader.split("_", 2);
        // A non-numeric time part throws NumberFormatException, and a header with no underscore
        // has no second element, so it throws ArrayIndexOutOfBoundsException.
        return new ChangeLogHeader(Long.valueOf(timeAndUser[0]), timeAndUser[1], dateFormat);
    }

    public String getId() {
        return String.valueOf(when) + "_" + who;
    }

    public String getLabel() {
        return getWhenAsDateFormatted() + " - " + who;
    }

    public long getWhen() {
        return when;
    }

    public String getWhenAsDateFormatted() {
        // A new SimpleDateFormat is built on each call, so no formatter instance is shared between
        // calls.
        return new SimpleDateFormat(this.dateFormat).format(new Date(when));
    }

    private String who;

    public String getWho() {
        return who;
    }

    /**
     * Negating Long.compare reverses the order, so a header with when=200 sorts before one with
     * when=100.
     */
    @Override
    public int compareTo(ChangeLogHeader changeLogHeader) {
        // decrease order
        return -1 * Long.compare(when, changeLogHeader.when);
    }
}

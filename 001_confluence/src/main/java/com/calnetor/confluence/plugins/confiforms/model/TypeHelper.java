/*
 * Parses a type setting written as "<type>:<pattern>". The type is matched to text, number or
 * date, ignoring case, and splitting at the first colon keeps any later colons in the pattern.
 * Example: "date:HH:mm" gives a date type with pattern "HH:mm". A null or unknown type, such as
 * "money:0.00", gives text with no pattern.
 */
package com.calnetor.confluence.plugins.confiforms.model;

import org.apache.commons.lang.StringUtils;

public class TypeHelper {
    private final String type;
    private String pattern;

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public boolean hasPattern() {
        return StringUtils.isNotBlank(pattern);
    }

    private enum Types {
        TEXT, NUMBER, DATE
    }

    private TypeHelper(Types type, String pattern) {
        // Stored in lower case, and the is* checks compare ignoring case.
        this.type = type.toString().toLowerCase();
        this.pattern = pattern;
    }

    public static TypeHelper create(String type) {
        if (type != null) {
            String[] typeAndPattern = type.split(":", 2);

            Types[] types = Types.values();
            for (Types t : types) {
                if (typeAndPattern[0].equalsIgnoreCase(t.toString())) {
                    return new TypeHelper(t, typeAndPattern.length > 1 ? typeAndPattern[1] : null);
                }
            }
        }

        return new TypeHelper(Types.TEXT, null);
    }

    public boolean isText() {
        return Types.TEXT.toString().equalsIgnoreCase(type);
    }

    public boolean isNumeric() {
        return Types.NUMBER.toString().equalsIgnoreCase(type);
    }

    public boolean isDate() {
        return Types.DATE.toString().equalsIgnoreCase(type);
    }

}

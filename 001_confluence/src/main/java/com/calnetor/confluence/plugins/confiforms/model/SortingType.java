/*
 * Parses a sort setting written as "<field>;<reverse>". Only "id" selects sorting by id, and any
 * other field name means sorting by label. Example: "id;true" sorts by id in reverse, and "name"
 * sorts by label forward. A blank value or three or more parts gives null.
 */
package com.calnetor.confluence.plugins.confiforms.model;

import org.apache.commons.lang.StringUtils;

public class SortingType {
    public boolean byId;
    public boolean reverse;

    public SortingType(boolean byId, boolean reverse) {
        this.byId = byId;
        this.reverse = reverse;
    }

    public boolean isById() {
        return byId;
    }

    public boolean isByLabel() {
        return !byId;
    }

    public boolean isReverse() {
        return reverse;
    }

    public static SortingType create(String value) {
        if (StringUtils.isNotBlank(value)) {
            String[] fieldAndType = value.split(";");
            if (fieldAndType.length == 2) {
                return new SortingType("id".equals(fieldAndType[0]), Boolean.parseBoolean(fieldAndType[1]));
            } else if (fieldAndType.length == 1) {
                return new SortingType("id".equals(fieldAndType[0]), false);
            }
        }

        return null;
    }
}

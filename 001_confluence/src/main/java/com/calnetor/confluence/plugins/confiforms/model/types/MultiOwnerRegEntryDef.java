/*
 * Multi-user owner field that reports type "multiowner" and has a helper to normalise a
 * comma-separated user list for storage. Its constructor is package-private, so instances are
 * created only within this package.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import org.apache.commons.lang.StringUtils;

public class MultiOwnerRegEntryDef extends MultiUserSelectRegEntryDef {
    MultiOwnerRegEntryDef(final String name, final String title, final String description, final String placeholder, final boolean required, final String css, final String validation, final String validationMessage, final boolean strictValidation, final RegEntryDef.Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    /**
     * Prepares storage value for specified users.
     * @param value comma separated list of usernames
     * @return storage value for this field
     */
    public static String prepareValue(String value) {
        // Null or blank input gives an empty storage value.
        if (StringUtils.isBlank(value)) {
            return "";
        }
        // removes extra spaces
        StringBuilder v = new StringBuilder();
        // Pieces are trimmed and blank ones dropped, so " alice, ,bob ," becomes "alice,bob";
        // duplicates are kept.
        String[] vals = value.split(",");
        for (String val: vals) {
            if (StringUtils.isNotBlank(val.trim())) {
                if (v.length() > 0) { v.append(","); }
                v.append(val.trim());
            }
        }
        return v.toString();
    }

    public String getType(){
        return "multiowner";
    }

}

/*
 * Single-choice group picker that, for logged-in users, replaces its options with the group names
 * matching prefix before the parent renders them. An empty entry goes in first, and the
 * insertion-ordered map keeps it at the top as a blank choice. Anonymous users keep the earlier
 * options. userManager must be set first.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.sal.api.user.UserManager;

import java.util.LinkedHashMap;
import java.util.Map;

public class SecurityGroupsSelect2RegEntryDef extends Select2RegEntryDef {

    UserManager userManager;

    String prefix = "";

    public SecurityGroupsSelect2RegEntryDef(String name, String title, String description, String placeholder, boolean required, String css, String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    public void setUserManager(UserManager userManager) {
        this.userManager = userManager;
    }

    public void setPrefix(String prefix) {
        // Null is stored as an empty prefix.
        this.prefix = prefix == null ? "" : prefix;
    }

    @Override
    public String getOptions(String value) {
        if (!AuthenticatedUserThreadLocal.isAnonymousUser()) {
            Map<String, String> groupVals = new LinkedHashMap<String, String>();
            groupVals.put("", "");
            Iterable<String> groups = userManager.findGroupNamesByPrefix(prefix, 0, Integer.MAX_VALUE);
            for (String group : groups) {
                // Each group name is both id and label.
                groupVals.put(group, group);
            }
            setValuesFrom(groupVals);
        }
        return super.getOptions(value);
    }

    @Override
    public String getType() {
        return "securitygroup";
    }

}

/*
 * Multi-select field whose options are security group names fetched from the user manager. For
 * logged-in users, getOptions refreshes the shared option map with the groups matching prefix.
 * Read-only rendering rebuilds that map from the stored groups, so each group shows its own name
 * as its label. Both methods override the options before delegating to the parent. userManager
 * must be set before getOptions runs for a logged-in user.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.sal.api.user.UserManager;
import com.calnetor.confluence.plugins.confiforms.model.MultiValueHolder;
import com.calnetor.confluence.plugins.confiforms.model.MultiValueRow;

import java.util.LinkedHashMap;
import java.util.Map;

public class SecurityGroupsMultiSelectRegEntryDef extends MultiSelectRegEntryDef {

    UserManager userManager;

    String prefix = "";

    public SecurityGroupsMultiSelectRegEntryDef(String name, String title, String description, String placeholder, boolean required, String css, String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    public void setUserManager(UserManager userManager) {
        this.userManager = userManager;
    }

    public void setPrefix(String prefix) {
        // Null becomes an empty prefix, so the lookup always receives a string.
        this.prefix = prefix == null ? "" : prefix;
    }

    @Override
    public String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip) {
        if(value != null) {
            MultiValueRow[] vals = MultiValueHolder.fromStorage(value, false);
            Map<String,String> groups = new LinkedHashMap<String,String>();
            for(MultiValueRow val : vals) {
                // Group names serve as both id and label, so they render exactly as stored.
                groups.put(val.getValue(), val.getValue());
            }
            setValuesFrom(groups);
        }
        return super.asReadOnlyHtml(value, css, withDescriptionAsTooltip);
    }

    @Override
    public String getOptions(MultiValueRow[] vals) {
        // Anonymous users skip the lookup and get whatever options were set before.
        if (!AuthenticatedUserThreadLocal.isAnonymousUser()) {
            Map<String, String> groupVals = new LinkedHashMap<String, String>();
            // Offset 0 with a limit of Integer.MAX_VALUE asks for every matching group.
            Iterable<String> groups = userManager.findGroupNamesByPrefix(prefix, 0, Integer.MAX_VALUE);
            for (String group : groups) {
                groupVals.put(group, group);
            }
            setValuesFrom(groupVals);
        }
        return super.getOptions(vals);
    }

    @Override
    public String getType() {
        return "securitygroupmulti";
    }
}

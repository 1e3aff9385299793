/*
 * Shows a user field as plain text: the value is resolved to a user and printed as the full name,
 * or the username when the full name is blank, escaped for HTML.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.model.UserFromEntry;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import org.apache.commons.lang.StringUtils;

public class SimpleUserRegEntryDef extends UserRegEntryDef
{

    public SimpleUserRegEntryDef(String name, String title, String description, String placeholder, boolean required, String css, String validation, String validationMessage, boolean strictValidation, Restrictions restrictions)
    {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    @Override
    public String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip)
    {
        if (StringUtils.isBlank(value))
        {
            return "";
        }
        // Without a storage manager no lookup happens; the raw value is wrapped directly, so the
        // username shown may simply be the value itself.
        UserFromEntry user = storageManager == null ? new UserFromEntry(value) : storageManager.lookupUserByUserNameOrUserKey(value, false);
        return GeneralUtils.escapeXml(StringUtils.isBlank(user.getFullName()) ? user.getUsername() : user.getFullName());
    }

    @Override
    public String getType()
    {
        return "usersimple";
    }

}

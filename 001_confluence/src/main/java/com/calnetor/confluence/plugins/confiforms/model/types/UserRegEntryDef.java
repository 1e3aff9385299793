/*
 * Defines a form field that holds one user reference, stored as a username or user key. For
 * editing it renders as an autocomplete text box; for viewing it renders as an avatar with a
 * profile link. Every user lookup goes through the storage manager set after construction. asHtml
 * swallows lookup failures, and getOriginalFieldValue and isLegalValue fall back when the manager
 * is absent. isLegalValue checks that the user exists and is active only under strict validation.
 * prepareExistingDataToSet passes the looked-up user to the multi-user type's JSON helper to
 * pre-fill the client side.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.model.UserFromEntry;
import com.calnetor.confluence.plugins.confiforms.service.StorageManager;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import org.apache.commons.lang.StringUtils;

public class UserRegEntryDef extends RegEntryDef
{
    /**
     * Set after construction rather than in the constructor. Several methods check it for null and
     * fall back, so an instance can be used without it.
     */
    protected StorageManager storageManager;

    public UserRegEntryDef(String name,
                           String title,
                           String description,
                           String placeholder,
                           boolean required,
                           String css,
                           String validation,
                           String validationMessage,
                           boolean strictValidation,
                           Restrictions restrictions)
    {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    public void setStorageManager(StorageManager storageManager)
    {
        this.storageManager = storageManager;
    }

    @Override
    protected String asHtml(String value)
    {
        // Normalising null to an empty string lets the blank check and the string building below
        // work on a real string.
        if (value == null)
        {
            value = "";
        }
        // Defaults to the raw stored value, so the box still shows what was saved when no display
        // name can be resolved.
        String fullName = value;
        if (StringUtils.isNotBlank(value))
        {

            // Any exception leaves fullName as the raw value instead of breaking the form. This
            // includes the NullPointerException raised when the lookup returns null or the storage
            // manager is unset.
            try
            {
                UserFromEntry userFromEntry = storageManager.lookupUserByUserNameOrUserKey(value, false);
                fullName = userFromEntry.getFullName();
            }
            catch (Exception ignore)
            {
            }
        }

        // Two inputs are written. The visible one, named name plus FullName, shows the display
        // name. The hidden one carries the submitted username or key under the field's own name,
        // so the form posts the stored identifier, not the display name.
        return "<span style=\"margin:0;padding:0\" id=\"i_" + name + "\"><input " + getCssAsStyle(css) + " type=\"text\" value=\"" +
               GeneralUtils.escapeXml(fullName, false) + "\" name=\"" + name + "FullName\"\n" +
               "       id=\"i_" + name + "_Label\" autocomplete=\"off\" aria-autocomplete=\"none\" role=\"textbox\" data-resize-to-input=\"true\" size=\"40\" data-max=\"10\" data-none-message=\"No matches\"\n" +
               (isPlaceholderSet() ? " placeholder=\"" + GeneralUtils.xssSafe(placeholder) + "\" " : "") +
               (isRequired() ? " aria-required=\"true\" required " : "") +
               "       data-target=\"#i_" + name + "_Label\" data-autocomplete-user-or-group-bound=\"true\" " +
               "class=\"autocomplete-user-or-group text " + getCSSClasses(css) + "\"/>\n" +
               "<span title=\"select user\" href=\"#\" class=\"aui-icon cf-field-icon aui-icon-small aui-iconfont-user\">\n" +
               "  <span>Type username</span>\n" +
               "</span>\n" +
               "<input type=\"hidden\" name=\"" + name + "\" id=\"i_" + name + "_Value\" value=\"" + GeneralUtils.xssSafe(value) +
               "\"/></span>";
    }

    @Override
    public String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip)
    {
        if (StringUtils.isBlank(value))
        {
            return "";
        }
        return getROTemplate(storageManager.lookupUserByUserNameOrUserKey(value, true), css);
    }

    @Override
    public Object getOriginalFieldValue(String value)
    {
        if (StringUtils.isBlank(value))
        {
            return "";
        }
        // Without a storage manager the raw string is returned instead of a user object, so
        // callers can receive either type.
        return storageManager != null ? storageManager.lookupUserByUserNameOrUserKey(value, true) : value;
    }

    /**
     * Existing users render as an avatar followed by a profile link. Users the lookup marks as not
     * existing fall back to their escaped username, or to Anonymous when that is blank. A null
     * user renders nothing.
     */
    public static String getROTemplate(UserFromEntry user, String css)
    {
        if (user == null)
        {
            return "";
        }
        if (user.isExists())
        {
            // The base URL prefixes both the avatar source and the profile link, so getPicture is
            // concatenated as a path relative to it.
            String contextPath = GeneralUtils.getBaseUrl();
            return "<span class=\"aui-avatar aui-avatar-small\" style=\"display:inline-block;margin-right:5px\">\n" +
                   "      <span class=\"aui-avatar-inner aui-avatar-inner-confiforms\">\n" +
                   "        <img src=\"" + contextPath + user.getPicture() + "\" alt=\"" + GeneralUtils.xssSafe(user.getFullName()) + "\"/>\n" +
                   "      </span>\n" +
                   "    </span>\n" + renderUserFullName(user, css, contextPath);
        }
        return StringUtils.isBlank(user.getUsername()) ? "Anonymous" : GeneralUtils.xssSafe(user.getUsername());
    }

    /**
     * Applies the same null and not-existing fallbacks as getROTemplate but emits only the name
     * link, without the avatar image.
     */
    public static String getROTemplateSimple(UserFromEntry user, String css)
    {
        if (user == null)
        {
            return "";
        }
        if (user.isExists())
        {
            String contextPath = GeneralUtils.getBaseUrl();
            return renderUserFullName(user, css, contextPath);
        }
        return StringUtils.isBlank(user.getUsername()) ? "Anonymous" : GeneralUtils.xssSafe(user.getUsername());
    }

    private static String renderUserFullName(UserFromEntry user, String css, String contextPath)
    {
        // The same username is HTML-escaped in the data attribute but URL-encoded in the href,
        // because each position needs its own encoding.
        return "<a class=\"url fn confluence-userlink\"" + prepareCssAsStyle(css) +
               " data-username=\"" + GeneralUtils.xssSafe(user.getUsername()) + "\"" +
               " href=\"" + contextPath + "/display/~" + GeneralUtils.urlEncode(user.getUsername()) + "\">" +
               GeneralUtils.xssSafe(user.getFullName()) + "</a>";
    }

    @Override
    public boolean isLegalValue(String value)
    {
        // A blank value always passes here, so an empty field is never rejected by this check.
        if (StringUtils.isBlank(value))
        {
            return true;
        }
        // Without strict validation, or without a storage manager, any non-blank string is
        // accepted without a lookup.
        if (isStrictValidation() && storageManager != null)
        {
            UserFromEntry userFromEntry = storageManager.lookupUserByUserNameOrUserKey(value, false);
            // Under strict validation the user must resolve, exist and not be deactivated. For
            // example, a known but deactivated account is rejected.
            return userFromEntry != null && userFromEntry.isExists() && !userFromEntry.isDeactivated();
        }
        else
        {
            return true;
        }
    }

    @Override
    public String getType()
    {
        return "user";
    }

    @Override
    public boolean requiresInitialization()
    {
        return true;
    }

    /**
     * Returns the lookup JSON for a stored value. The result is an empty string when there is no
     * manager or the lookup returns null.
     */
    public String prepareExistingDataToSet(String value)
    {
        if (storageManager != null)
        {
            UserFromEntry userFromEntry = storageManager.lookupUserByUserNameOrUserKey(value, false);
            if (userFromEntry != null)
            {
                return MultiUserSelectRegEntryDef.userToJSONLookup(value, userFromEntry);
            }
        }
        return "";
    }
}

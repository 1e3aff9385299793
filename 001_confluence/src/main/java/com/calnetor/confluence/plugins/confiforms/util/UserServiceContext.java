/*
 * Bundles the Confluence services that form code needs, set once through the constructor and read
 * back through getters, and derives per-user time values from them. Several members tolerate
 * missing services: the no-argument constructor leaves every service null, the cache and
 * user-macro getters fall back to null or an empty map, and zone lookups fall back to the JVM
 * default zone. Times move from server to user zone by adding an offset that
 * ValueFinder.getTZOffsets computes from the server default zone and the user zone.
 */
package com.calnetor.confluence.plugins.confiforms.util;

import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.UserMacroConfig;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.calnetor.confluence.plugins.confiforms.ConfiFormsPage;
import com.calnetor.confluence.plugins.confiforms.service.JiraConnectionManager;
import com.calnetor.confluence.plugins.confiforms.service.StorageManager;
import com.calnetor.confluence.plugins.confiforms.service.UserMacroLibraryManager;
import com.calnetor.confluence.plugins.confiforms.service.ValueFinder;
import com.calnetor.confluence.plugins.confiforms.service.cache.ConfiFormsRegEntriesCacheManager;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;

public class UserServiceContext {

    /**
     * These fields are package-private, unlike the ones below, so code in the same package can
     * read them directly. Only the constructor sets them.
     */
    final PageManager               pageManager;
    final StorageManager            storageManager;
    final XhtmlContent              xhtmlUtils;
    final FormatSettingsManager     formatSettingsManager;
    final LocaleManager             localeManager;
    final TimeZoneManager           timeZoneManager;
    final I18NBeanFactory           i18NBeanFactory;
    private final JiraConnectionManager jiraConnectionManager;
    private final ConfiFormsPage confiFormsPage;
    private final AttachmentManager attachmentManager;
    private final UserMacroLibraryManager userMacroLibraryManager;

    /**
     * Builds a context with every service null. The cache and macro getters and the time-zone
     * methods still answer, but getAbstractPage needs pageManager and must not be called on it.
     */
    public UserServiceContext(){
        this(null, null, null, null, null, null, null, null, null, null, null);
    }

    /**
     * The argument order differs from the field order: the page comes first, and fsm is the format
     * settings manager. Any argument may be null.
     */
    public UserServiceContext(
            ConfiFormsPage confiFormsPage,
                    PageManager pageManager,
                    StorageManager storageManager,
                    XhtmlContent xhtmlUtils,
                    FormatSettingsManager fsm,
                    JiraConnectionManager jiraConnectionManager,
                    LocaleManager localeManager, 
                    TimeZoneManager timeZoneManager,
                    I18NBeanFactory i18NBeanFactory, 
                    AttachmentManager attachmentManager,
                    UserMacroLibraryManager userMacroLibraryManager) {
        this.pageManager = pageManager;
        this.storageManager = storageManager;
        this.xhtmlUtils = xhtmlUtils;
        this.formatSettingsManager = fsm;
        this.jiraConnectionManager = jiraConnectionManager;
        this.localeManager = localeManager;
        this.timeZoneManager = timeZoneManager;
        this.i18NBeanFactory = i18NBeanFactory;
        this.confiFormsPage = confiFormsPage;
        this.attachmentManager = attachmentManager;
        this.userMacroLibraryManager = userMacroLibraryManager;
    }

    public ConfiFormsPage getConfiFormsPage() {
        return confiFormsPage;
    }

    public PageManager getPageManager() {
        return pageManager;
    }

    public StorageManager getStorageManager() {
        return storageManager;
    }

    public ConfiFormsRegEntriesCacheManager getConfiFormsRegEntriesCacheManager() {
        // Null when no storage manager is set, so callers must check the result.
        return storageManager != null ? storageManager.getConfiFormsRegEntriesCacheManager() : null;
    }

    public XhtmlContent getXhtmlUtils() {
        return xhtmlUtils;
    }

    public FormatSettingsManager getFormatSettingsManager() {
        return formatSettingsManager;
    }

    public JiraConnectionManager getJiraConnectionManager() {
        return jiraConnectionManager;
    }

    public LocaleManager getLocaleManager() {
        return localeManager;
    }

    public TimeZoneManager getTimeZoneManager() {
        return timeZoneManager;
    }

    public I18NBeanFactory getI18NBeanFactory() {
        return i18NBeanFactory;
    }

    public AttachmentManager getAttachmentManager() {
        return attachmentManager;
    }

    public Map<String, UserMacroConfig> getUserMacroLibraryMacros() {
        // Returns a new empty map when no library manager is set, so callers can iterate without a
        // null check. Entries put into that map are not kept.
        return userMacroLibraryManager == null ? new HashMap<String, UserMacroConfig>() : userMacroLibraryManager.getUserMacros();
    }

    public String getUserTimeZoneId() {
        // Goes through lookupTimeZone, so it never throws and falls back to the JVM default ID.
        return getUserTimeZone().getID();
    }
    
    public TimeZone getUserTimeZone() {
        return lookupTimeZone(null);
    }

    /**
     * A blank ID means the current user's zone, and a non-blank ID is used as given. Without a
     * TimeZoneManager the Confluence default zone is taken whatever the ID. Any Throwable falls
     * back to the JVM default zone.
     */
    private TimeZone lookupTimeZone(String timeZoneId) {
        try {
            com.atlassian.confluence.core.TimeZone timeZone = timeZoneManager != null ? com.atlassian.confluence.core.TimeZone.getInstance(StringUtils.isBlank(timeZoneId) ? timeZoneManager.getUserTimeZone().getID(): timeZoneId) : com.atlassian.confluence.core.TimeZone.getDefault();
            return TimeZone.getTimeZone(timeZone.getID());
        } catch (Throwable th) {
            return TimeZone.getDefault();
        }
    }

    public String getTimeZoneId() {
        // The server zone is the TimeZoneManager default. Unlike lookupTimeZone, this call has no
        // try, so errors from the manager reach the caller.
        TimeZone serverTz = timeZoneManager != null ? TimeZone.getTimeZone(timeZoneManager.getDefaultTimeZone().getID()) : TimeZone.getDefault();
        return serverTz.getID();
    }

    /**
     * Gives the offset between the server zone and the zone with this ID (blank means the user's
     * zone) at the instant date. Its sign and size come from ValueFinder.getTZOffsets.
     */
    public long getTimeZoneOffset(String timeZoneId, long date) {
        TimeZone serverTz = timeZoneManager != null ? TimeZone.getTimeZone(timeZoneManager.getDefaultTimeZone().getID()) : TimeZone.getDefault();
        return ValueFinder.getTZOffsets(serverTz, lookupTimeZone(timeZoneId), date);
    }

    public long getTimeZoneOffset(long date) {
        TimeZone serverTz = timeZoneManager != null ? TimeZone.getTimeZone(timeZoneManager.getDefaultTimeZone().getID()) : TimeZone.getDefault();
        return ValueFinder.getTZOffsets(serverTz, getUserTimeZone(), date);
    }

    public long getUserCurrentTime() {
        return toUserCurrentTime(System.currentTimeMillis());
    }

    public long getServerCurrentTime() {
        return System.currentTimeMillis();
    }

    /**
     * Adds the offset at that same instant. For example, if getTZOffsets returns 3600000 for
     * timestamp 1000, the result is 3601000.
     */
    public long toUserCurrentTime(long timestamp) {
        long timeZoneOffset = getTimeZoneOffset(timestamp);
        return timestamp + timeZoneOffset;
    }

    public TimeZone getServerTimeZone() {
        return TimeZone.getTimeZone(getTimeZoneId());
    }

    /**
     * Returns null when no page has the ID, and also when the thread's current user lacks VIEW
     * permission on the page. If the storage manager gives no permission manager, the page is
     * returned unchecked. storageManager must be set whenever a page is found.
     */
    public AbstractPage getAbstractPage(long pageId) {
        AbstractPage page = pageManager.getAbstractPage(pageId);
        if (page != null) {
            PermissionManager permissionManager = storageManager.getPermissionManager();
            if (permissionManager != null && !permissionManager.hasPermission(AuthenticatedUserThreadLocal.getUser(), Permission.VIEW, page)) {
                return null;
            }
        }
        return page;
    }
}

/*
 * Loads a form's stored rows from a page and narrows them to what the current user may see. Both
 * public lookups resolve the page through the page manager and fetch rows from the storage
 * manager. They then pass the rows through loadRecords, which checks view rights, applies the
 * form's showOnlyOwnRecords setting for non-admins, then the optional filter and sort. A missing
 * page or empty storage yields an empty list or null without any rights check.
 */
package com.calnetor.confluence.plugins.confiforms.service.storage;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.StorageManager;
import com.calnetor.confluence.plugins.confiforms.util.FilterMatcher;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class DataLoader {

    private final UserServiceContext userServiceContext;

    public DataLoader(UserServiceContext userServiceContext) {
        this.userServiceContext = userServiceContext;
    }

    /**
     * Shorthand with no filter and no sorting; null values skip those steps because loadRecords
     * only acts on non-blank ones.
     */
    public List<RegEntry> findByFilter(final long pageId, final String formName) throws XhtmlException, MacroExecutionException {
        return findByFilter(pageId, formName, null, null);
    }

    public List<RegEntry> findByFilter(final long pageId, final String formName, final String filter) throws XhtmlException, MacroExecutionException {
        return findByFilter(pageId, formName, filter, null);
    }

    public List<RegEntry> findByFilter(final long pageId, final String formName, final String filter, final String sortedBy) throws XhtmlException, MacroExecutionException {

        final PageManager pageManager = userServiceContext.getPageManager();
        final AbstractPage contentObject = pageManager.getAbstractPage(pageId);
        if (contentObject == null) {
            return Collections.emptyList();
        }
        final FormStorage formStorage = userServiceContext.getStorageManager().findAll(contentObject, formName);

        if (formStorage != null && !formStorage.isEmpty()) {

            // The entries are copied into a new list so the per-user filter, filter matching and
            // sorting in loadRecords work on a list owned by this call, not the one held by the
            // form storage; the RegEntry objects themselves are shared.
            return loadRecords(formName, filter, new ArrayList<>(formStorage.getEntries()), contentObject, sortedBy);

        } else {
            return Collections.emptyList();
        }
    }

    public RegEntry findById(final long pageId, final String formName, String id) throws XhtmlException, MacroExecutionException {

        final PageManager pageManager = userServiceContext.getPageManager();
        final AbstractPage contentObject = pageManager.getAbstractPage(pageId);
        if (contentObject == null) {
            return null;
        }

        final RegEntry byId = userServiceContext.getStorageManager().findById(contentObject, formName, id);
        if (byId != null) {
            // The record is wrapped as a one-element list so it goes through the same rights and
            // own-records checks as a full load; null comes back when those checks drop it.
            final List<RegEntry> entries = loadRecords(formName, null, Collections.nCopies(1, byId), contentObject, null);
            return entries.isEmpty() ? null : entries.iterator().next();

        } else {
            return null;
        }
    }

    private List<RegEntry> loadRecords(final String formName, final String filter, List<RegEntry> entries, final AbstractPage contentObject, final String sortedBy) throws XhtmlException, MacroExecutionException {

        boolean isAdmin = MacroUtils.isWithSuperRights(contentObject, formName, userServiceContext);
        boolean isViewer = MacroUtils.isWithViewRights(contentObject, formName, userServiceContext);

        // Rights are checked before the page body is parsed, so users without view rights get an
        // empty list without any macro parsing.
        if (!isViewer) {
            return Collections.emptyList();
        }

        DefaultConversionContext conversionContext = new DefaultConversionContext(contentObject.toPageContext());

        List<MacroDefinition> macroDefinitions = MacroUtils.findMacroDefinitions("confiform", contentObject.getBodyAsString(), userServiceContext.getXhtmlUtils(), conversionContext, userServiceContext.getUserMacroLibraryMacros(), userServiceContext);

        // The setting is read from the confiform macro definitions on the page; a missing
        // parameter parses as false, so all rows stay visible. Admins skip this restriction.
        boolean showOnlyOwnRecords = Boolean.parseBoolean(MacroUtils.getConfiFormParameter(macroDefinitions, formName, "showOnlyOwnRecords"));
        if (!isAdmin && showOnlyOwnRecords) {
            entries = userServiceContext.getStorageManager().filterByUser(entries, AuthenticatedUserThreadLocal.getUsername());
        }
        // Field definitions from the page body are needed by both the filter matcher and the sort,
        // so they are loaded before either step.
        List<RegEntryDef> fieldDefs = MacroUtils.findFieldDefs(conversionContext, formName, contentObject.getBodyAsString(), userServiceContext, false);

        if (StringUtils.isNotBlank(filter)) {
            entries = new FilterMatcher(fieldDefs, userServiceContext, true, false).matches(entries, filter);
        }

        if (StringUtils.isNotBlank(sortedBy)) {
            StorageManager.sort(entries, sortedBy, fieldDefs, userServiceContext);
        }
        return entries;
    }
}

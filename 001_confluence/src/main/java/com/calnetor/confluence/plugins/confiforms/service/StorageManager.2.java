package com.calnetor.confluence.plugins.confiforms.service;
import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.calnetor.confluence.plugins.confiforms.ConfiFormsPage;
import com.calnetor.confluence.plugins.confiforms.model.IFTTTEvent;
import com.calnetor.confluence.plugins.confiforms.model.IFTTTRule;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.settings.ConfiFormsSettingsManager;
import com.calnetor.confluence.plugins.confiforms.service.storage.ConfiFormsStorageV3MigrationAwareService;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

@Component
public class StorageManager implements InitializingBean
{
    private UserAccessor userAccessor;
    private AttachmentManager attachmentManager;
    private PageManager pageManager;
    private XhtmlContent xhtmlUtils;
    private ConfluenceIndexer confluenceIndexer;
    private LocaleManager localeManager;
    private TimeZoneManager timeZoneManager;
    private I18NBeanFactory i18NBeanFactory;
    protected FormatSettingsManager formatSettingsManager;
    protected JiraConnectionManager jiraConnectionManager;
    private UserMacroLibraryManager userMacroLibraryManager;
    private ConfiFormsSettingsManager confiFormsSettingsManager;
    private ConfiFormsStorageV3MigrationAwareService confiFormsStorageService;

    /**
     * Saves a {@link RegEntry} object and triggers
     * IFTTT rules.
     *
     * @param contentObject target content entity object
     * @param regEntry filled-in RegEntry object
     * @param creatorName name of the user making the change
     * @param lock optional lock, released once the entry is saved
     * @return the first event produced by the save
     * @throws Exception if the save operation could not be performed.
     */
    public IFTTTEvent save(ContentEntityObject contentObject, ContentEntityObject ceo, String formName, RegEntry regEntry, String creatorName, List<IFTTTRule> rules,
            String preAssignedId, FormExecutionContext formExecutionContext, Lock lock) throws Exception
    {
        List<IFTTTEvent> events = new ArrayList<IFTTTEvent>();
        UserServiceContext userServiceContext = new UserServiceContext(
                ConfiFormsPage.create(contentObject, ceo, formName), pageManager, this, xhtmlUtils, formatSettingsManager,
                jiraConnectionManager, localeManager, timeZoneManager, i18NBeanFactory, attachmentManager, userMacroLibraryManager);
        ResultCacheableStorageManager services = new ResultCacheableStorageManager(userServiceContext);
        services.clearCacheFor(contentObject, formName);
        List<RegEntryDef> fieldDefs = MacroUtils.findFieldDefs(new DefaultConversionContext(contentObject.toPageContext()), formName, contentObject.getBodyAsString(), userServiceContext);
        int totalSize = 0;
        try
        {
            removeContextVars(regEntry);
	        // Only entries already saved and loaded take the update path. If the id matches no
	        // stored entry, the entry is stored as new and fires "onCreated" rather than
	        // "onModified".
	        if(!regEntry.isUnsaved())
	        {
                // this has been previously saved and loaded, update instead
	        	RegEntry entry = confiFormsStorageService.loadById(contentObject,formName, regEntry.getId());
	        	boolean modified = false;
	            if (entry != null && entry.isSameId(regEntry.getId()))
	            {
	            	modified = true;
                    // The copy is taken before any field of regEntry is changed, so rules on
                    // "onModified" can compare the stored values with the incoming ones.
                    RegEntry prevEntry = entry.createCopy();
	            	// Creation time and creator always come from the stored entry, so a submitted
	            	// form cannot rewrite who made the record or when.
	            	regEntry.setCreated(entry.getCreated());
	            	regEntry.setCreatedBy(entry.getCreatedBy());
                    // The stored record id and owner are kept unless the incoming entry sets its
                    // own. An explicit value wins.
                    if (!regEntry.hasRecordIdSet()) {
                        regEntry.setRecordId(entry.getRecordId());
                    }
	            	if (regEntry.getOwnedBy() == null) {
	            		regEntry.setOwnedBy(entry.getOwnedBy());
	            	}
	                events.add(new IFTTTEvent(regEntry, prevEntry, "onModified"));
	            }
	            if (!modified) {
	                if (regEntry.getCreated() == 0) {
	                    regEntry.setCreated(System.currentTimeMillis());
	                }
	                events.add(new IFTTTEvent(regEntry, regEntry, "onCreated"));
	            }
	            confiFormsStorageService.save(contentObject,formName, regEntry);
	        }
	        else
	        {
	            // new entry
	        	regEntry.setId(StringUtils.isBlank(preAssignedId) ? UUID.randomUUID().toString() : preAssignedId.trim());
                if(regEntry.getCreated() == 0)
                    regEntry.setCreated(System.currentTimeMillis());
                events.add(new IFTTTEvent(regEntry, regEntry, "onCreated"));
                confiFormsStorageService.save(contentObject,formName, regEntry);
	        }
            // The count is taken after the save so rules see the total including this entry. If
            // the save throws, totalSize stays 0 when events are sent from the finally block.
            totalSize = confiFormsStorageService.count(contentObject, formName);
	        // Each path adds exactly one event before this line, so next() cannot fail here.
	        return events.iterator().next();
        }
        finally
        {
        	// The lock is released before rules run, so slow or failing rules do not hold other
        	// saves back. An unlock failure is only logged, so it cannot hide the outcome of the
        	// save.
        	if(lock!=null)
	        {
	            try {
	                lock.unlock();
	                ConfiLogger.log("Lock was released - " + lock);
	            } catch(Throwable e) {
	                ConfiLogger.logWarn("Unlocking has failed: " + e.getMessage(), e);
	            }
	        }
            // This runs in finally, so rules fire even when the save threw, with whatever events
            // were collected before the failure. An exception thrown here replaces the save's own
            // exception.
            sendEvents(contentObject, ceo, formName, creatorName, events, rules, fieldDefs, totalSize, formExecutionContext);
        }
    }
    private void removeContextVars(RegEntry regEntry)
    {
        // These are fields filled in from the form context, not user data. They are dropped so
        // they are never persisted with the entry.
        regEntry.removeField("_user");
        regEntry.removeField("_atl_token");
        regEntry.removeField("_page");
        regEntry.removeField("_storagePage");
        regEntry.removeField("_now");
        regEntry.removeField("_count");
        regEntry.removeField("_total");
        regEntry.removeField("_today");
        regEntry.removeField("_tzOffset");
        regEntry.removeField("_formName");
        regEntry.removeField("_iftttBody");
        regEntry.removeField("_iftttBodyPrepared");
        regEntry.resetTempId();
    }
    
    public List<IFTTTEvent> remove(ContentEntityObject contentObject, ContentEntityObject ceo, String formName, String id, List<RegEntryDef> fieldDefs, String deletedBy, List<IFTTTRule> rules, FormExecutionContext context) throws Exception
    {
        // A null or whitespace-only id removes nothing and fires no rules.
        if(id == null || StringUtils.isEmpty(id.trim()))
            return Collections.emptyList();
        return remove(contentObject, ceo, formName, new String[]{id}, fieldDefs, deletedBy, rules, context);
    }
    
    public List<IFTTTEvent> remove(ContentEntityObject contentObject, ContentEntityObject ceo,  String formName, String[] formIds, List<RegEntryDef> fieldDefs, String deletedBy, List<IFTTTRule> rules, FormExecutionContext context) throws Exception
    {
        if(formIds == null || formIds.length == 0)
        	return Collections.emptyList();
        // The LinkedHashSet drops duplicate ids but keeps the given order. A repeated id therefore
        // yields at most one "onDeleted" event.
        Set<String> idsToRemove = new LinkedHashSet<String>(Arrays.asList(formIds));
        int total = 0;
        List<IFTTTEvent> events = new ArrayList<IFTTTEvent>();
        for (String formId : idsToRemove) {
            RegEntry entry = confiFormsStorageService.removeEntry(contentObject, formName, formId);
            // An id with no stored entry is skipped, with no file cleanup and no event.
            if (entry != null) {
                // This cast and the one below assume the content object is an AbstractPage, or a
                // ClassCastException follows after the entry is already removed. A blank deletedBy
                // passes a null user.
                removeFiles(((AbstractPage)contentObject),entry,fieldDefs, StringUtils.isNotBlank(deletedBy) ? lookupUserByUserNameOrUserKey(deletedBy) : null);
                removeSecurePageIfExists(((AbstractPage)contentObject).getSpaceKey(), entry);
                events.add(new IFTTTEvent(entry,entry, "onDeleted"));
            }
        }
        // Counting after all removals means every "onDeleted" event carries the same remaining
        // total.
        total = confiFormsStorageService.count(contentObject, formName);
        ResultCacheableStorageManager services = new ResultCacheableStorageManager(this);
        services.clearCacheFor(contentObject, formName);
        // Rules run even when no entry was found, with an empty event list.
        sendEvents(contentObject, ceo, formName, deletedBy, events, rules, fieldDefs, total, context);
        return events;
    }

    private void removeSecurePageIfExists(String spaceKey, RegEntry entry) {
        // The page title is derived from the entry id, so an entry with id "abc" maps to page
        // "storage_abc" in the form's space.
        String title = "storage_" + entry.getId();
        Page page = pageManager.getPage(spaceKey, title);
        if (page != null)
            pageManager.trashPage(page);
    }
    public String transformToXml(List<RegEntry> entries)
    {
        return xStream.toXML(entries);
    }
    
    private void sendEvents(ContentEntityObject contentObject, ContentEntityObject ceo, String formName, String stringCreatorName, List<IFTTTEvent> events, List<IFTTTRule> rules, List<RegEntryDef> fieldDefs, int totalRecordsCount, FormExecutionContext formExecutionContext) throws Exception
    {
        // creator is null when no user has this name. The null is passed on to rule processing as
        // is.
        ConfluenceUser creator = userAccessor.getUserByName(stringCreatorName);
        // The Confluence event goes out before rules run, so listeners receive it even if a rule
        // later fails.
        sendConfluenceEvent(formName, contentObject.getId(), events);
        // rules must not be null. An empty list skips rule processing and its error handling but
        // still allows reindexing.
        if (!rules.isEmpty()) {
            try {
            	sendEventsInternal(contentObject, ceo, formName, creator, events, rules, fieldDefs, totalRecordsCount, formExecutionContext);
            } catch(Throwable t) {
                ConfiLogger.log("Error processing IFTTT rules...", t);
                List<IFTTTEvent> onError = IFTTTEvent.getOnErrorHandlers(rules, events);
                if(!onError.isEmpty()) {
                    ConfiLogger.log("Processing error handling IFTTT rules...");
                    try {
                        // Context from every failed event is merged into every error handler.
                        // Later events overwrite earlier map keys with the same name.
                        for (IFTTTEvent e : events) {
                            for (IFTTTEvent handler : onError) {
                                if (e.getEventContext() != null) {
                                    handler.getEventContext().addAll(e.getEventContext());
                                }
                                if (e.getCustomResultsContext() != null) {
                                    handler.getCustomResultsContext().putAll(e.getCustomResultsContext());                                    
                                }
                            }
                        }
                        sendEventsInternal(contentObject, ceo, formName, creator, onError, rules, fieldDefs, totalRecordsCount, formExecutionContext);
                    } catch(Throwable res) {
                        ConfiLogger.log("Error processing error handling IFTTT rules...");
                    }
                }
                // Missing Jira credentials are rethrown with the message and an authorisation
                // link, so the user can grant access.
                if (t instanceof JiraConnectionManager.JiraStorageException) {
                	if (t.getCause() instanceof CredentialsRequiredException)
                		throw new ConfiFormsEventsAwareException(new IllegalArgumentException(t.getCause().getMessage() + getAuthLink((CredentialsRequiredException)t.getCause())), events);
                }
                
                // The collected events go with the exception so callers can still see what was
                // processed. When this is thrown, reindexing is skipped.
                throw new ConfiFormsEventsAwareException(t, events);
            }
        }
        // reindex the content, failures are ignored
        if(!formExecutionContext.isDisableReindex() && confiFormsSettingsManager.isEnabledConfiFormsContentIndexing() && confluenceIndexer != null)
            try {
                confluenceIndexer.reIndex(contentObject);
            } catch(Throwable e) {
            }
    }


}

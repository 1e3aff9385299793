package com.calnetor.confluence.plugins.confiforms.service;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.event.events.content.page.PageCopyEvent;
import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.persistence.dao.bulk.PageNameConflictResolver;
import com.atlassian.confluence.pages.persistence.dao.bulk.copy.PageCopyOptions;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.security.ContentPermissionSet;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.LogProgressMeterWrapper;
import com.atlassian.core.util.ProgressMeter;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.user.Group;
import com.atlassian.user.User;
import com.calnetor.confluence.plugins.confiforms.model.IFTTTEvent;
import com.calnetor.confluence.plugins.confiforms.model.IFTTTRule;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.RuleExecutingCounterThreadLocal;
import com.calnetor.confluence.plugins.confiforms.model.ValuesList;
import com.calnetor.confluence.plugins.confiforms.model.WorkingCopyRegEntry;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.settings.ConfiFormsSettingsManager;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.PageBodyHolder;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

@Component
@SuppressWarnings("unchecked,ThrowableResultOfMethodCallIgnored")
public class StorageManager implements InitializingBean
{
    private UserAccessor userAccessor;
    private PageManager pageManager;
    private PermissionManager permissionManager;
    private SpaceManager spaceManager;
    private ConfiFormsSettingsManager confiFormsSettingsManager;
    private EventPublisher eventPublisher;

    private interface ContextAwareCallback
    {
        public String applyContextToValue(String value);

    }

    /**
     * The entry is changed in place and also returned. Fields the current user is restricted from
     * are dropped, and null inputs are returned as given.
     */
    private RegEntry removeRestrictedFields(RegEntry entry, List<RegEntryDef> fieldDefs)
    {
        if (fieldDefs != null && entry != null)
        {
            for (RegEntryDef def : fieldDefs)
            {
                if (MacroUtils.isRestricted(def.getRestrictionsSettings(), userAccessor, AuthenticatedUserThreadLocal.getUsername()))
                {
                    entry.removeField(def.getName());
                }
            }
        }
        return entry;
    }

    /**
     * The values are deduplicated in their original order before the value is removed.
     * ["a","b","a"] without "b" gives ["a"].
     */
    private String[] removeValue(ValuesList values, String value)
    {
        Set<String> removed = new LinkedHashSet<String>(Arrays.asList(values.getValues()));
        removed.remove(value);
        return removed.toArray(new String[removed.size()]);
    }

    /**
     * Appends the value without deduplication, so an existing value can appear twice.
     */
    private String[] createValuesArray(ValuesList values, String value)
    {
        List<String> merged = new ArrayList<String>(Arrays.asList(values.getValues()));
        merged.add(value);
        return merged.toArray(new String[merged.size()]);
    }

    private  void copyPage(final ContentEntityObject contentObject, final ContentEntityObject currentObject, final ConfluenceUser user,
            final List<RegEntryDef> fieldDefs, final IFTTTEvent event, final IFTTTRule rule, final Page templatePage,
            final WorkingCopyRegEntry workingEntry, final UserServiceContext userServiceContext,
            final Map<String, Object> context, final boolean isDebug, final long start)
    {
        final User currentUser = AuthenticatedUserThreadLocal.getUser();
        if (!permissionManager.hasPermission(currentUser, Permission.VIEW, templatePage))
        {
            throw new IllegalArgumentException("You cannot copy a page '" + templatePage.getTitle() + "'. No view permissions on the page.");
        }
        AbstractPage parentPage = (AbstractPage) contentObject;
        try
        {
            String parentPageTitlePattern = rule.getExtras();
            parentPageTitlePattern = ValueFinder.applyContextDataVars(parentPageTitlePattern, workingEntry, user, fieldDefs, false, false, userServiceContext);
            // Try the page lookup with the context-aware resolver first. If nothing matches, retry
            // below with the raw pattern, so a title that only matches unevaluated still resolves.
            AbstractPage page = isSelfOrParent(parentPageTitlePattern) ? getSelfOrParent(currentObject, parentPageTitlePattern) :
                    discoverPage(parentPageTitlePattern, ((AbstractPage) contentObject).getSpaceKey(),
                            value -> ValueFinder.applyContextDataVars(value, workingEntry, user, fieldDefs, false, false, userServiceContext, true));

            // The second lookup passes no callback, so the pattern is matched as given. If both
            // lookups fail, the form's own page stays the parent.
            if (page == null)
            {
                page = isSelfOrParent(parentPageTitlePattern) ? getSelfOrParent(currentObject, parentPageTitlePattern) :
                        discoverPage(parentPageTitlePattern, ((AbstractPage) contentObject).getSpaceKey(), null);
            }

            if (page != null)
            {
                parentPage = page;
            }

            // When this flag is set, the template body is copied verbatim and no template,
            // Velocity or field-variable evaluation runs.
            final boolean dontEvaluate = rule.getExtraContext2();
            final AbstractPage finalParentPage = parentPage;
            PageCopyOptions pageCopyOptions = PageCopyOptions.builder().withUser(user)
                    .withCopyLabel(true)
                    .withProgressMeter(new LogProgressMeterWrapper(new ProgressMeter()))
                    .withCopyAttachment(true)
                    .withCopyPermission(true)
                    .withContentProperty(true)
                    .withPageContentTranformer((content, oldPage, newPage) -> {
                                // If body evaluation fails for a page, that page is still copied
                                // with its original content, so one bad template does not abort a
                                // deep copy.
                                try
                                {
                                    return dontEvaluate ? content : preparePageBody(content, finalParentPage, contentObject, workingEntry, context, user, fieldDefs, userServiceContext).getPageBody();
                                }
                                catch (Exception e)
                                {
                                    return content;
                                }
                            }
                    )
                    .withNameConflictResolver(new PageNameConflictResolver()
                    {
                        @Override
                        public boolean couldProvideNewName()
                        {
                            return true;
                        }

                        @Override
                        public int getMaxRetryNumber()
                        {
                            return 20;
                        }

                        @Override
                        public String resolveConflict(int currentRetryNumber, String originalName)
                        {
                            if (ValueFinder.hasEntryRef(originalName))
                            {
                                // Velocity failures are ignored so that field-variable
                                // substitution still runs on the unevaluated title.
                                try
                                {
                                    originalName = evaluateVelocityTemplate(originalName, context, false, isDebug);
                                }
                                catch (Exception ignored)
                                {
                                }
                                return ValueFinder.applyContextDataVars(originalName, workingEntry, user, fieldDefs, false, false, userServiceContext, true);
                            }
                            else
                            {
                                return originalName;
                            }
                        }
                    }
                    )
                    .build();

            // With children, the whole tree is deep-copied and the event result records the
            // template page. Without children, one page is built by hand and the result records
            // the new page.
            boolean includeChildren = rule.getExtraContext();
            if (includeChildren)
            {
                pageManager.deepCopyPage(pageCopyOptions, templatePage, (Page) parentPage);
                pageManager.updatePageInAncestorCollections(templatePage, (Page) parentPage);
                event.addEventResult(templatePage, rule.getResultName(), rule, System.currentTimeMillis() - start);
            }
            else
            {
                // Only the title's field variables are applied here; Velocity is not run on the
                // title in this path.
                String title = templatePage.getTitle();
                title = ValueFinder.applyContextDataVars(title, workingEntry, user, fieldDefs, false, false, userServiceContext);
                Page destPage = preCreateDestPage(parentPage, title);
                destPage.setBodyAsString(dontEvaluate ? templatePage.getBodyAsString() : preparePageBody(templatePage.getBodyAsString(), parentPage, contentObject, workingEntry, context, user, fieldDefs, userServiceContext).getPageBody());
                // The new page is saved before the copy and create events are published, so
                // listeners see persisted content.
                pageManager.saveContentEntity(destPage, new DefaultSaveContext(false, true, false));
                eventPublisher.publish(new PageCopyEvent(("ConfiForms: " + rule.getAction()), templatePage, destPage, AuthenticatedUserThreadLocal.get(), false));

                // A page is only linked as a child, and a create event is only published, when the
                // parent is a Page. A non-page parent still gets the copy event.
                if (parentPage instanceof Page)
                {
                    eventPublisher.publish(new PageCreateEvent(("ConfiForms: " + rule.getAction()), destPage));
                    ((Page) parentPage).addChild(destPage);
                }
                pageManager.saveContentEntity(templatePage, new DefaultSaveContext(true, true, false));
                event.addEventResult(destPage, rule.getResultName(), rule, System.currentTimeMillis() - start);
            }
        }
        catch (Exception e)
        {
            // Silent rules swallow every failure, including lookup and save errors. The rule then
            // adds no event result.
            if (!rule.isSilent())
            {
                throw new IllegalArgumentException("You cannot copy a page " + templatePage.getTitle() + ". " + (e.getMessage() == null ? "Something went wrong..." : e.getMessage()), e);
            }
        }
    }

    /**
     * The page is moved only when the rule has extras naming the target parent. Without extras,
     * this method only checks permissions and does nothing else.
     */
    private void movePage(final AbstractPage contentObject, final ContentEntityObject currentObject, final ConfluenceUser user, final List<RegEntryDef> fieldDefs, final IFTTTEvent event, final IFTTTRule rule, final Page currentPage, final WorkingCopyRegEntry workingEntry, final UserServiceContext userServiceContext, final long start)
    {
        final User currentUser = AuthenticatedUserThreadLocal.getUser();
        if (!permissionManager.hasPermission(currentUser, Permission.EDIT, currentPage))
        {
            throw new IllegalArgumentException("You cannot move a page '" + currentPage.getTitle() + "'. No edit permissions on the page.");
        }
        // This defaults to the current parent, so an unresolvable pattern moves the page under the
        // parent it already has.
        Page parentPage = currentPage.getParent();
        if (rule.hasExtras())
        {
            try
            {
                String parentPageTitlePattern = rule.getExtras();
                parentPageTitlePattern = ValueFinder.applyContextDataVars(parentPageTitlePattern, workingEntry, user, fieldDefs, false, false, userServiceContext);
                AbstractPage page = isSelfOrParent(parentPageTitlePattern) ? getSelfOrParent(currentObject, parentPageTitlePattern) :
                        discoverPage(parentPageTitlePattern, contentObject.getSpaceKey(), new ContextAwareCallback()
                        {
                            @Override
                            public String applyContextToValue(String value)
                            {
                                return ValueFinder.applyContextDataVars(value, workingEntry, user, fieldDefs, false, false, userServiceContext, true);
                            }
                        });

                if (page != null)
                {
                    parentPage = (Page) page;
                }
                // Titles must be unique within a space, so a cross-space move is refused when the
                // target space already holds a page with this title.
                if (!currentPage.getSpaceKey().equals(parentPage.getSpaceKey()) && pageManager.getPage(parentPage.getSpaceKey(), currentPage.getTitle()) != null)
                {
                    throw new IllegalArgumentException("Page with " + currentPage.getTitle() + " already exists in space '" + parentPage.getSpace().getName() + "'");
                }
                pageManager.movePageAsChild(currentPage, parentPage);
                pageManager.updatePageInAncestorCollections(currentPage, parentPage);
                event.addEventResult(currentPage, rule.getResultName(), rule, System.currentTimeMillis() - start);
            }
            catch (Exception e)
            {
                if (!rule.isSilent())
                {
                    // Unlike the copy path, the cause is not chained here; only its message is
                    // kept.
                    throw new IllegalArgumentException("You cannot move a page " + currentPage.getTitle() + ". " + (e.getMessage() == null ? "Something went wrong..." : e.getMessage()));
                }
            }
        }
    }

    private AbstractPage getSelfOrParent(ContentEntityObject currentObject, String pageToUseForAction)
    {
        if (currentObject instanceof AbstractPage)
        {
            if ("@self".equals(pageToUseForAction))
            {
                return (AbstractPage) currentObject;
            }
            if ("@parent".equals(pageToUseForAction) && currentObject instanceof Page)
            {
                return ((Page) currentObject).getParent();
            }
        }
        return null;
    }

    private boolean isSelfOrParent(String pageToUseForAction)
    {
        return ("@self".equals(pageToUseForAction) || "@parent".equals(pageToUseForAction));
    }

    static String constructRequestUrl(String connectionUrl, String serviceUrl)
    {
        if (connectionUrl.endsWith("/") && StringUtils.isNotBlank(serviceUrl) && serviceUrl.startsWith("/")) // join strings
        {
            return connectionUrl.substring(0, connectionUrl.length() - 1) + GeneralUtils.unnullify(serviceUrl);
        }
        else
        {
            return connectionUrl + GeneralUtils.unnullify(serviceUrl);
        }
    }

    /**
     * Does nothing when no holder exists yet for this page id. Holders are only created by
     * fillPermissionsHolder.
     */
    private void setSkipCurrentUser(Map<Long, PermissionsHolder> permissionsHolderMap, final AbstractPage htmlPage, boolean skipCurrentUser, boolean forEdit)
    {
        PermissionsHolder permissionsHolder = permissionsHolderMap.get(htmlPage.getId());
        if (permissionsHolder != null)
        {
            if (forEdit)
            {
                permissionsHolder.setSkipCurrentUserForEdit(skipCurrentUser);
            }
            else
            {
                permissionsHolder.setSkipCurrentUserForView(skipCurrentUser);
            }
        }
    }

    /**
     * The page's existing view and edit restrictions are snapshotted only once per page id. Later
     * rules in the same map then add to or remove from that snapshot instead of reloading the
     * page.
     */
    private void fillPermissionsHolder(Map<Long, PermissionsHolder> permissionsHolderMap, final IFTTTRule rule, final AbstractPage htmlPage, final Collection userParticipating)
    {
        // An empty participant collection leaves the map untouched, so no holder is created for
        // the page.
        if (!userParticipating.isEmpty())
        {
            if (!permissionsHolderMap.containsKey(htmlPage.getId()))
            {
                PermissionsHolder permissionsHolder = new PermissionsHolder();
                String[] permissionTypes = new String[] {ContentPermission.VIEW_PERMISSION, ContentPermission.EDIT_PERMISSION};
                for (String permissionType : permissionTypes)
                {
                    ContentPermissionSet contentPermissionSet = htmlPage.getContentPermissionSet(permissionType);
                    if (contentPermissionSet != null)
                    {
                        permissionsHolder.addGroupPermissions(permissionType, contentPermissionSet.getGroupNames());
                        permissionsHolder.addUserPermissions(permissionType, contentPermissionSet.getUserNames());
                    }
                }
                permissionsHolderMap.put(htmlPage.getId(), permissionsHolder);
            }

            PermissionsHolder permissionsHolder = permissionsHolderMap.get(htmlPage.getId());
            if (permissionsHolder != null)
            {
                for (Object userOrGroup : userParticipating)
                {
                    if (userOrGroup instanceof User)
                    {
                        if ("Restrict Page View".equals(rule.getAction()))
                        {
                            permissionsHolder.addUserPermission(ContentPermission.VIEW_PERMISSION, ((User) userOrGroup).getName());
                        }
                        // "Create Page" also grants edit, so participants can edit the page
                        // created for them.
                        if ("Restrict Page Edit".equals(rule.getAction()) || "Create Page".equals(rule.getAction()))
                        {
                            permissionsHolder.addUserPermission(ContentPermission.EDIT_PERMISSION, ((User) userOrGroup).getName());
                        }
                        if ("Remove Page View Restrictions".equals(rule.getAction()))
                        {
                            permissionsHolder.removeUserPermission(ContentPermission.VIEW_PERMISSION, ((User) userOrGroup).getName());
                        }
                        if ("Remove Page Edit Restrictions".equals(rule.getAction()))
                        {
                            permissionsHolder.removeUserPermission(ContentPermission.EDIT_PERMISSION, ((User) userOrGroup).getName());
                        }
                    }
                    // An object that is neither a User nor a Group is ignored.
                    if (userOrGroup instanceof Group)
                    {
                        if ("Restrict Page View".equals(rule.getAction()))
                        {
                            permissionsHolder.addGroupPermission(ContentPermission.VIEW_PERMISSION, ((Group) userOrGroup).getName());
                        }
                        if ("Restrict Page Edit".equals(rule.getAction()) || "Create Page".equals(rule.getAction()))
                        {
                            permissionsHolder.addGroupPermission(ContentPermission.EDIT_PERMISSION, ((Group) userOrGroup).getName());
                        }
                        if ("Remove Page View Restrictions".equals(rule.getAction()))
                        {
                            permissionsHolder.removeGroupPermission(ContentPermission.VIEW_PERMISSION, ((Group) userOrGroup).getName());
                        }
                        if ("Remove Page Edit Restrictions".equals(rule.getAction()))
                        {
                            permissionsHolder.removeGroupPermission(ContentPermission.EDIT_PERMISSION, ((Group) userOrGroup).getName());
                        }
                    }
                }
            }
        }
    }

    private boolean isRestrictionManagingRule(final IFTTTRule rule)
    {
        return "Restrict Page View".equals(rule.getAction())
                || "Restrict Page Edit".equals(rule.getAction())
                || "Remove Page View Restrictions".equals(rule.getAction())
                || "Remove Page Edit Restrictions".equals(rule.getAction());
    }

    /**
     * This rethrows as IllegalArgumentException with the raw input in the message, so callers
     * handle a single exception type for bad input.
     */
    private long parsePageIdParam(String pId)
    {
        try
        {
            return Long.parseLong(pId);
        }
        catch (NumberFormatException e)
        {
            throw new IllegalArgumentException("Could not parse given '" + pId + "' as page ID parameter");
        }
    }

    /**
     * The setting is in seconds and is returned in milliseconds: 30 becomes 30000. Without a
     * settings manager, the default is 30000 ms.
     */
    private int getConnectionTimeout()
    {
        return (confiFormsSettingsManager != null) ? confiFormsSettingsManager.getConnectionTimeout()*1000 : 30000;
    }

    /**
     * The order matters. Named templates are expanded first. Then link placeholders become a link
     * to the form page. Then Velocity runs, then field variables. Raw templates are expanded last,
     * so variables inside them are already resolved.
     */
    private PageBodyHolder preparePageBody(String body, AbstractPage parentPage,
                                           ContentEntityObject contentObject,
                                           WorkingCopyRegEntry workingEntry,
                                           Map<String, Object> context,
                                           ConfluenceUser user,
                                           List<RegEntryDef> fieldDefs,
                                           UserServiceContext userServiceContext) throws Exception
    {
        body = applyConfluenceTemplates(workingEntry, fieldDefs, body, parentPage.getSpace(), user, userServiceContext, TemplateNamesExtractor.createTemplateExtractor());
        String formPageLink = "<ac:link><ri:page ri:space-key=\"" + ((AbstractPage) contentObject).getSpaceKey()
                + "\" ri:content-title=\"" + contentObject.getTitle() + "\"/></ac:link>";
        final boolean isInDifferentSpace = !((AbstractPage) contentObject).getSpaceKey().equals(parentPage.getSpaceKey());
        body = StorageManager.replacePageRefParam(spaceManager, pageManager, body, formPageLink, isInDifferentSpace, ((AbstractPage) contentObject).getSpaceKey());
        // The three spellings of an empty link are all replaced with the same link to the form
        // page.
        body = StringUtils.replace(body, "<ac:link> </ac:link>", formPageLink);
        body = StringUtils.replace(body, "<ac:link/>", formPageLink);
        body = StringUtils.replace(body, "<ac:link />", formPageLink);

        // Velocity Evaluation
        body = evaluateVelocityTemplate(body, context, false, false);
        ConfiLogger.log("Body after the evaluation = " + body);

        String pageBody = ValueFinder.applyContextDataVars(body, workingEntry, user, fieldDefs, false, false, userServiceContext);
        TemplateNamesExtractor rawTemplateExtractor = TemplateNamesExtractor.createRawTemplateExtractor();
        pageBody = applyConfluenceTemplates(workingEntry, fieldDefs, pageBody, parentPage.getSpace(), user, userServiceContext, rawTemplateExtractor);
        // The holder's flag is true only when no raw template names remain after expansion.
        List<String> templates = rawTemplateExtractor.extractTemplateNames(pageBody);

        return PageBodyHolder.create(pageBody, templates.isEmpty());
    }

    private Page preCreateDestPage(AbstractPage sourcePage, String title)
    {
        Page destPage = new Page();
        destPage.setTitle(title);
        destPage.setCreationDate(new Date());
        destPage.setLastModificationDate(new Date());
        destPage.setSpace(spaceManager.getSpace(sourcePage.getSpace().getKey()));
        if (sourcePage instanceof Page)
        {
            destPage.setParentPage((Page) sourcePage);
        }
        // The ancestors list always has exactly one element, the source page, even when it is not
        // a Page.
        destPage.setAncestors(new ArrayList<AbstractPage>(Collections.nCopies(1, sourcePage)));
        return destPage;
    }

    /**
     * The same next version number is written into the body and set on the page, so the revision
     * text matches the saved version. For example, version 4 becomes 5 in both places.
     */
    private void applyRevision(AbstractPage page, boolean invisibleRevision, String formattingPattern)
    {
        String bodyAsString = page.getBodyAsString();
        int pageVersion = page.getVersion();
        final ApplyRevisionHelper applyRevisionHelper = new ApplyRevisionHelper(bodyAsString);
        String storageWithRevision = applyRevisionHelper.applyRevision(new Date(), formattingPattern, pageVersion + 1, invisibleRevision);
        page.setBodyAsString(storageWithRevision);
        page.setVersion(pageVersion + 1);
        pageManager.saveContentEntity(page, new DefaultSaveContext(false, true, false));
    }

    private void sendConfluenceEvent(String formName, long pageId, List<IFTTTEvent> events)
    {
        if (events != null && eventPublisher != null)
        {
            for (IFTTTEvent event : events)
            {
                eventPublisher.publish(event.toConfluenceEvent(formName, pageId));
            }
        }
    }

    /**
     * Returns the instance stored in the set that equals the given permission, or null. Removal
     * then uses the stored object rather than the caller's copy.
     */
    private ContentPermission findPermissionToRemove(final ContentPermissionSet contentPermissionSet, final ContentPermission permission)
    {
        for(ContentPermission contentPermission: contentPermissionSet)
        {
            if(contentPermission.equals(permission))
            {
                return contentPermission;
            }
        }
        return null;
    }

    /**
     * This counts the rule against the per-request limit held in a thread local.
     */
    private void logRuleExecution(IFTTTRule rule, final int maxIFTTTRulesPerRequest)
    {
        RuleExecutingCounterThreadLocal.increment(rule, maxIFTTTRulesPerRequest);
    }

    /**
     * Exposes the entry and its field definitions as "entry" and "entryDefs" to macros rendered
     * with this conversion context. Existing keys with those names are overwritten.
     */
    private void prepareParamsWithEntry(List<RegEntryDef> fieldDefs, IFTTTEvent event, WorkingCopyRegEntry workingEntry, DefaultConversionContext conversionContext)
    {
        Map<Object, Object> pageParams = (Map<Object, Object>) conversionContext.getPageContext().getParams();
        pageParams.put("entry", workingEntry);
        pageParams.put("entryDefs", fieldDefs);
    }
}

package com.calnetor.confluence.plugins.confiforms.service;
import com.atlassian.config.util.BootstrapUtils;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.core.TimeZone;
import com.atlassian.confluence.core.VersionHistorySummary;
import com.atlassian.confluence.mail.notification.Notification;
import com.atlassian.confluence.mail.notification.NotificationManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.ConfluenceUserImpl;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.atlassian.user.Group;
import com.atlassian.user.User;
import com.calnetor.confluence.plugins.confiforms.model.ConfiFormField;
import com.calnetor.confluence.plugins.confiforms.model.IFTTTEvent;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.RegEntryViewer;
import com.calnetor.confluence.plugins.confiforms.model.WorkingCopyRegEntry;
import com.calnetor.confluence.plugins.confiforms.model.types.FileRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.settings.ConfiFormsSettingsManager;
import com.calnetor.confluence.plugins.confiforms.service.storage.DataLoader;
import com.calnetor.confluence.plugins.confiforms.util.AppActionContext;
import com.calnetor.confluence.plugins.confiforms.util.CFMacroDefinition;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.DateTool;
import com.calnetor.confluence.plugins.confiforms.util.EscapeTool;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.IteratorTool;
import com.calnetor.confluence.plugins.confiforms.util.ListTool;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.NullTool;
import com.calnetor.confluence.plugins.confiforms.util.RequestHelperWrapper;
import com.calnetor.confluence.plugins.confiforms.util.SessionHelperWrapper;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

@Component
public class StorageManager implements InitializingBean {

    public static final GeneralUtil ATLASSIAN_UTIL_CLASS_INSTANCE = new GeneralUtil();

    private NotificationManager notificationManager;
    private UserAccessor userAccessor;
    private AttachmentManager attachmentManager;
    private PageManager pageManager;
    private XhtmlContent xhtmlUtils;
    private ConfiFormsSettingsManager confiFormsSettingsManager;
    private BootstrapManager bootstrapManager;

    public void setBootstrapManager(BootstrapManager bootstrapManager) {
        this.bootstrapManager = bootstrapManager;
    }

    /**
     * Falls back to the global bootstrap manager when none was injected and caches it on first
     * use.
     */
    public BootstrapManager getBootstrapManager() {
        if (bootstrapManager == null) {
            bootstrapManager = (BootstrapManager) BootstrapUtils.getBootstrapManager();
        }
        return bootstrapManager;
    }

    // Multipart upload directory, the property name depends on the action framework in use
    private String getConfluenceTempDirectoryPath() {
        return AppActionContext.isStrutsOrWebWork()
                ? getBootstrapManager().getFilePathProperty("struts.multipart.saveDir")
                : getBootstrapManager().getFilePathProperty("webwork.multipart.saveDir");
    }

    /**
     * Returns null when the field is blank, but an empty array when it holds IDs and none of them
     * resolve. IDs that no longer resolve to an attachment are skipped, so the result can be
     * shorter than the stored list.
     */
    public Attachment[] getAttachment(RegEntry entry, RegEntryDef def) {
        final String fieldValue = entry.getFieldValue(def.getName());
        if (StringUtils.isBlank(fieldValue)) {
            return null;
        }

        final long[] attachmentIds = FileRegEntryDef.getAttachmentId(fieldValue);
        final List<Attachment> attachments = new ArrayList<Attachment>();
        for (long attachmentId : attachmentIds) {
            final Attachment attachment = GeneralUtils.getAttachment(attachmentManager, attachmentId);
            if (attachment != null) {
                attachments.add(attachment);
            }
        }

        return attachments.toArray(new Attachment[0]);
    }

    /**
     * Field names are returned without duplicates, in the order the fields appear in the body.
     */
    private Set<String> parseFields(ConversionContext conversionContext, String messageBody, UserServiceContext userServiceContext, boolean raiseException) throws XhtmlException {
        final List<ConfiFormField> fields = MacroUtils.findFields(conversionContext, messageBody, userServiceContext, false, false, raiseException);
        final Set<String> fieldNames = new LinkedHashSet<String>();
        for (ConfiFormField field : fields) {
            fieldNames.add(field.getName());
        }

        return fieldNames;
    }

    private String prepareBody(ContentEntityObject contentObject, String body, final String formName, String pageTitle, IFTTTEvent event, List<RegEntryDef> fieldDefs, final boolean usePlainLayout, final boolean wrapInListMacro) {
        if (body != null) {
            body = body.trim();
            // Unwraps a body that is a single paragraph with no other tag inside. "<p>Hello</p>"
            // becomes "Hello", while "<p>a<b>x</b></p>" is kept because a second "<" appears after
            // the opening tag.
            if (body.startsWith("<p>") && body.endsWith("</p>") && body.indexOf("<", "<p>".length()) == -1) {
                body = body.substring("<p>".length(), body.length() - "</p>".length());
            }

            // Empty cursor-target paragraphs are dropped, so they never count as content or end up
            // in the output.
            body = StringUtils.replace(body, "<p class=\"auto-cursor-target\"><br/></p>", "");
        }

        // Wrapping only happens for non-deletion events, when requested, when loose field macros
        // exist, and when the body is not a layout. A body that starts or ends with a layout tag
        // is left as is. The null check comes after the field check, so
        // hasConfiFormsFieldsWithoutContainer must cope with a null body.
        if (!event.isDeletion() && wrapInListMacro && hasConfiFormsFieldsWithoutContainer(contentObject, body, fieldDefs) && body != null && !body.startsWith("<ac:layout>") && !body.endsWith("</ac:layout>")) {
            final Map<String, String> params = new HashMap<String, String>();

            params.put("formName", formName);
            if (usePlainLayout) {
                params.put("plain", String.valueOf(true));
            }

            params.put("pageTitle", pageTitle);
            // The list is filtered by the entry ID, so the wrapper renders only the entry that
            // triggered the event.
            params.put("filter", "id:" + event.getEntry().getId());

            final MacroDefinition macroDefinition = MacroUtils.createRichTextMacroDefinition("confiform-list", body, params);
            return MacroUtils.toMacroXhtml(macroDefinition);
        }

        return body;
    }

    /**
     * Returns true, meaning wrap it, whenever standalone field macros are detected or rendering
     * fails in any way. A broken body is therefore wrapped rather than used as is.
     */
    private boolean hasConfiFormsFieldsWithoutContainer(ContentEntityObject contentObject, String body, List<RegEntryDef> fieldDefs) {
        ConfiLogger.log("Checking the content's body: " + body);

        try {
            final PageContext pageContext = contentObject.toPageContext();
            // This flag is passed with the page context to the render, which is then checked for
            // the standalone-field markers below.
            pageContext.addParam("throwIfAlone", true);

            final DefaultConversionContext dcc = new DefaultConversionContext(pageContext);
            // File fields are removed before the render-based check.
            body = removeFileFields(dcc, body, fieldDefs);
            String rendered = MacroUtils.convertStorageToView(xhtmlUtils, body, dcc);

            // Detection looks for fixed marker texts in the rendered output. Changing either
            // message wherever it is produced would silently stop the wrapping.
            if (rendered != null &&
                    (rendered.contains("ConfiForms Field, EntryViewer and Edit Controls macros could not be used standalone.") ||
                            rendered.contains("_STANDALONE_FIELD_ERROR_"))) {
                ConfiLogger.log("Standalone ConfiForms Field, EntryViewer and Edit Controls macro was found, while trying to render body: " + body + ". Will try to wrap contents into a ListView container");
                return true;
            } else if (CFMacroDefinition.hasFieldsWithoutContainer(body)) {
                return true;
            }

            ConfiLogger.log("Page template has no ConfiForms Field macros without a container. Will user as-is...");
            return false;
        } catch (Throwable e) {
            ConfiLogger.logWarnOnDebug("Failed to render body: " + body + ". Will try to wrap contents into container", e);
            return true;
        }
    }

    public static Map<String, Object> initializeContext(UserServiceContext userServiceContext, ContentEntityObject contentObject, ConfluenceUser user, List<RegEntryDef> fieldDefs, IFTTTEvent event) {
        return initializeContext(userServiceContext, contentObject, user, fieldDefs, event.getEntry());
    }

    /**
     * Removes only the plain and "_previousState_" keys for each field. The matching "Html" keys
     * set by putVariableInContext stay in the map.
     */
    public static void clearContext(Map<String, Object> context, List<RegEntryDef> fieldDefs) {
        for (RegEntryDef fieldDef : fieldDefs) {
            final String field = fieldDef.getName();
            context.remove(field);
            context.remove("_previousState_" + field);

        }

    }

    /**
     * Builds the template variable map. It works on a copy of the entry, so removing restricted
     * fields never changes the caller's entry. A working copy is rebuilt through
     * WorkingCopyRegEntry.create so that its previous state remains available below.
     */
    public static Map<String, Object> initializeContext(UserServiceContext userServiceContext, ContentEntityObject contentObject, ConfluenceUser user, List<RegEntryDef> fieldDefs, RegEntry contextEntry) {
        final Map<String, Object> context = new HashMap<String, Object>();
        final RegEntry entry = contextEntry instanceof WorkingCopyRegEntry ? WorkingCopyRegEntry.create(contextEntry) : contextEntry.createCopy();

        // Standard fields are always exposed, including null values, and bypass the
        // view-restriction check.
        for (String field : RegEntry.getAllStandardFields()) {
            String value = entry.getFieldValue(field);
            putVariableInContext(field, context, value);
        }

        for (RegEntryDef fieldDef : fieldDefs) {
            if (!fieldDef.isSystem()) {
                String field = fieldDef.getName();
                final RegEntryViewer regEntryViewer = new RegEntryViewer(fieldDef, fieldDefs, ConfiFormField.toField(fieldDef), userServiceContext);

                // Visibility is decided against the original contextEntry, not the copy.
                if (regEntryViewer.isNotRestrictedView(contextEntry)) {
                    Object originalFieldValue = entry.getOriginalFieldValue(field, fieldDefs);
                    // A null value or a blank string counts as empty, and its key is removed
                    // instead of set. Non-string values are never treated as empty.
                    boolean isEmpty = originalFieldValue == null || originalFieldValue instanceof String && StringUtils.isBlank(originalFieldValue.toString());

                    if (!isEmpty) {
                        putVariableInContext(field, context, originalFieldValue);
                    } else {
                        context.remove(field);
                    }
                } else {
                    // A restricted field is removed from the copied entry as well, so templates
                    // cannot reach it through "entry" either.
                    entry.removeField(field);
                    context.remove(field);
                }
            }
        }

        // Values of the previous state are exposed with the "_previousState_" prefix
        if (entry instanceof WorkingCopyRegEntry) {
            // Same rules as above, under keys such as "_previousState_status". Visibility is still
            // checked against the current contextEntry.
            final RegEntry previousState = ((WorkingCopyRegEntry) entry).getPreviousState();
            if (previousState != null) {
                for (String field : RegEntry.getAllStandardFields()) {
                    String value = previousState.getFieldValue(field);
                    putVariableInContext("_previousState_" + field, context, value);
                }

                for (RegEntryDef fieldDef : fieldDefs) {
                    if (!fieldDef.isSystem()) {
                        String field = fieldDef.getName();
                        final RegEntryViewer regEntryViewer = new RegEntryViewer(fieldDef, fieldDefs, ConfiFormField.toField(fieldDef), userServiceContext);

                        if (regEntryViewer.isNotRestrictedView(contextEntry)) {
                            Object originalFieldValue = previousState.getOriginalFieldValue(field, fieldDefs);
                            boolean isEmpty = originalFieldValue == null || originalFieldValue instanceof String && StringUtils.isBlank(originalFieldValue.toString());

                            if (!isEmpty) {
                                putVariableInContext("_previousState_" + field, context, originalFieldValue);
                            } else {
                                context.remove("_previousState_" + field);
                            }
                        } else {
                            previousState.removeField(field);
                            context.remove("_previousState_" + field);
                        }
                    }
                }
            }
        }

        context.put("entry", entry);

        context.put("user", user);
        context.put("page", contentObject);
        FormatSettingsManager formatSettingsManager = userServiceContext.getFormatSettingsManager();
        TimeZoneManager timeZoneManager = userServiceContext.getTimeZoneManager();
        // Uses the user's time zone when a TimeZoneManager is available, otherwise the default
        // time zone.
        final DateFormatter dateFormatter = new DateFormatter(timeZoneManager != null ? TimeZone.getInstance(timeZoneManager.getUserTimeZone().getID()) : TimeZone.getDefault(), formatSettingsManager, userServiceContext.getLocaleManager());

        context.put("dateFormatter", dateFormatter);

        context.put("null", new NullTool());
        context.put("esc", new EscapeTool());
        context.put("list", new ListTool());
        context.put("iter", new IteratorTool());
        context.put("date", new DateTool());
        context.put("generalUtil", ATLASSIAN_UTIL_CLASS_INSTANCE);
        context.put("res", AppActionContext.getResponse());
        context.put("req", GeneralUtils.getRequest());
        context.put("reqWrapper", RequestHelperWrapper.create(GeneralUtils.getRequest()));
        // Any failure while building the session wrapper is swallowed, and the context then has no
        // "sessionWrapper" key. getSession(false) never creates a new session.
        try {
            context.put("sessionWrapper", SessionHelperWrapper.create(GeneralUtils.getRequest() != null ? GeneralUtils.getRequest().getSession(false) : null));
        } catch (Exception e) {
            //Ignore
        }

        context.put("action", AppActionContext.getAction());

        final PageContext pageContext = contentObject.toPageContext();
        context.put("renderContext", pageContext);
        // "space" is only set for pages and blog posts. Other content leaves it absent.
        if (contentObject instanceof AbstractPage) {
            context.put("space", ((AbstractPage) contentObject).getSpace());
        }
        context.put("dataLoader", new DataLoader(userServiceContext));

        return context;
    }

    /**
     * Every value is stored twice, for example "title" and "titleHtml", both holding the same
     * object.
     */
    private static void putVariableInContext(String field, Map<String, Object> context, Object value) {
        context.put(field, value);
        context.put(field + "Html", value);
    }

    /**
     * Recipients are keyed by username or raw address in insertion order, so duplicates across
     * tokens collapse. A later put keeps the first position but replaces the participant. Only
     * active, existing accounts are added, except for the raw-address cases below.
     */
    private Collection<Participant> getUserParticipating(ContentEntityObject contentObject, String usersAndUserGroups, RegEntry entry, ConfluenceUser modifier, List<RegEntryDef> defs, UserServiceContext userServiceContext, boolean noCheck) {
        Map<String, Participant> users = new LinkedHashMap<String, Participant>();

        if (usersAndUserGroups != null) {
            final String[] ug = usersAndUserGroups.split(",");
            for (String userOrGroup : ug) {
                userOrGroup = userOrGroup.trim();

                // "[user]" and "[modifier]" are synonyms. Both resolve to nobody when there is no
                // modifier.
                if (userOrGroup.equalsIgnoreCase("[user]") || userOrGroup.equalsIgnoreCase("[modifier]")) {
                    if (modifier != null) {
                        users.put(modifier.getName(), Participant.create(modifier));
                    }
                } else if (userOrGroup.equalsIgnoreCase("[owner]")) {
                    // Owners are only resolved when a modifier is known. If the modifier is one of
                    // the owners, only the modifier is added, not the other owners.
                    if (modifier != null && entry.getOwnedBy() != null) {
                        if (entry.isOwnedBy(modifier.getName())) {
                            users.put(modifier.getName(), Participant.create(modifier));
                        } else {
                            final String[] owners = entry.getOwnedByList();
                            for (String owner : owners) {
                                final ConfluenceUser user = userAccessor.getUserByName(owner);
                                if (isUserExistsAndIsActive(user)) {
                                    users.put(user.getName(), Participant.create(user));
                                }
                            }
                        }
                    }
                } else if (userOrGroup.equalsIgnoreCase("[watchers]")) {
                    // Collects watchers of the content, then space-level watchers, then space
                    // notifications without a type. This branch casts to AbstractPage, so it
                    // requires the content to be a page or blog post.
                    java.util.List<Notification> notifications = notificationManager.getNotificationsByContent(contentObject);

                    for (Notification notification : notifications) {
                        final ConfluenceUser user = notification.getReceiver();
                        if (isUserExistsAndIsActive(user)) {
                            users.put(user.getName(), Participant.create(user));
                        }
                    }

                    // Get notifications for the entire space
                    notifications = notificationManager.getNotificationsBySpaceAndType(((AbstractPage) contentObject).getSpace(), ContentTypeEnum.SPACE);

                    for (Notification notification : notifications) {
                        final ConfluenceUser user = notification.getReceiver();
                        if (isUserExistsAndIsActive(user)) {
                            users.put(user.getName(), Participant.create(user));
                        }
                    }

                    // Get space notifications without a content type
                    notifications = notificationManager.getNotificationsBySpaceAndType(((AbstractPage) contentObject).getSpace(), null);

                    for (Notification notification : notifications) {
                        final ConfluenceUser user = notification.getReceiver();
                        if (isUserExistsAndIsActive(user)) {
                            users.put(user.getName(), Participant.create(user));
                        }
                    }
                } else if (userOrGroup.equalsIgnoreCase("[contributors]")) {
                    final Set<ConfluenceUser> contributors = getContributors(contentObject);
                    for (ConfluenceUser user : contributors) {
                        if (isUserExistsAndIsActive(user) && StringUtils.isNotBlank(user.getName())) { //users with a blank username are skipped
                            users.put(user.getName(), Participant.create(user));
                        }
                    }
                } else if (GeneralUtils.verifyEmail(userOrGroup)) {
                    final ConfluenceUser userByName = userAccessor.getUserByName(userOrGroup);
                    if (isUserExistsAndIsActive(userByName)) {
                        users.put(userByName.getName(), Participant.create(userByName));
                    } else {
                        // An address with no matching active account is rejected when
                        // accounts-only mode is on. Otherwise it is added as a placeholder user
                        // whose name, full name and email are all the raw address.
                        if (confiFormsSettingsManager.isAccountsOnly()) {
                            throw new IllegalArgumentException("Your Confluence administrator has configured ConfiForms to work only with internal accounts. You can't use emails as recipients or senders in IFTTT rules to send emails. Only usernames/groups shall be used");
                        }
                        users.put(userOrGroup, Participant.create(new ConfluenceUserImpl(userOrGroup, userOrGroup, userOrGroup)));
                    }
                } else {
                    // Resolve context variables in the value before splitting it into users and groups
                    userOrGroup = ValueFinder.applyContextDataVars(userOrGroup, entry, modifier, defs, false, true, userServiceContext);

                    // The resolved value may expand into several comma-separated names, groups or
                    // addresses.
                    final String[] uags = GeneralUtils.splitWithTrim(userOrGroup, ",");

                    for (String uag : uags) {
                        if (GeneralUtils.verifyEmail(uag)) {
                            final ConfluenceUser userByName = userAccessor.getUserByName(uag);
                            if (isUserExistsAndIsActive(userByName)) {
                                users.put(userByName.getName(), Participant.create(userByName));
                            } else {
                                // An address found after variable resolution with no active
                                // account becomes a placeholder user built from the raw string.
                                users.put(uag, Participant.create(new ConfluenceUserImpl(uag, uag, uag)));
                            }
                        } else {
                            // A group name takes precedence over a user with the same name.
                            // Deactivated members are skipped.
                            final Group group = userAccessor.getGroup(uag);
                            if (group != null) {
                                List<String> usernames = userAccessor.getMemberNamesAsList(group);
                                for (String username : usernames) {
                                    final ConfluenceUser user = userAccessor.getUserByName(username);
                                    if (isUserExistsAndIsActive(user)) { //Some users may be deactivated - we shall not send to them
                                        users.put(user.getName(), Participant.create(user));
                                    }
                                }
                            } else {
                                final ConfluenceUser user = userAccessor.getUserByName(uag);
                                if (isUserExistsAndIsActive(user)) {
                                    users.put(user.getName(), Participant.create(user));
                                }
                                //if user/group does not exist and no check is requested, add it with the raw value
                                else if (noCheck) {
                                    users.put(uag, Participant.create(new ConfluenceUserImpl(uag, uag, uag)));
                                }
                            }
                        }
                    }
                }
            }
        }

        return users.values();
    }

    /**
     * Merges contributors from all version summaries, with duplicates removed and first-seen order
     * kept. Summaries without contributors are skipped.
     */
    public Set<ConfluenceUser> getContributors(ContentEntityObject contentObject) {
        final List<VersionHistorySummary> versionHistorySummaries = pageManager.getVersionHistorySummaries(contentObject);
        final Set<ConfluenceUser> contributors = new LinkedHashSet<ConfluenceUser>();

        for (VersionHistorySummary summary : versionHistorySummaries) {
            final Collection<ConfluenceUser> contributorSet = summary.getContributors();
            if (contributorSet != null) {
                contributors.addAll(contributorSet);
            }
        }

        return contributors;
    }

    private boolean isUserExistsAndIsActive(User user) {
        return user != null && !userAccessor.isDeactivated(user);
    }

}

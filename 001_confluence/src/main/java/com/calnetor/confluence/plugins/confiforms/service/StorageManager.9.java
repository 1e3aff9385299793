package com.calnetor.confluence.plugins.confiforms.service;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.mail.notification.Notification;
import com.atlassian.confluence.mail.notification.NotificationManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.spaces.SpaceStatus;
import com.atlassian.confluence.spaces.SpaceType;
import com.atlassian.confluence.spaces.SpacesQuery;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.mail.Email;
import com.atlassian.mail.MailException;
import com.atlassian.mail.MailFactory;
import com.atlassian.mail.queue.SingleMailQueueItem;
import com.atlassian.mail.server.SMTPMailServer;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.Group;
import com.lodenrogue.cssinliner.CssInliner;
import com.calnetor.confluence.plugins.confiforms.action.SaveAction;
import com.calnetor.confluence.plugins.confiforms.model.ConfiFormField;
import com.calnetor.confluence.plugins.confiforms.model.MultiValueHolder;
import com.calnetor.confluence.plugins.confiforms.model.MultiValueRow;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.types.MultiInsightObjectRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.MultiJiraIssueRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.MultiPageRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.MultiUserSelectRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.MultiValueSupportRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.emails.MailService;
import com.calnetor.confluence.plugins.confiforms.service.settings.ConfiFormsSettingsManager;
import com.calnetor.confluence.plugins.confiforms.service.storage.ConfiFormsStorageV3MigrationAwareService;
import com.calnetor.confluence.plugins.confiforms.service.storage.FormStorage;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.FilterMatcher;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceConfigurationError;
import java.util.Set;
import javax.mail.internet.MimeMultipart;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

@Component
public class StorageManager implements InitializingBean {

    private NotificationManager notificationManager;
    private UserAccessor userAccessor;
    private AttachmentManager attachmentManager;
    private SpaceManager spaceManager;
    private ConfiFormsSettingsManager confiFormsSettingsManager;
    private MailService mailService;
    private ConfiFormsStorageV3MigrationAwareService confiFormsStorageService;

    TransactionTemplate transactionTemplate;

    /**
     * Resolves a comma-separated list of tokens ([modifier]/[user], [owner], [watchers],
     * [contributors]) and plain names into users and groups. Results are keyed by name in
     * insertion order, so a user named by several tokens appears once, at the first position it
     * was found.
     */
    private Collection getUserOrGroupsParticipating(ContentEntityObject contentObject, String usersAndUserGroups, RegEntry entry, ConfluenceUser modifier, List<RegEntryDef> defs, UserServiceContext userServiceContext) {
        Map<String, Object> users = new LinkedHashMap<>();

        String[] ug = usersAndUserGroups.split(",");
        for (String userOrGroup : ug) {
            userOrGroup = userOrGroup.trim();
            if (userOrGroup.equalsIgnoreCase("[modifier]") || userOrGroup.equalsIgnoreCase("[user]")) {
                if (modifier != null) {
                    users.put(modifier.getName(), modifier);
                }
            } else if (userOrGroup.equalsIgnoreCase("[owner]")) {
                // Owners are resolved only when there is a modifier. If the modifier owns the
                // entry only the modifier is added, otherwise every active owner.
                if (modifier != null && entry.getOwnedBy() != null) {
                    if (entry.isOwnedBy(modifier.getName())) {
                        users.put(modifier.getName(), modifier);
                    } else {
                        String[] owners = entry.getOwnedByList();
                        for (String owner : owners) {
                            ConfluenceUser user = userAccessor.getUserByName(owner);
                            if (isUserExistsAndIsActive(user)) {
                                users.put(owner, user);
                            }
                        }
                    }
                }
            } else if (userOrGroup.equalsIgnoreCase("[watchers]")) {
                List<Notification> notifications = notificationManager.getNotificationsByContent(contentObject);
                for (Notification notification : notifications) {
                    ConfluenceUser user = notification.getReceiver();
                    if (isUserExistsAndIsActive(user)) {
                        users.put(user.getName(), user);
                    }
                }

                // Watchers include both the content's watchers and page watchers of its space; the
                // cast assumes the content object is a page.
                notifications = notificationManager.getNotificationsBySpaceAndType(((AbstractPage) contentObject).getSpace(), ContentTypeEnum.PAGE);
                for (Notification notification : notifications) {
                    ConfluenceUser user = notification.getReceiver();
                    if (isUserExistsAndIsActive(user)) {
                        users.put(user.getName(), user);
                    }
                }
            } else if (userOrGroup.equalsIgnoreCase("[contributors]")) {
                Set<ConfluenceUser> contributors = getContributors(contentObject);

                for (ConfluenceUser user : contributors) {
                    if (isUserExistsAndIsActive(user)) {
                        users.put(user.getName(), user);
                    }
                }
            } else {
                // Other tokens may contain context variables that expand to several
                // comma-separated names, so they are expanded before splitting. A name that
                // matches a group is added as a group before any user lookup.
                userOrGroup = ValueFinder.applyContextDataVars(userOrGroup, entry, modifier, defs, false, true, userServiceContext);
                String[] uags = GeneralUtils.splitWithTrim(userOrGroup, ",");

                for (String uag : uags) {
                    uag = GeneralUtils.unnullify(uag).trim();
                    Group group = userAccessor.getGroup(uag);
                    if (group != null) {
                        // group
                        users.put(uag, group);
                    } else {
                        ConfluenceUser user = userAccessor.getUserByName(uag);
                        if (isUserExistsAndIsActive(user)) {
                            // user
                            users.put(uag, user);
                        }
                    }
                }
            }
        }

        return users.values();
    }

    public Email sendEmailNotification(String to, String from, String fromName, String replyTo, String subject, String body, MimeMultipart multipart, boolean useMailQueue, boolean applyConfluenceCSS,
                                       String emailServerName) throws MailException {
        // When the standard Atlassian property disables sending, nothing is built or sent and null
        // is returned, the same result as for a blank recipient.
        if (Boolean.parseBoolean(System.getProperty("atlassian.mail.senddisabled"))) {
            ConfiLogger.logInfo("Sending emails is disabled via 'atlassian.mail.senddisabled' property");
            return null;
        }

        if (StringUtils.isNotBlank(to)) {
            Email mail = new Email(to, null, null); // prepare mail
            if (StringUtils.isNotBlank(from)) {
                mail.setFrom(from);
            }
            if (StringUtils.isNotBlank(replyTo)) {
                mail.addHeader("Reply-To", replyTo);
            }
            // A failure while inlining CSS is only logged; the body is then sent as it was given.
            try {
                if (applyConfluenceCSS) {
                    body = CssInliner.applyCSS(body); // inline css
                }
            } catch (Exception e) {
                ConfiLogger.log("Cannot inline CSS. Skipped. ", e);
            }
            mail.setFromName(fromName);
            mail.setEncoding("UTF-8");
            mail.setSubject(subject);
            mail.setBody(body);
            mail.setMimeType("text/html");
            // These headers are stripped so receiving servers and clients treat the message as a
            // normal mail rather than an automatic one.
            mail.removeHeader("Auto-Submitted");
            mail.removeHeader("Precedence");
            if (multipart != null) {
                mail.setMultipart(multipart);
            }

            // The queue is used only when it is requested and a mail service is present; otherwise
            // the mail is sent at once over SMTP in the calling thread.
            if (useMailQueue && mailService != null) {
                mailService.sendEmail(new SingleMailQueueItem(mail));
                ConfiLogger.log("Message to " + to + " with subject '" + subject + "' has been added to mail queue for processing");
            } else {
                SMTPMailServer mailServer = null;
                // A named server is looked up by exact, case-sensitive name; if none matches, the
                // default server is used as if no name were given.
                if (StringUtils.isNotBlank(emailServerName)) {
                    List<SMTPMailServer> smtpMailServers = MailFactory.getServerManager().getSmtpMailServers();
                    for (SMTPMailServer smtpMailServer : smtpMailServers) {
                        if (emailServerName.equals(smtpMailServer.getName())) {
                            mailServer = smtpMailServer;
                            break;
                        }
                    }
                    ConfiLogger.log("Email server name given '" + emailServerName + "', found: " + mailServer);
                }

                if (mailServer == null) {
                    ConfiLogger.log("Attempting to use default SMTP email server");
                    mailServer = MailFactory.getServerManager().getDefaultSMTPMailServer();
                }
                // With no named and no default SMTP server, the send fails with an exception
                // instead of returning null.
                if (mailServer == null) {
                    throw new IllegalStateException("Mail server is not configured");
                }
                try {
                    mailServer.send(mail);
                } catch (ServiceConfigurationError e) {
                    // On this error the send is retried once with the context class loader set to
                    // the mail library's loader, then the thread's loader is put back; if the
                    // retry throws, the restore line is skipped and the thread keeps the mail
                    // library's loader.
                    ClassLoader threadClassLoader = Thread.currentThread().getContextClassLoader();
                    Thread.currentThread().setContextClassLoader(SMTPMailServer.class.getClassLoader());
                    mailServer.send(mail);
                    Thread.currentThread().setContextClassLoader(threadClassLoader);
                }
                ConfiLogger.log("Message to " + to + " with subject '" + subject + "' was sent");
            }

            return mail;
        }
        return null;
    }

    private boolean hasTrackableProperties(List<RegEntryDef> fieldDefs) {
        if (fieldDefs != null) {
            for (RegEntryDef def : fieldDefs) {
                if (def.isTracksChanges()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the attachment with the given version, or the attachment itself when the version is
     * zero or negative. When a positive version is not found or the lookup fails, null is
     * returned.
     */
    public Attachment loadAttachmentVersion(long attachmentIdAsString, long attachmentVersion) {
        Attachment attachment = GeneralUtils.getAttachment(attachmentManager, attachmentIdAsString);
        try {
            if (attachment != null) {
                List<Attachment> allVersions = attachmentManager.getAllVersions(attachment);
                for (Attachment a : allVersions) {
                    if (a.getVersion() == attachmentVersion) {
                        return a;
                    }
                }
            }
        } catch (Throwable e) {
            ConfiLogger.log("Failed to load attachment versions for attachment: " + attachment + " Attachment ID = '" + attachmentIdAsString + "', Attachment version to load = " + attachmentVersion);
        }

        return ((attachmentVersion > 0) ? null : attachment);
    }

    /**
     * All file attachments referenced by the entry are deleted in a single transaction. A failure
     * on one attachment, including an id or version that is not a number, is logged and the loop
     * goes on with the next.
     */
    private void removeFiles(final AbstractPage page, final RegEntry entry, final List<RegEntryDef> fieldDefs, final ConfluenceUser user) {
        transactionTemplate.execute(
                () -> {
                    for (RegEntryDef entryDef : fieldDefs) {
                        if (entryDef.isFile()) {
                            String fieldValue = entry.getFieldValue(entryDef.getName());
                            MultiValueRow[] multiValues = MultiValueHolder.fromStorage(fieldValue, false);
                            for (MultiValueRow multiValueRow : multiValues) {
                                String attachIdAttribute = multiValueRow.attributeValue("id");
                                String versionAttribute = multiValueRow.attributeValue("version");

                                if (StringUtils.isNotBlank(attachIdAttribute)) {
                                    try {
                                        Attachment attachment = loadAttachmentVersion(Long.parseLong(attachIdAttribute), Long.parseLong(versionAttribute));
                                        SaveAction.attemptToDeleteAttachment(attachmentManager, attachment);
                                    } catch (Throwable e) {
                                        ConfiLogger.logWarnOnDebug("Failed to remove attachment from server.", e);
                                    }
                                }
                            }
                        }
                    }

                    return null;
                }
        );
    }

    public String loadRaw(ContentEntityObject contentObject, String formName) {
        return confiFormsStorageService.loadRaw(contentObject, formName);
    }

    /**
     * Returns a list of zero or one entry, so callers can treat a lookup by id like a filter
     * result; a blank id gives an empty list without querying storage.
     */
    public List<RegEntry> loadById(ContentEntityObject contentObject, String formName, String id) {
        List<RegEntry> result = new ArrayList<>();
        if (StringUtils.isBlank(id)) {
            return result;
        }
        RegEntry regEntry = confiFormsStorageService.loadById(contentObject, formName, id);
        if (regEntry != null) {
            result.add(regEntry);
        }
        return result;
    }

    FormStorage load(ContentEntityObject contentObject, String formName) {
        return confiFormsStorageService.loadAll(contentObject, formName);
    }

    /**
     * The name is tried first; only when no user has that name is the same string used as a user
     * key.
     */
    private ConfluenceUser lookupUserByUserNameOrUserKey(String userNameOrUserKey) {
        if (StringUtils.isBlank(userNameOrUserKey)) {
            return null;
        }
        ConfluenceUser userByName = userAccessor.getUserByName(userNameOrUserKey);
        return (userByName == null ? userAccessor.getUserByKey(new UserKey(userNameOrUserKey)) : userByName);
    }

    public FormStorage findAll(ContentEntityObject contentObject, String formName) {
        return load(contentObject, formName);
    }

    /**
     * New, unsaved entries, including a null entry, count as the user's own. Saved entries are
     * checked against the stored copy, not the one passed in, so changing the owner in the
     * submitted data has no effect on the check.
     */
    public boolean isOwnEntry(ContentEntityObject contentObject, String formName, RegEntry regEntry, String username) {
        if (regEntry != null && !regEntry.isUnsaved()) { // edit
            RegEntry byId = findById(contentObject, formName, regEntry.getId());
            return byId != null && byId.isOwnedBy(username);
        }
        return true;
    }

    public RegEntry findById(ContentEntityObject contentObject, String formName, String entryId) {
        return confiFormsStorageService.loadById(contentObject, formName, entryId);
    }

    /**
     * Matching here is case-insensitive; the overload below lets the caller choose.
     */
    public List<RegEntry> filter(ContentEntityObject contentObject, String formName, List<RegEntryDef> defs, String query, UserServiceContext userServiceContext) {
        return new FilterMatcher(defs, userServiceContext, true).matches(
                load(contentObject, formName).getEntries()
                , query);
    }
    public List<RegEntry> filter(ContentEntityObject contentObject, String formName, List<RegEntryDef> defs, String query, UserServiceContext userServiceContext, boolean ignoreCase) {
        return new FilterMatcher(defs, userServiceContext, ignoreCase).matches(
                load(contentObject, formName).getEntries()
                , query);
    }

    public List<RegEntry> flattenEntries(List<RegEntry> entries, Collection<ConfiFormField> keys, List<RegEntryDef> fieldDefs) {
        return flattenEntries(entries, keys, fieldDefs, true);
    }

    /**
     * Expands each entry into one row per combination of values of the exported multi-value
     * fields, so rows multiply. For example, 2 values in one field and 3 in another give 6 rows
     * for that entry.
     */
    public List<RegEntry> flattenEntries(List<RegEntry> entries, Collection<ConfiFormField> keys, List<RegEntryDef> fieldDefs, boolean multiSelect2Select) {
        List<RegEntry> flattened = new ArrayList<>();
        List<ConfiFormField> fields = new ArrayList<>(keys);

        // Counts only multi-value fields that are being exported; if there are none, the input
        // list is returned unchanged and the definitions are left as they are.
        int count = 0;
        for (RegEntryDef def : fieldDefs) {
            if (def instanceof MultiValueSupportRegEntryDef && inFieldsForExport(fields, def.getName())) {
                count++;
            }
        }
        if (count == 0) {
            return entries;
        }

        // Guardrails: Limit the number of multi-select fields and the number of entries being flattened to limit adverse performance impacts of flattening
        if (!confiFormsSettingsManager.isTurnOffFlatteningLimits()) {
            // Unless turned off in settings, at most 3 multi-value fields can be flattened, and
            // only 1 when there are more than 5000 entries, because the row count grows as the
            // product of the value counts.
            if (count > 3) {
                throw new IllegalArgumentException("Flattening is not supported on more than 3 multi value fields, as it can cause performance issues. You have " + count);
            } else if (entries.size() > 5000 && count > 1) {
                throw new IllegalArgumentException("Flattening is not supported on more than 1 multi value field when records count is bigger than 5000 records, as it can cause performance issues");
            }
        }

        for (RegEntry entry : entries) {
            flattenEntry(entry, fields, fieldDefs, flattened, !multiSelect2Select);
        }

        // After flattening, each exported multi-value definition in the caller's list is replaced
        // in place with its single-value form, so callers see the changed definitions. The user,
        // page, Jira and Insight types are checked before the generic multi-value case so they
        // keep a type of their own.
        for (int i = 0; i < fieldDefs.size(); i++) {
            RegEntryDef def = fieldDefs.get(i);
            if (def != null && inFieldsForExport(fields, def.getName())) {
                if (def instanceof MultiUserSelectRegEntryDef) {
                    fieldDefs.set(i, ((MultiUserSelectRegEntryDef) def).toSingleUserDef());
                }else if (def.getClass().equals(MultiPageRegEntryDef.class)) {
                    fieldDefs.set(i, ((MultiPageRegEntryDef) def).toSinglePageDef());
                } else if (def.getClass().equals(MultiJiraIssueRegEntryDef.class)) {
                    fieldDefs.set(i, ((MultiJiraIssueRegEntryDef) def).toSingleJiraDef());
                } else if (def.getClass().equals(MultiInsightObjectRegEntryDef.class)) {
                    fieldDefs.set(i, ((MultiInsightObjectRegEntryDef) def).toSingleInsightObjectDef());
                } else if (def instanceof MultiValueSupportRegEntryDef) {
                    fieldDefs.set(i, multiSelect2Select ? ((MultiValueSupportRegEntryDef) def).toSingleChoiceFieldDef() : def.toTextRegEntryDef());
                }
            }
        }

        return flattened;
    }

    private boolean inFieldsForExport(List<ConfiFormField> fields, String fieldName) {
        for (ConfiFormField field : fields) {
            if (fieldName.equals(ValueFinder.extractRoot(field.getName()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Recurses over the field list: the first field splits the entry into copies, and each copy is
     * flattened by the remaining fields. Only entries that have passed through all fields are
     * collected. A null field yields no rows at all for that entry.
     */
    private void flattenEntry(RegEntry entry, List<ConfiFormField> fields, List<RegEntryDef> fieldDefs, List<RegEntry> flattened, boolean asText) {
        if (!fields.isEmpty()) {
            ConfiFormField field = fields.get(0);
            List<RegEntry> entries = field == null ? Collections.<RegEntry>emptyList() : flattenEntryForField(entry, fieldDefs, field, asText);

            List<ConfiFormField> nextFields = fields.subList(1, fields.size());

            for (RegEntry regEntry : entries) {
                flattenEntry(regEntry, nextFields, fieldDefs, flattened, asText);
            }
        } else {
            flattened.add(entry);
        }
    }

    /**
     * Returns one copy of the entry per value of the field, or the entry unchanged when the field
     * is not multi-value.
     */
    private List<RegEntry> flattenEntryForField(RegEntry entry, List<RegEntryDef> fieldDefs, ConfiFormField field, boolean asText) {
        List<RegEntry> l = new ArrayList<>();
        RegEntryDef def = RegEntryDef.findDefinition(fieldDefs, ValueFinder.extractRoot(field.getNameOnly()));
        if (def instanceof MultiValueSupportRegEntryDef) {
            Map<String, String> valuesMap = MultiValueHolder.multiValueToMap(entry.getFieldValue(ValueFinder.extractRoot(field.getNameOnly())), "label", ((MultiValueSupportRegEntryDef) def).shouldExtractValues());
            if (def.isSmartDef()) {
                for (String rawValue : valuesMap.keySet()) {
                    RegEntry re = entry.createCopy();
                    // For smart fields that reference other entries, the value stored is the id of
                    // the referenced entry, or empty when it cannot be loaded.
                    if (def.getSmartDefRef().isRefToValue()) {
                        List<RegEntry> loadedEntry = ValueFinder.loadReferencedRegEntry(rawValue, ((MultiValueSupportRegEntryDef) def).toSingleChoiceFieldDef());
                        re.addFieldValue(ValueFinder.extractRoot(field.getNameOnly()),
                                loadedEntry == null || loadedEntry.isEmpty() ? "" : (loadedEntry.iterator().next() == null ? "" : loadedEntry.iterator().next().getId()));
                    } else {
                        re.addFieldValue(ValueFinder.extractRoot(field.getNameOnly()), rawValue);
                    }
                    l.add(re);
                }
            } else {
                for (String rawValue : valuesMap.keySet()) {
                    if (def instanceof MultiUserSelectRegEntryDef) {
                        // A user-select value may hold several comma-separated usernames, and each
                        // one becomes its own row.
                        String[] usernames = rawValue.split(",");
                        for (String u : usernames) {
                            RegEntry re = entry.createCopy();
                            re.addFieldValue(ValueFinder.extractRoot(field.getName()), u);
                            l.add(re);
                        }
                    } else {
                        RegEntry re = entry.createCopy();
                        re.addFieldValue(ValueFinder.extractRoot(field.getName()), asText ? valuesMap.get(rawValue) : rawValue);
                        l.add(re);
                    }
                }
            }
            // An entry with no values is kept as a single row with an empty value, so it is not
            // dropped from the output.
            if (valuesMap.isEmpty()) { // flatten as other property to have new column
                entry.addFieldValue(ValueFinder.extractRoot(field.getName()), "");
                l.add(entry);
            }
        } else {
            l.add(entry);
        }
        return l;
    }

    /**
     * Fails before any spaces are loaded when the instance has more active spaces than the
     * configured maximum. Otherwise it returns the current global spaces visible to the current
     * user, sorted by name. The time taken is logged in both cases.
     */
    public List<Space> findUserSpaces() {
        long l = System.currentTimeMillis();
        List<Space> spaces = null;
        try {
            int spacesCount = spaceManager.getAllSpaceKeys(SpaceStatus.CURRENT).size();
            Integer maxSpacesCount = confiFormsSettingsManager.getMaxSpacesCount();
            if (spacesCount > maxSpacesCount) {
                throw new IllegalArgumentException("Spaces field type cannot be used on Confluence instances that have more than " + maxSpacesCount + " active spaces (we found " + spacesCount + " spaces). Please use another field type instead, as this large number of Confluence spaces may cause performance issues when used with this field");
            }
            spaces = spaceManager.getAllSpaces(SpacesQuery.newQuery().withSpaceType(SpaceType.GLOBAL).forUser(AuthenticatedUserThreadLocal.get()).withSpaceStatus(SpaceStatus.CURRENT).sortBy("name").build());
            return spaces;
        } finally {
            ConfiLogger.log("Loaded spaces list of " + (spaces == null ? "0" : spaces.size()) + " spaces for user in " + (System.currentTimeMillis() - l) + " ms");
        }
    }

}

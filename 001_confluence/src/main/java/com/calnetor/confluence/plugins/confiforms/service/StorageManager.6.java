package com.calnetor.confluence.plugins.confiforms.service;
import com.atlassian.beehive.ClusterLockService;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.FileUploadManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.calnetor.confluence.plugins.confiforms.AbstractConfiFormMacro;
import com.calnetor.confluence.plugins.confiforms.action.SaveAction;
import com.calnetor.confluence.plugins.confiforms.model.IFTTTEvent;
import com.calnetor.confluence.plugins.confiforms.model.IFTTTRule;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.UserFromEntry;
import com.calnetor.confluence.plugins.confiforms.model.types.CommentRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.FileRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.PageRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.UserRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.settings.ConfiFormsSettingsManager;
import com.calnetor.confluence.plugins.confiforms.service.storage.ConfiFormsStorageV3MigrationAwareService;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.Parameters;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

@Component
public class StorageManager implements InitializingBean {

    private ConfiContentPropertyManager confiContentPropertyManager;

    private UserAccessor userAccessor;
    private AttachmentManager attachmentManager;
    private FileUploadManager fileUploadManager;
    private PageManager pageManager;
    private SettingsManager settingsManager;
    private XhtmlContent xhtmlUtils;
    private PermissionManager permissionManager;

    private LocaleManager localeManager;
    private TimeZoneManager timeZoneManager;
    private I18NBeanFactory i18NBeanFactory;

    protected PluginLicenseManager licenseManager;
    protected FormatSettingsManager formatSettingsManager;
    protected JiraConnectionManager jiraConnectionManager;
    private UserMacroLibraryManager userMacroLibraryManager;
    private ConfiFormsSettingsManager confiFormsSettingsManager;
    private ConfiFormsStorageV3MigrationAwareService confiFormsStorageService;
    private ClusterLockService clusterLockService;
    TransactionTemplate transactionTemplate;

    /**
     * Saves an entry into a form chosen by a rule and returns the saved entry. A null
     * formNameAndPageId means the rule names no target, so the event's own entry is returned
     * unchanged and nothing is saved.
     */
    public RegEntry createEntry(ContentEntityObject contentObject, ConfluenceUser user,
                                List<IFTTTEvent> events, final List<RegEntryDef> fieldDefs,
                                UserServiceContext userServiceContext,
                                IFTTTEvent event, RegEntry entry, final RegEntry sourceEntry,
                                IFTTTRule rule, String[] formNameAndPageId,
                                String paramsToSet, boolean forceMerge,
                                String fieldsPrefix, boolean noEventPropagation,
                                boolean withAttachmentProcessing,
                                final boolean isDebug, long start) throws Exception {
        if (formNameAndPageId == null) {
            return event.getEntry();
        }

        String formNameInRule = formNameAndPageId[0];
        formNameInRule = ValueFinder.applyContextDataVars(formNameInRule, entry, user, fieldDefs, false, true, userServiceContext);

        Map<String, Object> context = StorageManager.initializeContext(userServiceContext, contentObject, user, fieldDefs, event);
        addEventsContexts(context, events);

        // Target page id: the current page when no id is given or it is "this" or "@self". The id
        // may still hold entry references and Velocity markup, resolved in the next steps.
        String pId = (formNameAndPageId.length == 1 ||
                "this".equals(formNameAndPageId[1]) || "@self".equals(formNameAndPageId[1])) ?
                contentObject.getIdAsString() : formNameAndPageId[1];
        // "@parent" resolves to the parent page only for a Page; any other content falls back to
        // its own id. A Page with no parent is not guarded against here.
        if (formNameAndPageId.length > 1 && "@parent".equals(formNameAndPageId[1])) {
            pId = (contentObject instanceof Page) ? ((Page) contentObject).getParent().getIdAsString() : String.valueOf(contentObject.getId());
        }
        if (ValueFinder.hasEntryRef(pId)) {
            pId = ValueFinder.applyContextDataVars(pId, entry, user, fieldDefs, false, true, userServiceContext);
        }
        // After Velocity evaluation storagePageId must be a numeric page id, since it is parsed
        // with Long.parseLong below and a non-number throws NumberFormatException.
        final String storagePageId = evaluateVelocityTemplate(pId, context, true, isDebug);

        // Request parameters that the anonymous SaveAction reads back. The value transformer and
        // the merge callback below add comment fields to this same map, so it must exist before
        // them.
        Map parameters = new LinkedHashMap<>();

        SaveAction saveAction = new SaveAction() {
            @Override
            public Map getParameters() {
                return parameters;
            }
        };

        saveAction.setFieldPrefix(fieldsPrefix);

        final Map<String, String> cacheForKeys = new HashMap<>();

        // Reuses the current content object when it is the target, avoiding a second page lookup.
        // The target may be null if no page has that id.
        AbstractPage targetFormPage = contentObject != null && contentObject.getId() == Long.parseLong(storagePageId) ?
                (AbstractPage) contentObject : pageManager.getPage(Long.parseLong(storagePageId));

        if (StringUtils.isNotBlank(paramsToSet)) {
            // Field definitions of the target form, used to recognise comment fields on the
            // target. They are empty when the target page was not found.
            List<RegEntryDef> targetForDefs = targetFormPage == null ? Collections.emptyList() : MacroUtils.findFieldDefs(new DefaultConversionContext(contentObject.toPageContext()), formNameInRule, targetFormPage.getBodyAsString(), userServiceContext);

            UserFromEntry currentUser = AuthenticatedUserThreadLocal.get() == null ? null : lookupUserByUserNameOrUserKey(AuthenticatedUserThreadLocal.getUsername(), false);
            RegEntry regEntry = RegEntry.createFromPreset(paramsToSet, currentUser, new RegEntry.RegEntryValueTransformer() {
                // Each preset value goes through Velocity, then entry references, then Velocity
                // again, so references that produce Velocity markup are also evaluated. Velocity
                // failures are ignored and the value from before that pass is kept.
                @Override
                public String onValue(String fieldName, String fieldValue) {
                    if (StringUtils.isBlank(fieldValue)) {
                        return fieldValue;
                    }
                    try {
                        fieldValue = evaluateVelocityTemplate(fieldValue, context, true, isDebug);
                    } catch (Exception e) {
                    }

                    String prepared = ValueFinder.applyContextDataVars(fieldValue, entry, user, fieldDefs, false, true, userServiceContext, false, true);
                    // Turns the literal text \\n in the prepared value into a carriage return.
                    prepared = prepared != null ? StringUtils.replace(prepared, "\\\\n", "\r") : prepared;

                    try {
                        prepared = evaluateVelocityTemplate(prepared, context, true, isDebug);
                    } catch (Exception e) {
                    }

                    // Ids pass through without the "this" or expression handling below, so an
                    // entry id preset is never replaced or calculated.
                    if ("id".equals(fieldName) || "entryId".equals(fieldName)) {
                        return prepared;
                    } else if ("this".equals(fieldValue) &&
                            RegEntryDef.findDefinition(fieldDefs, fieldName) instanceof UserRegEntryDef) {
                        return user == null ? "" : user.getName();
                    } else if ("this".equals(fieldValue) &&
                            RegEntryDef.findDefinition(fieldDefs, fieldName) instanceof PageRegEntryDef) {
                        return String.valueOf(contentObject != null ? contentObject.getId() : "");
                    }

                    // The parentheses are checked on the raw value, but the prepared value is
                    // calculated. BigDecimal results use toPlainString so that, for example, 1E+3
                    // is written as 1000.
                    if (StringUtils.isNotBlank(fieldValue) &&
                            fieldValue.startsWith("(") && fieldValue.endsWith(")")) {
                        Object calculated = AbstractConfiFormMacro.calculateExpression(null, prepared,
                                entry, "", new ArrayList(), Collections.nCopies(1, entry),
                                fieldDefs, userServiceContext, cacheForKeys);
                        prepared = calculated instanceof BigDecimal ? ((BigDecimal) calculated).toPlainString() : calculated.toString();
                    } else {
                        RegEntryDef def = RegEntryDef.findDefinition(targetForDefs, fieldName);
                        // Comment fields of the target form are sent as request parameters,
                        // because they are stored through the save request and not as entry
                        // values.
                        if (def instanceof CommentRegEntryDef && StringUtils.isNotBlank(fieldName)) {
                            parameters.put(fieldName, new String[]{prepared});
                        }
                    }

                    return prepared;
                }

                @Override
                public String onField(String fieldName) {
                    if (ValueFinder.hasEntryRef(fieldName)) {
                        return ValueFinder.applyContextDataVars(fieldName, entry, user, fieldDefs, false,
                                true, userServiceContext, false, true);
                    }

                    return fieldName;
                }
            });

            // Preset values are merged into the current entry when forced or when the preset
            // targets the same entry id; otherwise the preset entry alone is saved, for example as
            // a new entry.
            if (forceMerge || (regEntry.getId() != null &&
                    entry.getId() != null &&
                    entry.getId().equals(regEntry.getId()))) {
                // During the merge, comment fields defined on the source form become request
                // parameters and every other field is copied onto the merged entry.
                entry.merge(regEntry, (regEntry1, fieldName, fieldValue) -> {
                    RegEntryDef def = RegEntryDef.findDefinition(fieldDefs, fieldName);
                    if (def instanceof CommentRegEntryDef) {
                        if (StringUtils.isNotBlank(fieldName)) {
                            parameters.put(fieldName, new String[]{fieldValue});
                        }
                    } else {
                        regEntry1.addFieldValue(fieldName, fieldValue);
                    }
                });
                // A copy is handed to SaveAction so that the save does not change the caller's
                // entry object.
                saveAction.presetRegEntry(entry.createCopy());
            } else {
                saveAction.presetRegEntry(regEntry.createCopy());
            }
        } else if (StringUtils.isBlank(paramsToSet)){
            saveAction.presetRegEntry(entry.createCopy());
        }

        // Clears cached results for the target form before saving.
        new ResultCacheableStorageManager(userServiceContext).clearCacheFor(targetFormPage, formNameInRule);

        saveAction.setPage((AbstractPage) contentObject);
        parameters.put("_skipIfParamIsEmpty", new String[]{String.valueOf(true)});
        parameters.put("storagePageId", new String[]{storagePageId});
        parameters.put("registrationFormName", new String[]{formNameInRule});
        parameters.put("noEventPropagation", new String[]{String.valueOf(noEventPropagation)});
        // Cascading is switched on only when the rule's third extra context flag is set.
        parameters.put("noCascading", new String[]{String.valueOf(!rule.getExtraContext3())});
        parameters.put("inlineEdit", new String[]{String.valueOf(true)});
        saveAction.setSkipCounterReset(true);
        // The owner is cleared when the preset sets ownedBy to blank or "[empty]".
        saveAction.setNoOwner(shouldResetOwner(paramsToSet));
        saveAction.setAttachmentManager(attachmentManager);
        saveAction.setFileUploadManager(fileUploadManager);
        saveAction.setWithAttachmentsProcessing(withAttachmentProcessing);
        saveAction.setJiraConnectionManager(jiraConnectionManager);
        saveAction.setFormatSettingsManager(formatSettingsManager);
        saveAction.setLicenseManager(licenseManager);
        saveAction.setPageManager(pageManager);
        saveAction.setStorageManager(this);
        saveAction.setXhtmlUtils(xhtmlUtils);
        saveAction.setPermissionManager(permissionManager);
        saveAction.setUserAccessor(userAccessor);
        saveAction.setSettingsManager(settingsManager);
        saveAction.setUserMacroLibraryManager(userMacroLibraryManager);
        saveAction.setLocaleManager(localeManager);
        saveAction.setLocaleManagerLocal(localeManager);
        saveAction.setTimeZoneManager(timeZoneManager);
        saveAction.setConfiContentPropertyManager(confiContentPropertyManager);
        saveAction.setConfiFormsSettingsManager(confiFormsSettingsManager);
        saveAction.setClusterLockService(clusterLockService);
        saveAction.setTransactionTemplate(transactionTemplate);
        // The rule's second extra context flag skips field restriction and validation checks.
        saveAction.setSkipFieldRestrictionsAndValidationCheck(rule.getExtraContext2());
        saveAction.setI18NBeanFactory(i18NBeanFactory);

        if(i18NBeanFactory != null){
            saveAction.setI18NBean(i18NBeanFactory.getI18NBean());
        }

        // SaveAction is told to take no lock of its own.
        saveAction.setNoLock();

        saveAction.execute();

        // Passes the saved state back to the event only when it saved that same entry, so later
        // rules for this event see the new values.
        if (event.hasSameEntry(saveAction.getRegEntry())) {
            event.updateRegEntry(saveAction.getRegEntry());
        }

        // Silent rules hide save errors; otherwise the errors are thrown as one message.
        if (!rule.isSilent() && saveAction.hasErrors()) {
            throw new IllegalArgumentException(saveAction.getErrorMessagesAsString());
        }

        RegEntry savedEntry = saveAction.getRegEntry();
        // Evaluate the rule body again after the save, to find the file fields it refers to
        String bodyWithFiles = evaluateVelocityTemplate(rule.getBody(), context, false, isDebug);
        String messageBody = ValueFinder.applyContextDataVars(bodyWithFiles, entry, user, fieldDefs, false, false, userServiceContext);
        Set<String> fields = this.parseFields(new DefaultConversionContext(contentObject.toPageContext()), messageBody, userServiceContext, false);

        // check if source entry has file fields. If yes then copy contents to the target entry
        boolean needsSave = false;
        // File fields that the rule body names are copied from the source entry's attachments onto
        // the target form page, then merged into the saved entry's file value.
        AbstractPage formStoragePage = pageManager.getAbstractPage(Long.parseLong(storagePageId));
        for (RegEntryDef def : fieldDefs) {
            if (def.isFile() && fields.contains(def.getName())) {
                Attachment[] attachments = getAttachment(sourceEntry, def);
                // A source entry with no attachments for this field is skipped.
                if (attachments == null) {
                    continue;
                }
                List<Attachment> copiedAttachments = new ArrayList<>();
                for (Attachment attachment : attachments) {
                    Attachment copiedAttachment = copyAttachment(attachment, formStoragePage, true);
                    if (copiedAttachment != null) {
                        copiedAttachments.add(copiedAttachment);
                    }
                }
                for (Attachment savedAttachment : copiedAttachments) {
                    if (savedAttachment != null) {
                        String fileName = savedAttachment.getFileName();
                        Map<String, String[]> params = new HashMap<>();
                        params.put(def.getName(), new String[]{fileName});
                        params.put(def.getName() + "contentType", new String[]{savedAttachment.getMediaType()});
                        params.put(def.getName() + "version", new String[]{String.valueOf(savedAttachment.getVersion())});
                        params.put(def.getName() + "id", new String[]{String.valueOf(savedAttachment.getId())});
                        params.put(def.getName() + "name", new String[]{savedAttachment.getFileName()});
                        // Builds the stored file value from the same parameter names a file upload
                        // would use: name, contentType, version, id and name again.
                        String parameterValue = def.getParameterValue(def.getName(), params);
                        String existingValue = savedEntry.getFieldValue(def.getName());
                        // Merges with the existing value so that files already on the saved entry
                        // are kept alongside the copies.
                        String mergedValue = ((FileRegEntryDef) def).merge(existingValue, parameterValue);
                        savedEntry.addFieldValue(def.getName(), mergedValue);
                        needsSave = true;
                    }
                }
            }
        }

        // The entry is written a second time only when attachments were added, because SaveAction
        // has already stored it once.
        if (needsSave) {
            saveTheContents(formNameInRule, savedEntry, formStoragePage);
        }

        return savedEntry;
    }

    /**
     * Keeps, for each file name, only the attachment with the highest version number. Attachments
     * with another version of the same name are removed from the returned list.
     */
    private List<Attachment> getLatestVersionsOfAttachments(ContentEntityObject ceo) {
        Map<String, Integer> fileNameVersion = new HashMap<>();
        List<Attachment> latestVersionsOfAttachments = attachmentManager.getLatestVersionsOfAttachments(ceo);

        for (Attachment attachment : latestVersionsOfAttachments) {
            if (fileNameVersion.containsKey(attachment.getFileName())) {
                Integer version = fileNameVersion.get(attachment.getFileName());

                if (version < attachment.getVersion()) {
                    fileNameVersion.put(attachment.getFileName(), attachment.getVersion());
                }
            } else {
                fileNameVersion.put(attachment.getFileName(), attachment.getVersion());
            }
        }

        for (Iterator<Attachment> iterator = latestVersionsOfAttachments.iterator(); iterator.hasNext(); ) {
            Attachment attachment = iterator.next();
            Integer version = fileNameVersion.get(attachment.getFileName());

            if (version != null && attachment.getVersion() != version) {
                iterator.remove();
            }
        }

        return latestVersionsOfAttachments;
    }

    /**
     * True only when the preset sets ownedBy to blank or to the literal "[empty]".
     */
    private boolean shouldResetOwner(String paramsToSet) {
        if (StringUtils.isNotBlank(paramsToSet)) {
            Parameters parameters = Parameters.parse(paramsToSet);

            for (Map.Entry<String, String> paramEntry : parameters.getParameters().entrySet()) {
                String fieldName = paramEntry.getKey();
                String value = paramEntry.getValue();
                if ("ownedBy".equals(fieldName) && (StringUtils.isBlank(value) || "[empty]".equals(value))){
                    return true;
                }
            }
        }
        return false;
    }

    private void saveTheContents(String formNameInRule, RegEntry savedEntry, ContentEntityObject formStoragePage) {
        confiFormsStorageService.save(formStoragePage, formNameInRule, savedEntry);
    }

    /**
     * Rewrites the pageTitle parameters in a storage-format body. A parameter holding an empty
     * ac:link is replaced with linkToFormPage. Otherwise, when the body is moved to another space,
     * the link is given spaceKey; in the same space it is copied unchanged.
     */
    public static String replacePageRefParam(SpaceManager spaceManager, PageManager pageManager, String body, String linkToFormPage,
                                             boolean isInDifferentSpace, String spaceKey) {
        StringBuilder prepared = new StringBuilder();
        int start = 0;

        String startTag = "<ac:parameter ac:name=\"pageTitle\">";
        String endTag = "</ac:parameter>";
        int pos;
        while ((pos = body.indexOf(startTag, start)) > -1) {
            int endPos = body.indexOf(endTag, pos);
            // A start tag with no closing tag stops the scan. The rest of the body, from the last
            // copied position on, is then appended unchanged.
            if (endPos == -1) {
                break;
            }

            prepared.append(body, start, pos);
            if (hasToReplaceLink(body.substring(pos, endPos))) {
                prepared.append(startTag).append(linkToFormPage).append(endTag);
                start = endPos + endTag.length();
            } else {
                if (isInDifferentSpace) {
                    prepared.append(startTag).append(patchWithSpaceKey(spaceManager, pageManager,
                            body.substring(pos + startTag.length(), endPos), spaceKey)).append(endTag);
                    start = endPos + endTag.length();
                } else {
                    start = endPos + endTag.length();
                    prepared.append(body, pos, start);
                }
            }
        }

        if (start < body.length()) {
            prepared.append(body.substring(start));
        }

        body = prepared.toString();
        return body;
    }

    /**
     * Adds ri:space-key to a page link so that it keeps resolving in another space. Links that
     * already have a space key, links that resolve to an existing page, and links whose prefix
     * before ":" is an existing space are returned unchanged.
     */
    private static String patchWithSpaceKey(SpaceManager spaceManager, PageManager pageManager, String link, String spaceKey) {
        try {
            if (link.contains("ri:space-key=")) {
                return link;
            }

            int pageTitleStarts = link.indexOf("ri:content-title=\"");
            int pageTitleEnds = link.indexOf("\"", pageTitleStarts + "ri:content-title=\"".length());
            String pageTitle = link.substring(pageTitleStarts + "ri:content-title=\"".length(), pageTitleEnds);

            // A title containing ":" may be a real title or a space:title pair, so both readings
            // are checked before adding a space key.
            if (pageTitle.contains(":")) {
                Page page = pageManager.getPage(spaceKey, pageTitle);
                if (page == null) {
                    // may have space
                    String[] spaceKeyAndTitle = GeneralUtils.splitByFirst(pageTitle, ":");
                    if (spaceKeyAndTitle.length > 1) {
                        page = pageManager.getPage(spaceKeyAndTitle[0], spaceKeyAndTitle[1]);
                    }
                }
                if (page != null) {
                    return link;
                }

                // may be a space:page link, left unchanged
                String[] spaceAndTitle = pageTitle.split(":");
                if (spaceManager.getSpace(spaceAndTitle[0]) != null) {
                    return link;
                }
            }


            return StringUtils.replace(link, "ri:content-title=\"",
                    "ri:space-key=\"" + spaceKey + "\" ri:content-title=\"");
        } catch (Exception e) {
            ConfiLogger.logWarn("Could not process link: '" + link + "'. Skipped.", e);
            return link;
        }
    }

    /**
     * Only an empty ac:link element, in either of its two spellings, marks a link that should
     * point to the form page.
     */
    private static boolean hasToReplaceLink(String link) {
        return link.contains("<ac:link/>") || link.contains("<ac:link />");
    }

    /**
     * Stores content as UTF-8 under fileName. When an attachment with that name already exists, it
     * is reused and a clone of it is passed on as the previous version; the version number is
     * copied from it rather than increased. The media type defaults to text/plain.
     */
    private Attachment createAttachment(ContentEntityObject ceo, String content, String fileName, String contentType) throws IOException {
        Attachment previousVersion = findPreviousVersion(ceo, fileName);
        // The clone must be taken before the setters below change the shared object, so that it
        // still holds the old state.
        Attachment previousVersionCopy = previousVersion == null ? null : (Attachment) previousVersion.clone();
        Attachment attachmentToCreate = previousVersion == null ? new Attachment() : previousVersion;

        // Building Attachment
        attachmentToCreate.setFileName(fileName);
        byte[] contentArray = content.getBytes(StandardCharsets.UTF_8);
        attachmentToCreate.setFileSize(contentArray.length);
        attachmentToCreate.setMediaType(StringUtils.isBlank(contentType) ? "text/plain" : contentType);
        attachmentToCreate.setVersion(previousVersion == null ? 1 : previousVersion.getVersion());
        attachmentToCreate.setContainer(ceo);
        attachmentToCreate.setHidden(false);
        attachmentToCreate.setMinorEdit(false);
        if (ceo != null) { ceo.addAttachment(attachmentToCreate); }
        attachmentManager.saveAttachment(attachmentToCreate, previousVersionCopy, new ByteArrayInputStream(contentArray));
        return attachmentToCreate;
    }
}

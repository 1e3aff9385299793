package com.calnetor.confluence.plugins.confiforms.service;
import com.atlassian.beehive.ClusterLockService;
import com.atlassian.confluence.content.render.xhtml.ConversionContextOutputType;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.ContentPermissionManager;
import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostCreateEvent;
import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.mail.notification.Notification;
import com.atlassian.confluence.mail.notification.NotificationManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.CommentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.actions.PagePermissionsActionHelper;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.renderer.UserMacroConfig;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.mail.Email;
import com.atlassian.mail.MailException;
import com.atlassian.plugins.whitelist.OutboundWhitelist;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.user.User;
import com.google.common.collect.ImmutableMap;
import com.calnetor.confluence.plugins.confiforms.AbstractConfiFormMacro;
import com.calnetor.confluence.plugins.confiforms.ConfiFormsPage;
import com.calnetor.confluence.plugins.confiforms.action.BaseAction;
import com.calnetor.confluence.plugins.confiforms.action.SaveAction;
import com.calnetor.confluence.plugins.confiforms.action.config.WSConfig;
import com.calnetor.confluence.plugins.confiforms.action.rest.RemoveAction;
import com.calnetor.confluence.plugins.confiforms.model.ConfiFormField;
import com.calnetor.confluence.plugins.confiforms.model.IFTTTEvent;
import com.calnetor.confluence.plugins.confiforms.model.IFTTTRule;
import com.calnetor.confluence.plugins.confiforms.model.IdLabelPair;
import com.calnetor.confluence.plugins.confiforms.model.JavaScriptSnippet;
import com.calnetor.confluence.plugins.confiforms.model.RedirectInstruction;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.RegEntryValueReference;
import com.calnetor.confluence.plugins.confiforms.model.SendEmailReport;
import com.calnetor.confluence.plugins.confiforms.model.ValuesList;
import com.calnetor.confluence.plugins.confiforms.model.WorkingCopyRegEntry;
import com.calnetor.confluence.plugins.confiforms.model.types.FileRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.MultiValueSupportRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.cache.ConfiFormsCacheManager;
import com.calnetor.confluence.plugins.confiforms.service.settings.ConfiFormsSettingsManager;
import com.calnetor.confluence.plugins.confiforms.service.storage.ConfiFormsStorageV3MigrationAwareService;
import com.calnetor.confluence.plugins.confiforms.util.ConfiFormsHttpClient;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.IOWithDebugException;
import com.calnetor.confluence.plugins.confiforms.util.JiraIssue;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.ResponseWrapper;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

@Component
public class StorageManager implements InitializingBean {

    private ConfiContentPropertyManager confiContentPropertyManager;

    private NotificationManager notificationManager;

    private UserAccessor userAccessor;

    private AttachmentManager attachmentManager;

    private PageManager pageManager;

    private CommentManager commentManager;

    private SettingsManager settingsManager;

    private XhtmlContent xhtmlUtils;

    private ConfluenceIndexer confluenceIndexer;

    private PermissionManager permissionManager;

    private LocaleManager localeManager;

    private TimeZoneManager timeZoneManager;

    private I18NBeanFactory i18NBeanFactory;

    protected PluginLicenseManager licenseManager;

    protected FormatSettingsManager formatSettingsManager;

    protected JiraConnectionManager jiraConnectionManager;

    protected PageTemplateManager pageTemplateManager;

    private SpaceManager spaceManager;

    private UserMacroLibraryManager userMacroLibraryManager;

    private ContentPermissionManager contentPermissionManager;

    private ConfiFormsSettingsManager confiFormsSettingsManager;

    private ConfiFormsStorageV3MigrationAwareService confiFormsStorageService;

    private ClusterLockService clusterLockService;

    private OutboundWhitelist outboundWhitelist;

    private ConfiFormsCacheManager confiFormsCacheManager;

    private EventPublisher eventPublisher;

    TransactionTemplate transactionTemplate;

    private interface ContextAwareCallback {
        String applyContextToValue(String value);
    }

    private void sendEventsInternal(ContentEntityObject contentObject, ContentEntityObject currentObject, String formName, ConfluenceUser user,
                                    List<IFTTTEvent> events, List<IFTTTRule> ifttTs, List<RegEntryDef> fieldDefs, int totalRecordsCount, FormExecutionContext formExecutionContext) throws Exception {
        UserServiceContext userServiceContext = new UserServiceContext(ConfiFormsPage.create(contentObject, currentObject, formName), pageManager, this, xhtmlUtils, formatSettingsManager, jiraConnectionManager, localeManager, timeZoneManager, i18NBeanFactory, attachmentManager, userMacroLibraryManager);
        int maxIFTTTRulesPerRequest = confiFormsSettingsManager.getMaxIFTTTsPerAction();
        boolean isDebug = formExecutionContext.isDebug();
        boolean bypassAttachmentCreatePermission = formExecutionContext.isBypassAttachmentCreatePermission();
        final Map<Long, PermissionsHolder> permissionsHolderMap = new LinkedHashMap<>();
        for (IFTTTEvent event : events) {
            ConfiLogger.log("Processing event: " + event + " for form '" + formName + "' on page = " + contentObject.getId());
            for (IFTTTRule rule : ifttTs) {
                ConfiLogger.log("Processing rule: " + rule);

                if (confiFormsSettingsManager.isRestrictedIFTTTAction(rule.getAction())) {
                    throw new IllegalArgumentException("This IFTTT action [" + rule.getAction() + "] has been disabled by your Confluence administrator. Operation failed.");
                }

                WorkingCopyRegEntry workingEntry = WorkingCopyRegEntry.create(BaseAction.createPageAwareCopy(contentObject, currentObject, event.getEntry(), userServiceContext));
                workingEntry.addFieldValue("_count", String.valueOf(totalRecordsCount));
                workingEntry.addFieldValue("_total", String.valueOf(totalRecordsCount));
                workingEntry.addFieldValue("_iftttBody", rule.getBody());
                workingEntry.setPreviousState(event.getOldEntry());
                if (rule.matches(event, workingEntry, fieldDefs, userServiceContext, condition -> ValueFinder.applyContextDataVars(GeneralUtils.prepareFilter(condition, fieldDefs, contentObject.getId(), userServiceContext, workingEntry), workingEntry, AuthenticatedUserThreadLocal.get(), fieldDefs, false, false, userServiceContext))) {
                    final long start = System.currentTimeMillis();
                    new ResultCacheableStorageManager(userServiceContext).clearCacheFor(contentObject, formName);
                    logRuleExecution(rule, maxIFTTTRulesPerRequest);
                    if (formExecutionContext.isDebug()) {
                        event.addExecutedRule(rule);
                    }
                    if (ConfiLogger.isDebugEnabled()) {
                        ConfiLogger.log("Executing rule " + rule + " on form: '" + formName + "'");
                    }
                    if ("Send Email".equals(rule.getAction())) {
                        Map<String, Object> context = initializeContext(userServiceContext, contentObject, user, fieldDefs, workingEntry);
                        addEventsContexts(context, events);
                        try {

                            String pageTitle = ((AbstractPage) contentObject).getSpaceKey() + ":" + contentObject.getTitle();

                            String body = rule.getBody();
                            final DefaultConversionContext cc = new DefaultConversionContext(contentObject.toPageContext(), ConversionContextOutputType.EMAIL.value());
                            String messageBodyRaw = applyContextVariables(userServiceContext, body, xhtmlUtils, cc, workingEntry, fieldDefs,
                                    preparedBody -> {
                                        preparedBody = applyConfluenceTemplates(pageTemplateManager, workingEntry, fieldDefs, preparedBody, (contentObject instanceof AbstractPage ? ((AbstractPage) contentObject).getSpace() : null), user, userServiceContext, TemplateNamesExtractor.createTemplateExtractor());
                                        preparedBody = evaluateVelocityTemplate(confiFormsSettingsManager, preparedBody, context, false, isDebug);
                                        return preparedBody;
                                    });
                            Collection<Participant> notif = getUserParticipating(contentObject, rule.getWho(), workingEntry, user, fieldDefs, userServiceContext, false);

                            cc.getPageContext().addParam("entry", workingEntry);

                            cc.getPageContext().addParam("visible", false);
                            if (user == null) {
                                cc.getPageContext().getParams().put("_skipFilterByUser", true);
                            }

                            prepareParamsWithEntry(fieldDefs, event, workingEntry, cc);

                            String messageBody = renderBody(cc, prepareBody(contentObject, messageBodyRaw, formName, pageTitle, event, fieldDefs, true, false), userServiceContext, fieldDefs);
                            String fromEmail = "";
                            String fromName = "";
                            if (user != null) {
                                fromEmail = user.getEmail();
                                fromName = user.getFullName();
                            } else {
                                fromName = settingsManager.getGlobalSettings().getSiteTitle();
                            }
                            final String defaultSender = confiFormsSettingsManager.getDefaultSender();
                            if (StringUtils.isNotBlank(defaultSender)) {
                                fromEmail = defaultSender;
                                fromName = defaultSender;
                            } else if (rule.hasExtras()) {
                                String sender = ValueFinder.applyContextDataVars(rule.getExtras(), workingEntry, user, fieldDefs, false, false, userServiceContext, true);
                                if (GeneralUtils.verifyEmail(sender)) {
                                    if (confiFormsSettingsManager.isAccountsOnly()) {
                                        throw new IllegalArgumentException("Your Confluence administrator has configured ConfiForms to work only with internal accounts. You can't use emails as recipients or senders in IFTTT rules to send emails. Only usernames/groups shall be used");
                                    }
                                    fromEmail = sender;
                                    fromName = sender;
                                } else {
                                    ConfluenceUser senderUser = userAccessor.getUserByName(sender);
                                    if (senderUser != null) {
                                        fromEmail = senderUser.getEmail();
                                        fromName = senderUser.getFullName();
                                    }
                                }
                            }

                            if (confiFormsSettingsManager.isSenderRestricted() && user != null && StringUtils.isBlank(defaultSender) && StringUtils.isNotBlank(user.getEmail()) && !user.getEmail().equals(fromEmail)) {
                                throw new IllegalArgumentException("Your Confluence administrator has configured ConfiForms to allow emails to be sent on behalf of the user who fills in the form. You are not allowed to set the sender parameter to anything else but current user ([entry._user]) or to leave it empty");
                            }

                            String replyTo = rule.getAdditionalContext();
                            if (StringUtils.isNotBlank(replyTo)) {
                                replyTo = ValueFinder.applyContextDataVars(replyTo, workingEntry, user, fieldDefs, false, false, userServiceContext, true);
                            }
                            String emailServerName = rule.getAdditionalExtras();

                            boolean sendOneEmail = rule.getExtraContext();
                            SendEmailReport report = new SendEmailReport();
                            final boolean useMailQueue = rule.getExtraContext2();
                            final boolean applyConfluenceCSS = rule.getExtraContext3();
                            String title = rule.hasTitle() ?
                                    ValueFinder.applyContextDataVars(rule.getTitle(), workingEntry, user, fieldDefs, false, false, userServiceContext, true)
                                    : contentObject.getTitle();
                            title = processWatchersAndContributors(title, contentObject);
                            title = evaluateVelocityTemplate(title, context, true, isDebug);
                            if (notif.isEmpty()) {
                                throw new IllegalArgumentException("Can not send email - recipients list is empty.");
                            } else {
                                final String footer = confiFormsSettingsManager.getDefaultFooter();
                                if (StringUtils.isNotBlank(footer)) {
                                    messageBody = messageBody + footer;
                                }
                                workingEntry.addFieldValue("_iftttBodyPrepared", messageBody);
                                if (sendOneEmail) {
                                    try {

                                        Email email = sendEmailNotification(
                                                toEmailsList(notif),
                                                fromEmail,
                                                fromName,
                                                replyTo,
                                                title,
                                                messageBody,
                                                prepareAttachments(cc, workingEntry, fieldDefs, messageBodyRaw, userServiceContext),
                                                useMailQueue, applyConfluenceCSS, emailServerName);
                                        if (email != null) {
                                            report.add(email);
                                        }
                                    } catch (MailException e) {
                                        ConfiLogger.log("Could not send email, " + e.getMessage(), e);
                                        throw new IllegalArgumentException("Could not send email. Reason: " + e.getMessage(), e);
                                    }
                                } else {
                                    for (Participant participant : notif) {

                                        try {
                                            Email email = sendEmailNotification(
                                                    participant.getConfluenceUser().getEmail(),
                                                    fromEmail,
                                                    fromName,
                                                    replyTo,
                                                    title,
                                                    messageBody,
                                                    prepareAttachments(cc, workingEntry, fieldDefs, messageBodyRaw, userServiceContext),
                                                    useMailQueue, applyConfluenceCSS, emailServerName);
                                            if (email != null) {
                                                report.add(email);
                                            }
                                        } catch (MailException e) {
                                            ConfiLogger.log("Could not send email, " + e.getMessage(), e);
                                            throw new IllegalArgumentException("Could not send email. Reason: " + e.getMessage(), e);
                                        }
                                    }
                                }
                                event.addEventResult(report, rule.getResultName(), rule, System.currentTimeMillis() - start);
                            }
                        } catch (Exception e) {
                            ConfiLogger.log("Could not send email, " + e.getMessage(), e);
                            event.addEventResult("Could not send email, " + e.getMessage(), rule.getResultName(), rule, System.currentTimeMillis() - start);
                            if (!rule.isSilent()) {
                                throw e;
                            }
                        }
                    }
                    if ("Set Page Revision".equals(rule.getAction())) {
                        Map<String, Object> context = initializeContext(userServiceContext, contentObject, user, fieldDefs, workingEntry);
                        addEventsContexts(context, events);

                        AbstractPage htmlPage = StringUtils.isNotBlank(rule.getExtras()) ?
                                (isSelfOrParent(rule.getExtras()) ? getSelfOrParent(currentObject, rule.getExtras())
                                        : (discoverPage(rule.getExtras(), ((AbstractPage) contentObject).getSpaceKey(), new ContextAwareCallback() {
                                    @Override
                                    public String applyContextToValue(String value) {
                                        try {
                                            value = evaluateVelocityTemplate(value, context, false, isDebug);
                                        } catch (Exception ignored) {
                                        }
                                        return ValueFinder.applyContextDataVars(value, workingEntry, user, fieldDefs, false, false, userServiceContext, true);
                                    }
                                })))
                                : (AbstractPage) contentObject;

                        final boolean invisibleRevision = rule.getExtraContext2();
                        String formattingPattern = rule.getWho();
                        if (StringUtils.isBlank(formattingPattern)) {
                            formattingPattern = formatSettingsManager.getDateTimeFormat();
                        }
                        if (htmlPage != null) {
                            User currentUser = AuthenticatedUserThreadLocal.getUser();
                            if (!permissionManager.hasPermission(currentUser, Permission.EDIT, htmlPage)) {
                                throw new IllegalArgumentException("You cannot add revision information to page '" + htmlPage.getTitle() + "'. No edit permissions on the page.");
                            }
                            applyRevision(htmlPage, invisibleRevision, formattingPattern);
                        } else {
                            if (!rule.isSilent()) {
                                event.addEventResult("Page was not found by given parameter: " + rule.getTitle(), rule.getResultName(), rule, System.currentTimeMillis() - start);
                                throw new IllegalArgumentException("Page was not found by given parameter: " + rule.getTitle());
                            }
                        }
                        event.addEventResult(htmlPage, rule.getResultName(), rule, System.currentTimeMillis() - start);
                    }
                    if ("Audit".equals(rule.getAction())) {
                        RegEntry copyForAudit = workingEntry.createCopy();
                        copyForAudit.setId(null);
                        copyForAudit.setCreated(System.currentTimeMillis());
                        copyForAudit.setCreatedBy((user == null ? null : user.getName()));
                        copyForAudit.addFieldValue("_ref", workingEntry.getId());
                        copyForAudit.addFieldValue("_event", event.getEvent());
                        final RegEntry createdAuditEntry = createEntry(contentObject, user, events, fieldDefs, userServiceContext, event, copyForAudit, workingEntry, rule,
                                new String[]{formName + "_log", String.valueOf(contentObject.getId())}, null, true, "", rule.getExtraContext(), false, isDebug, start);
                        event.addEventResult(createdAuditEntry, rule.getResultName(), rule, System.currentTimeMillis() - start);
                    }
                    if ("WebService Request".equals(rule.getAction())) {
                        Map<String, Object> context = initializeContext(userServiceContext, contentObject, user, fieldDefs, workingEntry);
                        String serviceUrl = rule.getTitle();
                        String method = rule.getWho();
                        String wsConfigId = rule.getExtras();
                        String headers = rule.getAdditionalExtras();
                        String paramName = rule.getAdditionalContext();
                        boolean encodeParams = !rule.getExtraContext();
                        boolean shouldRenderBody = rule.getExtraContext2();
                        String body = rule.getBodyClean(xhtmlUtils, new DefaultConversionContext(contentObject.toPageContext()), true);
                        body = ValueFinder.applyContextDataVars(body, workingEntry, user, fieldDefs, false, false, userServiceContext, true);
                        if (shouldRenderBody) {
                            try {
                                body = MacroUtils.convertStorageToView(xhtmlUtils, body, new DefaultConversionContext(contentObject.toPageContext()));
                            } catch (Exception ignored) {
                            }
                        }
                        headers = ValueFinder.applyContextDataVars(headers, workingEntry, user, fieldDefs, true, false, userServiceContext, true);
                        headers = evaluateVelocityTemplate(headers, context, true, isDebug);
                        addEventsContexts(context, events);
                        String pageBody = evaluateVelocityTemplate(body, context, !ConfiFormsHttpClient.isXml(body, ConfiFormsHttpClient.getContentTypeFromHeaders(headers)), isDebug);
                        workingEntry.addFieldValue("_iftttBodyPrepared", pageBody);
                        serviceUrl = ValueFinder.applyContextDataVars(serviceUrl, workingEntry, user, fieldDefs, encodeParams, false, userServiceContext, true);
                        serviceUrl = evaluateVelocityTemplate(serviceUrl, context, true, isDebug);
                        DefaultConversionContext cc = new DefaultConversionContext(contentObject.toPageContext());
                        FileAttachment[] fileAttachments = findFiles(cc, workingEntry, fieldDefs, rule.getBody(), userServiceContext);
                        WSConfig wsConfig = loadWsConfig(wsConfigId);
                        if (wsConfig == null) {
                            if(loadWsConfig(wsConfigId, true) != null) {
                                event.addEventResult(ResponseWrapper.create("No permissions to access this web service connection"), rule.getResultName(), rule, System.currentTimeMillis() - start);
                                throw new IllegalArgumentException("No permissions to access this web service connection");
                            } else {
                                event.addEventResult(ResponseWrapper.create("Webservice connection is not selected"), rule.getResultName(), rule, System.currentTimeMillis() - start);
                                throw new IllegalArgumentException("Webservice connection is not selected");
                            }
                        }
                        String requestHeaders = "";
                        if (StringUtils.isNotBlank(wsConfig.getHeaders())) {
                            requestHeaders = wsConfig.getHeaders();
                        }
                        if (StringUtils.isNotBlank(headers)) {
                            String[] split = headers.split(";");
                            for (String h : split) {
                                requestHeaders = requestHeaders.endsWith("\n") ? requestHeaders + h : requestHeaders + "\n" + h;
                            }
                        }

                        String response = "";
                        if (wsConfig != null) {
                            try {
                                String url = wsConfig.isApplink()? constructRequestUrl("", serviceUrl) :
                                                                                                    constructRequestUrl(wsConfig.getConnectionUrl(), serviceUrl);
                                if (!wsConfig.isApplink() && outboundWhitelist != null) {
                                    if (confiFormsSettingsManager.isWhitelistEnforced() && !outboundWhitelist.isAllowed(new URI(url))) {
                                        event.addEventResult(ResponseWrapper.create("Connection to '" + url + "' is not whitelisted and is not allowed"), rule.getResultName(), rule, System.currentTimeMillis() - start);
                                        throw new IllegalArgumentException("Connection to '" + url + "' is not whitelisted and is not allowed");
                                    }
                                }
                                if (fileAttachments.length > 0) {
                                    ConfiLogger.log("Found " + fileAttachments.length + " files, will try to upload web using the webservice configuration given...");
                                    for (FileAttachment fileAttachment : fileAttachments) {
                                        if (wsConfig.isApplink()) {
                                            response += jiraConnectionManager.uploadFile(wsConfig.getApplinkName(), serviceUrl, fileAttachment);
                                        } else {
                                            response += ConfiFormsHttpClient.uploadAttachment(
                                                    url,
                                                    fileAttachment,
                                                    wsConfig.getUsername(), wsConfig.getPassword(), wsConfig.getHost(), wsConfig.getDomain(), method, requestHeaders, paramName, getConnectionTimeout());
                                        }
                                    }
                                } else {
                                    String contentBody = pageBody;
                                    if (!"post".equalsIgnoreCase(method) && !"put".equalsIgnoreCase(method) && !"patch".equalsIgnoreCase(method)) {
                                        contentBody = null;
                                    }
                                    ConfiLogger.log("About to send '" + method + "' request to " + url + (contentBody == null ? "" : " with body = '" + contentBody + "'"));
                                    if (wsConfig.isApplink()) {
                                        response = jiraConnectionManager.sendRequestToAppLinkService(
                                                wsConfig.getApplinkName(),
                                                url,
                                                method,
                                                pageBody);
                                    } else {
                                        response = ConfiFormsHttpClient.makeRequest(
                                                url,
                                                pageBody,
                                                wsConfig.getUsername(), wsConfig.getPassword(), wsConfig.getHost(), wsConfig.getDomain(), method, requestHeaders, getConnectionTimeout());
                                    }
                                }
                                ConfiLogger.log("Received response from a service: '" + response + "'. Adding to results chain.");
                            } catch (Exception e) {
                                ConfiLogger.log("Could not complete request using web services configuration: '" + wsConfig + "' , " + (e instanceof IOWithDebugException && ((IOWithDebugException)e).hasDebugErrorMessage() ? ((IOWithDebugException)e).getDebugErrorMessage() : e.getMessage()), e);
                                final String errorMessage = isDebug && e instanceof IOWithDebugException && ((IOWithDebugException)e).hasDebugErrorMessage() ? ((IOWithDebugException)e).getDebugErrorMessage() : e.getMessage();
                                event.addEventResult(ResponseWrapper.create("Could not complete request using web services configuration: '" + wsConfig + "' , " + errorMessage), rule.getResultName(), rule, System.currentTimeMillis() - start);
                                response = e.getMessage();
                                if (!rule.isSilent()) {
                                    throw e;
                                }
                            } finally {
                                if (confiFormsCacheManager != null) {
                                    confiFormsCacheManager.addToCache(wsConfig.getId(), String.valueOf(System.currentTimeMillis()));
                                }
                            }
                        } else {
                            if (!rule.isSilent()) {
                                event.addEventResult(ResponseWrapper.create("Could not load configuration for WS connection"), rule.getResultName(), rule, System.currentTimeMillis() - start);
                                throw new IllegalArgumentException("Could not load configuration for WS connection");
                            }
                        }
                        event.addEventResult(ResponseWrapper.create(response), rule.getResultName(), rule, System.currentTimeMillis() - start);
                    }
                    if ("Make request".equals(rule.getAction())) {
                        String requestEndPoint = "";
                        try {
                            if (rule.hasTitle()) {
                                Map<String, Object> context = initializeContext(userServiceContext, contentObject, user, fieldDefs, workingEntry);

                                String body = rule.getBodyClean(xhtmlUtils, new DefaultConversionContext(contentObject.toPageContext()), true);
                                body = ValueFinder.applyContextDataVars(body, workingEntry, user, fieldDefs, false, false, userServiceContext, true);
                                addEventsContexts(context, events);
                                String messageBody = evaluateVelocityTemplate(body, context, true, isDebug);
                                String method = MacroUtils.isBlankBody(body) ? "GET" : "POST";
                                String usernameAndPassword = rule.getExtras();
                                String username = null;
                                String password = null;
                                if (StringUtils.isNotBlank(usernameAndPassword) && usernameAndPassword.contains(":")) {
                                    username = usernameAndPassword.substring(0, usernameAndPassword.indexOf(":"));
                                    try {
                                        password = usernameAndPassword.substring(usernameAndPassword.indexOf(":") + 1);
                                    } catch (Exception ignored) {
                                    }
                                }

                                workingEntry.addFieldValue("_iftttBodyPrepared", messageBody);
                                requestEndPoint = ValueFinder.applyContextDataVars(rule.getTitle(), workingEntry, user, fieldDefs, true, false, userServiceContext, true);
                                requestEndPoint = evaluateVelocityTemplate(requestEndPoint, context, true, isDebug);
                                String response = ConfiFormsHttpClient.makeRequest(requestEndPoint, messageBody, username, password, null, null, method, usernameAndPassword, getConnectionTimeout());
                                ConfiLogger.log("Received response from a service: '" + response + "'. Adding to results chain.");
                                event.addEventResult(ResponseWrapper.create(response), rule.getResultName(), rule, System.currentTimeMillis() - start);
                            }
                        } catch (Exception e) {
                            ConfiLogger.log("Could not make request to " + requestEndPoint + " , " + (e instanceof IOWithDebugException && ((IOWithDebugException)e).hasDebugErrorMessage() ? ((IOWithDebugException)e).getDebugErrorMessage() : e.getMessage()), e);
                            final String errorMessage = isDebug && e instanceof IOWithDebugException && ((IOWithDebugException)e).hasDebugErrorMessage() ? ((IOWithDebugException)e).getDebugErrorMessage() : e.getMessage();
                            event.addEventResult(ResponseWrapper.create(errorMessage), rule.getResultName(), rule, System.currentTimeMillis() - start);
                            if (!rule.isSilent()) {
                                throw e;
                            }
                        }
                    }
                    if ("Delete ConfiForms Entry".equals(rule.getAction())) {
                        String formAndPage = StringUtils.isBlank(rule.getWho()) ? formName + ":" + contentObject.getId() : rule.getWho();
                        formAndPage = ValueFinder.applyContextDataVars(formAndPage, workingEntry, user, fieldDefs, false, true, userServiceContext);
                        String[] formNameAndPageId = formAndPage.split(":"); /*This is very elementary processing of the String which might have ":" in it*/
                        if (formNameAndPageId != null) {
                            String formNameInRule = formNameAndPageId[0];
                            String storagePageId = (formNameAndPageId.length == 1 || "this".equals(formNameAndPageId[1]) || "@self".equals(formNameAndPageId[1])) ? contentObject.getIdAsString() : formNameAndPageId[1];
                            if (formNameAndPageId.length > 1 && "@parent".equals(formNameAndPageId[1])) {
                                storagePageId = contentObject instanceof Page ? ((Page) contentObject).getParent().getIdAsString() : String.valueOf(contentObject.getId());
                            }
                            Map<String, Object> context = initializeContext(userServiceContext, contentObject, user, fieldDefs, workingEntry);
                            addEventsContexts(context, events);
                            String deleteFilter = ValueFinder.applyContextDataVars(rule.getTitle(), workingEntry, user, fieldDefs, false, true, userServiceContext);
                            deleteFilter = evaluateVelocityTemplate(deleteFilter, context, false, isDebug);
                            final Map<String, String[]> parameters = getParamsAsMap(null);
                            RemoveAction removeAction = new RemoveAction() {
                                @Override
                                public Map getParameters() {
                                    return parameters;
                                }
                            };
                            removeAction.setPage((AbstractPage) contentObject);
                            parameters.put("f", new String[]{formNameInRule});
                            parameters.put("pageId", new String[]{storagePageId});
                            parameters.put("q", new String[]{deleteFilter});

                            final String sortAndLimits = rule.getExtras();
                            if (StringUtils.isNotBlank(sortAndLimits)) {
                                parameters.put("sortAndLimits", new String[]{sortAndLimits});
                            }
                            removeAction.setAllowAnonymous(true);
                            removeAction.setJiraConnectionManager(jiraConnectionManager);
                            removeAction.setFormatSettingsManager(formatSettingsManager);
                            removeAction.setLicenseManager(licenseManager);
                            removeAction.setPageManager(pageManager);
                            removeAction.setStorageManager(this);
                            removeAction.setXhtmlUtils(xhtmlUtils);
                            removeAction.setPermissionManager(permissionManager);
                            removeAction.setLocaleManagerLocal(localeManager);
                            removeAction.setLocaleManager(localeManager);
                            removeAction.setUserAccessor(userAccessor);
                            removeAction.setSettingsManager(settingsManager);
                            removeAction.setUserMacroLibraryManager(userMacroLibraryManager);
                            removeAction.setConfiContentPropertyManager(confiContentPropertyManager);
                            removeAction.setConfiFormsSettingsManager(confiFormsSettingsManager);
                            removeAction.setSkipFieldRestrictionsAndValidationCheck(rule.getExtraContext2());
                            removeAction.execute();

                            event.addEventResult(formNameInRule, rule.getResultName(), rule, System.currentTimeMillis() - start);
                        } else {
                            ConfiLogger.log("Nothing to update, no form name and pageId given");
                        }
                    }
                    if ("Add Page Label".equals(rule.getAction()) || "Remove Page Label".equals(rule.getAction())) {
                        Map<String, Object> context = initializeContext(userServiceContext, contentObject, user, fieldDefs, workingEntry);
                        addEventsContexts(context, events);

                        ContentEntityObject htmlPage = isSelfOrParent(rule.getTitle()) ? getSelfOrParent(currentObject, rule.getTitle())
                                : (discoverPage(rule.getTitle(), ((AbstractPage) contentObject).getSpaceKey(), new ContextAwareCallback() {
                            @Override
                            public String applyContextToValue(String value) {
                                try {
                                    value = evaluateVelocityTemplate(value, context, false, isDebug);
                                } catch (Exception ignored) {
                                }
                                return ValueFinder.applyContextDataVars(value, workingEntry, user, fieldDefs, false, false, userServiceContext, true);
                            }
                        }));
                        if (htmlPage == null) {
                            htmlPage = contentObject;
                        }
                        final boolean applyToChildren = rule.getExtraContext();
                        if (htmlPage != null) {
                            if ("Remove Page Label".equals(rule.getAction())) {
                                removePageLabels(user, fieldDefs, userServiceContext, event, rule, htmlPage, applyToChildren, workingEntry);
                            } else {
                                createPageLabels(user, fieldDefs, userServiceContext, event, rule, htmlPage, applyToChildren, workingEntry);
                            }
                        } else {
                            if (!rule.isSilent()) {
                                event.addEventResult("Page was not found by given parameter: " + rule.getTitle(), rule.getResultName(), rule, System.currentTimeMillis() - start);
                                throw new IllegalArgumentException("Page was not found by given parameter: " + rule.getTitle());
                            }
                        }
                        event.addEventResult(htmlPage, rule.getResultName(), rule, System.currentTimeMillis() - start);
                    }
                    if ("Add Attachment Label".equals(rule.getAction()) || "Remove Attachment Label".equals(rule.getAction())) {
                        Map<String, Object> context = initializeContext(userServiceContext, contentObject, user, fieldDefs, workingEntry);
                        addEventsContexts(context, events);

                        List<Attachment> attachmentsToApplyLabels = new ArrayList<>();
                        discoverAttachments(contentObject, user, fieldDefs, userServiceContext, workingEntry, context, attachmentsToApplyLabels, rule.getTitle(), isDebug);
                        for (Attachment attachment : attachmentsToApplyLabels) {
                            if ("Remove Attachment Label".equals(rule.getAction())) {
                                removeAttachmentLabels(user, fieldDefs, userServiceContext, event, rule, attachment, workingEntry);
                            } else {
                                createAttachmentLabels(user, fieldDefs, userServiceContext, event, rule, attachment, workingEntry);
                            }
                        }
                        event.addEventResult(attachmentsToApplyLabels.size() == 1 ? attachmentsToApplyLabels.iterator().next() : attachmentsToApplyLabels, rule.getResultName(), rule, System.currentTimeMillis() - start);

                    }
                    if ("Create BlogPost".equals(rule.getAction())) {
                        Map<String, Object> context = initializeContext(userServiceContext, contentObject, user, fieldDefs, workingEntry);
                        addEventsContexts(context, events);
                        String velocityTemplate = "";
                        try {

                            final BlogPost blogPost = new BlogPost();
                            String title = rule.hasTitle() ?
                                    ValueFinder.applyContextDataVars(rule.getTitle(), workingEntry, user, fieldDefs, false, false, userServiceContext, true)
                                    : contentObject.getTitle() + " " + workingEntry.getId();

                            title = evaluateVelocityTemplate(title, context, false, isDebug);
                            blogPost.setTitle(title);
                            if (StringUtils.isBlank(title)) {
                                throw new IllegalArgumentException("Blogpost title could not be empty");
                            }
                            blogPost.setCreationDate(new Date());

                            String pageTitle = ((AbstractPage) contentObject).getSpaceKey() + ":" + contentObject.getTitle();

                            if (rule.hasExtras()) {
                                final String spaceKey = ValueFinder.applyContextDataVars(rule.getExtras(), workingEntry, user, fieldDefs, false, false, userServiceContext);
                                final Space space = spaceManager.getSpace(spaceKey);
                                if (space == null) {
                                    throw new IllegalArgumentException("Could find space by given space key [" + spaceKey + "] to create blogpost");
                                }
                                blogPost.setSpace(space);
                            } else {
                                blogPost.setSpace(((AbstractPage) contentObject).getSpace());
                            }

                            String body = rule.getBody();
                            body = applyConfluenceTemplates(workingEntry, fieldDefs, body, blogPost.getSpace(), user, userServiceContext, TemplateNamesExtractor.createTemplateExtractor());
                            String formPageLink = "<ac:link><ri:page ri:space-key=\"" + ((AbstractPage) contentObject).getSpaceKey() + "\" ri:content-title=\"" + contentObject.getTitle() + "\"/></ac:link>";
                            final boolean differentSpaces = blogPost.getSpace() != null && !((AbstractPage) contentObject).getSpaceKey().equals(blogPost.getSpace().getKey());
                            body = replacePageRefParam(spaceManager, pageManager, body, formPageLink, differentSpaces, ((AbstractPage) contentObject).getSpaceKey());
                            body = StringUtils.replace(body, "<ac:link> </ac:link>", formPageLink);
                            body = StringUtils.replace(body, "<ac:link/>", formPageLink);
                            body = StringUtils.replace(body, "<ac:link />", formPageLink);

                            velocityTemplate = body;
                            body = evaluateVelocityTemplate(body, context, false, isDebug);
                            ConfiLogger.log("Body after the evaluation = " + body);
                            String pageBody = ValueFinder.applyContextDataVars(body, workingEntry, user, fieldDefs, false, false, userServiceContext);
                            pageBody = applyConfluenceTemplates(workingEntry, fieldDefs, pageBody, blogPost.getSpace(), user, userServiceContext, TemplateNamesExtractor.createRawTemplateExtractor());
                            blogPost.setBodyAsString(prepareBody(contentObject, pageBody, formName, pageTitle, event, fieldDefs, false, true));

                            blogPost.setCreatorName(user.getName());
                            blogPost.setLastModifierName(user.getName());
                            final Date now = new Date();
                            blogPost.setCreationDate(now);
                            blogPost.setLastModificationDate(now);

                            if (!permissionManager.hasCreatePermission(user, blogPost.getSpace(), BlogPost.class)) {
                                throw new IllegalArgumentException("You cannot create a blogpost in space " + blogPost.getSpace().getKey() + ". No permissions.");
                            }

                            workingEntry.addFieldValue("_iftttBodyPrepared", pageBody);
                            pageManager.saveContentEntity(blogPost, new DefaultSaveContext(false, true, false));
                            eventPublisher.publish(new BlogPostCreateEvent("ConfiForms: " + rule.getAction(), blogPost));

                            event.addEventResult(blogPost, rule.getResultName(), rule, System.currentTimeMillis() - start);
                            createPageLabels(user, fieldDefs, userServiceContext, event, rule, blogPost, false, workingEntry);
                            try {
                                notificationManager.addContentNotification(user, blogPost);
                            } catch (final Exception e) {
                                ConfiLogger.log("Adding user as this blogpost watcher has failed. " + e.getMessage(), e);
                            }
                        } catch (Exception e) {
                            ConfiLogger.log("Template used: " + velocityTemplate);
                            ConfiLogger.log("Could not create page, " + try2GetErrorMessage(e), e);
                            event.addEventResult("Could not create page, " + try2GetErrorMessage(e), rule.getResultName(), rule, System.currentTimeMillis() - start);
                            if (!rule.isSilent()) {
                                throw e;
                            }
                        }
                    }
                    if ("Rename Page".equals(rule.getAction())) {
                        Map<String, Object> context = initializeContext(userServiceContext, contentObject, user, fieldDefs, workingEntry);
                        addEventsContexts(context, events);
                        if (StringUtils.isNotBlank(rule.getTitle()) && StringUtils.isNotBlank(rule.getWho())) {
                            String pageTitleOrPageId = ValueFinder.applyContextDataVars(rule.getTitle(), workingEntry, user, fieldDefs, false, false, userServiceContext);
                            pageTitleOrPageId = evaluateVelocityTemplate(pageTitleOrPageId, context, false, isDebug);
                            String newTitle = ValueFinder.applyContextDataVars(rule.getWho(), workingEntry, user, fieldDefs, false, false, userServiceContext, true);
                            if (StringUtils.isBlank(newTitle)) {
                                throw new IllegalArgumentException("New title could not be empty");
                            }
                            if (StringUtils.isBlank(pageTitleOrPageId)) {
                                pageTitleOrPageId = currentObject.getIdAsString();
                            }
                            Page currentPage = findPage(((AbstractPage) contentObject).getSpaceKey(), pageTitleOrPageId, false);
                            User currentUser = AuthenticatedUserThreadLocal.getUser();
                            if (currentPage != null) {
                                if (!permissionManager.hasPermission(currentUser, Permission.EDIT, currentPage)) {
                                    throw new IllegalArgumentException("You cannot rename a page '" + currentPage.getTitle() + "'. No edit permissions on the page.");
                                }
                                pageManager.renamePage(currentPage, newTitle);
                                event.addEventResult(currentPage, rule.getResultName(), rule, System.currentTimeMillis() - start);
                            } else {
                                BlogPost blogPost = findBlogPost(pageTitleOrPageId);
                                if (blogPost != null) {
                                    if (!permissionManager.hasPermission(currentUser, Permission.EDIT, blogPost)) {
                                        if (!rule.isSilent()) {
                                            event.addEventResult("You cannot rename a blog post '" + blogPost.getTitle() + "'. No edit permissions on the page.", rule.getResultName(), rule, System.currentTimeMillis() - start);
                                            throw new IllegalArgumentException("You cannot rename a blog post '" + blogPost.getTitle() + "'. No edit permissions on the page.");
                                        }
                                    } else {
                                        blogPost.setTitle(newTitle);
                                        pageManager.saveContentEntity(blogPost, new DefaultSaveContext(false, true, false));
                                        eventPublisher.publish(new BlogPostCreateEvent("ConfiForms: " + rule.getAction(), blogPost));

                                        event.addEventResult(blogPost, rule.getResultName(), rule, System.currentTimeMillis() - start);
                                    }
                                }
                            }
                        }
                    }
                    if ("Force Page Re-index".equals(rule.getAction())) {
                        Map<String, Object> context = initializeContext(userServiceContext, contentObject, user, fieldDefs, workingEntry);
                        addEventsContexts(context, events);
                        String parentPageTitlePattern = rule.getExtras();
                        parentPageTitlePattern = ValueFinder.applyContextDataVars(parentPageTitlePattern, workingEntry, user, fieldDefs, false, false, userServiceContext);
                        parentPageTitlePattern = evaluateVelocityTemplate(parentPageTitlePattern, context, false, isDebug);
                        AbstractPage pageToReIndex = StringUtils.isBlank(parentPageTitlePattern) ? (AbstractPage) contentObject :
                                isSelfOrParent(parentPageTitlePattern) ? getSelfOrParent(currentObject, parentPageTitlePattern) :
                                        (discoverPage(parentPageTitlePattern, ((AbstractPage) contentObject).getSpaceKey(), new ContextAwareCallback() {
                            @Override
                            public String applyContextToValue(String value) {
                                return ValueFinder.applyContextDataVars(value, workingEntry, user, fieldDefs, false, false, userServiceContext, true);
                            }
                        }));

                        if (confluenceIndexer != null && pageToReIndex != null) {
                            confluenceIndexer.reIndex(pageToReIndex);
                        }
                        event.addEventResult(pageToReIndex, rule.getResultName(), rule, System.currentTimeMillis() - start);
                    }
                    if ("Delete Page".equals(rule.getAction())) {
                        Map<String, Object> context = initializeContext(userServiceContext, contentObject, user, fieldDefs, workingEntry);
                        addEventsContexts(context, events);

                        String pageToDelete = rule.getExtras();
                        if (StringUtils.isBlank(pageToDelete)) {
                            pageToDelete = currentObject.getIdAsString();
                        }
                        if (StringUtils.isNotBlank(pageToDelete)) {
                            pageToDelete = ValueFinder.applyContextDataVars(pageToDelete, workingEntry, user, fieldDefs, false, false, userServiceContext);
                            pageToDelete = evaluateVelocityTemplate(pageToDelete, context, false, isDebug);
                            if (StringUtils.isNotBlank(pageToDelete)) {
                                AbstractPage page = isSelfOrParent(pageToDelete) ? getSelfOrParent(currentObject, pageToDelete) : discoverPage(pageToDelete, ((AbstractPage) contentObject).getSpaceKey(), new ContextAwareCallback() {
                                    @Override
                                    public String applyContextToValue(String value) {
                                        return ValueFinder.applyContextDataVars(value, workingEntry, user, fieldDefs, false, false, userServiceContext, true);
                                    }
                                });
                                final boolean includeChildren = rule.getExtraContext();
                                if (page != null) {
                                    User currentUser = AuthenticatedUserThreadLocal.getUser();
                                    if (!permissionManager.hasPermission(currentUser, Permission.REMOVE, page)) {
                                        throw new IllegalArgumentException("You cannot delete a page '" + (page == null ? "" : page.getTitle()) + "'. No remove permissions on the page.");
                                    }
                                    if (includeChildren) {
                                        List<Page> descendants = pageManager.getDescendants((Page) page);
                                        for (Page descendant : descendants) {
                                            pageManager.trashPage(descendant);
                                        }
                                    }
                                    pageManager.trashPage(page);
                                }
                                event.addEventResult(page, rule.getResultName(), rule, System.currentTimeMillis() - start);
                            }
                        }
                    }
                    if ("Add Page Watcher".equals(rule.getAction()) || "Remove Page Watcher".equals(rule.getAction())) {
                        Map<String, Object> context = initializeContext(userServiceContext, contentObject, user, fieldDefs, workingEntry);
                        addEventsContexts(context, events);
                        try {
                            String pageToUseForAction = rule.getExtras();
                            pageToUseForAction = ValueFinder.applyContextDataVars(pageToUseForAction, workingEntry, user, fieldDefs, false, false, userServiceContext);
                            pageToUseForAction = evaluateVelocityTemplate(pageToUseForAction, context, false, isDebug);
                            AbstractPage page = StringUtils.isBlank(pageToUseForAction) ? (AbstractPage) contentObject :
                                    isSelfOrParent(pageToUseForAction) ? getSelfOrParent(currentObject, pageToUseForAction) :
                                            (discoverPage(pageToUseForAction, ((AbstractPage) contentObject).getSpaceKey(), value -> ValueFinder.applyContextDataVars(value, workingEntry, user, fieldDefs, false, false, userServiceContext, true)));

                            final User currentUser = AuthenticatedUserThreadLocal.getUser();
                            if (page == null) {
                                throw new IllegalArgumentException("Cannot find the page to " + ("Add Page Watcher".equals(rule.getAction()) ? "add" : "remove") + " watcher(s)");
                            }
                            boolean hasViewPermissions = contentObject.getId() != page.getId() ? permissionManager.hasPermission(currentUser, Permission.VIEW, page) : AbstractConfiFormMacro.isWithViewRights(formName, permissionManager, userServiceContext.getUserMacroLibraryMacros(), xhtmlUtils, userServiceContext, confiFormsSettingsManager, page);
                            if (!hasViewPermissions) {
                                if ("Add Page Watcher".equals(rule.getAction())) {
                                    throw new IllegalArgumentException("You cannot add a watcher to the page '" + (page == null ? "" : page.getTitle()) + "'. No view permissions on the page.");
                                } else {
                                    throw new IllegalArgumentException("You cannot remove a watcher from the page '" + (page == null ? "" : page.getTitle()) + "'. No view permissions on the page.");
                                }
                            }

                            final String usersParam = rule.getTitle();
                            if (StringUtils.isNotBlank(usersParam)) {
                                final Collection<Participant> users = getUserParticipating(contentObject, usersParam, workingEntry, AuthenticatedUserThreadLocal.get(), fieldDefs, userServiceContext, false);
                                if ("Add Page Watcher".equals(rule.getAction())) {
                                    for (Participant actionUser : users) {
                                        notificationManager.addContentNotification(actionUser.getConfluenceUser(), page);
                                    }
                                }
                                if ("Remove Page Watcher".equals(rule.getAction())) {
                                    for (Participant actionUser : users) {
                                        Notification notificationByUserAndPage = notificationManager.getNotificationByUserAndContent(actionUser.getConfluenceUser(), page);
                                        if (notificationByUserAndPage != null) {
                                            notificationManager.removeNotification(notificationByUserAndPage);
                                        }
                                    }
                                }

                                event.addEventResult(page, rule.getResultName(), rule, System.currentTimeMillis() - start);
                            }
                        } catch (IllegalArgumentException e) {
                            if (!rule.isSilent()) {
                                throw e;
                            }
                        }
                    }
                    if ("Copy Page".equals(rule.getAction())) {
                        Map<String, Object> context = initializeContext(userServiceContext, contentObject, user, fieldDefs, workingEntry);
                        addEventsContexts(context, events);
                        String pageTitleOrPageId = ValueFinder.applyContextDataVars(rule.getTitle(), workingEntry, user, fieldDefs, false, false, userServiceContext);
                        pageTitleOrPageId = evaluateVelocityTemplate(pageTitleOrPageId, context, false, isDebug);
                        if (StringUtils.isBlank(pageTitleOrPageId)) {
                            pageTitleOrPageId = currentObject.getIdAsString();
                        }
                        Page templatePage = findPage(((AbstractPage) contentObject).getSpaceKey(), pageTitleOrPageId, false);
                        if (templatePage != null) {
                            copyPage(contentObject, currentObject, user, fieldDefs, event, rule, templatePage, workingEntry, userServiceContext, context, isDebug, start);
                        } else {
                            List<Page> foundPages = new ArrayList<>();
                            discoverPages(user, fieldDefs, userServiceContext, workingEntry, context, foundPages, pageTitleOrPageId, Permission.VIEW, isDebug);
                            if (!foundPages.isEmpty()) {
                                for (Page pageToCopy : foundPages) {
                                    copyPage(contentObject, currentObject, user, fieldDefs, event, rule, pageToCopy, workingEntry, userServiceContext, context, isDebug, start);
                                }
                            } else {
                                if (!rule.isSilent()) {
                                    throw new IllegalArgumentException("Could not find the page(s) to copy. Tried using pageId / title: " + pageTitleOrPageId + ", as well as tried to load as page IDs");
                                }
                            }

                        }
                    }
                    if ("Move Page".equals(rule.getAction())) {
                        Map<String, Object> context = initializeContext(userServiceContext, contentObject, user, fieldDefs, workingEntry);
                        addEventsContexts(context, events);
                        String pageTitleOrPageId = ValueFinder.applyContextDataVars(rule.getTitle(), workingEntry, user, fieldDefs, false, false, userServiceContext);
                        pageTitleOrPageId = evaluateVelocityTemplate(pageTitleOrPageId, context, false, isDebug);
                        if (StringUtils.isBlank(pageTitleOrPageId)) {
                            pageTitleOrPageId = currentObject.getIdAsString();
                        }
                        Page currentPage = findPage(((AbstractPage) contentObject).getSpaceKey(), pageTitleOrPageId, false);
                        if (currentPage != null) {
                            movePage((AbstractPage) contentObject, currentObject, user, fieldDefs, event, rule, currentPage, workingEntry, userServiceContext, start);
                        } else {
                            List<Page> foundPages = new ArrayList<>();
                            discoverPages(user, fieldDefs, userServiceContext, workingEntry, context, foundPages, pageTitleOrPageId, Permission.EDIT, isDebug);
                            if (!foundPages.isEmpty()) {
                                for (Page pageToMove : foundPages) {
                                    movePage((AbstractPage) contentObject, currentObject, user, fieldDefs, event, rule, pageToMove, workingEntry, userServiceContext, start);
                                }
                            } else {
                                if (!rule.isSilent()) {
                                    throw new IllegalArgumentException("Could not find the page(s) to move. Tried using pageId / title: " + pageTitleOrPageId + ", as well as tried to load as page IDs");
                                }
                            }

                        }
                    }
                    if ("Redirect to URL".equals(rule.getAction())) {
                        String redirectUrl = rule.getTitle();
                        if (StringUtils.isNotBlank(redirectUrl)) {
                            Map<String, Object> context = initializeContext(userServiceContext, contentObject, user, fieldDefs, workingEntry);
                            addEventsContexts(context, events);
                            redirectUrl = evaluateVelocityTemplate(redirectUrl, context, false, isDebug);
                            redirectUrl = ValueFinder.applyContextDataVars(redirectUrl, workingEntry, user, fieldDefs, false, true, userServiceContext, true);
                            if ("@self".equals(redirectUrl)) {
                                redirectUrl = GeneralUtils.getCurrentUrl();
                            } else {
                                if (redirectUrl.contains("@self")) {
                                    redirectUrl = StringUtils.replace(redirectUrl, "@self", GeneralUtils.getCurrentUrl());
                                } else if (redirectUrl.startsWith("#")) { //workaround to redirect to sections
                                    redirectUrl = GeneralUtils.getCurrentUrl() + redirectUrl;
                                }
                            }

                            event.addEventResult(new RedirectInstruction(redirectUrl), rule.getResultName(), rule, System.currentTimeMillis() - start);
                        }
                    }
                    if ("Render (execute) macro".equals(rule.getAction())) {
                        Map<String, Object> context = initializeContext(userServiceContext, contentObject, user, fieldDefs, workingEntry);
                        String pageTitle = ((AbstractPage) contentObject).getSpaceKey() + ":" + contentObject.getTitle();

                        addEventsContexts(context, events);
                        String body = rule.getBody();
                        body = applyConfluenceTemplates(workingEntry, fieldDefs, body, ((AbstractPage) contentObject).getSpace(), user, userServiceContext, TemplateNamesExtractor.createTemplateExtractor());
                        String formPageLink = "<ac:link><ri:page ri:space-key=\"" + ((AbstractPage) contentObject).getSpaceKey() + "\" ri:content-title=\"" + contentObject.getTitle() + "\"/></ac:link>";
                        final boolean differentSpaces = !((AbstractPage) contentObject).getSpaceKey().equals(((AbstractPage) contentObject).getSpaceKey());
                        body = replacePageRefParam(spaceManager, pageManager, body, formPageLink, differentSpaces, ((AbstractPage) contentObject).getSpaceKey());
                        body = StringUtils.replace(body, "<ac:link> </ac:link>", formPageLink);
                        body = StringUtils.replace(body, "<ac:link/>", formPageLink);
                        body = StringUtils.replace(body, "<ac:link />", formPageLink);
                        body = evaluateVelocityTemplate(body, context, false, isDebug);
                        ConfiLogger.log("Body after the evaluation = " + body);
                        String pageBody = ValueFinder.applyContextDataVars(body, workingEntry, user, fieldDefs, false, false, userServiceContext);
                        String rendered = MacroUtils.convertStorageToView(xhtmlUtils, pageBody, new DefaultConversionContext(contentObject.toPageContext()));
                        workingEntry.addFieldValue("_iftttBodyPrepared", pageBody);
                        event.addEventResult(MacroUtils.prepareBody(rendered), rule.getResultName(), rule, System.currentTimeMillis() - start);
                    }
                    if (isRestrictionManagingRule(rule)) {
                        Map<String, Object> context = initializeContext(userServiceContext, contentObject, user, fieldDefs, workingEntry);
                        addEventsContexts(context, events);
                        final boolean skipCurrentUser = rule.getExtraContext();
                        AbstractPage htmlPage = StringUtils.isBlank(rule.getExtras()) ? (AbstractPage) contentObject : isSelfOrParent(rule.getExtras()) ? getSelfOrParent(currentObject, rule.getExtras())
                                : (discoverPage(rule.getExtras(), ((AbstractPage) contentObject).getSpaceKey(), new ContextAwareCallback() {
                            @Override
                            public String applyContextToValue(String value) {
                                String pageTitle = ValueFinder.applyContextDataVars(value, workingEntry, user, fieldDefs, false, false, userServiceContext, true);
                                try {
                                    pageTitle = evaluateVelocityTemplate(pageTitle, context, false, isDebug);
                                } catch (Exception ignored) {
                                }
                                return pageTitle;
                            }
                        }));

                        if (htmlPage != null) {
                            User currentUser = AuthenticatedUserThreadLocal.getUser();
                            if (!permissionManager.hasPermission(currentUser, Permission.SET_PERMISSIONS, htmlPage)) {
                                throw new IllegalArgumentException("You are not allowed to manage restrictions on a page '" + htmlPage.getTitle() + "'");
                            }

                            if (StringUtils.isNotBlank(rule.getWho())) {
                                Collection userParticipating = getUserOrGroupsParticipating(contentObject, rule.getWho(), workingEntry, user, fieldDefs, userServiceContext);
                                fillPermissionsHolder(permissionsHolderMap, rule, htmlPage, userParticipating);
                                setSkipCurrentUser(permissionsHolderMap, htmlPage, skipCurrentUser, true);
                            }
                            event.addEventResult(htmlPage, rule.getResultName(), rule, System.currentTimeMillis() - start);
                        } else {
                            throw new IllegalArgumentException("Cannot find the page to apply restrictions");
                        }
                    }
                    if ("Create Comment".equals(rule.getAction())) {
                        Map<String, Object> context = initializeContext(userServiceContext, contentObject, user, fieldDefs, workingEntry);
                        addEventsContexts(context, events);
                        String velocityTemplate = "";
                        try {
                            List<Page> foundPages = new ArrayList<>();
                            if (rule.hasExtras()) {
                                try {
                                    String parentPageTitlePattern = rule.getExtras();
                                    parentPageTitlePattern = ValueFinder.applyContextDataVars(parentPageTitlePattern, workingEntry, user, fieldDefs, false, false, userServiceContext, true);
                                    parentPageTitlePattern = evaluateVelocityTemplate(parentPageTitlePattern, context, false, isDebug);
                                    int pos = parentPageTitlePattern.indexOf(":");
                                    String spaceKey = ((Page) contentObject).getSpaceKey();
                                    String pt = parentPageTitlePattern;
                                    if (pos > -1) {
                                        spaceKey = parentPageTitlePattern.substring(0, pos);
                                        spaceKey = ValueFinder.applyContextDataVars(spaceKey, workingEntry, user, fieldDefs, false, false, userServiceContext, true);
                                        pt = parentPageTitlePattern.substring(pos + 1);
                                    }
                                    Page page = findPage(spaceKey, pt, true);
                                    if (page != null) {
                                        foundPages.add(page);
                                    } else {
                                        pt = ValueFinder.applyContextDataVars(rule.getExtras(), workingEntry, user, fieldDefs, false, false, userServiceContext, true); /*Just in case the page title has colon*/
                                        pt = evaluateVelocityTemplate(pt, context, false, isDebug);
                                        discoverPages(user, fieldDefs, userServiceContext, workingEntry, context, foundPages, pt, Permission.VIEW, isDebug);
                                    }
                                } catch (Exception ignored) {
                                }
                            } else {
                                foundPages.add((Page) contentObject);
                            }

                            for (Page pageForComment : foundPages) {
                                if (pageForComment != null) {
                                    User currentUser = AuthenticatedUserThreadLocal.getUser();
                                    if (permissionManager.hasPermission(currentUser, Permission.VIEW, pageForComment) && permissionManager.hasCreatePermission(currentUser, pageForComment, Comment.class)) {
                                        addEventsContexts(context, events);
                                        String body = rule.getBody();
                                        body = applyConfluenceTemplates(workingEntry, fieldDefs, body, pageForComment.getSpace(), user, userServiceContext, TemplateNamesExtractor.createTemplateExtractor());
                                        velocityTemplate = body;
                                        body = evaluateVelocityTemplate(body, context, false, isDebug);
                                        ConfiLogger.log("Body after the evaluation = " + body);
                                        String pageBody = ValueFinder.applyContextDataVars(body, workingEntry, user, fieldDefs, false, false, userServiceContext);
                                        pageBody = applyConfluenceTemplates(workingEntry, fieldDefs, pageBody, pageForComment.getSpace(), user, userServiceContext, TemplateNamesExtractor.createRawTemplateExtractor());
                                        workingEntry.addFieldValue("_iftttBodyPrepared", pageBody);
                                        ConfiLogger.log("About to add comment to page = " + pageBody);
                                        final Comment comment = commentManager.addCommentToObject(pageForComment, null, pageBody);
                                        event.addEventResult(comment, rule.getResultName(), rule, System.currentTimeMillis() - start);
                                    } else {
                                        throw new IllegalArgumentException("You cannot comment on a page '" + pageForComment.getTitle() + "'. No view permissions on the page or no permissions to leave a comment.");
                                    }
                                }
                            }
                        } catch (IllegalArgumentException e) {
                            ConfiLogger.log("Could not add comment to page, " + try2GetErrorMessage(e), e);
                            if (!rule.isSilent()) {
                                event.addEventResult("Could not add comment to page, " + try2GetErrorMessage(e), rule.getResultName(), rule, System.currentTimeMillis() - start);
                                throw e;
                            }
                        } catch (Exception e) {
                            ConfiLogger.log("Template used: " + velocityTemplate);
                            ConfiLogger.log("Could not add comment to page, " + try2GetErrorMessage(e), e);
                            event.addEventResult("Could not add comment to page, " + try2GetErrorMessage(e), rule.getResultName(), rule, System.currentTimeMillis() - start);
                            if (!rule.isSilent()) {
                                throw e;
                            }
                        }
                    }
                    if ("Generate next number".equals(rule.getAction())) {
                        final String lockName = "cf_seq_lock_routine";
                        Lock seqLock = null;
                        try {
                            IFTTTRule ruleCopy = new IFTTTRule(rule.getAction(), rule.getEvent(), rule.getWho(), rule.getTitle(),
                                    rule.getBody(), rule.getCondition(), rule.getExtras(), rule.getAdditionalExtras(), true, true, false,
                                    rule.isSilent(), rule.getAdditionalContext(), rule.getResultName());
                            ConfiLogger.log("Trying to get a lock for " + lockName);
                            seqLock = clusterLockService.getLockForName(lockName);
                            seqLock.lock();
                            Map<String, Object> context = initializeContext(userServiceContext, contentObject, user, fieldDefs, workingEntry);
                            addEventsContexts(context, events);

                            final String targetFormAndPageIdParam = formName + ":" + contentObject.getId();
                            String filter = ruleCopy.getAdditionalExtras();
                            if (StringUtils.isNotEmpty(filter)) {
                                filter = evaluateVelocityTemplate(filter, context, true, isDebug);
                                filter = ValueFinder.applyContextDataVars(filter, workingEntry, user, fieldDefs, false, false, userServiceContext);
                            }

                            final String[] targetFormNameAndPageId = targetFormAndPageIdParam.split(":");
                            AbstractPage sourcePage = pageManager.getAbstractPage(contentObject.getId());

                            if (sourcePage != null) {
                                String field = ruleCopy.getTitle();
                                if (StringUtils.isEmpty(field)) {
                                    throw new IllegalArgumentException("Field parameter in 'Generate next number' IFTTT action cannot be blank");
                                }
                                List<RegEntryDef> sourceDefs = MacroUtils.findFieldDefs(new DefaultConversionContext(sourcePage.toPageContext()), targetFormNameAndPageId[0], sourcePage.getBodyAsString(), userServiceContext);
                                List<RegEntry> entries = StringUtils.isEmpty(filter) ? findAll(sourcePage, targetFormNameAndPageId[0]).getEntries() : filter(sourcePage, targetFormNameAndPageId[0], sourceDefs, filter, userServiceContext, true);
                                int currentTotal = entries.size();
                                if (currentTotal > 1) {
                                    entries.sort((first, second) -> GeneralUtils.toNumber(second.getFieldValue(field)) - GeneralUtils.toNumber(first.getFieldValue(field)));
                                    final RegEntry largestSeqID = entries.iterator().next();
                                    final String fieldValue = largestSeqID.getFieldValue(field);
                                    int val = GeneralUtils.toNumber(fieldValue);
                                    currentTotal = val + 1;
                                }
                                if (rule.getExtraContext() || entries.isEmpty()) {
                                    currentTotal++;
                                }
                                RegEntry entry = createEntry(contentObject, user, events, fieldDefs, userServiceContext, event, workingEntry, workingEntry, ruleCopy,
                                        targetFormAndPageIdParam.split(":"), "entryId=" + workingEntry.getId() + "&" + field + "=" + currentTotal, false, "", rule.getExtraContext(), false, isDebug, start);

                                if (workingEntry.getId().equals(entry.getId())) {
                                    /*Reload currently updated entry*/
                                    workingEntry.updateWith(entry);
                                }
                                event.addEventResult(removeRestrictedFields(entry, fieldDefs), rule.getResultName(), rule, System.currentTimeMillis() - start);
                            }
                        } finally {
                            ConfiLogger.log("Releasing the lock '" + lockName + "'");
                            if (seqLock != null) {
                                try {
                                    seqLock.unlock();
                                } catch (Throwable e) {
                                    ConfiLogger.logWarn("Unlocking has failed: " + e.getMessage(), e);
                                }
                            }
                        }
                    }
                    if ("Create Page".equals(rule.getAction())) {
                        Map<String, Object> context = initializeContext(userServiceContext, contentObject, user, fieldDefs, workingEntry);
                        addEventsContexts(context, events);
                        String velocityTemplate = "";
                        try {
                            Page htmlPage = new Page();
                            Page parentPage = null;
                            htmlPage.setSpace(((AbstractPage) contentObject).getSpace());

                            String title = rule.hasTitle() ?
                                    ValueFinder.applyContextDataVars(rule.getTitle(), workingEntry, user, fieldDefs, false, false, userServiceContext, true)
                                    : contentObject.getTitle() + " " + workingEntry.getId();

                            title = evaluateVelocityTemplate(title, context, false, isDebug);
                            htmlPage.setTitle(title);
                            if (StringUtils.isBlank(title)) {
                                throw new IllegalArgumentException("Page title could not be empty");
                            }
                            htmlPage.setCreationDate(new Date());
                            htmlPage.setLastModificationDate(new Date());
                            final Page parentPageFromForm = (Page) contentObject;
                            parentPage = parentPageFromForm;
                            if (rule.hasExtras()) {
                                try {
                                    String parentPageTitlePattern = rule.getExtras();
                                    parentPageTitlePattern = ValueFinder.applyContextDataVars(parentPageTitlePattern, workingEntry, user, fieldDefs, false, false, userServiceContext, true);
                                    parentPageTitlePattern = evaluateVelocityTemplate(parentPageTitlePattern, context, false, isDebug);
                                    int pos = parentPageTitlePattern.indexOf(":");
                                    String spaceKey = parentPageFromForm.getSpaceKey();
                                    String pt = parentPageTitlePattern;
                                    if (pos > -1) {
                                        spaceKey = parentPageTitlePattern.substring(0, pos);
                                        spaceKey = ValueFinder.applyContextDataVars(spaceKey, workingEntry, user, fieldDefs, false, false, userServiceContext, true);
                                        pt = parentPageTitlePattern.substring(pos + 1);
                                    }
                                    Page page = findPage(spaceKey, pt, true);
                                    if (page != null) {
                                        parentPage = page;
                                    } else {
                                        pt = ValueFinder.applyContextDataVars(rule.getExtras(), workingEntry, user, fieldDefs, false, false, userServiceContext, true); /*Just in case the page title has colon*/
                                        pt = evaluateVelocityTemplate(pt, context, false, isDebug);
                                        long parentPageId = Long.valueOf(pt);
                                        if (parentPageId > 0) {
                                            page = pageManager.getPage(parentPageId);
                                            if (page != null) {
                                                parentPage = page;
                                            }
                                        }
                                    }
                                } catch (Exception ignored) {
                                }
                            }
                            htmlPage.setSpace(parentPage.getSpace());
                            htmlPage.setParentPage(parentPage);
                            htmlPage.setAncestors(new ArrayList(Collections.nCopies(1, parentPage)));
                            /*Let's try to find this page as an existing page*/
                            Page existingPage = pageManager.getPage(parentPage.getSpace().getKey(), htmlPage.getTitle());

                            if (!permissionManager.hasCreatePermission(user, htmlPage.getSpace(), Page.class)) {
                                throw new IllegalArgumentException("You cannot create a page in space " + htmlPage.getSpace().getKey() + ". No permissions.");
                            }

                            if (existingPage != null) {
                                if (!rule.getExtraContext()) {
                                    if (!rule.isSilent()) {
                                        throw new IllegalArgumentException("Could not create the page requested, the page with the same name already exists!");
                                    }
                                }
                            } else {
                                pageManager.saveContentEntity(htmlPage, new DefaultSaveContext(false, true, false));
                                event.addEventResult(htmlPage, rule.getResultName(), rule, System.currentTimeMillis() - start);
                            }
                            if (existingPage != null && rule.getExtraContext()) {
                                event.addEventResult(existingPage, rule.getResultName(), rule, System.currentTimeMillis() - start);
                            } else {
                                addEventsContexts(context, events);
                                String body = rule.getBody();

                                body = applyConfluenceTemplates(workingEntry, fieldDefs, body, parentPage.getSpace(), user, userServiceContext, TemplateNamesExtractor.createTemplateExtractor());

                                String formPageLink = "<ac:link><ri:page ri:space-key=\"" + ((AbstractPage) contentObject).getSpaceKey() + "\" ri:content-title=\"" + contentObject.getTitle() + "\"/></ac:link>";
                                final boolean differentSpaces = !((AbstractPage) contentObject).getSpaceKey().equals(parentPage.getSpaceKey());
                                body = replacePageRefParam(spaceManager, pageManager, body, formPageLink, differentSpaces, ((AbstractPage) contentObject).getSpaceKey());
                                body = StringUtils.replace(body, "<ac:link> </ac:link>", formPageLink);
                                body = StringUtils.replace(body, "<ac:link/>", formPageLink);
                                body = StringUtils.replace(body, "<ac:link />", formPageLink);

                                velocityTemplate = body;
                                body = evaluateVelocityTemplate(body, context, false, isDebug);
                                ConfiLogger.log("Body after the evaluation = " + body);

                                String pageBody = ValueFinder.applyContextDataVars(body, workingEntry, user, fieldDefs, false, false, userServiceContext);
                                final String pageTitleForContainer = (((AbstractPage) contentObject).getSpaceKey().equals(htmlPage.getSpaceKey()) ? "" : ((AbstractPage) contentObject).getSpaceKey() + ":") + contentObject.getTitle();
                                pageBody = applyConfluenceTemplates(workingEntry, fieldDefs, pageBody, parentPage.getSpace(), user, userServiceContext, TemplateNamesExtractor.createRawTemplateExtractor());

                                workingEntry.addFieldValue("_iftttBodyPrepared", pageBody);
                                htmlPage.setBodyAsString(prepareBody(contentObject, pageBody, formName, pageTitleForContainer, event, fieldDefs, false, true));
                                htmlPage.setParentPage(parentPage);

                                ConfiLogger.log("About to create a page with content = " + htmlPage.getBodyAsString());
                                if (existingPage != null) {
                                    final Page finalHtmlPage = htmlPage;
                                    pageManager.saveNewVersion(existingPage, updated -> {
                                        ((Page) updated).setBodyAsString(finalHtmlPage.getBodyAsString());
                                    });
                                    event.addEventResult(existingPage, rule.getResultName(), rule, System.currentTimeMillis() - start);
                                } else {
                                    pageManager.saveContentEntity(htmlPage, new DefaultSaveContext(false, true, false));
                                    eventPublisher.publish(new PageCreateEvent("ConfiForms: " + rule.getAction(), htmlPage));
                                    parentPage.addChild(htmlPage);
                                    pageManager.saveContentEntity(parentPage, new DefaultSaveContext(true, false, false));
                                }
                                boolean skipCurrentUser = rule.getExtraContext();
                                createPageLabels(user, fieldDefs, userServiceContext, event, rule, htmlPage, false, workingEntry);
                                if (StringUtils.isNotBlank(rule.getWho())) {
                                    Collection userParticipating = getUserOrGroupsParticipating(contentObject, rule.getWho(), workingEntry, user, fieldDefs, userServiceContext);
                                    if (!userParticipating.isEmpty()) {
                                        fillPermissionsHolder(permissionsHolderMap, rule, htmlPage, userParticipating);
                                        setSkipCurrentUser(permissionsHolderMap, htmlPage, skipCurrentUser, false);
                                    }
                                }
                                if (confluenceIndexer != null) {
                                    confluenceIndexer.index(htmlPage);
                                    if (htmlPage.getId() != contentObject.getId()) {
                                        confluenceIndexer.reIndex(contentObject);
                                    }
                                    confluenceIndexer.reIndex(parentPage);
                                }
                            }
                        } catch (IllegalArgumentException e) {
                            ConfiLogger.log("Could not create page, " + try2GetErrorMessage(e), e);
                            event.addEventResult("Could not create page, " + try2GetErrorMessage(e), rule.getResultName(), rule, System.currentTimeMillis() - start);
                            if (!rule.isSilent()) {
                                throw e;
                            }
                        } catch (Exception e) {
                            ConfiLogger.log("Template used: " + velocityTemplate);
                            ConfiLogger.log("Could not create page, " + try2GetErrorMessage(e), e);
                            event.addEventResult("Could not create page, " + try2GetErrorMessage(e), rule.getResultName(), rule, System.currentTimeMillis() - start);
                            if (!rule.isSilent()) {
                                throw e;
                            }
                        }
                    }
                    if ("Send Notification".equals(rule.getAction())) {
                        Map<String, Object> context = initializeContext(userServiceContext, contentObject, user, fieldDefs, workingEntry);
                        addEventsContexts(context, events);
                        try {
                            String body = rule.getBody();
                            final DefaultConversionContext cc = new DefaultConversionContext(contentObject.toPageContext(), ConversionContextOutputType.EMAIL.value());
                            String messageBody = applyContextVariables(userServiceContext, body, xhtmlUtils, cc, workingEntry, fieldDefs,
                                    preparedBody -> {
                                        preparedBody = applyConfluenceTemplates(pageTemplateManager, workingEntry, fieldDefs, preparedBody, (contentObject instanceof AbstractPage ? ((AbstractPage) contentObject).getSpace() : null), user, userServiceContext, TemplateNamesExtractor.createTemplateExtractor());
                                        preparedBody = evaluateVelocityTemplate(confiFormsSettingsManager, preparedBody, context, false, isDebug);
                                        return preparedBody;
                                    });
                            final Collection<Participant> notif = getUserParticipating(contentObject, rule.getWho(), workingEntry, user, fieldDefs, userServiceContext, false);
                            if (notif.isEmpty()) {
                                throw new IllegalArgumentException("Can not send notification - recipients list is empty.");
                            } else {
                                final DefaultConversionContext conversionContext = new DefaultConversionContext(contentObject.toPageContext());
                                String title = rule.hasTitle() ?
                                        ValueFinder.applyContextDataVars(rule.getTitle(), workingEntry, user, fieldDefs, false, false, userServiceContext)
                                        : contentObject.getTitle();
                                title = processWatchersAndContributors(title, contentObject);
                                conversionContext.getPageContext().addParam("visible", true);
                                prepareParamsWithEntry(fieldDefs, event, workingEntry, conversionContext);
                                String renderedMessage = renderBody(conversionContext, prepareBody(contentObject, messageBody, formName, title, event, fieldDefs, true, false), userServiceContext, fieldDefs);
                                workingEntry.addFieldValue("_iftttBodyPrepared", renderedMessage);
                                for (Participant participant : notif) {
                                    sendConfluenceNotification(
                                            workingEntry.getId(),
                                            participant.getConfluenceUser(),
                                            title,
                                            renderedMessage);
                                }
                                event.addEventResult(workingEntry, rule.getResultName(), rule, System.currentTimeMillis() - start);
                            }
                        } catch (Exception e) {
                            ConfiLogger.log("Could not send notification, " + e.getMessage(), e);
                            event.addEventResult("Could not send notification, " + ResponseWrapper.create(e.getMessage()), rule.getResultName(), rule, System.currentTimeMillis() - start);
                            if (!rule.isSilent()) {
                                throw e;
                            }
                        }
                    }
                    if ("Create Insight Object".equals(rule.getAction())) {
                        Map<String, Object> context = initializeContext(userServiceContext, contentObject, user, fieldDefs, workingEntry);
                        addEventsContexts(context, events);
                        String insightObjectJSON = "";
                        try {
                            DefaultConversionContext conversionContext = new DefaultConversionContext(contentObject.toPageContext());
                            String body = rule.getBodyClean(xhtmlUtils, conversionContext, true);
                            body = ValueFinder.applyContextDataVars(body, workingEntry, user, fieldDefs, false, false, userServiceContext, true);
                            insightObjectJSON = MacroUtils.prepareBody(evaluateVelocityTemplate(body, context, false, isDebug).trim());
                            String jiraAppLink = rule.getExtras();
                            workingEntry.addFieldValue("_iftttBodyPrepared", insightObjectJSON);
                            FallbackAwareJiraConnectionManager fallbackAwareJiraConnectionManager = new FallbackAwareJiraConnectionManager(jiraConnectionManager, confiFormsSettingsManager, loadJiraFallBackWsConfigs());
                            final String insightObjectId = fallbackAwareJiraConnectionManager.createInsightObject(jiraAppLink, insightObjectJSON);
                            ConfiLogger.log("Insight Object with id '" + insightObjectId + "' has been created");
                            event.addEventResult(insightObjectId, rule.getResultName(), rule, System.currentTimeMillis() - start);
                        } catch (Exception e) {
                            String url = "";
                            int statusCode = 0;
                            if (e instanceof JiraConnectionManager.JiraStorageException) {
                                JiraConnectionManager.JiraStorageException jiraStorageException = (JiraConnectionManager.JiraStorageException) e;
                                url = jiraStorageException.getUrl();
                                statusCode = jiraStorageException.getStatusCode();
                            }
                            insightObjectJSON = GeneralUtils.toJSON(insightObjectJSON);
                            ConfiLogger.log("Could not create Insight Object, " + e.getMessage() + ", Used JSON: '" + insightObjectJSON + "'",  e);

                            event.addEventResult(ResponseWrapper.create(e.getMessage()), rule.getResultName(), rule, System.currentTimeMillis() - start);
                            if (!rule.isSilent()) {
                                if (e instanceof IllegalArgumentException) {
                                    throw e;
                                }
                                throw new Exception(e.getMessage() + ", Used JSON: <pre style=\"max-width: 100%;overflow:scroll;\">" + insightObjectJSON + "</pre>" + (StringUtils.isNotBlank(url) ? " Request to url = '" + url + "'" : "'") + (statusCode > 0 ? " status code: " + statusCode : ""), e);
                            }
                        }
                    }
                    if ("Create JIRA Issue".equals(rule.getAction())) {
                        Map<String, Object> context = initializeContext(userServiceContext, contentObject, user, fieldDefs, workingEntry);
                        addEventsContexts(context, events);
                        String jiraIssueJSON = "";
                        try {
                            DefaultConversionContext conversionContext = new DefaultConversionContext(contentObject.toPageContext());
                            String body = rule.getBodyClean(xhtmlUtils, conversionContext, true);
                            body = ValueFinder.applyContextDataVars(body, workingEntry, user, fieldDefs, false, false, userServiceContext, true);
                            jiraIssueJSON = MacroUtils.prepareBody(evaluateVelocityTemplate(body, context, false, isDebug).trim());
                            String jiraAppLink = rule.getExtras();
                            FallbackAwareJiraConnectionManager fallbackAwareJiraConnectionManager = new FallbackAwareJiraConnectionManager(jiraConnectionManager, confiFormsSettingsManager, loadJiraFallBackWsConfigs());
                            final Collection<Participant> userParticipating = getUserParticipating(contentObject, rule.getWho(), workingEntry, user, fieldDefs, userServiceContext, true);
                            JiraIssue jiraIssue = fallbackAwareJiraConnectionManager.createIssue(jiraAppLink, jiraIssueJSON, userParticipating);
                            ConfiLogger.log("Jira issue with key '" + jiraIssue + "' has been created");

                            /*Now processing attachments*/
                            String bodyWithFiles = rule.getBody();
                            bodyWithFiles = evaluateVelocityTemplate(bodyWithFiles, context, true, isDebug);
                            String pageBody = ValueFinder.applyContextDataVars(bodyWithFiles, workingEntry, user, fieldDefs, false, false, userServiceContext);
                            workingEntry.addFieldValue("_iftttBodyPrepared", pageBody);
                            FileAttachment[] fileAttachments = findFiles(conversionContext, workingEntry, fieldDefs, pageBody, userServiceContext);
                            for (FileAttachment fileAttachment : fileAttachments) {
                                fallbackAwareJiraConnectionManager.uploadAttachment(jiraAppLink, jiraIssue.getKey(), fileAttachment);
                            }
                            event.addEventResult(jiraIssue, rule.getResultName(), rule, System.currentTimeMillis() - start);
                        } catch (Exception e) {
                            String url = "";
                            int statusCode = 0;
                            if (e instanceof JiraConnectionManager.JiraStorageException) {
                                JiraConnectionManager.JiraStorageException jiraStorageException = (JiraConnectionManager.JiraStorageException) e;
                                url = jiraStorageException.getUrl();
                                statusCode = jiraStorageException.getStatusCode();
                            }
                            jiraIssueJSON = GeneralUtils.toJSON(jiraIssueJSON);
                            ConfiLogger.log("Could not create Jira issue, " + e.getMessage() + ", Used JSON: '" + jiraIssueJSON + "'", e);

                            event.addEventResult(ResponseWrapper.create(e.getMessage()), rule.getResultName(), rule, System.currentTimeMillis() - start);
                            if (!rule.isSilent()) {
                                if (e instanceof IllegalArgumentException) {
                                    throw e;
                                }
                                if (e instanceof JiraConnectionManager.JiraStorageException) {
                                    throw e;
                                }
                                throw new Exception(e.getMessage() + ", Used JSON: <pre style=\"max-width: 100%;overflow:scroll;\">" + jiraIssueJSON + "</pre>" + (StringUtils.isNotBlank(url) ? " Request to url = '" + url + "'" : "'") + getAuthLink(e) + (statusCode > 0 ? " status code: " + statusCode : ""), e);
                            }
                        }
                    }
                    if ("AppLink service".equals(rule.getAction())) {
                        Map<String, Object> context = initializeContext(userServiceContext, contentObject, user, fieldDefs, workingEntry);
                        addEventsContexts(context, events);
                        String content = "";
                        try {
                            DefaultConversionContext conversionContext = new DefaultConversionContext(contentObject.toPageContext());
                            String body = rule.getBodyClean(xhtmlUtils, conversionContext, true);
                            body = ValueFinder.applyContextDataVars(body, workingEntry, user, fieldDefs, false, false, userServiceContext, true);
                            content = MacroUtils.prepareBody(evaluateVelocityTemplate(body, context, false, isDebug).trim());
                            FileAttachment[] fileAttachments = findFiles(conversionContext, workingEntry, fieldDefs, content, userServiceContext);
                            String appLink = rule.getExtras();
                            String serviceUrl = rule.getAdditionalExtras();
                            serviceUrl = ValueFinder.applyContextDataVars(serviceUrl, workingEntry, user, fieldDefs, false, false, userServiceContext, true);
                            serviceUrl = evaluateVelocityTemplate(serviceUrl, context, false, isDebug);

                            String method = rule.getWho();
                            FallbackAwareJiraConnectionManager fallbackAwareJiraConnectionManager = new FallbackAwareJiraConnectionManager(jiraConnectionManager, confiFormsSettingsManager, loadJiraFallBackWsConfigs());
                            if (fileAttachments.length > 0) {
                                String response = "";
                                for (FileAttachment fileAttachment : fileAttachments) {
                                    response += fallbackAwareJiraConnectionManager.uploadFile(appLink, serviceUrl, fileAttachment);
                                }
                            } else {
                                workingEntry.addFieldValue("_iftttBodyPrepared", content);
                                String response = fallbackAwareJiraConnectionManager.sendRequestToAppLinkService(appLink, serviceUrl, method, content);
                                event.addEventResult(ResponseWrapper.create(response), rule.getResultName(), rule, System.currentTimeMillis() - start);
                            }
                        } catch (Exception e) {
                            String url = "";
                            int statusCode = 0;
                            if (e instanceof JiraConnectionManager.JiraStorageException) {
                                JiraConnectionManager.JiraStorageException jiraStorageException = (JiraConnectionManager.JiraStorageException) e;
                                url = jiraStorageException.getUrl();
                                statusCode = jiraStorageException.getStatusCode();
                            }
                            ConfiLogger.log("Could not complete request, " + e.getMessage() + " Used input: '" + content + "'", e);

                            event.addEventResult(ResponseWrapper.create(e.getMessage()), rule.getResultName(), rule, System.currentTimeMillis() - start);
                            if (!rule.isSilent()) {
                                if (e instanceof IllegalArgumentException) {
                                    throw e;
                                }
                                if (e instanceof JiraConnectionManager.JiraStorageException) {
                                    throw e;
                                }
                                throw new Exception(e.getMessage() + " Used input: '" + content + (StringUtils.isNotBlank(url) ? "' Request to url = " + url : "") + getAuthLink(e) + (statusCode > 0 ? " status code: " + statusCode : ""), e);
                            }
                        }
                    }
                    if ("Update ConfiForms entries by filter".equals(rule.getAction())) {
                        Map<String, Object> context = initializeContext(userServiceContext, contentObject, user, fieldDefs, workingEntry);
                        addEventsContexts(context, events);

                        String targetFormAndPageIdParam = StringUtils.isBlank(rule.getWho()) ? formName + ":" + contentObject.getId() : rule.getWho();
                        String filter = rule.getAdditionalExtras();
                        if (StringUtils.isNotEmpty(filter)) {
                            filter = evaluateVelocityTemplate(filter, context, true, isDebug);
                            filter = ValueFinder.applyContextDataVars(filter, workingEntry, user, fieldDefs, false, true, userServiceContext);
                        }

                        String[] targetFormNameAndPageId = targetFormAndPageIdParam.split(":");

                        String pId = (targetFormNameAndPageId.length == 1 || "this".equals(targetFormNameAndPageId[1]) || "@self".equals(targetFormNameAndPageId[1])) ? contentObject.getIdAsString() : targetFormNameAndPageId[1];
                        if (targetFormNameAndPageId.length > 1 && "@parent".equals(targetFormNameAndPageId[1])) {
                            pId = contentObject instanceof Page ? ((Page) contentObject).getParent().getIdAsString() : String.valueOf(contentObject.getId());
                        }
                        if (ValueFinder.hasEntryRef(pId)) {
                            pId = ValueFinder.applyContextDataVars(pId, workingEntry, user, fieldDefs, false, false, userServiceContext);
                        }
                        targetFormAndPageIdParam = targetFormNameAndPageId[0] + ":" + pId;

                        targetFormAndPageIdParam = evaluateVelocityTemplate(targetFormAndPageIdParam, context, true, isDebug);
                        targetFormAndPageIdParam = ValueFinder.applyContextDataVars(targetFormAndPageIdParam, workingEntry, user, fieldDefs, false, false, userServiceContext);
                        String targetForm = targetFormAndPageIdParam.split(":")[0];
                        String targetPageId = targetFormAndPageIdParam.split(":")[1];

                        AbstractPage sourcePage = pageManager.getAbstractPage(parsePageIdParam(targetPageId));

                        if (sourcePage != null) {
                            String paramsToSet = rule.getTitle();
                            if (StringUtils.isNotEmpty(paramsToSet)) {
                                paramsToSet = ValueFinder.applyContextDataVars(paramsToSet, workingEntry, user, fieldDefs, false, true, userServiceContext, true);
                            }

                            List<RegEntryDef> sourceDefs = MacroUtils.findFieldDefs(new DefaultConversionContext(sourcePage.toPageContext()), targetForm, sourcePage.getBodyAsString(), userServiceContext);
                            List<RegEntry> entries = StringUtils.isEmpty(filter) ? findAll(sourcePage, targetForm).getEntries() : filter(sourcePage, targetForm, sourceDefs, filter, userServiceContext, true);
                            final String sortAndLimits = rule.getExtras();
                            if (StringUtils.isNotBlank(sortAndLimits)) {
                                sort(entries, sortAndLimits, sourceDefs, userServiceContext);
                            }

                            RegEntry lastUpdated = null;
                            for (RegEntry entry : entries) {
                                lastUpdated = createEntry(contentObject, user, events, sourceDefs, userServiceContext, event, entry, workingEntry, rule,
                                        targetFormAndPageIdParam.split(":"), paramsToSet, true, "", rule.getExtraContext(), false, isDebug, start);
                            }
                            event.addEventResult(lastUpdated, rule.getResultName(), rule, System.currentTimeMillis() - start);
                        }
                    }
                    if ("Update JIRA Issue".equals(rule.getAction())) {
                        Map<String, Object> context = initializeContext(userServiceContext, contentObject, user, fieldDefs, workingEntry);
                        addEventsContexts(context, events);
                        String jiraIssueJSON = "";
                        try {
                            DefaultConversionContext conversionContext = new DefaultConversionContext(contentObject.toPageContext());
                            String body = rule.getBodyClean(xhtmlUtils, conversionContext, true);
                            body = ValueFinder.applyContextDataVars(body, workingEntry, user, fieldDefs, false, false, userServiceContext, true);
                            jiraIssueJSON = MacroUtils.prepareBody(evaluateVelocityTemplate(body, context, false, isDebug).trim());
                            String jiraAppLink = rule.getExtras();
                            String issueKey = ValueFinder.applyContextDataVars(rule.getAdditionalExtras(), workingEntry, user, fieldDefs, false, false, userServiceContext);
                            if (StringUtils.isBlank(issueKey)) {
                                throw new IllegalArgumentException("Update Jira issue: missing Jira issue key");
                            }

                            FallbackAwareJiraConnectionManager fallbackAwareJiraConnectionManager = new FallbackAwareJiraConnectionManager(jiraConnectionManager, confiFormsSettingsManager, loadJiraFallBackWsConfigs());

                            if (StringUtils.isNotBlank(jiraIssueJSON.trim()) && !"{}".equals(jiraIssueJSON.trim())) {
                                final Collection<Participant> notif = getUserParticipating(contentObject, rule.getWho(), workingEntry, user, fieldDefs, userServiceContext, true);
                                fallbackAwareJiraConnectionManager.updateIssue(jiraAppLink, jiraIssueJSON, issueKey, notif);
                                ConfiLogger.log("Jira issue with key '" + issueKey + "' has been updated");
                            }
                            /*Now processing attachments*/
                            String bodyWithFiles = rule.getBody();
                            bodyWithFiles = evaluateVelocityTemplate(bodyWithFiles, context, false, isDebug);
                            String pageBody = ValueFinder.applyContextDataVars(bodyWithFiles, workingEntry, user, fieldDefs, false, false, userServiceContext);
                            workingEntry.addFieldValue("_iftttBodyPrepared", pageBody);
                            FileAttachment[] fileAttachments = findFiles(conversionContext, workingEntry, fieldDefs, pageBody, userServiceContext);
                            for (FileAttachment fileAttachment : fileAttachments) {
                                fallbackAwareJiraConnectionManager.uploadAttachment(jiraAppLink, issueKey, fileAttachment);
                            }
                            event.addEventResult(issueKey, rule.getResultName(), rule, System.currentTimeMillis() - start);
                        } catch (Exception e) {
                            String url = "";
                            int statusCode = 0;
                            if (e instanceof JiraConnectionManager.JiraStorageException) {
                                JiraConnectionManager.JiraStorageException jiraStorageException = (JiraConnectionManager.JiraStorageException) e;
                                url = jiraStorageException.getUrl();
                                statusCode = jiraStorageException.getStatusCode();
                            }
                            jiraIssueJSON = GeneralUtils.toJSON(jiraIssueJSON);
                            ConfiLogger.log("Could not update Jira issue, " + e.getMessage() + ", Used JSON: '" + jiraIssueJSON + "'", e);

                            event.addEventResult(ResponseWrapper.create(e.getMessage()), rule.getResultName(), rule, System.currentTimeMillis() - start);
                            if (!rule.isSilent()) {
                                if (e instanceof IllegalArgumentException) {
                                    throw e;
                                }
                                if (e instanceof JiraConnectionManager.JiraStorageException) {
                                    throw e;
                                }
                                throw new Exception("Error updating Jira issue: " + e.getMessage() + ", Used JSON: <pre style=\"max-width: 100%;overflow:scroll;\">" + jiraIssueJSON + "</pre>" + (StringUtils.isNotBlank(url) ? " Request to url = " + url : "") + getAuthLink(e) + (statusCode > 0 ? " status code: " + statusCode : ""), e);
                            }
                        }

                    }
                    if ("Copy ConfiForms Data to DB".equals(rule.getAction())) {
                        Map<String, Object> context = initializeContext(userServiceContext, contentObject, user, fieldDefs, workingEntry);
                        addEventsContexts(context, events);

                        String sql = rule.getTitle();
                        String dbConfigId = rule.getExtras();
                        final String filter = rule.getAdditionalExtras();
                        boolean flattenEntries = rule.getExtraContext();
                        String sourceFormAndPage = StringUtils.isBlank(rule.getWho()) ? formName + ":" + contentObject.getId() : rule.getWho();

                        final String filter1 = StringUtils.isNotEmpty(filter) ? ValueFinder.applyContextDataVars(evaluateVelocityTemplate(filter, context, true, isDebug), workingEntry, user, fieldDefs, false, false, userServiceContext) : filter;

                        sourceFormAndPage = ValueFinder.applyContextDataVars(sourceFormAndPage, workingEntry, user, fieldDefs, false, true, userServiceContext);

                        String[] sourceFormNameAndPageId = sourceFormAndPage.split(":");
                        String pId = (sourceFormNameAndPageId.length == 1 || "this".equals(sourceFormNameAndPageId[1]) || "@self".equals(sourceFormNameAndPageId[1])) ? contentObject.getIdAsString() : sourceFormNameAndPageId[1];
                        if (sourceFormNameAndPageId.length > 1 && "@parent".equals(sourceFormNameAndPageId[1])) {
                            pId = contentObject instanceof Page ? ((Page) contentObject).getParent().getIdAsString() : String.valueOf(contentObject.getId());
                        }
                        if (ValueFinder.hasEntryRef(pId)) {
                            pId = ValueFinder.applyContextDataVars(pId, workingEntry, user, fieldDefs, false, false, userServiceContext);
                        }

                        AbstractPage sourcePage = pageManager.getAbstractPage(parsePageIdParam(pId));
                        if (sourcePage != null) {
                            List<RegEntryDef> sourceDefs = MacroUtils.findFieldDefs(new DefaultConversionContext(sourcePage.toPageContext()), sourceFormNameAndPageId[0], sourcePage.getBodyAsString(), userServiceContext);
                            List<RegEntry> entries = StringUtils.isEmpty(filter1) ? findAll(sourcePage, sourceFormNameAndPageId[0]).getEntries() : filter(sourcePage, sourceFormNameAndPageId[0], sourceDefs, filter1, userServiceContext, true);
                            if (event.isDeletion()) {
                                entries.add(event.getEntry());
                            }
                            if (flattenEntries) {
                                entries = flattenEntries(entries, ConfiFormField.toFields(sourceDefs), sourceDefs, true);
                            }
                            for (RegEntry entry : entries) {
                                List<Object> activeParams = new ArrayList<>();
                                String preparedSQL = ValueFinder.applyContextDataVars(sql, entry, user, fieldDefs, false, true, userServiceContext, false, true,
                                        value -> {
                                            activeParams.add(value);
                                            return "?";
                                        });
                                if (preparedSQL.contains("'?'") || preparedSQL.contains("`?`")) {
                                    preparedSQL = ValueFinder.applyContextDataVars(sql, entry, user, fieldDefs, false, true, userServiceContext, false, true);
                                    activeParams.clear();
                                }

                                try {
                                    copyToDB(preparedSQL, dbConfigId, activeParams);
                                    event.addEventResult("", rule.getResultName(), rule, System.currentTimeMillis() - start);
                                } catch (Exception e) {
                                    event.addEventResult(ResponseWrapper.create(e.getMessage()), rule.getResultName(), rule, System.currentTimeMillis() - start);
                                    if (!rule.isSilent()) {
                                        throw e;
                                    }
                                }
                            }
                        }
                    }
                    if ("Copy ConfiForms Data".equals(rule.getAction())) {
                        Map<String, Object> context = initializeContext(userServiceContext, contentObject, user, fieldDefs, workingEntry);
                        addEventsContexts(context, events);

                        String sourceFormAndPage = StringUtils.isBlank(rule.getWho()) ? formName + ":" + contentObject.getId() : rule.getWho();
                        String destFormAndPage = StringUtils.isBlank(rule.getExtras()) ? formName + ":" + contentObject.getId() : rule.getExtras();

                        sourceFormAndPage = ValueFinder.applyContextDataVars(sourceFormAndPage, workingEntry, user, fieldDefs, false, false, userServiceContext);
                        destFormAndPage = ValueFinder.applyContextDataVars(destFormAndPage, workingEntry, user, fieldDefs, false, false, userServiceContext);

                        final String filter = rule.getAdditionalExtras();
                        String filter1 = filter;
                        if (StringUtils.isNotEmpty(filter1)) {
                            filter1 = evaluateVelocityTemplate(filter, context, true, isDebug);
                            filter1 = ValueFinder.applyContextDataVars(filter1, workingEntry, user, fieldDefs, false, false, userServiceContext);
                        }

                        boolean flattenEntries = rule.getExtraContext();

                        String[] sourceFormNameAndPageId = sourceFormAndPage.split(":");
                        String pId = (sourceFormNameAndPageId.length == 1 || "this".equals(sourceFormNameAndPageId[1]) || "@self".equals(sourceFormNameAndPageId[1])) ? contentObject.getIdAsString() : sourceFormNameAndPageId[1];
                        if (sourceFormNameAndPageId.length > 1 && "@parent".equals(sourceFormNameAndPageId[1])) {
                            pId = contentObject instanceof Page ? ((Page) contentObject).getParent().getIdAsString() : String.valueOf(contentObject.getId());
                        }
                        if (ValueFinder.hasEntryRef(pId)) {
                            pId = ValueFinder.applyContextDataVars(pId, workingEntry, user, fieldDefs, false, false, userServiceContext);
                        }
                        AbstractPage sourcePage = pageManager.getAbstractPage(parsePageIdParam(pId));
                        if (sourcePage != null) {
                            List<RegEntryDef> sourceDefs = MacroUtils.findFieldDefs(new DefaultConversionContext(sourcePage.toPageContext()), sourceFormNameAndPageId[0], sourcePage.getBodyAsString(), userServiceContext);
                            List<RegEntry> entries = StringUtils.isEmpty(filter1) ? findAll(sourcePage, sourceFormNameAndPageId[0]).getEntries() : filter(sourcePage, sourceFormNameAndPageId[0], sourceDefs, filter1, userServiceContext, true);
                            if (event.isDeletion()) {
                                entries.add(event.getEntry());
                            }
                            String paramsToSet = rule.getTitle();
                            if (StringUtils.isBlank(paramsToSet)) {
                                paramsToSet = rule.getBodyClean(xhtmlUtils, new DefaultConversionContext(contentObject.toPageContext()), true);
                            }

                            if (flattenEntries) {
                                List<ConfiFormField> fields = new ArrayList<>(ConfiFormField.toFields(sourceDefs));
                                /*Let's see which fields should be flatten*/
                                try {
                                    String flattenByFields = rule.getAdditionalContext();
                                    if (StringUtils.isNotBlank(flattenByFields)) {
                                        Set<String> flattenBy = new LinkedHashSet<>(Arrays.asList(GeneralUtils.splitWithTrim(flattenByFields, ",")));
                                        fields.removeIf(field -> !flattenBy.contains(field.getName()));
                                    }
                                } catch (Throwable t) {
                                    /*Just flatten everything*/
                                }
                                entries = flattenEntries(entries, fields, sourceDefs, true);
                            }
                            RegEntry copied = null;
                            for (RegEntry entry : entries) {
                                copied = createEntry(contentObject, user, events, sourceDefs, userServiceContext, event, entry, workingEntry, rule,
                                        destFormAndPage.split(":"), paramsToSet, false, "", false, false, isDebug, start);
                            }
                            event.addEventResult(removeRestrictedFields(copied, sourceDefs), rule.getResultName(), rule, System.currentTimeMillis() - start);
                        }
                    }
                    if ("Create ConfiForms Entry".equals(rule.getAction())) {
                        Map<String, Object> context = initializeContext(userServiceContext, contentObject, user, fieldDefs, workingEntry);
                        addEventsContexts(context, events);

                        String formAndPage = StringUtils.isBlank(rule.getWho()) ? formName + ":" + contentObject.getId() : rule.getWho();

                        formAndPage = ValueFinder.applyContextDataVars(formAndPage, workingEntry, user, fieldDefs, false, false, userServiceContext);
                        String[] formNameAndPageId = formAndPage.split(":");
                        String parametersToSet = rule.getTitle();
                        if (StringUtils.isBlank(parametersToSet)) {
                            parametersToSet = rule.getBodyClean(xhtmlUtils, new DefaultConversionContext(contentObject.toPageContext()), true);
                        }
                        RegEntry entry = createEntry(contentObject, user, events, fieldDefs, userServiceContext, event, workingEntry, workingEntry, rule,
                                formNameAndPageId, parametersToSet, false, "", rule.getExtraContext(), false, isDebug, start);

                        if (workingEntry.getId().equals(entry.getId())) {
                            /*Reload currently updated entry*/
                            workingEntry.updateWith(entry);
                            event.addEventResult(removeRestrictedFields(workingEntry, fieldDefs), rule.getResultName(), rule, System.currentTimeMillis() - start);
                        } else {
                            event.addEventResult(removeRestrictedFields(entry, fieldDefs), rule.getResultName(), rule, System.currentTimeMillis() - start);
                        }
                    }
                    if ("Run JavaScript".equals(rule.getAction())) {
                        if (!confiFormsSettingsManager.isJavaScriptEnabled()) {
                            if (!rule.isSilent()) {
                                throw new IllegalArgumentException("Executing JavaScript scripts through ConfiForms is disabled by administrators in your Confluence instance");
                            }
                        }
                        Map<String, Object> context = initializeContext(userServiceContext, contentObject, user, fieldDefs, workingEntry);
                        addEventsContexts(context, events);

                        String body = rule.getBodyClean(xhtmlUtils, new DefaultConversionContext(contentObject.toPageContext()), true);
                        body = ValueFinder.applyContextDataVars(body, workingEntry, user, fieldDefs, false, false, userServiceContext, true);

                        workingEntry.addFieldValue("_iftttBodyPrepared", body);

                        event.addEventResult(new JavaScriptSnippet(MacroUtils.prepareBody(body)), rule.getResultName(), rule, System.currentTimeMillis() - start);
                    }
                    if ("Delete Attachment".equals(rule.getAction())) {
                        Map<String, Object> context = initializeContext(userServiceContext, contentObject, user, fieldDefs, workingEntry);
                        addEventsContexts(context, events);

                        String attachmentIds = rule.getTitle();
                        if (StringUtils.isNotBlank(attachmentIds)) {
                            attachmentIds = ValueFinder.applyContextDataVars(attachmentIds, workingEntry, user, fieldDefs, false, true, userServiceContext);
                            attachmentIds = evaluateVelocityTemplate(attachmentIds, context, true, isDebug);

                            String[] attachmentIdsArray = attachmentIds.split(",");
                            for (String attachmentId : attachmentIdsArray) {
                                try {
                                    final long attachmentIdToRemove = NumberUtils.toLong(attachmentId.trim());
                                    Attachment attachment = GeneralUtils.getAttachment(attachmentManager, attachmentIdToRemove);
                                    if (attachment != null) {
                                        if (attachment.getContainer().getId() != contentObject.getId()) bypassAttachmentCreatePermission = false; /*Permission check is bypassed only for attachments of this page*/

                                        if (!bypassAttachmentCreatePermission) {
                                            User currentUser = AuthenticatedUserThreadLocal.getUser();
                                            if (!permissionManager.hasPermission(currentUser, Permission.REMOVE, attachment)) {
                                                throw new IllegalArgumentException("You cannot remove attachment. No permissions to remove attachment (id = '" + attachment.getId() + "').");
                                            }
                                        }
                                        try {
                                            SaveAction.attemptToDeleteAttachment(attachmentManager, attachment);
                                        } catch (Throwable t) {
                                            ConfiLogger.logWarnOnDebug("Failed to remove attachment from server.", t);
                                        }
                                        event.addEventResult(attachment, rule.getResultName(), rule, System.currentTimeMillis() - start);
                                    }
                                } catch (NumberFormatException e) {
                                    if (!rule.isSilent()) {
                                        throw new IllegalArgumentException("Could not parse the attachment parameter to attachmentId. Parameter given: " + attachmentIds);
                                    }
                                } catch (IllegalArgumentException e) {
                                    event.addEventResult(e.getMessage(), rule.getResultName(), rule, System.currentTimeMillis() - start);
                                    if (!rule.isSilent()) {
                                        throw e;
                                    }
                                }
                            }
                        }
                    }
                    if ("Move Attachment".equals(rule.getAction())) {
                        Map<String, Object> context = initializeContext(userServiceContext, contentObject, user, fieldDefs, workingEntry);
                        addEventsContexts(context, events);

                        String attachmentIds = rule.getTitle();
                        if (StringUtils.isNotBlank(attachmentIds)) {
                            final String pageIdRaw = rule.getExtras();
                            String pageIdAppliedContext = ValueFinder.applyContextDataVars(pageIdRaw, workingEntry, user, fieldDefs, false, true, userServiceContext);
                            pageIdAppliedContext = evaluateVelocityTemplate(pageIdAppliedContext, context, true, isDebug);
                            try {
                                ContentEntityObject pageToMoveAttachmentTo = isSelfOrParent(pageIdAppliedContext) ? getSelfOrParent(currentObject, pageIdAppliedContext) : discoverPage(pageIdAppliedContext, ((AbstractPage) contentObject).getSpaceKey(), new ContextAwareCallback() {
                                    @Override
                                    public String applyContextToValue(String value) {
                                        return value;
                                    }
                                });

                                if (pageToMoveAttachmentTo == null) {
                                    pageToMoveAttachmentTo = contentObject;
                                }
                                User currentUser = AuthenticatedUserThreadLocal.getUser();
                                if (!permissionManager.hasPermission(currentUser, Permission.VIEW, pageToMoveAttachmentTo)) {
                                    throw new IllegalArgumentException("You cannot move attachments to a page '" + pageToMoveAttachmentTo.getTitle() + "'. No view permissions on the page");
                                }
                                if (!permissionManager.hasCreatePermission(currentUser, pageToMoveAttachmentTo, Attachment.class)) {
                                    throw new IllegalArgumentException("You cannot move attachments to a page '" + pageToMoveAttachmentTo.getTitle() + "'. No permissions to add attachments");
                                }

                                ConfiLogger.log("About to move attachment(s) to page " + pageToMoveAttachmentTo.getId());

                                List<Attachment> attachmentsToMove = new ArrayList<>();
                                discoverAttachments(contentObject, AuthenticatedUserThreadLocal.get(), fieldDefs, userServiceContext, workingEntry, context, attachmentsToMove, attachmentIds, isDebug);
                                ConfiLogger.log("Found " + attachmentsToMove.size() + " to move");
                                for (Attachment attachmentToMove : attachmentsToMove) {
                                    if (attachmentToMove != null && !attachmentToMove.isDeleted()) {
                                        ConfiLogger.log("Moving " + attachmentToMove.getFileName() + " to page " + pageToMoveAttachmentTo.getId());
                                        moveAttachment(attachmentToMove, transactionTemplate, pageToMoveAttachmentTo);
                                        ConfiLogger.log("Attachment " + attachmentToMove.getFileName() + " has been moved to page " + pageToMoveAttachmentTo.getId());
                                        event.addEventResult(attachmentsToMove, rule.getResultName(), rule, System.currentTimeMillis() - start);
                                    }
                                }
                            } catch (NumberFormatException e) {
                                if (!rule.isSilent()) {
                                    throw new IllegalArgumentException("Could not parse the page parameter to pageId (long). Parameter given: " + pageIdAppliedContext);
                                }
                            } catch (IllegalArgumentException e) {
                                event.addEventResult(e.getMessage(), rule.getResultName(), rule, System.currentTimeMillis() - start);
                                if (!rule.isSilent()) {
                                    throw e;
                                }
                            }
                        }
                    }
                    if ("Copy Attachment".equals(rule.getAction())) {
                        Map<String, Object> context = initializeContext(userServiceContext, contentObject, user, fieldDefs, workingEntry);
                        addEventsContexts(context, events);

                        String attachmentIds = rule.getTitle();
                        if (StringUtils.isNotBlank(attachmentIds)) {
                            final String pageIdRaw = rule.getExtras();
                            String pageIdAppliedContext = ValueFinder.applyContextDataVars(pageIdRaw, workingEntry, user, fieldDefs, false, true, userServiceContext);
                            pageIdAppliedContext = evaluateVelocityTemplate(pageIdAppliedContext, context, true, isDebug);
                            try {
                                ContentEntityObject pageToCopyAttachmentTo = isSelfOrParent(pageIdAppliedContext) ? getSelfOrParent(currentObject, pageIdAppliedContext) : discoverPage(pageIdAppliedContext, ((AbstractPage) contentObject).getSpaceKey(), new ContextAwareCallback() {
                                    @Override
                                    public String applyContextToValue(String value) {
                                        return value;
                                    }
                                });

                                if (pageToCopyAttachmentTo == null) {
                                    pageToCopyAttachmentTo = contentObject;
                                }
                                User currentUser = AuthenticatedUserThreadLocal.getUser();
                                if (!permissionManager.hasPermission(currentUser, Permission.VIEW, pageToCopyAttachmentTo)) {
                                    throw new IllegalArgumentException("You cannot copy attachments to a page '" + pageToCopyAttachmentTo.getTitle() + "'. No view permissions on the page");
                                }
                                if (!permissionManager.hasCreatePermission(currentUser, pageToCopyAttachmentTo, Attachment.class)) {
                                    throw new IllegalArgumentException("You cannot copy attachments to a page' " + pageToCopyAttachmentTo.getTitle() + "'. No permissions to add attachments");
                                }

                                List<Attachment> attachmentsToCopy = new ArrayList<>();
                                discoverAttachments(contentObject, user, fieldDefs, userServiceContext, workingEntry, context, attachmentsToCopy, attachmentIds, isDebug);
                                final String fileFieldName = rule.getAdditionalExtras();
                                List<Attachment> copiedAttachments = new ArrayList<>();
                                for (Attachment attachmentToCopy : attachmentsToCopy) {
                                    Attachment copiedAttachment = copyAttachment(attachmentToCopy, pageToCopyAttachmentTo, true);
                                    if (copiedAttachment != null) {
                                        copiedAttachments.add(copiedAttachment);
                                    }
                                }

                                if (StringUtils.isNotBlank(fileFieldName)) {
                                    RegEntryDef def = RegEntryDef.findDefinition(fieldDefs, fileFieldName);
                                    if (def == null || !def.isFile()) {
                                        throw new IllegalArgumentException("Copy Attachment: Field name should reference a field definition of a type 'file' (or attachment picker) in order to work correctly");
                                    }

                                    RegEntry savedEntry = workingEntry;
                                    for (Attachment attachment : copiedAttachments) {
                                        final String fileName = attachment.getFileName();
                                        Map<String, String[]> params = new HashMap<String, String[]>();
                                        params.put(def.getName(), new String[]{fileName});
                                        params.put(def.getName() + "contentType", new String[]{attachment.getMediaType()});
                                        params.put(def.getName() + "version", new String[]{String.valueOf(attachment.getVersion())});
                                        params.put(def.getName() + "id", new String[]{String.valueOf(attachment.getId())});
                                        params.put(def.getName() + "name", new String[]{attachment.getFileName()});

                                        final String parameterValue = def.getParameterValue(def.getName(), params);
                                        String existingValue = savedEntry.getFieldValue(def.getName());
                                        String mergedValue = ((FileRegEntryDef) def).merge(existingValue, parameterValue);
                                        savedEntry.addFieldValue(def.getName(), mergedValue);
                                        saveTheContents(formName, savedEntry, contentObject);
                                        if (event.hasSameEntry(savedEntry)) {
                                            event.updateRegEntry(savedEntry);
                                        }
                                        event.addEventResult(attachment, rule.getResultName(), rule, System.currentTimeMillis() - start);
                                    }
                                }
                            } catch (NumberFormatException e) {
                                if (!rule.isSilent()) {
                                    throw new IllegalArgumentException("Could not parse the page parameter to pageId (long). Parameter given: " + pageIdAppliedContext);
                                }
                            } catch (IllegalArgumentException e) {
                                event.addEventResult(e.getMessage(), rule.getResultName(), rule, System.currentTimeMillis() - start);
                                if (!rule.isSilent()) {
                                    throw e;
                                }
                            }
                        }
                    }
                    if ("Create Attachment".equals(rule.getAction())) {
                        try {
                            Map<String, Object> context = initializeContext(userServiceContext, contentObject, user, fieldDefs, workingEntry);
                            addEventsContexts(context, events);

                            String body = rule.getBodyClean(xhtmlUtils, new DefaultConversionContext(contentObject.toPageContext()), true);
                            body = applyConfluenceTemplates(workingEntry, fieldDefs, body, (contentObject instanceof AbstractPage ? ((AbstractPage) contentObject).getSpace() : null), user, userServiceContext, TemplateNamesExtractor.createTemplateExtractor());
                            body = ValueFinder.applyContextDataVars(body, workingEntry, user, fieldDefs, false, false, userServiceContext, true);
                            boolean evaluateAsVelocity = rule.getExtraContext();
                            if (evaluateAsVelocity) {
                                body = evaluateVelocityTemplate(confiFormsSettingsManager, body, context, true, isDebug);
                            }

                            String fieldName = rule.getTitle();
                            if (!StringUtils.isNotBlank(fieldName)) {
                                throw new IllegalArgumentException("Field name is not configured");
                            }
                            RegEntryDef def = RegEntryDef.findDefinition(fieldDefs, fieldName);
                            if (def == null || !def.isFile()) {
                                throw new IllegalArgumentException("Create Attachment: Field name should reference a field definition of a type 'file' (or attachment picker) in order to work correctly");
                            }

                            String formAndPage = StringUtils.isBlank(rule.getWho()) ? formName + ":" + contentObject.getId() : rule.getWho();

                            formAndPage = ValueFinder.applyContextDataVars(formAndPage, workingEntry, user, fieldDefs, false, true, userServiceContext);
                            String[] formNameAndPageId = formAndPage.split(":");

                            if (formNameAndPageId == null || formNameAndPageId.length != 2) {
                                throw new IllegalArgumentException("Form name and it's location must be given in the format formName:pageId. You have it as: " + formAndPage);
                            }
                            final String formNameInRule = formNameAndPageId[0];

                            String storagePageId = formNameAndPageId[1];
                            if ("@self".equals(storagePageId) || "this".equals(storagePageId)) {
                                storagePageId = contentObject.getIdAsString();
                            }
                            if (formNameAndPageId.length > 1 && "@parent".equals(formNameAndPageId[1])) {
                                storagePageId = contentObject instanceof Page ? ((Page) contentObject).getParent().getIdAsString() : String.valueOf(contentObject.getId());
                            }
                            if (ValueFinder.hasEntryRef(storagePageId)) {
                                storagePageId = ValueFinder.applyContextDataVars(storagePageId, workingEntry, user, fieldDefs, false, false, userServiceContext);
                            }
                            AbstractPage formStoragePage = pageManager.getAbstractPage(parsePageIdParam(storagePageId));
                            if (formStoragePage == null) {
                                throw new IllegalArgumentException("Page could not be found by pageId = " + storagePageId);
                            }

                            if (formStoragePage.getId() != contentObject.getId()) bypassAttachmentCreatePermission = false; /*Permission check is bypassed only for this page*/

                            if (!bypassAttachmentCreatePermission) {
                                User currentUser = AuthenticatedUserThreadLocal.getUser();
                                if (!permissionManager.hasPermission(currentUser, Permission.VIEW, formStoragePage)) {
                                    throw new IllegalArgumentException("You cannot attach a file to a page'" + formStoragePage.getTitle() + "'. No view permissions on the page");
                                }
                                if (!permissionManager.hasCreatePermission(currentUser, formStoragePage, Attachment.class)) {
                                    throw new IllegalArgumentException("You cannot create and attach a file to a page '" + formStoragePage.getTitle() + "'. No permissions to add attachment.");
                                }
                            }
                            RegEntry savedEntry = workingEntry;
                            final String fileName = StringUtils.isBlank(rule.getExtras()) ? System.currentTimeMillis() + ".txt" : ValueFinder.applyContextDataVars(rule.getExtras(), workingEntry, user, fieldDefs, false, true, userServiceContext);
                            Map<String, String[]> params = new HashMap<String, String[]>();
                            params.put(def.getName(), new String[]{fileName});

                            workingEntry.addFieldValue("_iftttBodyPrepared", body);
                            Attachment a = createAttachment(formStoragePage, body, fileName, rule.getAdditionalExtras());
                            if (a != null) {
                                params.put(def.getName() + "contentType", new String[]{a.getMediaType()});
                                params.put(def.getName() + "version", new String[]{String.valueOf(a.getVersion())});
                                params.put(def.getName() + "id", new String[]{String.valueOf(a.getId())});
                                params.put(def.getName() + "name", new String[]{a.getFileName()});
                                event.addEventResult(a, rule.getResultName(), rule, System.currentTimeMillis() - start);
                            }
                            final String parameterValue = def.getParameterValue(def.getName(), params);
                            String existingValue = savedEntry.getFieldValue(def.getName());
                            String mergedValue = ((FileRegEntryDef) def).merge(existingValue, parameterValue);
                            savedEntry.addFieldValue(def.getName(), mergedValue);
                            saveTheContents(formNameInRule, savedEntry, formStoragePage);

                            if (event.hasSameEntry(savedEntry)) {
                                event.updateRegEntry(savedEntry);
                            }
                        } catch (Exception e) {
                            ConfiLogger.log("Could not create attachment, " + e.getMessage(), e);
                            event.addEventResult(e.getMessage(), rule.getResultName(), rule, System.currentTimeMillis() - start);
                            if (!rule.isSilent()) {
                                throw e;
                            }
                        }
                    }
                    if ("Synchronize smart field references".equals(rule.getAction())) {
                        try {
                            Map<String, Object> context = initializeContext(userServiceContext, contentObject, user, fieldDefs, workingEntry);
                            addEventsContexts(context, events);

                            String sourceFieldName = rule.getTitle();
                            String targetFieldName = rule.getExtras();
                            if (StringUtils.isBlank(sourceFieldName)) {
                                throw new IllegalArgumentException("Parameter 'Field in the current form' cannot be blank");
                            }
                            if (StringUtils.isBlank(targetFieldName)) {
                                throw new IllegalArgumentException("Parameter 'Field in the target form' cannot be blank");
                            }
                            /*Checking source*/
                            RegEntryDef sourceDef = RegEntryDef.findDefinition(fieldDefs, sourceFieldName);
                            if (sourceDef == null) {
                                throw new IllegalArgumentException("Field '" + GeneralUtils.xssSafe(sourceFieldName) + "' was not found");
                            }
                            if (!sourceDef.isSmartDef()) {
                                throw new IllegalArgumentException("Field '" + GeneralUtils.xssSafe(sourceFieldName) + "' must be a smart field");
                            }
                            String formAndPageId = ValueFinder.applyContextDataVars(rule.getWho(), workingEntry, user, fieldDefs, false, false, userServiceContext);

                            String[] targetFormNameAndPageId = formAndPageId.split(":");
                            String pId = (targetFormNameAndPageId.length == 1 || "this".equals(targetFormNameAndPageId[1]) || "@self".equals(targetFormNameAndPageId[1])) ? contentObject.getIdAsString() : targetFormNameAndPageId[1];
                            if (targetFormNameAndPageId.length > 1 && "@parent".equals(targetFormNameAndPageId[1])) {
                                pId = contentObject instanceof Page ? ((Page) contentObject).getParent().getIdAsString() : String.valueOf(contentObject.getId());
                            }
                            if (ValueFinder.hasEntryRef(pId)) {
                                pId = ValueFinder.applyContextDataVars(pId, workingEntry, user, fieldDefs, false, false, userServiceContext);
                            }
                            String targetFormAndPageIdParam = targetFormNameAndPageId[0] + ":" + pId;

                            targetFormAndPageIdParam = evaluateVelocityTemplate(targetFormAndPageIdParam, context, true, isDebug);
                            targetFormAndPageIdParam = ValueFinder.applyContextDataVars(targetFormAndPageIdParam, workingEntry, user, fieldDefs, false, false, userServiceContext);
                            String targetForm = targetFormAndPageIdParam.split(":")[0];
                            String targetPageId = targetFormAndPageIdParam.split(":")[1];

                            AbstractPage targetPage = pageManager.getAbstractPage(parsePageIdParam(targetPageId));
                            if (targetPage == null) {
                                throw new IllegalArgumentException("Could not find target form '" + GeneralUtils.xssSafe(formAndPageId) + "' to synchronize with '");
                            }

                            /*Checking target*/
                            RegEntryValueReference smartDefRef = sourceDef.getSmartDefRef();
                            if (!targetForm.equals(smartDefRef.getFormName())) {
                                throw new IllegalArgumentException("The field in the target form should be in the same form that the source field is referencing");
                            }

                            final boolean stopEventsPropagation = rule.getExtraContext();
                            rule.getExtraContext2();
                            rule.getExtraContext3();

                            RegEntry contextAwareEntry = ValueFinder.createCopyWithContext(workingEntry, userServiceContext);

                            List<RegEntryDef> targetDefs = MacroUtils.findFieldDefs(new DefaultConversionContext(targetPage.toPageContext()), targetForm, targetPage.getBodyAsString(), userServiceContext);
                            List<RegEntry> entries = findAll(targetPage, targetForm).getEntries();

                            boolean isAdminOrSuperUser = MacroUtils.isWithSuperRights(targetPage, targetForm, userServiceContext);

                            Map<String, UserMacroConfig> macroLibraryMacros = userServiceContext.getUserMacroLibraryMacros();
                            List<MacroDefinition> macroDefinitions = MacroUtils.findMacroDefinitions("confiform", targetPage.getBodyAsString(), xhtmlUtils, new DefaultConversionContext(targetPage.toPageContext()), macroLibraryMacros, userServiceContext);

                            final boolean showOnlyOwnRecords = Boolean.valueOf(MacroUtils.getConfiFormParameter(macroDefinitions, targetForm, "showOnlyOwnRecords"));

                            if (!isAdminOrSuperUser && showOnlyOwnRecords) {
                                entries = userServiceContext.getStorageManager().filterByUser(entries, AuthenticatedUserThreadLocal.getUsername());
                            }

                            final Object originalFieldValue = sourceDef.getOriginalFieldValue(contextAwareEntry.getFieldValue(sourceFieldName));

                            ValuesList sourceValues = originalFieldValue instanceof ValuesList ? (ValuesList)originalFieldValue : IdLabelPair.create(originalFieldValue == null ? "" : originalFieldValue.toString());

                            final Object previousOriginalFieldValue = sourceDef.getOriginalFieldValue(((WorkingCopyRegEntry) contextAwareEntry).getPreviousState().getFieldValue(sourceFieldName));

                            ValuesList previousSourceValues = previousOriginalFieldValue instanceof ValuesList ? (ValuesList)previousOriginalFieldValue : IdLabelPair.create(previousOriginalFieldValue == null ? "" : previousOriginalFieldValue.toString());

                            final String sourceIdToSync = contextAwareEntry.getId();

                            RegEntryDef targetDef = RegEntryDef.findDefinition(targetDefs, targetFieldName);
                            if (targetDef == null) {
                                throw new IllegalArgumentException("Field '" + GeneralUtils.xssSafe(targetFieldName) + "' was not found");
                            }
                            if (!targetDef.isSmartDef()) {
                                throw new IllegalArgumentException("Field '" + GeneralUtils.xssSafe(targetFieldName) + "' must be a smart field");
                            }
                            for (int i = 0; i < entries.size(); i++) {
                                RegEntry regEntry = entries.get(i);

                                final Object targetOriginalValue = targetDef.getOriginalFieldValue(regEntry.getFieldValue(targetFieldName));
                                ValuesList targetValues = targetOriginalValue instanceof ValuesList ? (ValuesList)targetOriginalValue : IdLabelPair.create(targetOriginalValue == null ? "" : targetOriginalValue.toString());

                                String existingStorage = regEntry.getFieldValue(targetFieldName);

                                /*Synchronizing to side A*/
                                if (sourceValues.hasValue(regEntry.getId()) && !targetValues.hasValue(sourceIdToSync)) {
                                    regEntry.addFieldValue(targetFieldName, targetDef.isMultiSelect() ? ((MultiValueSupportRegEntryDef) targetDef).merge(existingStorage, sourceIdToSync) : sourceIdToSync);
                                    createEntry(contentObject, user, events, fieldDefs, userServiceContext, event, regEntry, regEntry, rule,
                                            targetFormAndPageIdParam.split(":"), "", false, "", stopEventsPropagation, false, isDebug, start);
                                    entries.set(i, confiFormsStorageService.loadById(contentObject, targetForm, regEntry.getId())); /*Let's re-read the entry*/
                                } else if (!sourceValues.hasValue(regEntry.getId()) && previousSourceValues.hasValue(regEntry.getId()) || (event.isDeletion() && targetValues.hasValue(sourceIdToSync))) {
                                    /* removing from side A*/
                                    regEntry.addFieldValue(targetFieldName, targetDef.isMultiSelect() ? ((MultiValueSupportRegEntryDef) targetDef).remove(existingStorage, sourceIdToSync) : "");
                                    createEntry(contentObject, user, events, fieldDefs, userServiceContext, event, regEntry, regEntry, rule,
                                            targetFormAndPageIdParam.split(":"), "", false, "", stopEventsPropagation, false, isDebug, start);
                                    entries.set(i, confiFormsStorageService.loadById(contentObject, targetForm, regEntry.getId())); /*Let's re-read the entry*/
                                }
                            }

                            event.addEventResult(removeRestrictedFields(workingEntry, fieldDefs), rule.getResultName(), rule, System.currentTimeMillis() - start);
                        } catch (Exception e) {
                            ConfiLogger.log("Could not synchronize field values, " + e.getMessage(), e);
                            event.addEventResult(e.getMessage(), rule.getResultName(), rule, System.currentTimeMillis() - start);
                            if (!rule.isSilent()) {
                                throw e;
                            }
                        }
                    }
                }
                if (ConfiLogger.isDebugEnabled()) {
                    ConfiLogger.log("Executed rule " + rule + " on form: '" + formName + "'");
                }
            }
        }
        if (!permissionsHolderMap.isEmpty()) {
            final PagePermissionsActionHelper permissionsHelper = new PagePermissionsActionHelper(user, getUserAccessor());
            for (Map.Entry<Long, PermissionsHolder> holderEntry : permissionsHolderMap.entrySet()) {
                Long pageId = holderEntry.getKey();
                AbstractPage page = pageManager.getAbstractPage(pageId);
                if (page != null) {

                    PermissionsHolder permissionsHolder = holderEntry.getValue();
                    final List<ContentPermission> viewPermissions = permissionsHelper.createPermissions("View", permissionsHolder.getViewPermissionsGroups(), permissionsHolder.getViewPermissionsUser());

                    final List<ContentPermission> editPermissions = permissionsHelper.createPermissions("Edit", permissionsHolder.getEditPermissionsGroup(), permissionsHolder.getEditPermissionsUser());

                    if (permissionsHolder.isSkipCurrentUserForEdit() && !AuthenticatedUserThreadLocal.isAnonymousUser()) {
                        editPermissions.removeIf((permission -> (permission.isUserPermission() && permission.getUserSubject() != null && permission.getUserSubject().equals(AuthenticatedUserThreadLocal.get()))));
                    }
                    if (permissionsHolder.isSkipCurrentUserForView() && !AuthenticatedUserThreadLocal.isAnonymousUser()) {
                        viewPermissions.removeIf((permission -> (permission.isUserPermission() && permission.getUserSubject() != null && permission.getUserSubject().equals(AuthenticatedUserThreadLocal.get()))));
                    }

                    contentPermissionManager.setContentPermissions(ImmutableMap.of("View", viewPermissions, "Edit", editPermissions), page);
                }
            }
        }
    }

}

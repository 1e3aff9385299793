package com.calnetor.confluence.plugins.confiforms.service;
import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.mail.notification.Notification;
import com.atlassian.confluence.mail.notification.NotificationManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.LabelUtil;
import com.calnetor.confluence.plugins.confiforms.action.config.DBConfig;
import com.calnetor.confluence.plugins.confiforms.model.IFTTTEvent;
import com.calnetor.confluence.plugins.confiforms.model.IFTTTRule;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.WorkingCopyRegEntry;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.cache.ConfiFormsCacheManager;
import com.calnetor.confluence.plugins.confiforms.service.db.DBConnectionFactory;
import com.calnetor.confluence.plugins.confiforms.service.db.DBConnector;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;
import java.math.BigDecimal;
import java.net.URI;
import java.sql.Connection;
import java.sql.JDBCType;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

@Component
public class StorageManager implements InitializingBean {

    private NotificationManager notificationManager;
    private AttachmentManager attachmentManager;
    private PageManager pageManager;
    private PermissionManager permissionManager;
    private SpaceManager spaceManager;
    private LabelManager labelManager;
    private ConfiFormsCacheManager confiFormsCacheManager;

    private String processWatchersAndContributors(final String value, final ContentEntityObject contentObject) {
        String ready = value;
        StringBuilder userList = new StringBuilder();
        // "[watchers]" is replaced by a comma-separated list of the names of active users watching
        // the content. Notifications whose receiver is missing or inactive are skipped.
        if (StringUtils.isNotBlank(value) && value.contains("[watchers]")) {
            List<Notification> notifications =  notificationManager.getNotificationsByContent(contentObject);
            for (Notification notification : notifications) {
                if (isUserExistsAndIsActive(notification.getReceiver())) {
                    if (userList.length() > 0) {
                        userList.append(",");
                    }

                    userList.append(notification.getReceiver().getName());
                }
            }

            // This replacement works on the original value. The contributors step below then
            // builds on its result, so both placeholders can be expanded in the same string.
            ready = StringUtils.replace(value, "[watchers]", userList.toString());
        }

        if (StringUtils.isNotBlank(value) && value.contains("[contributors]")) {
            // The builder is reused, so it is cleared so that watcher names do not leak into the
            // contributors list.
            userList.delete(0, userList.length());
            Set<ConfluenceUser> contributors = getContributors(contentObject);
            for (ConfluenceUser confluenceUser : contributors) {
                if (isUserExistsAndIsActive(confluenceUser) && StringUtils.isNotBlank(confluenceUser.getName())) {
                    if (userList.length() > 0) {
                        userList.append(",");
                    }

                    userList.append(confluenceUser.getName());
                }
            }

            // If no active users are found, the placeholder is replaced with an empty string
            // rather than left in place.
            ready = StringUtils.replace(ready, "[contributors]", userList.toString());
        }

        return ready;
    }

    /**
     * Only these two exception types carry an authorisation URI. Any other exception, or a missing
     * URI, yields an empty string, so callers can append the result unconditionally.
     */
    private String getAuthLink(Exception e) {
        URI authUri = null;

        if (e instanceof CredentialsRequiredException) {
            authUri = ((CredentialsRequiredException) e).getAuthorisationURI();
        }

        if (e instanceof JiraConnectionManager.JiraStorageException) {
            authUri = ((JiraConnectionManager.JiraStorageException) e).getAuthURI();
        }

        if (authUri != null) {
            return "<div class=\"jira-oauth-message-marker\">\n" +
                "  <div class=\"aui-message-container\">\n" +
                "    <div class=\"aui-message info\">\n" +
                "      <span><a class=\"static-oauth-init\" href=\"" + authUri + "\">Authenticate</a> to complete the configuration</span>\n" +
                "      <span class=\"aui-icon icon-info\"></span>\n" +
                "    </div>\n" +
                "  </div>\n" +
                "</div>";
        }

        return "";
    }

    private void discoverAttachments(ContentEntityObject contentPage, ConfluenceUser user,
                                     List<RegEntryDef> fieldDefs, UserServiceContext userServiceContext, WorkingCopyRegEntry workingEntry,
                                     Map<String, Object> context, List<Attachment> foundAttachments,
                                     String attachmentIds, boolean isDebug) {
        // The id list is expanded in two stages, form data variables first and then the Velocity
        // template, before it is split on commas. Because of that, a template can produce several
        // ids.
        if (StringUtils.isNotBlank(attachmentIds)) {
            attachmentIds = ValueFinder.applyContextDataVars(attachmentIds, workingEntry, user, fieldDefs,
                false, true, userServiceContext);
            attachmentIds = evaluateVelocityTemplate(attachmentIds, context, true, isDebug);
            if (StringUtils.isNotBlank(attachmentIds)) {
                String[] attachmentIdsArray = attachmentIds.split(",");
                for (String attachmentId : attachmentIdsArray) {
                    // Entries that are blank or not numeric are skipped silently. Only ids that
                    // parse as numbers but point to an attachment that cannot be reached fail the
                    // whole call, and attachments already added stay in foundAttachments.
                    if (StringUtils.isNotBlank(attachmentId) && GeneralUtils.isLongNumber(attachmentId.trim())) {
                        try {
                            long attachmentIdToMove = NumberUtils.toLong(attachmentId.trim());
                            Attachment attachment =
                                GeneralUtils.getAttachment(attachmentManager, attachmentIdToMove);

                            if (!hasAccessToContainer(contentPage, user, attachment)) {
                                // A missing attachment and a denied one share a single message, so
                                // the caller cannot tell them apart.
                                throw new IllegalArgumentException("Attachment by ID = '" + attachmentId + "' was not found or you dont have access");
                            }

                            foundAttachments.add(attachment);
                        } catch (NumberFormatException e) {
                            throw new IllegalArgumentException("Attachment ID = '" + attachmentId
                                + "' was given in a wrong format (must be numeric and a valid attachment ID)");
                        }
                    }
                }
            }
        }
    }

    private void discoverPages(ConfluenceUser user, List<RegEntryDef> fieldDefs, UserServiceContext userServiceContext,
                               WorkingCopyRegEntry workingEntry, Map<String, Object> context, List<Page> foundPages,
                               String pageIds, Permission permission, boolean isDebug) {
        if (StringUtils.isNotBlank(pageIds)) {
            pageIds = ValueFinder.applyContextDataVars(pageIds, workingEntry, user, fieldDefs,
                false, true, userServiceContext);
            pageIds = evaluateVelocityTemplate(pageIds, context, true, isDebug);
            if (StringUtils.isNotBlank(pageIds)) {
                String[] pageIdsArray = pageIds.split(",");
                for (String pId : pageIdsArray) {
                    if (StringUtils.isNotBlank(pId) && GeneralUtils.isLongNumber(pId.trim())) {
                        try {
                            long pageId = NumberUtils.toLong(pId.trim());
                            Page page = pageManager.getPage(pageId);

                            // A numeric id with no matching page is skipped silently, unlike the
                            // attachment lookup, where a missing attachment throws.
                            if (page != null) {
                                if (!hasAccessToPage(page, user, permission)) {
                                    throw new IllegalArgumentException("Page by ID = '" + pId + "' was not found or you dont have access");
                                }

                                foundPages.add(page);
                            }
                        } catch (NumberFormatException e) {
                            throw new IllegalArgumentException("Page ID = '" + pId
                                    + "' was given in a wrong format (must be numeric and a valid page ID)");
                        }
                    }
                }
            }
        }
    }

    private boolean hasAccessToContainer(ContentEntityObject contentPage, ConfluenceUser currentUser, Attachment attachment) {
        // Attachments on the same content as contentPage are accepted without a permission check.
        // Any other attachment needs VIEW permission on its own container. A missing attachment or
        // container always fails.
        return attachment != null && attachment.getContainer() != null && ( // Container is available,
            (contentPage != null && contentPage.getId() == attachment.getContainer().getId()) || // and if it's the same page, then there is permissions
                permissionManager.hasPermission(
                    currentUser,
                    Permission.VIEW,
                    attachment.getContainer()
                ) // OR we need to check if current user has VIEW permissions
        );
    }

    private boolean hasAccessToPage(ContentEntityObject page, ConfluenceUser currentUser, Permission permission) {
        return (page != null && permissionManager.hasPermission(currentUser, permission, page));
    }

    private String toEmailsList(final Collection<Participant> notif) {
        StringBuilder emails = new StringBuilder();
        for (Participant participant : notif) {
            if (emails.length() > 0) {
                emails.append(", ");
            }

            // Emails are joined with ", ". A participant without an email contributes the text
            // "null".
            emails.append(participant.getConfluenceUser().getEmail());
        }

        return emails.toString();
    }

    public AbstractPage discoverPage(String pageTitle, String defaultSpaceKey, ContextAwareCallback callback) {
        Page htmlPage = null;
        try {
            // The title is split at the first colon only, so "KEY:Title:part" gives the space
            // "KEY" and the title "Title:part". With no colon, the default space key is used.
            int pos = pageTitle.indexOf(":");
            String spaceKey = defaultSpaceKey;
            String pt = pageTitle;

            if (pos > -1) {
                spaceKey = pageTitle.substring(0, pos);
                pt = pageTitle.substring(pos + 1);
            }

            if (callback != null) {
                spaceKey = callback.applyContextToValue(spaceKey);
                pt = callback.applyContextToValue(pt);
            }

            // Find the page by space key and title
            Page page = findPage(spaceKey, pt, false);
            if (page != null) {
                htmlPage = page;
                return htmlPage;
            }

            // Try to find page by pageId, if pageId wasn't found, then lets try find it with blog post
            pt = callback != null ? callback.applyContextToValue(pageTitle) : pageTitle;

            // Long.valueOf throws on non-numeric text. The catch below turns that into a null
            // result, so an unresolved title never raises an error.
            long pageId = Long.valueOf(pt);
            if (pageId <= 0) {
                return htmlPage;
            }

            page = pageManager.getPage(pageId);
            if (page != null) {
                htmlPage = page;
                return htmlPage;
            }

            // A numeric id that is not a page is tried as a blog post id, which is why the return
            // type is AbstractPage.
            return findBlogPost(pt);
        } catch (Exception e) {
            // No pageId found
        }

        return htmlPage;
    }

    private BlogPost findBlogPost(String pageTitleOrPageId) {
        try {
            return pageManager.getBlogPost(Long.parseLong(pageTitleOrPageId));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private Page findPage(String spaceKey, String pageTitleOrPageId, boolean useHomePage) {
        try {
            if (StringUtils.isBlank(pageTitleOrPageId) && StringUtils.isNotBlank(spaceKey)) {
                Space space = spaceManager.getSpace(spaceKey);
                // The space home page is used only when the title is blank and useHomePage is set.
                // discoverPage always passes false, so a blank title there never resolves to a
                // home page.
                if (space != null && space.getHomePage() != null && useHomePage) {
                    return space.getHomePage();
                }
            }

            // NumberUtils.isNumber also accepts forms such as "1.5" or "0x1F" that Long.parseLong
            // rejects. Those land in the NumberFormatException handler, which repeats the title
            // lookups below.
            if (NumberUtils.isNumber(pageTitleOrPageId)) {
                return pageManager.getPage(Long.parseLong(pageTitleOrPageId));
            }

            if (StringUtils.isNotBlank(spaceKey)) {
                Page page = pageManager.getPage(spaceKey, pageTitleOrPageId);
                if (page != null) {
                    return page;
                }
            }

            // "KEY:Title" text is resolved only when it splits into exactly two parts, so a title
            // that itself contains a colon is not found this way.
            String[] spaceKeyAndPageTitle = pageTitleOrPageId.split(":");
            if (spaceKeyAndPageTitle.length != 2) {
                return null;
            }

            return pageManager.getPage(spaceKeyAndPageTitle[0], spaceKeyAndPageTitle[1]);
        } catch (NumberFormatException e) {
            if (StringUtils.isNotBlank(spaceKey)) {
                Page page = pageManager.getPage(spaceKey, pageTitleOrPageId);
                if (page != null) {
                    return page;
                }
            }

            String[] spaceKeyAndPageTitle = pageTitleOrPageId.split(":");
            if (spaceKeyAndPageTitle.length == 2) {
                return pageManager.getPage(spaceKeyAndPageTitle[0], spaceKeyAndPageTitle[1]);
            }

            return null;
        }
    }

    private void copyToDB(String sql, String dbConfigId, List<Object> activeParams) {
        if (StringUtils.isNotBlank(dbConfigId) && StringUtils.isNotBlank(sql)) {
            try {
                DBConfig config = loadDbConfig(dbConfigId);
                if (config != null) {
                    if (config.hasQuery()) {
                        throw new IllegalArgumentException("This database configuration has a pre-defined query and cannot be used here. Configuration must be without a pre-defined query");
                    }

                    Connection connection = null;
                    PreparedStatement ps = null;
                    try {
                        connection = DBConnectionFactory.getConnection(config);
                        ConfiLogger.log("Executing the sql => " + sql);

                        // Any SQL containing "call " anywhere, case-insensitive, takes the
                        // callable path, not only the "{call ...}" escape form. This path fills
                        // parameters in list order with no type lookup, and a null value is sent
                        // as an empty string instead of SQL NULL.
                        if ((sql.toLowerCase().trim().startsWith("{call ") && sql.toLowerCase().trim().endsWith("}")) || sql.toLowerCase().contains("call ")) {
                            ps = connection.prepareCall(sql);
                            if (activeParams != null && !activeParams.isEmpty()) {
                                for (int j = 0; j < activeParams.size(); j++) {
                                    Object value = activeParams.get(j);
                                    ps.setObject(j + 1, value == null ? "" : value);
                                }
                            }

                            ps.execute();
                        } else {
                            ps = connection.prepareStatement(sql);
                            if (activeParams != null && !activeParams.isEmpty()) {
                                ParameterMetaData parameterMetaData = ps.getParameterMetaData();
                                // The loop is bounded by the statement's placeholder count, not
                                // the list size. If activeParams has fewer items than there are
                                // placeholders, get(j) throws, and that failure is rethrown below
                                // as an IllegalArgumentException.
                                for (int j = 0; j < ps.getParameterMetaData().getParameterCount(); j++) {
                                    Object value = activeParams.get(j);
                                    int parameterType = parameterMetaData.getParameterType(j + 1);
                                    // A null or blank value becomes a typed SQL NULL, using the
                                    // type the driver reports for that placeholder.
                                    if (value == null || StringUtils.isBlank(value.toString())) {
                                        ps.setNull(j + 1, parameterType);
                                    } else {
                                        JDBCType jdbcType = JDBCType.valueOf(parameterType);
                                        if (JDBCType.DATE.equals(jdbcType)) {
                                            // Date and timestamp parameters are expected as epoch
                                            // milliseconds. A BigDecimal is turned into plain text
                                            // first so that scientific notation still parses. A
                                            // value that will not parse falls back to 0, the
                                            // epoch, rather than failing.
                                            ps.setDate(j + 1, new java.sql.Date(NumberUtils.toLong((value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString()), 0)));
                                        } else if (JDBCType.TIMESTAMP.equals(jdbcType) || JDBCType.TIMESTAMP_WITH_TIMEZONE.equals(jdbcType)) {
                                            ps.setTimestamp(j + 1, new Timestamp(NumberUtils.toLong((value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString()), 0)));
                                        } else {
                                            ps.setObject(j + 1, value, parameterType);
                                        }
                                    }
                                }
                            }

                            ps.execute();
                        }

                        // Every successful execution stores the current time under the
                        // configuration id, so cached reads tied to that id can tell the database
                        // has changed.
                        if (confiFormsCacheManager != null) {
                            confiFormsCacheManager.addToCache(dbConfigId, String.valueOf(System.currentTimeMillis()));
                        }
                    } finally {
                        // Resources are closed even when execute throws; the statement and
                        // connection may still be null at this point.
                        DBConnector.closeDbResources(null, ps, connection);
                    }
                } else if (loadDbConfig(dbConfigId, true) != null) {
                    throw new IllegalArgumentException("No permissions to access this database connection by given user: " + AuthenticatedUserThreadLocal.get());
                }
            } catch (Exception e) {
                ConfiLogger.log("=====>>> Query (" + sql + ") execution has failed. ", e);
                throw new IllegalArgumentException("Could not execute SQL command: " + sql + "; Error: " + e.getMessage());
            }
        }
    }

    private void createPageLabels(ConfluenceUser user, List<RegEntryDef> fieldDefs, UserServiceContext userServiceContext,
                                  final IFTTTEvent event, IFTTTRule rule, ContentEntityObject ceo, boolean applyToChildren, RegEntry workingEntry) {
        if (rule.hasAdditionalExtras()) {
            String additionalExtras = ValueFinder.applyContextDataVars(
                    rule.getAdditionalExtras(), workingEntry, user, fieldDefs,
                    false, false, userServiceContext, true);

            // Labels may be separated by commas or by spaces, so "a,b c" adds a, b and c. Each
            // label is also applied to the direct children of a page, but not to deeper
            // descendants.
            String[] labels = additionalExtras.split(",");
            for (String label : labels) {
                if (StringUtils.isNotBlank(label)) {
                    String[] ls = label.trim().split(" ");
                    for (String l : ls) {
                        LabelUtil.addLabel(l, labelManager, ceo);

                        if (applyToChildren && ceo instanceof Page) {
                            List<Page> children = ((Page)ceo).getChildren();
                            for (Page childPage : children) {
                                LabelUtil.addLabel(l, labelManager, childPage);
                            }
                        }
                    }
                }
            }
        }
    }

    private void removePageLabels(ConfluenceUser user, List<RegEntryDef> fieldDefs, UserServiceContext userServiceContext, final IFTTTEvent event, IFTTTRule rule,
                                  ContentEntityObject ceo, boolean applyToChildren, RegEntry workingEntry) {
        if (rule.hasAdditionalExtras()) {
            String additionalExtras = ValueFinder.applyContextDataVars(
                    rule.getAdditionalExtras(), workingEntry, user, fieldDefs,
                    false, false, userServiceContext, true);

            // A literal "*" after expansion removes every label on the content. The same labels
            // are also removed from direct children, but labels that exist only on a child are
            // kept.
            if ("*".equals(additionalExtras)) {
                List<Label> pageLabels = ceo.getLabels();
                for (Label label : pageLabels) {
                    labelManager.removeLabel(ceo, label);

                    if (applyToChildren && ceo instanceof Page) {
                        List<Page> children = ((Page)ceo).getChildren();
                        for (Page childPage : children) {
                            labelManager.removeLabel(childPage, label);
                        }
                    }
                }
            } else {
                String[] labels = additionalExtras.split(",");
                for (String label : labels) {
                    if (StringUtils.isNotBlank(label)) {
                        String[] ls = label.trim().split(" ");
                        for (String l : ls) {
                            // Unknown label names are ignored rather than treated as errors.
                            Label label1 = labelManager.getLabel(l);
                            if (label1 != null) {
                                labelManager.removeLabel(ceo, label1);

                                if (applyToChildren && ceo instanceof Page) {
                                    List<Page> children = ((Page)ceo).getChildren();
                                    for (Page childPage : children) {
                                        labelManager.removeLabel(childPage, label1);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private void createAttachmentLabels(ConfluenceUser user, List<RegEntryDef> fieldDefs, UserServiceContext userServiceContext, final IFTTTEvent event, IFTTTRule rule, Attachment attachment, RegEntry workingEntry) {
        if (rule.hasAdditionalExtras()) {
            String additionalExtras = ValueFinder.applyContextDataVars(
                    rule.getAdditionalExtras(), workingEntry, user, fieldDefs,
                    false, false, userServiceContext, true);

            String[] labels = additionalExtras.split(",");
            for (String label : labels) {
                if (StringUtils.isNotBlank(label)) {
                    String[] ls = label.trim().split(" ");
                    for (String l : ls) {
                        LabelUtil.addLabel(l, labelManager, attachment);
                    }
                }
            }
        }
    }

    private void removeAttachmentLabels(ConfluenceUser user, List<RegEntryDef> fieldDefs, UserServiceContext userServiceContext, final IFTTTEvent event, IFTTTRule rule, Attachment attachment, RegEntry workingEntry) {
        if (rule.hasAdditionalExtras()) {
            String additionalExtras = ValueFinder.applyContextDataVars(
                    rule.getAdditionalExtras(), workingEntry, user, fieldDefs,
                    false, false, userServiceContext, true);

            String[] labels = additionalExtras.split(",");
            for (String label : labels) {
                if (StringUtils.isNotBlank(label)) {
                    String[] ls = label.trim().split(" ");
                    for (String l : ls) {
                        Label label1 = labelManager.getLabel(l);
                        if (label1 != null) {
                            labelManager.removeLabel(attachment, label1);
                        }
                    }
                }
            }
        }
    }

    private interface ContextAwareCallback {

        public String applyContextToValue(String val);

    }
}

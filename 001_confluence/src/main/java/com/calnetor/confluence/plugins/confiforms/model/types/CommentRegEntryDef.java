/*
 * Renders, exports and edits a form field whose stored value is a list of comment rows, each
 * carrying its text plus timestamp and user attributes, parsed with MultiValueHolder.fromStorage.
 * asHtml renders the editor and, when enabled, the existing comments before it, while
 * asReadOnlyHtml renders the list with remove icons and an optional inline add pane. remove
 * recomputes each row's hash with createCommentHash, the same routine renderComments uses for the
 * data-hash attribute, so a hash sent back from the page can pick out one row. getParameterValue
 * builds the stored value from request parameters, and the setters only toggle flags read during
 * rendering.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.calnetor.confluence.plugins.confiforms.model.MultiValueHolder;
import com.calnetor.confluence.plugins.confiforms.model.MultiValueRow;
import com.calnetor.confluence.plugins.confiforms.service.StorageManager;
import com.calnetor.confluence.plugins.confiforms.util.ConfiFormFieldValuesFormatter;
import com.calnetor.confluence.plugins.confiforms.util.ContentUtils;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;

public class CommentRegEntryDef extends MultiValueSupportRegEntryDef {

    /**
     * Attribute names looked up on each stored row and in request parameters; the timestamp holds
     * epoch milliseconds as text, as formatDate expects.
     */
    public static final String METADATA_TIMESTAMP = "timestamp";
    public static final String METADATA_USER = "user";
    /**
     * Fallback caption for both inline buttons whenever inlineCommentsLabel is blank or null.
     */
    public static final String DEFAULT_LABEL = "+";
    private boolean inlineCommentsEnabled;
    private String inlineCommentsLabel = DEFAULT_LABEL;
    private boolean showComments;
    private boolean useLegacyEditor = false;

    /**
     * When set, users render with the simple template and no remove icons are emitted.
     */
    private boolean emailRendering;

    protected CommentRegEntryDef(String name, String title, String description, String placeholder, boolean required,
            String css, String validation, String validationMessage, boolean strictValidation,
            Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation,
                restrictions);
    }

    @Override
    public String getType() {
        return "comment";
    }

    @Override
    protected String asHtml(String value) {
        // The editor is always returned; comments are prepended only when showComments is set and
        // the stored value is non-blank.
        String editor = renderHtml();
        if (showComments && StringUtils.isNotBlank(value)) {
            List<MultiValueRow> vals = Arrays.asList(MultiValueHolder.fromStorage(value, false));

            return renderComments(value, vals, false) + editor;
        }

        return editor;
    }


    /**
     * The id is "i_" plus the field name, so a field named notes gets id i_notes, and the name
     * attribute lets getParameterValue find the submitted text under the same key.
     */
    private String renderHtml() {
        return "<textarea data-type=\"comment-editor\" data-editor-mode=\""
                        + (useLegacyEditor ? "legacy" : "modern") + "\" "
                        + getCssAsStyle(css) + " id=\"i_"
                        + name + "\" name=\"" + name + "\" rows=\"5\" style=\"width:98%\" "
                        + "class=\"aui textarea cf_wysiwyg " + getCSSClasses(css)
                        + "\"></textarea>";
    }

    @Override
    public String getValueForExport(String value) {
        try {
            FormatSettingsManager formatSettingsManager = userServiceContext.getFormatSettingsManager();
            StorageManager storageManager = userServiceContext.getStorageManager();
            LocaleManager localeManager = userServiceContext.getLocaleManager();
            String dateTimeFormat = formatSettingsManager.getDateTimeFormat();
            Locale userLocale = new ConfiFormFieldValuesFormatter(formatSettingsManager, localeManager).getUserLocale();
            MultiValueRow[] vals = MultiValueHolder.fromStorage(value, false);
            StringBuilder sb = new StringBuilder();

            for (MultiValueRow element : vals) {
                String timeStamp = element.attributeValue(METADATA_TIMESTAMP);
                String user = element.attributeValue(METADATA_USER);
                // Sanitized the same way as in renderComments, so exported text matches what is
                // shown.
                String content = GeneralUtils.xssOWASPSafe(StringUtils.trimToEmpty(element.getValue()));
                content = ContentUtils.fixPathsAndStyles(content, true);

                sb.append(formatDate(timeStamp, userLocale, dateTimeFormat, userServiceContext.getUserTimeZone()))
                    .append(" ")
                    .append(!StringUtils.isBlank(user) && !"null".equals(user) ? getFullName(storageManager, user) : "Anonymous")
                    .append(" ")
                    .append(content)
                    .append(" ");
            }

            return sb.toString();
        } catch (Exception e) {
            return value;
        }
    }

    /**
     * Any exception during lookup or reading the full name falls back to the raw user value, so
     * export never fails on an unknown user.
     */
    public String getFullName(StorageManager storageManager, String user) {
        try {
            return storageManager.lookupUserByUserNameOrUserKey(user, false).getFullName();
        } catch (Exception e) {
            return user;
        }
    }

    /**
     * Keeps every row except those whose recomputed hash equals commentHash, and drops those only
     * when the caller is an admin or the row's author. Anonymous callers and a blank hash remove
     * nothing. Rows with identical timestamp, user and text share a hash and are removed together.
     * An empty existing value yields the XML of an empty list.
     */
    public String remove(String existingValue, String commentHash, boolean isAdmin) {
        MultiValueRow[] existingValues = org.apache.commons.lang.StringUtils.isEmpty(existingValue) ? new MultiValueRow[0]
                : MultiValueHolder.fromStorage(existingValue, shouldExtractValues());
        // May be null for anonymous users, but the anonymous check runs first in the loop so
        // equals is never called on it then.
        String username = AuthenticatedUserThreadLocal.getUsername();
        List<MultiValueRow> processed = new ArrayList<MultiValueRow>();

        for (MultiValueRow valueRow : existingValues) {
            String timeStamp = valueRow.attributeValue(METADATA_TIMESTAMP);
            String user = valueRow.attributeValue(METADATA_USER);
            String currentCommentHash = createCommentHash(valueRow.getValue(), timeStamp, user);

            if (AuthenticatedUserThreadLocal.isAnonymousUser()) {
                processed.add(valueRow);
            } else if (StringUtils.isNotBlank(commentHash) && commentHash.equals(currentCommentHash)) {
                // A non-admin whose name differs from the row author, including a row with no
                // user, keeps the row.
                if (!isAdmin && !username.equals(user)) {
                    processed.add(valueRow);
                }
            } else {
                processed.add(valueRow);
            }
        }

        return MultiValueRow.asXML(processed);
    }

    /**
     * The hash joins timestamp, user and sanitized text with no separator; changing either
     * sanitizing step changes every hash and breaks matching between rendered pages and remove.
     */
    private static String createCommentHash(String commentContents, String timeStamp, String user) {
        String content = GeneralUtils.xssOWASPSafe(StringUtils.trimToEmpty(commentContents));
        content = ContentUtils.fixPathsAndStyles(content, true);
        return MacroUtils.signature(timeStamp + user + content);
    }

    @Override
    protected String asReadOnlyHtml(String value, String cssStyle, boolean withDescriptionAsTooltip) {
        // A null value renders nothing, not even the wrapper or inline pane.
        if (value != null) {
            List<MultiValueRow> vals = Arrays.asList(MultiValueHolder.fromStorage(value, false));
            return renderComments(value, vals, true);
        }

        return "";
    }

    /**
     * The css text is inserted raw into the opening div tag, so it must already be attribute
     * markup. With no rows, the raw value is appended after an empty comments_list div.
     */
    private String renderComments(String value, List<MultiValueRow> vals, boolean withInlineAddIfNecessary) {
        FormatSettingsManager formatSettingsManager = userServiceContext.getFormatSettingsManager();
        StorageManager storageManager = userServiceContext.getStorageManager();
        LocaleManager localeManager = userServiceContext.getLocaleManager();
        String dateTimeFormat = formatSettingsManager.getDateTimeFormat();
        Locale userLocale = new ConfiFormFieldValuesFormatter(formatSettingsManager, localeManager).getUserLocale();
        StringBuilder sb = new StringBuilder();
        sb.append("<div ").append(css != null ? css : "").append(">");
        if (!vals.isEmpty()) {
            sb.append("<div class=\"comments_list\">");
            // Evaluated once per render and reused for every row's remove-icon check.
            boolean isAdmin = MacroUtils.isWithSuperRights(userServiceContext);
            for (MultiValueRow element : vals) {
                String timeStamp = element.attributeValue(METADATA_TIMESTAMP);
                String user = element.attributeValue(METADATA_USER);
                String content = GeneralUtils.xssOWASPSafe(StringUtils.trimToEmpty(element.getValue()));
                content = ContentUtils.fixPathsAndStyles(content, true);
                String commentHash = createCommentHash(element.getValue(), timeStamp, user);

                sb.append("<div class=\"cf_comment\" style=\"display:block;margin-bottom:10px;\">");
                sb.append("<span class=\"cf_comment_ts\" style=\"display:block;font-weight:bolder;\">")
                    .append(formatDate(timeStamp, userLocale, dateTimeFormat, userServiceContext.getUserTimeZone()))
                    .append(" ")
                    .append("</span>")
                    .append("<span class=\"cf_comment_user\" style=\"display:block;\">")
                    .append(!StringUtils.isBlank(user) && !"null".equals(user)
                        ? ( isEmailRendering()
                            ? UserRegEntryDef.getROTemplateSimple(storageManager.lookupUserByUserNameOrUserKey(user, false), css)
                            : UserRegEntryDef.getROTemplate(storageManager.lookupUserByUserNameOrUserKey(user, true), css))
                        : "Anonymous")
                    .append(" ")
                    .append("</span>")
                    .append(content
                        .replaceAll("\\r\\n", "<br/>")
                        .replaceAll("\\n\\r", "<br/>")
                        .replaceAll("\\r", "<br/>")
                        .replaceAll("\\n", "<br/>")
                    );
                    // The remove icon carries the field name and row hash that remove later
                    // matches; it appears only outside email rendering and read-only mode, for
                    // admins or the row's own author.
                    if (!isEmailRendering() && (isAdmin || (!AuthenticatedUserThreadLocal.isAnonymousUser() && AuthenticatedUserThreadLocal.getUsername().equals(user))) && !isReadOnly()) {
                        sb.append("<span class=\"aui-icon aui-icon-small aui-iconfont-trash cf_remove_comment\" style=\"margin-left: 5px;cursor:pointer;\" original-title=\"remove comment\" data-name=\"")
                            .append(name)
                            .append("\" data-hash=\"")
                            .append(commentHash)
                            .append("\">Remove comment</span>");
                    }
                    sb.append("</div>");
            }
                sb.append("</div>");
            } else {
                sb.append("<div class=\"comments_list\">");
                sb.append("</div>");
                sb.append(value);
            }
            // Only the read-only path asks for the inline pane, and isInlineCommentsEnabled
            // already checks read-only mode. The pane starts hidden; the toggle button calls
            // toggleInlineCommentBox, and the mso-hide rule hides the block in mail clients
            // honoring it.
            if (withInlineAddIfNecessary && isInlineCommentsEnabled() && !isReadOnly()) {
                sb.append("<div class=\"aui\" style=\"display:block;mso-hide:all;\">");
                sb.append("<div style=\"display:none;margin-top:5px;\" class=\"inlineCommentPane\" data-editor-mode=\"" + (useLegacyEditor ? "legacy" : "modern") + "\">");
                // Reuses the same textarea markup as asHtml, so the inline editor submits under
                // the field name too.
                sb.append("<div style=\"display:block;margin-top:5px;\">").append(renderHtml()).append("</div>");
                sb.append("<button style=\"margin-top:5px\" class=\"aui-button aui-button-primary confiforms-quick-comment\" name=\"")
                    .append(name)
                    .append("\" type=\"button\" id=\"i_")
                    .append(name)
                    .append("_btn\">")
                    .append(StringUtils.isBlank(inlineCommentsLabel) ? DEFAULT_LABEL : inlineCommentsLabel)
                    .append("</button> <span class=\"aui-icon aui-icon-wait i_cf_rules_loading\" style=\"display: none;\">Wait</span>");
                sb.append("</div>");
                sb.append("<button style=\"margin-top:5px\" class=\"inlineCommentToggler aui-button\" type=\"button\" onclick=\"toggleInlineCommentBox(this, false)\">")
                    .append(StringUtils.isBlank(inlineCommentsLabel) ? DEFAULT_LABEL : inlineCommentsLabel)
                    .append("</button>");
                sb.append("</div>");
            }
            sb.append("</div>");
            return sb.toString();
        }

    /**
     * Parses the value as epoch milliseconds; a null or non-numeric value returns an empty string.
     * A null locale uses the JVM default, and a null time zone leaves the formatter's default
     * zone.
     */
    private String formatDate(String value, Locale locale, String dateFormat, TimeZone timezone) {
        try {
            SimpleDateFormat sdf = (locale == null) ? new SimpleDateFormat(dateFormat) : new SimpleDateFormat(dateFormat, locale);
            sdf.setLenient(false);
            if (timezone != null) {
                sdf.setTimeZone(timezone);
            }
            return sdf.format(new Date(Long.parseLong(value)));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns null when the key is absent, not an empty value; the parameter is cast to String[],
     * so the map must hold arrays under this key.
     */
    @Override
    public String getParameterValue(String key, Map parameters) {
        if (parameters.containsKey(key)) {
            return toStorage((String[]) parameters.get(key), getAttributesMap(key, parameters), getValues());
        }
        return null;
    }

    /**
     * The linked map keeps timestamp before user in insertion order; findAttribute adds whatever
     * it finds for each name.
     */
    private Map<String, String> getAttributesMap(String key, Map parameters) {
        LinkedHashMap<String, String> attributes = new LinkedHashMap<String, String>();
        findAttribute(key, METADATA_TIMESTAMP, parameters, attributes);
        findAttribute(key, METADATA_USER, parameters, attributes);
        return attributes;
    }

    @Override
    public int getHeight() {
        // The modern editor gets 400 and the legacy one 140.
        return useLegacyEditor ? 140 : 400;
    }

    public void setInlineCommentsEnabled(boolean inlineCommentsEnabled) {
        this.inlineCommentsEnabled = inlineCommentsEnabled;
    }

    /**
     * Also false in read-only mode regardless of the stored flag.
     */
    public boolean isInlineCommentsEnabled() {
        return inlineCommentsEnabled && !isReadOnly();
    }

    public void setInlineCommentsLabel(String inlineCommentsLabel) {
        this.inlineCommentsLabel = inlineCommentsLabel;
    }

    public String getInlineCommentsLabel() {
        return inlineCommentsLabel;
    }

    public void setShowComments(boolean showComments) {
        this.showComments = showComments;
    }

    @Override
    public boolean isLegalValue(String value) {
        // Any text is accepted, so validation never rejects a comment value.
        return true;
    }

    @Override
    public boolean requiresInitialization() {
      return true;
    }

    public void setUseLegacyEditor(boolean useLegacyEditor) {
      this.useLegacyEditor = useLegacyEditor;
    }

    public void setEmailRendering(boolean emailRendering) {
      this.emailRendering = emailRendering;
    }

    public boolean isEmailRendering() {
      return emailRendering;
    }
}

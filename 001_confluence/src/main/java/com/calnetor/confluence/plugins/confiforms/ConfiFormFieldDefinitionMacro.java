/*
 * Validates one form field definition and renders a preview of that field. execute first checks
 * the field name through validateName, requires a label and defaults the type to text. It then
 * builds the field definition from the macro parameters with a UserServiceContext assembled from
 * the injected managers. The preview is the field's HTML, filled from the page context's entry
 * when one exists, wrapped in a form with a random id and followed by a rendered initializer
 * template. Validation problems end as a rendered error template plus a session error, while other
 * rendering failures give an inline error box.
 */
package com.calnetor.confluence.plugins.confiforms;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.Format;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.RequiresFormat;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.calnetor.confluence.plugins.confiforms.action.BaseAction;
import com.calnetor.confluence.plugins.confiforms.action.InlineEditAction;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.JiraConnectionManager;
import com.calnetor.confluence.plugins.confiforms.service.StorageManager;
import com.calnetor.confluence.plugins.confiforms.service.UserMacroLibraryManager;
import com.calnetor.confluence.plugins.confiforms.util.ConfiFormFieldValuesFormatter;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.PerformanceTrackingVelocityRenderer;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * execute passes all ten manager fields into the UserServiceContext it builds; any field left
 * unset is passed as null.
 */
public class ConfiFormFieldDefinitionMacro implements Macro {
    public static final String MACRO_NAME = "confiform-field-definition";
    private XhtmlContent xhtmlUtils;
    private PageManager pageManager;
    private StorageManager storageManager;
    private FormatSettingsManager formatSettingsManager;
    private JiraConnectionManager jiraConnectionManager;
    private LocaleManager localeManager;
    protected TimeZoneManager timeZoneManager;
    protected I18NBeanFactory i18NBeanFactory;
    protected AttachmentManager attachmentManager;
    protected UserMacroLibraryManager userMacroLibraryManager;

    /**
     * Nothing is set here; the managers are filled in afterwards through the setters.
     */
    public ConfiFormFieldDefinitionMacro() {
    }

    public void setAttachmentManager(AttachmentManager attachmentManager) {
        this.attachmentManager = attachmentManager;
    }

    public void setFormatSettingsManager(FormatSettingsManager formatSettingsManager) {
        this.formatSettingsManager = formatSettingsManager;
    }

    public void setXhtmlContent(XhtmlContent xhtmlUtils) {
        this.xhtmlUtils = xhtmlUtils;
    }

    public void setPageManager(PageManager pageManager) {
        this.pageManager = pageManager;
    }

    public void setStorageManager(StorageManager storageManager) {
        this.storageManager = storageManager;
    }

    public void setJiraConnectionManager(JiraConnectionManager jiraConnectionManager) {
        this.jiraConnectionManager = jiraConnectionManager;
    }

    public void setLocaleManager(LocaleManager localeManager) {
        this.localeManager = localeManager;
    }

    public void setTimeZoneManager(TimeZoneManager timeZoneManager) {
        this.timeZoneManager = timeZoneManager;
    }

    public void setUserMacroLibraryManager(UserMacroLibraryManager userMacroLibraryManager) {
        this.userMacroLibraryManager = userMacroLibraryManager;
    }

    @RequiresFormat({Format.Storage})
    public String execute(Map<String, String> params, String body, ConversionContext conversionContext) throws MacroExecutionException {
        try {
        String fieldName = params.get("fieldName");
        String fieldLabel = params.get("fieldLabel");
        // Strict validation runs before the label check, so a bad name is reported even when the
        // label is also missing.
        validateName(fieldName, true);
            // A null or whitespace-only label leads to the titleRequired error in the else branch.
            if (fieldLabel != null && !fieldLabel.trim().isEmpty()) {
                // Writes into the caller's parameter map, so the default type "text" is also seen
                // by fromParameters below.
                if (!params.containsKey("type")) {
                    params.put("type", "text");
                }

                PageContext pageContext = conversionContext.getPageContext();
                Map<Object, Object> pageParams = pageContext.getParams();
                // Null when the page context carries no entry; the preview then gets a null field
                // value and a placeholder entry with an empty id.
                RegEntry entry = (RegEntry)pageParams.get("entry");
                try {
                    // An IllegalArgumentException from building the definition is rethrown as
                    // MacroExecutionException, which the outer catch turns into the error
                    // template.
                    RegEntryDef regEntryDef = RegEntryDef.fromParameters(params, new UserServiceContext(ConfiFormsPage.create(pageContext, ""), this.pageManager, this.storageManager, this.xhtmlUtils, this.formatSettingsManager, this.jiraConnectionManager, this.localeManager, this.timeZoneManager, this.i18NBeanFactory, this.attachmentManager, this.userMacroLibraryManager), false);

                    try {
                        // A section is wrapped in h3 tags, and a description, when set, follows in
                        // its own div; for a section with description D this gives
                        // <h3>html</h3><div class="description">D</div> plus a newline.
                        String renderedPreview = (regEntryDef.isSection() ? "<h3>" : "") + regEntryDef.toHtml(entry == null ? null : entry.getFields().get(regEntryDef.getName())) + (regEntryDef.isSection() ? "</h3>" : "") + (regEntryDef.isDescriptionSet() ? "<div class=\"description\">" + regEntryDef.getDescription() + "</div>\n" : "");
                        Map<String, Object> context = GeneralUtils.createDefaultVelocityContext();
                        RegEntry regEntry = entry == null ? RegEntry.createRegEntryWithId("") : entry;
                        context.put("entry", regEntry);
                        context.put("fsm", new ConfiFormFieldValuesFormatter(this.formatSettingsManager, this.localeManager));
                        // The initializer template receives a single-element list holding just
                        // this field definition.
                        context.put("fieldDefs", new ArrayList(Collections.singletonList(regEntryDef)));
                        String initializer = PerformanceTrackingVelocityRenderer.getRenderedTemplate(InlineEditAction.EDIT_FIELDS_INITIALIZER_TEMPLATE, context);
                        // The inner div class carries the entry's temporary id or id, and the
                        // initializer output is appended after the closing form tag rather than
                        // inside the form.
                        return "<form class=\"" + "aui aui-confiforms" + "\" id=\"" + GeneralUtils.generateRandom() + "\">" + '<' + "div class=\"i_confiform_entry_" + regEntry.getTempIdOrId() + "\">" + renderedPreview + '<' + "/div>" + '<' + "/form>" + initializer;
                    } catch (Exception e) {
                        // Any exception while rendering, including an IllegalArgumentException
                        // raised here rather than in fromParameters, is logged and shown as an
                        // inline error box with its message escaped.
                        ConfiLogger.log("Field configuration error. ", e);
                        return "<div class=\"" + "aui-message aui-message-error" + "\">\n        <p class=\"title\">\n            <strong>Field preview is not available</strong>\n        </p>\n        <p>There is some error in the configuration... " + GeneralUtils.xssSafe(e.getMessage()) + "</p>\n    " + '<' + "/div>";
                    }
                } catch (IllegalArgumentException e) {
                    throw new MacroExecutionException(e.getMessage());
                }
            } else {
                throw new MacroExecutionException(BaseAction.getTextStatic("com.calnetor.confluence.plugins.confiforms.field.titleRequired"));
            }
        } catch (MacroExecutionException e) {
            // Every MacroExecutionException raised inside the outer try, rethrown argument errors
            // included, ends here: it is logged, stored as a session action error and rendered
            // through the shared error template instead of propagating.
            ConfiLogger.log("ConfiForms error, " + e.getMessage(), e);
            BaseAction.storeActionErrorsInSession(Arrays.asList(e.getMessage()), "");
            Map<String, Object> context = GeneralUtils.createDefaultVelocityContext();
            context.put("errorInPreviewHtml", e.getMessage());
            return PerformanceTrackingVelocityRenderer.getRenderedTemplate(AbstractConfiFormMacro.ERROR_TEMPLATE, context);
        }
    }

    /**
     * Shorthand that checks reserved system names with strictCheck false, so the reserved lookup
     * is the lenient one and no 60-character limit applies.
     */
    public static void validateName(String fieldName, boolean strict) throws MacroExecutionException {
        validateName(fieldName, strict, true, false);
    }

    /**
     * Rules are checked in a fixed order and the first one broken throws a
     * MacroExecutionException; a name passing them all returns normally. strict adds the
     * Latin-letter check, checkSystemReserved enables the reserved-name lookup, and strictCheck
     * both goes to that lookup and turns on the length limit.
     */
    public static void validateName(String fieldName, boolean strict, boolean checkSystemReserved, boolean strictCheck) throws MacroExecutionException {
        if (fieldName != null && !fieldName.trim().isEmpty()) {
            // Reserved names are checked first, and the message lists all system field names.
            if (checkSystemReserved && RegEntry.isSystemReserved(fieldName, strictCheck)) {
                throw new MacroExecutionException("Field definition: '" + GeneralUtils.xssSafe(fieldName) + "'. " + BaseAction.getTextStatic("com.calnetor.confluence.plugins.confiforms.field.nameReserved", new Object[]{fieldName}) + ". System reserved internal field names are: " + String.join(", ", RegEntry.getSystemFields()));
            } else if (!StringUtils.isAlphanumeric(fieldName)) {
                throw new MacroExecutionException("Field definition: '" + GeneralUtils.xssSafe(fieldName) + "'. " + BaseAction.getTextStatic("com.calnetor.confluence.plugins.confiforms.field.mustBeAlphanumeric"));
            } else {
                if (strict && !GeneralUtils.containsOnlyLatinLetters(fieldName)) {
                    throw new MacroExecutionException("Field definition: '" + GeneralUtils.xssSafe(fieldName) + "'. " + BaseAction.getTextStatic("com.calnetor.confluence.plugins.confiforms.field.mustBeAlphanumeric") + " (Your form will work, but we strongly advise not to use non-latin letters in field names for new forms)");
                } else if (java.lang.Character.isDigit(fieldName.charAt(0))) {
                    throw new MacroExecutionException("Field definition: '" + GeneralUtils.xssSafe(fieldName) + "'. " + BaseAction.getTextStatic("com.calnetor.confluence.plugins.confiforms.field.mustNotStartWithNumber"));
                } else if (fieldName.toLowerCase().startsWith("xml")) {
                    throw new MacroExecutionException("Field definition: '" + GeneralUtils.xssSafe(fieldName) + "'. " + BaseAction.getTextStatic("com.calnetor.confluence.plugins.confiforms.field.mustNotStartWithXML"));
                } else if ("submit".equalsIgnoreCase(fieldName)) {
                    throw new MacroExecutionException("Field definition: '" + GeneralUtils.xssSafe(fieldName) + "'. " + BaseAction.getTextStatic("com.calnetor.confluence.plugins.confiforms.field.notAllowedReservedName"));
                } else if ("cancel".equalsIgnoreCase(fieldName)) {
                    throw new MacroExecutionException("Field definition: '" + GeneralUtils.xssSafe(fieldName) + "'. " + BaseAction.getTextStatic("com.calnetor.confluence.plugins.confiforms.field.notAllowedReservedName"));
                } else if ("class".equalsIgnoreCase(fieldName)) {
                    throw new MacroExecutionException("Field definition: '" + GeneralUtils.xssSafe(fieldName) + "'. " + BaseAction.getTextStatic("com.calnetor.confluence.plugins.confiforms.field.notAllowedReservedName"));
                } else if ("pageid".equalsIgnoreCase(fieldName)) {
                    throw new MacroExecutionException("Field definition: '" + GeneralUtils.xssSafe(fieldName) + "'. " + BaseAction.getTextStatic("com.calnetor.confluence.plugins.confiforms.field.notAllowedReservedName"));
                } else if ("elements".equalsIgnoreCase(fieldName)) {
                    throw new MacroExecutionException("Field definition: '" + GeneralUtils.xssSafe(fieldName) + "'. " + BaseAction.getTextStatic("com.calnetor.confluence.plugins.confiforms.field.notAllowedReservedName"));
                } else if (strictCheck && fieldName.length() > 60) {
                    throw new MacroExecutionException("Field definition: '" + GeneralUtils.xssSafe(fieldName) + "'.  Max length for field name should not exceed 60 symbols");
                }
            }
        } else {
            // Null, empty or whitespace-only names end here.
            throw new MacroExecutionException(BaseAction.getTextStatic("com.calnetor.confluence.plugins.confiforms.field.nameRequired"));
        }
    }

    public BodyType getBodyType() {
        // The macro takes no body; the whole definition comes from its parameters.
        return BodyType.NONE;
    }

    public OutputType getOutputType() {
        return OutputType.BLOCK;
    }
}

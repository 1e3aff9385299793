/*
 * Serves quick-edit requests for one field of a stored entry and returns a JSON string. In edit
 * mode the JSON holds a form id, an HTML form with the field and its save buttons, and
 * initialization JavaScript; otherwise it holds the field's read-only HTML. execute loads the
 * page's field definitions (plus system definitions) and confiform macro definitions and records
 * lock, evaluation-limit and read-only errors, but it still renders afterwards. A requested "edit"
 * mode is then lowered to "view" by a chain of checks: ownership or super rights, edit
 * restrictions, readonlyAfterRegistration, and reserved, auto or action-button fields. The elapsed
 * time is logged in finally on every exit path.
 */
package com.calnetor.confluence.plugins.confiforms.action;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.renderer.UserMacroConfig;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.calnetor.confluence.plugins.confiforms.ConfiFormMacro;
import com.calnetor.confluence.plugins.confiforms.ConfiFormsPage;
import com.calnetor.confluence.plugins.confiforms.model.ConfiFormField;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.types.ActionButtonDef;
import com.calnetor.confluence.plugins.confiforms.model.types.CheckboxRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.ConfiFormFieldRules;
import com.calnetor.confluence.plugins.confiforms.model.types.DateRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.FileRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.HiddenRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.SmartMultiRowEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.ValueFinder;
import com.calnetor.confluence.plugins.confiforms.util.ConfiFormFieldValuesFormatter;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.PerformanceTrackingVelocityRenderer;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class QuickEditAction extends BaseAction {

    /**
     * Turns the ConfiFormMacro package name into a classpath folder:
     * com.calnetor.confluence.plugins.confiforms becomes
     * com/calnetor/confluence/plugins/confiforms/templates/quick-edit-datefields-initializer.vm;
     * the two paths below are built the same way.
     */
    static final String DATES_FIELDS_INITIALIZER = ConfiFormMacro.class.getPackage().getName().replaceAll("\\.", "/") + "/templates/quick-edit-datefields-initializer.vm";

    static final String FORM_INITIALIZER = ConfiFormMacro.class.getPackage().getName().replaceAll("\\.", "/") + "/templates/quick-edit-form-initializer.vm";

    static final String TEMPLATE_SAVE_BUTTONS = ConfiFormMacro.class.getPackage().getName().replaceAll("\\.", "/") + "/templates/quick-edit-save-buttons.vm";

    /**
     * JSON text returned to the caller; falls back to {"html":""} when neither branch sets it.
     */
    private String readyHtml;

    public String getReadyHtml() {
        return readyHtml;
    }

    public void setReadyHtml(String readyHtml) {
        this.readyHtml = readyHtml;
    }

    public String execute() throws Exception {
        // Taken before the license check so the finally block times every outcome, including
        // "error" returns and thrown exceptions.
        long started = System.currentTimeMillis();

        try {
            if (!validLicense()) {
                return "error";
            }

            String entryId = getParameterValue("entryId");
            String storagePageId = getParameterValue("storagePageId");
            String formName = getParameterValue("registrationFormName");

            String fieldName = getParameterValue("fieldName");
            String mode = getParameterValue("mode");

            // A missing page throws; the finally block still logs the elapsed time.
            AbstractPage storagePage = getContentPage(storagePageId);
            if (storagePage == null) {
                throw new IllegalArgumentException("Page was not found [pageId = '" + storagePageId + "']");
            }

            ConversionContext conversionContext = new DefaultConversionContext(storagePage.toPageContext());
            String pageBody = conversionContext.getPageContext().getEntity().getBodyAsString();
            UserServiceContext userServiceContext = createUserServiceContext(ConfiFormsPage.create(storagePage, getPage(), formName));

            List<RegEntryDef> fieldDefs = MacroUtils.findFieldDefs(conversionContext, formName, pageBody, userServiceContext, false);
            // System definitions are appended so system field names can be resolved by
            // findDefinition and lookupFieldValue like form fields.
            fieldDefs.addAll(MacroUtils.getSystemRegEntryDefs(userServiceContext));

            String username = AuthenticatedUserThreadLocal.getUsername();

            Map<String, UserMacroConfig> userMacroLibraryMacros = userServiceContext.getUserMacroLibraryMacros();

            List<MacroDefinition> macroDefinitions = MacroUtils.findMacroDefinitions("confiform", pageBody, xhtmlUtils, conversionContext, userMacroLibraryMacros, userServiceContext);

            boolean locked = SaveAction.isLocked(formName, macroDefinitions);
            if (locked) {
                String lockedMessage = MacroUtils.getConfiFormParameter(macroDefinitions, formName, "lockedMessage");
                addConfiFormsActionError((lockedMessage != null && !lockedMessage.trim().isEmpty()) ? lockedMessage : getText("com.calnetor.confluence.plugins.confiforms.messages.formIsLocked"));
            }

            if (isEvaluationLicense() && totalRecordsProcessedExceedsLimits(storageManager)) {
                addConfiFormsActionError("ConfiForms app with an EVALUATION license is used and have processed more than the allowed limits. If you plan to continue to use it (without any limits), please consider purchasing a valid license for the app. Thank you!");
            }

            if (accessModeService != null && accessModeService.isReadOnlyAccessModeEnabled() && !confiFormsSettingsManager.isBypassReadOnlyMode()) {
                addConfiFormsActionError("ConfiForms is READ-ONLY, because your Confluence is in READ-ONLY mode. ");
            }

            // Unlike comment removal, recorded errors do not stop this lookup; they only surface
            // through the messages template in the read-only branch.
            final RegEntry regEntry = storageManager.findById(storagePage, formName, entryId);
            if (regEntry != null) {
                RegEntryDef def = RegEntryDef.findDefinition(fieldDefs, fieldName);

                if (def != null) {
                    // Looked up once before the mode checks so both the edit form and the
                    // read-only rendering use the same value; the collection flag is decided from
                    // the field name alone.
                    String fieldValue = ValueFinder.lookupFieldValue(regEntry, fieldName, def, fieldDefs, userServiceContext, ValueFinder.isFieldWithCollectionOperation(fieldName), true);

                    // First downgrade: a user without super rights who does not own the entry can
                    // only view it.
                    if ("edit".equals(mode) && !isWithSuperRights(storagePage, formName, userServiceContext) && !regEntry.isOwnedBy(username)) {
                        mode = "view";
                    }

                    if ("edit".equals(mode)) {
                        // A one-element list lets the shared restriction helper check just this
                        // field; placeholders in a restriction are resolved against this entry and
                        // the current user.
                        List<RegEntryDef> defs = Collections.nCopies(1, def);

                        MacroUtils.applyEditRestrictionsOnFields(defs, userAccessor, username, false, new MacroUtils.OnRestrictionCallback() {
                            @Override
                            public String onRestriction(String restriction) {
                                return ValueFinder.applyContextDataVars(restriction, regEntry, AuthenticatedUserThreadLocal.get(), fieldDefs, false, true, userServiceContext);
                            }
                        });

                        // If the edit restriction marked the field read-only, the field is shown
                        // read-only instead.
                        if (!defs.isEmpty() && defs.iterator().next().isReadOnly()) {
                            mode = "view";
                        }
                    }

                    if ("edit".equals(mode)) {
                        // Parses to false when the parameter is absent; super rights override the
                        // setting in the next line.
                        boolean readonlyAfterRegistration = Boolean.parseBoolean(MacroUtils.getConfiFormParameter(macroDefinitions, formName, "readonlyAfterRegistration"));
                        if (!isWithSuperRights(storagePage, formName, userServiceContext) && readonlyAfterRegistration) {
                            mode = "view";
                        }
                    }

                    // System-reserved names, auto fields and action buttons are never editable
                    // here; file fields are the one auto-field type kept editable.
                    if ("edit".equals(mode) && (RegEntry.isSystemReserved(fieldName, confiFormsSettingsManager.isStrictFormValidationEnforced()) || (def.isAutoField() && !(def instanceof FileRegEntryDef)) || (def instanceof ActionButtonDef))) {
                        mode = "view";
                    }

                    if ("edit".equals(mode)) {
                        Map<String, Object> context = GeneralUtils.createDefaultVelocityContext();

                        // A hidden, non-auto field is swapped for a text definition so the edit
                        // form shows an input for it.
                        if (!def.isVisible() && def instanceof HiddenRegEntryDef && !def.isAutoField()) {
                            def = def.toTextRegEntryDef();
                        }

                        context.put("fieldDefs", Collections.nCopies(1, def));
                        context.put("actionPageId", getPage().getId());
                        context.put("registrationFormName", formName);
                        context.put("pageId", getPage().getId());
                        context.put("storagePageId", storagePageId);
                        context.put("formName", formName);
                        context.put("entryId", entryId);
                        context.put("fieldName", fieldName);
                        context.put("fieldType", def.getType());
                        context.put("hash", MacroUtils.hash(formName));
                        // Keyed on form, field and entry together; for form "f", field "a" and
                        // entry "7" it hashes the string "fa7".
                        context.put("formFieldHash", MacroUtils.hash(formName + fieldName + entryId));
                        context.put("regEntry", regEntry);
                        context.put("username", AuthenticatedUserThreadLocal.getUsername());
                        context.put("isCheckBox", def instanceof CheckboxRegEntryDef);
                        context.put("postfix", ConfiFormFieldRules.getFieldPostfix(def));
                        context.put("initOwnedBy", false);

                        // nextInt(1000) yields 0 to 999, so the id ranges from "cf_qe_0" to
                        // "cf_qe_999"; a draw of 42 gives "cf_qe_42".
                        String formId = "cf_qe_" + Math.abs(new Random().nextInt(1000));
                        context.put("formId", formId);

                        // The filter arrives base64-encoded; after decoding, applyFilter may
                        // return a different definition, which replaces def for the rendering
                        // below.
                        String filter = getParameterValue("filter");
                        if (StringUtils.isNotBlank(filter)) {
                            try {
                                List<RegEntryDef> defs = Collections.nCopies(1, def);
                                filter = MacroUtils.base64Decode(filter);
                                def = ApplyFieldRulesAction.applyFilter(def, userServiceContext, filter, def.getName(), conversionContext, pageManager, null, regEntry, defs);
                            } catch (Exception e) {
                                // an invalid filter is ignored and the field is rendered unfiltered
                            }
                        }

                        if (def instanceof SmartMultiRowEntryDef) {
                            ((SmartMultiRowEntryDef) def).renderForm(false);
                        }

                        // The form's onsubmit returns false, so the browser never posts it itself;
                        // the js part joins the field initializer, the form initializer and, only
                        // for date fields, the date initializer.
                        readyHtml = new JSONObject().put("formId", formId)
                                .put("html", "<form id=\"" + formId + "\" method=\"post\" class=\"aui\" enctype=\"multipart/form-data\" target=\"_self\" onsubmit=\"return false;\">" + def.toHtml(fieldValue)
                                        + PerformanceTrackingVelocityRenderer.getRenderedTemplate(TEMPLATE_SAVE_BUTTONS, context) + "</form>")
                                .put("js", PerformanceTrackingVelocityRenderer.getRenderedTemplate(ApplyFieldRulesAction.TEMPLATE_FIELDS_INITIALIZER, context).trim()
                                        + formInitializer(context) + renderDatesInitializerIfNecessary(def))
                            .toString();
                    } else {
                        // Works on a copy of all definitions so the view restrictions never alter
                        // fieldDefs, which the placeholder callback still reads.
                        List<RegEntryDef> defs = new ArrayList<>(fieldDefs);
                        MacroUtils.applyRestrictionsOnFields(defs, userAccessor, username, false, restriction -> ValueFinder.applyContextDataVars(restriction, regEntry, AuthenticatedUserThreadLocal.get(), fieldDefs, false, true, userServiceContext), false);

                        // If the view restrictions removed the field from the copy, nothing is
                        // rendered and readyHtml falls back to empty JSON.
                        if (RegEntry.findRegEntryDef(fieldName, defs) != null) {
                            // An empty value is replaced by the field's configured empty-value
                            // message, when the page declares one.
                            if (StringUtils.isEmpty(fieldValue)) {
                                String defaultValue = tryToFindDefaultText(conversionContext, storagePage, userServiceContext, def);
                                if (StringUtils.isNotBlank(defaultValue)) {
                                    fieldValue = defaultValue;
                                }
                            }

                            String value = def.toReadOnlyHtml(fieldValue, null);
                            // A blank rendering becomes a non-breaking space so the returned html
                            // is never blank.
                            if (StringUtils.isBlank(value)) {
                                value = "&nbsp;";
                            }

                            if (hasActionErrorsInSession()) {
                                value = PerformanceTrackingVelocityRenderer.getRenderedTemplate(ApplyFieldRulesAction.TEMPLATE_MESSAGES, GeneralUtils.createDefaultVelocityContext()) + value;
                            }

                            readyHtml = new JSONObject().put("html", value).toString();
                        }
                    }
                }
            }

            // Reached when the entry or definition is missing or the field is hidden by
            // restrictions.
            if (readyHtml == null) {
                readyHtml = new JSONObject().put("html", "").toString();
            }

            return "success";
        } finally {
            // Runs after both normal returns and exceptions, so every request is timed.
            ConfiLogger.log("ConfiForms QuickEditAction executed in " + (System.currentTimeMillis() - started) + " ms");
        }
    }

    /**
     * Scans the fields declared in the page body for the first one with this definition's name and
     * a non-blank empty-value message, and returns "" when none matches.
     */
    private String tryToFindDefaultText(ConversionContext conversionContext, AbstractPage page, UserServiceContext userServiceContext, RegEntryDef def) throws XhtmlException {
        List<ConfiFormField> fields = MacroUtils.findFields(conversionContext, page.getBodyAsString(), userServiceContext);
        for (ConfiFormField field : fields) {
            if (field.getNameOnly().equals(def.getName()) && StringUtils.isNotBlank(field.getMessageToShowWhenEmpty())) {
                return field.getMessageToShowWhenEmpty();
            }
        }

        return "";
    }

    private String formInitializer(Map<String, Object> context) {
        return PerformanceTrackingVelocityRenderer.getRenderedTemplate(FORM_INITIALIZER, context).trim();
    }

    /**
     * Only date fields get the date initializer, rendered with a value formatter built from the
     * format settings and the current locale; other types add nothing to the js.
     */
    private String renderDatesInitializerIfNecessary(RegEntryDef def) {
        if (def instanceof DateRegEntryDef) {
            Map<String, Object> context = GeneralUtils.createDefaultVelocityContext();
            context.put("fsm", new ConfiFormFieldValuesFormatter(formatSettingsManager, getLocaleManagerLocal()));
            return PerformanceTrackingVelocityRenderer.getRenderedTemplate(DATES_FIELDS_INITIALIZER, context).trim();
        } else {
            return "";
        }
    }
}

/*
 * Renders the stored entries of a form as an HTML table view inside a Confluence page, returned as
 * a stream. executeToStream checks the license and view rights, then loads the entries from
 * storage. It then works out which columns to show from the view body or the form's field
 * definitions, and filters, sorts, de-duplicates, limits and pages the rows. Optional edit and
 * viewer controls are wired in, each row is rendered through a row template, and the outer table
 * template is combined with generated CSS rules. A single template context map is filled step by
 * step and read by every template, so later puts replace earlier ones under the same key.
 */
package com.calnetor.confluence.plugins.confiforms;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.ConversionContextOutputType;
import com.atlassian.confluence.content.render.xhtml.Streamable;
import com.atlassian.confluence.content.render.xhtml.Streamables;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.Format;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.RequiresFormat;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.macro.StreamableMacro;
import com.atlassian.confluence.macro.StreamableMacroAdapter;
import com.atlassian.confluence.renderer.UserMacroConfig;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.calnetor.confluence.plugins.confiforms.action.BaseAction;
import com.calnetor.confluence.plugins.confiforms.model.ConfiFormField;
import com.calnetor.confluence.plugins.confiforms.model.ConfiFormsEntryControlsHolder;
import com.calnetor.confluence.plugins.confiforms.model.MultiFieldRegEntryViewer;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.RegEntryViewer;
import com.calnetor.confluence.plugins.confiforms.model.types.ActionButtonDef;
import com.calnetor.confluence.plugins.confiforms.model.types.ActionButtonRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.ActionMultiButtonRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.AutoRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.CheckboxRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.ConfiFormFieldRules;
import com.calnetor.confluence.plugins.confiforms.model.types.ControlsHolderRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.InfoPanelRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.MultiValueSupportRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.SectionRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.JiraConnectionManager;
import com.calnetor.confluence.plugins.confiforms.service.ResultCacheableStorageManager;
import com.calnetor.confluence.plugins.confiforms.service.ValueFinder;
import com.calnetor.confluence.plugins.confiforms.service.storage.FormStorage;
import com.calnetor.confluence.plugins.confiforms.util.AsyncPartitionableRenderer;
import com.calnetor.confluence.plugins.confiforms.util.ConfiFormDimensions;
import com.calnetor.confluence.plugins.confiforms.util.ConfiFormFieldValuesFormatter;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.PerformanceTrackingVelocityRenderer;
import com.calnetor.confluence.plugins.confiforms.util.SequentialRenderer;
import com.calnetor.confluence.plugins.confiforms.util.TimingResultHolder;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.util.StopWatch;

/**
 * Table view macro; the no-argument getSourceType returns "table", and the thrown error message
 * and the closing log line are built from that value rather than from the request's sourceType.
 */
public class ConfiFormTableViewMacro extends AbstractConfiFormMacro implements StreamableMacro {

    public static final String MACRO_NAME = "confiform-table";
    /**
     * Template path built from the package name with each dot turned into a slash, so it resolves
     * as a classpath resource under the package's templates folder.
     */
    static final String TEMPLATE_NAME_TABLE = ConfiFormTableViewMacro.class.getPackage().getName().replaceAll("\\.", "/") + "/templates/confiform-view-table.vm";
    /**
     * Row template used when grid editing is enabled; renderEntries picks between this and
     * TABLE_ROW for every row.
     */
    public static final String TABLE_GRID_ROW = ConfiFormTableViewMacro.class.getPackage().getName().replaceAll("\\.", "/") + "/templates/render-tablegrid-row.vm";
    public static final String TABLE_ROW = ConfiFormTableViewMacro.class.getPackage().getName().replaceAll("\\.", "/") + "/templates/render-table-row.vm";

    /**
     * Injected through the setter below and used by renderEntries to wrap row rendering, so it
     * must be set before any rows are rendered.
     */
    TransactionTemplate transactionTemplate;

    public void setTransactionTemplate(TransactionTemplate transactionTemplate) {
        this.transactionTemplate = transactionTemplate;
    }

    @RequiresFormat(Format.Storage)
    @Override
    public String execute(Map<String, String> parameters, String body, ConversionContext conversionContext) throws MacroExecutionException {
        // Storage-format calls are routed through the streaming path, so both entry points share
        // executeToStream.
        return StreamableMacroAdapter.executeFromStream(this, parameters, body, conversionContext);
    }

    @RequiresFormat(Format.Storage)
    @Override
    public Streamable executeToStream(final Map<String, String> params, final Streamable macroBody, ConversionContext conversionContext) throws MacroExecutionException {
        // Start time is kept for the template context and for the elapsed-time log in the finally
        // block, which runs even on early returns and errors.
        long started = System.currentTimeMillis();
        ConfiLogger.log("Started processing " + getMacroName() + (ConfiLogger.isTraceEnabled() ? " " + ConfiLogger.logContextDetails(conversionContext) : ""));
        try {
            Map<String, Object> context = GeneralUtils.createDefaultVelocityContext();
            context.put("_renderingStart", started);
            ContentEntityObject currentPage = getCurrentPage(conversionContext);
            ConfiFormsPage confiFormsPage = getConfiFormsPage(params, conversionContext);
            // Everything after this point reads the cloned context, including the preview check
            // and output-type checks below.
            conversionContext = cloneConversionContext(conversionContext);
            UserServiceContext userServiceContext = createUserServiceContext(confiFormsPage);

            String body = Streamables.writeToString(macroBody);
            try {
                // In preview output the license check is skipped; the version check below runs in
                // every mode.
                boolean previewMode = "preview".equals(conversionContext.getPageContext().getOutputType());
                if (!previewMode) {
                    checkLicense();
                }
                GeneralUtils.verifyVersion();
                String givenForm = params.get("formName");
                // givenForm keeps any "_log" text and is used for storage loads, hashes and field
                // lookups, while formName has every "_log" removed and is used for rights and
                // form-definition lookups; for example "orders_log" becomes "orders".
                String formName = StringUtils.replace(givenForm, "_log", "");
                String messageToShowWhenEmpty = params.get("messageToShowWhenEmpty");
                if (StringUtils.isNotBlank(messageToShowWhenEmpty)) {
                    // A single underscore means an empty message is shown, as distinct from
                    // leaving the parameter out, which keeps the template's default.
                    context.put("noItemsToShowMessage", "_".equals(messageToShowWhenEmpty) ? "" : messageToShowWhenEmpty);
                }

                boolean isAdmin = isWithSuperRights(confiFormsPage, formName, userServiceContext);
                boolean isViewer = isWithViewRights(confiFormsPage, formName, userServiceContext);
                // Users without view rights get the no-access template, and nothing is loaded from
                // storage.
                if (!isViewer) {
                    context.put("formsPage", confiFormsPage);
                    return PerformanceTrackingVelocityRenderer.renderTemplate(NOACCESS_TEMPLATE, context);
                }
                final boolean enhanceFreeTextSearch = Boolean.parseBoolean(params.get("enhanceFreeTextSearch"));
                context.put("enhanceFreeTextSearch", enhanceFreeTextSearch);

                final boolean remoteRendering = Boolean.parseBoolean(params.get("remoteRendering"));
                context.put("remoteRendering", remoteRendering);

                boolean enableInlineAdd = params.get("enableInlineAdd") != null ? Boolean.parseBoolean(params.get("enableInlineAdd")) : false;
                context.put("enableInlineAdd", enableInlineAdd);
                context.put("inlineAddButtonLabel", StringUtils.isBlank(params.get("inlineAddButtonLabel")) ? "+" : params.get("inlineAddButtonLabel"));
                context.put("sourceType", getSourceType(params));

                // The signature combines the given form name with the storage page id, so the same
                // form name on two storage pages yields different signatures.
                context.put("formNameSig", MacroUtils.signature(givenForm + "_" + confiFormsPage.getOriginalCEO().getId()));
                context.put("admin", isAdmin);
                context.put("viewer", isViewer);
                context.put("wrapped", (params.get("wrapped") != null && Boolean.parseBoolean(params.get("wrapped"))));
                context.put("meta", (params.get("meta") != null && Boolean.parseBoolean(params.get("meta"))));
                boolean stats = (params.get("stats") != null && Boolean.parseBoolean(params.get("stats")));
                context.put("stats", stats);
                boolean export = (params.get("export") != null && Boolean.parseBoolean(params.get("export")));
                context.put("export", export);
                context.put("enableSearch", (params.get("enableSearch") != null && Boolean.parseBoolean(params.get("enableSearch"))));
                context.put("enableFilterSupport", (params.get("enableFilterSupport") != null && Boolean.parseBoolean(params.get("enableFilterSupport"))));
                context.put("cssStyle", onlyCSSStyles(params.get("css")));
                context.put("cssClass", extractCSSClasses(params.get("css")));

                context.put("actionPageId", getActionPageId(conversionContext));
                // True only for PDF or Word output, letting templates leave out interactive parts
                // for these exports.
                context.put("outputTypeIsExport", ConversionContextOutputType.PDF.value().equals(conversionContext.getOutputType()) || ConversionContextOutputType.WORD.value().equals(conversionContext.getOutputType()));
                context.put("registrationFormName", formName);
                String hash = MacroUtils.hash(formName);
                context.put("formNameHash", hash);
                context.put("hash", hash);
                context.put("fsm", new ConfiFormFieldValuesFormatter(formatSettingsManager, localeManager));

                putTheadParam(conversionContext, context);
                // When the page context asks for a table head, remote rendering is forced on,
                // whatever the remoteRendering parameter said.
                if (context.get("withThead") != null && Boolean.parseBoolean(context.get("withThead").toString())) {
                    context.put("remoteRendering", true);
                }

                boolean forAdminUI = isForAdminUI(params);
                try {
                    // Loading goes through the caching storage manager, and the cache is used only
                    // when the useCache parameter is "true".
                    FormStorage formStorage = new ResultCacheableStorageManager(userServiceContext).findAll(confiFormsPage.getOriginalCEO(), givenForm, Boolean.parseBoolean(params.get("useCache")));

                    List<RegEntry> entries = formStorage.getEntries();
                    context.put("loadTiming", formStorage.getStopWatch());

                    //reverse entry only if admin is viewing storage list
                    if (forAdminUI) {
                        // The reversal happens in place and before filtering, so in the admin UI
                        // unsorted rows appear newest-first only if storage returns them
                        // oldest-first; an explicit sort later overrides this order.
                        Collections.reverse(entries);
                    }

                    // This unfiltered count is replaced further down by the count after filtering,
                    // distinct and limit.
                    context.put("totalEntries", entries.size());

                    //show data size in admin UI only
                    if (isAdmin && export && forAdminUI) {
                        // The data size is computed only when all three hold: an admin, with
                        // export on, in the admin UI.
                        context.put("dataSize", GeneralUtils.readableFileSize(formStorage.getStorageSize()));
                    }
                    Map<String, UserMacroConfig> macroLibraryMacros = userServiceContext.getUserMacroLibraryMacros();
                    String bodyHash = MacroUtils.createMacroBodyHash(givenForm, params, getMacroName(), body, xhtmlUtils, conversionContext, macroLibraryMacros, userServiceContext);
                    context.put("bodyHash", bodyHash);
                    context.put("filterHash", createFilterHash(params));
                    setMacroIdToContext(conversionContext, context);

                    boolean hasEditControlsDefined = MacroUtils.hasEditControlsDefined(conversionContext, body, xhtmlUtils, macroLibraryMacros, userServiceContext);
                    // A page-level _disableInnerEdits flag switches off edit controls even when
                    // the body defines them; it is also used later to clear the edit control
                    // definitions.
                    boolean disableInnerEdits = conversionContext.getPageContext().getParam("_disableInnerEdits") != null && Boolean.parseBoolean(String.valueOf(conversionContext.getPageContext().getParam("_disableInnerEdits")));
                    if (disableInnerEdits) {
                        hasEditControlsDefined = false;
                    }

                    boolean inlineEditMode = false;
                    if (hasEditControlsDefined) {
                        // Inline edit mode is only considered when edit controls exist, and
                        // enableInlineAdd alone switches it on.
                        inlineEditMode = enableInlineAdd || MacroUtils.hasInlineEditControlsDefined(conversionContext, body, xhtmlUtils, macroLibraryMacros, userServiceContext);
                    }

                    verifyAuditFormAndEditMode(givenForm, hasEditControlsDefined);
                    verifyAuditFormAndEditMode(givenForm, Boolean.parseBoolean(params.get("enableGridEdit")));

                    // Because inlineEditMode is already true whenever edit controls exist and
                    // inline add is requested, this throws only when inline add is asked for
                    // without edit controls, or when they were disabled by _disableInnerEdits.
                    if (enableInlineAdd && !inlineEditMode) {
                        throw new MacroExecutionException("You have to add ConfiForms Edit Controls macro with inline edit mode set to your view to use the 'inline add' feature");
                    }

                    context.put("showEditEntry", hasEditControlsDefined);
                    context.put("showEditEntryInlined", inlineEditMode);

                    // Grid edit together with inline edit controls is only warned about, and only
                    // to admins; rendering goes on with both enabled.
                    if (hasEditControlsDefined && Boolean.parseBoolean(params.get("enableGridEdit")) && isAdmin && inlineEditMode) {
                        BaseAction.storeActionWarningsInSession(Arrays.asList("The views with enabled edits of individual items should NOT have ConfiForms Edit Controls with inline edit mode defined. Such configurations are not supported. Also the configurations with 'inline add' are not supported with 'inline edits of individual items'"));
                    }

                    String pageBody = confiFormsPage.getBody();
                    List<MacroDefinition> macroDefinitions = MacroUtils.findMacroDefinitions("confiform", pageBody, xhtmlUtils, conversionContext, macroLibraryMacros, userServiceContext);
                    // If the storage page holds no form definition for this name, a no-form
                    // template with diagnostic details is returned instead of a table.
                    if (MacroUtils.countConfiFormMacros(macroDefinitions, formName) == 0) {
                        context.put("macroName", getMacroName());
                        context.put("formName", formName);
                        context.put("details", getDetails(macroDefinitions, confiFormsPage));
                        return PerformanceTrackingVelocityRenderer.renderTemplate(NOFORM_TEMPLATE, context);
                    }

                    Boolean readonlyAfterRegistration = Boolean.parseBoolean(MacroUtils.getConfiFormParameter(macroDefinitions, formName, "readonlyAfterRegistration"));
                    context.put("readonlyAfterRegistration", readonlyAfterRegistration);
                    if (readonlyAfterRegistration) {
                        context.put("readonlyAfterRegistrationMessage", getConfiFormParamOrEmpty(macroDefinitions, formName, "readonlyAfterRegistrationMessage"));
                    }

                    // Non-admins keep export only when the form definition itself allows export.
                    if (!isAdmin && !Boolean.parseBoolean(MacroUtils.getConfiFormParameter(macroDefinitions, formName, "export"))) {
                        context.put("export", false);
                    }
                    boolean showOnlyOwnRecords = Boolean.parseBoolean(MacroUtils.getConfiFormParameter(macroDefinitions, formName, "showOnlyOwnRecords"));
                    if (!isAdmin && showOnlyOwnRecords) {
                        // With showOnlyOwnRecords on the form, non-admins see only entries
                        // filtered to their own username before any other filtering.
                        entries = storageManager.filterByUser(entries, AuthenticatedUserThreadLocal.getUsername());
                    }
                    context.put("closeButtonLabel", getConfiFormParam(macroDefinitions, formName, "closeButtonLabel"));
                    context.put("saveButtonLabel", getConfiFormParam(macroDefinitions, formName, "saveButtonLabel"));
                    context.put("printButtonLabel", getConfiFormParam(macroDefinitions, formName, "printButtonLabel"));
                    context.put("printEnabled", Boolean.parseBoolean(MacroUtils.getConfiFormParameter(macroDefinitions, formName, "printEnabled")));
                    context.put("printEditable", Boolean.parseBoolean(MacroUtils.getConfiFormParameter(macroDefinitions, formName, "printEditable")));
                    // The form's autocomplete parameter is inverted; when it is missing,
                    // parseBoolean yields false, so autocomplete is disabled.
                    context.put("disableAutocomplete", !Boolean.parseBoolean(MacroUtils.getConfiFormParameter(macroDefinitions, formName, "autocomplete")));
                    context.put("registrationFormTitleHtml", getConfiFormParam(macroDefinitions, formName, "registrationFormTitle", true));
                    String registrationFormTitle = getConfiFormParam(macroDefinitions, formName, "registrationFormTitle", true, true, false);
                    if (StringUtils.isNotBlank(registrationFormTitle)) {
                        context.put("registrationFormTitleForId", MacroUtils.generateHeaderId(conversionContext, registrationFormTitle));
                        context.put("registrationFormTitleEscapedHtml", registrationFormTitle);
                        context.put("registrationFormTitleEscaped2Html", getConfiFormParam(macroDefinitions, formName, "registrationFormTitle", true, true, true));
                    }

                    context.put("formHasDatePickers", false);

                    boolean enableGridEdit = Boolean.parseBoolean(params.get("enableGridEdit"));
                    context.put("renderGrid", enableGridEdit);
                    // Stays empty when there are no macro definitions, in which case no columns
                    // are shown.
                    List<RegEntryViewer> fieldsToShow = new ArrayList<>();
                    if (!macroDefinitions.isEmpty()) {
                        List<RegEntryDef> fieldDefs = MacroUtils.findFieldDefs(conversionContext, givenForm, pageBody, userServiceContext, false);
                        context.put("formHasDatePickers", RegEntryDef.hasDatePickers(fieldDefs));
                        showFieldsAvailableInPreview(confiFormsPage, conversionContext, context, fieldDefs);
                        List<ConfiFormField> fieldNames = MacroUtils.findFields(conversionContext, body, userServiceContext, true);
                        context.put("showEditEntry", MacroUtils.hasEditOrViewerFields(fieldNames));
                        boolean forceShowEmpty = Boolean.parseBoolean(params.get("showEmptyValues"));
                        // With no explicit columns in the view body, or only edit and viewer
                        // controls, every form field becomes a column. Info panels and sections
                        // are excluded, as are fields whose restriction does not depend on entry
                        // values and that restrict the current user. showEmptyValues is passed
                        // inverted into the field conversion.
                        if (fieldNames.isEmpty() || MacroUtils.hasOnlyEditOrViewerFields(fieldNames)) {
                            for (Iterator<RegEntryDef> iterator = fieldDefs.iterator(); iterator.hasNext(); ) {
                                RegEntryDef def = iterator.next();
                                if (def instanceof InfoPanelRegEntryDef || def instanceof SectionRegEntryDef) {
                                    iterator.remove();
                                } else {
                                    if (def.hasRestrictions() && !ValueFinder.hasEntryRef(def.getRestrictionsSettings()) && MacroUtils.isRestricted(def.getRestrictionsSettings(), userAccessor, AuthenticatedUserThreadLocal.getUsername())) {
                                        iterator.remove();
                                    }
                                }
                            }

                            fieldNames.addAll(ConfiFormField.toFields(fieldDefs, !forceShowEmpty));
                        } else {
                            // With explicit columns, only restrictions that do not reference entry
                            // values can be judged once for the whole column, so only those remove
                            // a column here.
                            for (Iterator<ConfiFormField> iterator = fieldNames.iterator(); iterator.hasNext(); ) {
                                ConfiFormField field = iterator.next();
                                RegEntryDef def = RegEntryDef.findDefinition(fieldDefs, ValueFinder.extractRoot(field.getName()));
                                if (def != null && def.hasRestrictions() && !ValueFinder.hasEntryRef(def.getRestrictionsSettings())) {
                                    if (MacroUtils.isRestricted(def.getRestrictionsSettings(), userAccessor, AuthenticatedUserThreadLocal.getUsername())) {
                                        iterator.remove();
                                    }
                                }
                            }
                        }

                        // Each column needs a definition to be rendered. System fields get a
                        // generated one, and edit or viewer controls get a controls-holder
                        // definition with the field renamed to "id". Columns with no definition
                        // are dropped.
                        for (ConfiFormField field : fieldNames) {
                            RegEntryDef regEntryDef = RegEntry.findRegEntryDef(field.getName(), fieldDefs);
                            //we need to find definitions for working with system fields too
                            if (regEntryDef == null && RegEntryDef.isStandardField(field.getName())) {
                                regEntryDef = RegEntryDef.fromSystemDefinition(field.getName(), userServiceContext);
                            }
                            //special treatment for viewer fields to simplify further work
                            if (regEntryDef == null && (field.isEditControl() || field.isViewControl())) {
                                regEntryDef = ControlsHolderRegEntryDef.create(field.isEditControl(), "", field.getCss(), field.getViewRestrictions());
                                field.setName("id");
                            }
                            if (regEntryDef != null) {
                                fieldsToShow.add(new RegEntryViewer(regEntryDef, fieldDefs, field, userServiceContext));
                            }
                        }

                        boolean mergeActionButtons = Boolean.parseBoolean(params.get("mergeActionButtons"));
                        if (mergeActionButtons) {
                            // Collapses all action button columns into one merged column; see
                            // mergeActionButtons.
                            mergeActionButtons(fieldsToShow, fieldDefs);
                        }

                        ValueFinder.ensureContextDefsAreLoaded(fieldDefs, userServiceContext);
                        ValueFinder.ensureSystemDefsAreLoaded(fieldDefs, userServiceContext);

                        context.put("fields", fieldsToShow);
                        context.put("fieldDefs", fieldDefs);

                        applyInlineAddParams(userServiceContext, params.get("inlineAddPresets"), conversionContext, context, fieldDefs);
                        // A first estimate of form dimensions; it may be replaced once edit
                        // controls are processed.
                        context.put("formDimensions", calculateFormDimensions(ValueFinder.createCopyWithContext(new RegEntry(), userServiceContext), fieldDefs, fieldsToShow, isAdmin, BaseAction.FormMode.EDIT, userServiceContext));
                    }

                    context.put("searchValue", getRawFilter(givenForm, conversionContext, false, checkIfShouldTakeFromTheRequest(params, getSourceType())));
                    // A raw filter supplied by the user through the page context wins over the one
                    // derived from the request or parameters.
                    if (hasUserRawFilterFromContext(conversionContext)) {
                        context.put("searchValue", getUserRawFilterFromContext(conversionContext));
                    }

                    final boolean hasOwnRecords = hasRecord(entries, AuthenticatedUserThreadLocal.getUsername());
                    context.put("hasVisibleRecords", !entries.isEmpty());
                    context.put("hasOwnRecords", hasOwnRecords);
                    context.put("username", AuthenticatedUserThreadLocal.getUsername());
                    context.put("storagePageId", confiFormsPage.getOriginalCEO().getId());
                    // Read back from the context, so this is null when no definitions were found
                    // above and is then passed on as null.
                    @SuppressWarnings("unchecked") List<RegEntryDef> fieldDefs = (List<RegEntryDef>) context.get("fieldDefs");

                    // Processing order is filter, sort, distinct, limit, then paging. The limit
                    // therefore caps the final list: with 30 matches, a distinct that leaves 20
                    // and limit 10, ten rows remain.
                    TimingResultHolder resultHolder = applyFilter(entries, getFilter(params.get("filter"), givenForm, conversionContext, getSourceType(), params.get("filterId"), Boolean.parseBoolean(params.get("noFilterOverride"))), fieldDefs, Long.valueOf(currentPage.getId()), enhanceFreeTextSearch, userServiceContext);
                    context.put("filterTiming", resultHolder);
                    List<RegEntry> filteredEntries = resultHolder.getResult();
                    StopWatch sortTime = sort(filteredEntries, params.get("sort"), fieldDefs, userServiceContext);
                    context.put("sortTiming", sortTime);
                    distinctBy(filteredEntries, params.get("distinct"), fieldDefs, userServiceContext);
                    limit(filteredEntries, params.get("limit"));
                    context.put("entries", filteredEntries);
                    context.put("additionalCondition", params.get("filter"));
                    // The export carries the same filter as the view so exported rows match what
                    // is shown; in the admin UI it is blanked below.
                    context.put("exportFilter", getFilter(params.get("filter"), givenForm, conversionContext, getSourceType(), params.get("filterId"), Boolean.parseBoolean(params.get("noFilterOverride"))));
                    context.put("sortByFilter", params.get("sort"));
                    context.put("limitFilter", params.get("limit"));
                    // Replaces the earlier unfiltered total with the count after filter, distinct
                    // and limit.
                    context.put("totalEntries", filteredEntries.size());
                    handlePager(params, context, filteredEntries, conversionContext);
                    //warm up some important caches
                    warmupCaches(filteredEntries, fieldDefs);

                    if (forAdminUI) {
                        context.put("exportFilter", "");
                    }
                    // Edit and viewer controls are searched for in the view body, whereas the form
                    // definitions earlier came from the storage page body.
                    List<MacroDefinition> allMacroDefinitions = MacroUtils.findMacroDefinitions(body, xhtmlUtils, conversionContext, null, userMacroLibraryManager.getUserMacros(), userServiceContext);
                    List<MacroDefinition> editControlsMacroDefs = MacroUtils.filterMacroDefinitions("confiform-entry-edit", allMacroDefinitions);

                    // Clearing the list sends control flow to the else branch below, which marks
                    // editing disabled for the table.
                    if (disableInnerEdits) {
                        context.put("disableEdit", true);
                        editControlsMacroDefs.clear();
                        context.put("enableSearch", false);
                        context.put("inlineEdit", false);
                    }

                    // Only the first edit control definition is used; with more than one, a
                    // warning is stored in the session and rendering continues.
                    if (!editControlsMacroDefs.isEmpty() && !hasNoAccess(editControlsMacroDefs)) {
                        if (editControlsMacroDefs.size() > 1) {
                            BaseAction.storeActionWarningsInSession(Collections.nCopies(1, ("Only one ConfiForms Edit Controls macro is supported in this view. Found " + editControlsMacroDefs.size() + ". Such configurations are unsupported.").replaceAll("(\r\n|\n)", "<br />")));
                        }
                        context.put("disableEdit", false);
                        ConfiFormsEntryControlsHolder holder = new ConfiFormsEntryControlsHolder();

                        MacroDefinition editControlDef = editControlsMacroDefs.iterator().next();
                        String paramsHash = MacroUtils.signature(editControlDef.getParameters());
                        context.put("paramsHash", paramsHash);
                        context.put("confiFormsMessageScope", BaseAction.createScope(formName, paramsHash));

                        // Optimized edit controls are used when requested, or automatically for
                        // admins when no control parameter refers to per-entry values.
                        boolean optimizeEditControls = Boolean.parseBoolean(params.get("optimizeEditControls"));
                        if (!optimizeEditControls) {
                            optimizeEditControls = canOptimizeEdit(editControlDef) && isAdmin;
                        }
                        prepareAndRenderControl(context, conversionContext, currentPage, givenForm, confiFormsPage, isAdmin, true, hash, bodyHash, readonlyAfterRegistration, fieldDefs, fieldsToShow, filteredEntries, holder, editControlDef, paramsHash, optimizeEditControls, userServiceContext, getSourceType(params));
                        MacroUtils.addControlsHolder(fieldsToShow, holder, true);
                        ConfiFormDimensions dimensions = MacroUtils.findFormDimensions(editControlDef);
                        // Dimensions set explicitly on the edit control take precedence over the
                        // computed ones.
                        context.put("formDimensions", dimensions.isSet() ? dimensions : calculateFormDimensions(ValueFinder.createCopyWithContext(new RegEntry(), userServiceContext), fieldDefs, fieldsToShow, isAdmin, BaseAction.FormMode.EDIT, userServiceContext));
                    } else {
                        context.put("disableEdit", true);
                        context.put("confiFormsMessageScope", BaseAction.createScope(formName, ""));
                    }
                    context.put("viewControlEnabled", false);
                    List<MacroDefinition> viewControlsMacroDefs = MacroUtils.filterMacroDefinitions("confiform-entry-viewer", allMacroDefinitions);

                    // When both edit and viewer controls exist, the viewer's parameter hash and
                    // message scope replace the edit control's in the context, because they are
                    // put later.
                    if (!viewControlsMacroDefs.isEmpty()) {
                        context.put("showEditEntry", true);
                        ConfiFormsEntryControlsHolder holder = new ConfiFormsEntryControlsHolder();
                        context.put("viewControlsHolder", holder);
                        context.put("viewControlEnabled", true);

                        MacroDefinition viewControlDef = viewControlsMacroDefs.iterator().next();
                        String paramsHash = MacroUtils.signature(viewControlDef.getParameters());
                        context.put("paramsHash", paramsHash);
                        context.put("confiFormsMessageScope", BaseAction.createScope(formName, paramsHash));

                        boolean optimizeView = canOptimizeView(viewControlDef, isAdmin);
                        prepareAndRenderControl(context, conversionContext, currentPage, givenForm, confiFormsPage, isAdmin, false, hash, bodyHash, readonlyAfterRegistration, fieldDefs, fieldsToShow, filteredEntries, holder, viewControlDef, paramsHash, optimizeView, userServiceContext, getSourceType(params));
                        MacroUtils.addControlsHolder(fieldsToShow, holder, false);
                    }
                    context.put("withChangeLogs", false);
                    if (export) {
                        ConfiLogger.log("Collecting data for exports...");
                        // With stats on, the export field list is empty; an explicit exportFields
                        // parameter overrides it, and "*" also means an empty list.
                        context.put("exportFields", stats ? "" : asExportFields(fieldsToShow));
                        context.put("exportHeaders", params.get("exportHeaders"));
                        if (StringUtils.isNotBlank(params.get("exportFields"))) {
                            context.put("exportFields", "*".equals(params.get("exportFields").trim()) ? "" : params.get("exportFields"));
                        }

                        context.put("formAndStorage", givenForm + ":" + confiFormsPage.getOriginalCEO().getId());
                        ConfiLogger.log("Collected data for exports.");
                    }

                    // Default scrolling allows vertical scrolling up to 650px; "Top/Down" and
                    // "Left/Right" pick other overflow styles, and any other value keeps the
                    // default.
                    String enableScrollingWhenWrapped = params.get("enableScrollingWhenWrapped");
                    String scrollingParams = " overflow: scroll; overflow-y: auto; overflow-x:visible; max-height: 650px;";
                    if ("Top/Down".equals(enableScrollingWhenWrapped)) {
                        scrollingParams = " overflow: scroll;overflow-x:visible; max-height: 650px;";
                    }
                    if ("Left/Right".equals(enableScrollingWhenWrapped)) {
                        scrollingParams = " overflow: scroll;overflow-y: auto; ";
                    }
                    context.put("scrollingParamsHtml", scrollingParams);

                    List<ConfiFormFieldRules> fieldRules = MacroUtils.findFieldRules(conversionContext, formName, pageBody, xhtmlUtils, true, fieldDefs, false, macroLibraryMacros, userServiceContext);
                    context.put("fieldRules", fieldRules);
                    context.put("fieldRulesToInitForm", MacroUtils.retainOnlyFormInitRules(fieldRules));
                    // The rule check first uses the rules found above; if none of them are
                    // show/hide or filter rules, it looks the rules up again with a different
                    // lookup flag before deciding.
                    context.put("hasShowHideRules", !fieldRules.isEmpty() && (MacroUtils.hasShowHideAndFilterRules(fieldRules) ||  MacroUtils.hasShowHideAndFilterRules(MacroUtils.findFieldRules(conversionContext, formName, confiFormsPage.getBody(), xhtmlUtils, false, fieldDefs, false, macroLibraryMacros, userServiceContext))));

                    // showEditEntry may have been set several times above (edit controls, field
                    // list, viewer controls); the last value decides whether control HTML is
                    // rendered.
                    if (context.get("showEditEntry") != null && Boolean.parseBoolean(context.get("showEditEntry").toString())) {
                        context.put("userServiceContext", userServiceContext);
                        context.put("editControlsHtml", MacroUtils.renderEditControlsHtml(context));
                        context.put("editControlsJsHtml", MacroUtils.renderEditControlsJsHtml(context, conversionContext));
                    }

                    context.put("freeEvaluationLicense", isEvaluationLicense());
                    context.put("showRecordsCount", Boolean.parseBoolean(params.get("showRecordsCount")));
                    context.put("showRecordsCountLabel", StringUtils.isBlank(params.get("showRecordsCountLabel")) ? getDefaultTextForParam("showRecordsCountLabel") : params.get("showRecordsCountLabel"));
                    // Empty and fully restricted columns are pruned only without inline add, so
                    // with inline add every column stays even when no row fills it.
                    if (!enableInlineAdd) {
                        analyzeAndRemoveEmptyColumns(filteredEntries, fieldsToShow, isAdmin);
                    }
                    ConfiLogger.log("Starting to render " + filteredEntries.size() + " records...");
                    boolean transpose = Boolean.parseBoolean(params.get("transpose"));
                    context.put("transpose", transpose);
                    // Transposed views render no individual rows here and reject inline edit mode;
                    // hide-if-empty is switched off for every remaining column.
                    if (transpose) {
                        for (RegEntryViewer viewer : fieldsToShow) {
                            viewer.getField().setHideIfEmpty(false);
                        }
                        if (hasEditControlsDefined && inlineEditMode) {
                            throw new MacroExecutionException("Inline edits in transposed views in not currently supported. Please unset the inline mode in ConfiForms Edit Controls macro or unset the 'transpose data' option in the view");
                        }
                    } else {
                        List<String> renderedEntries = new ArrayList<>();
                        StopWatch renderTime = new StopWatch();
                        renderTime.start();
                        if (!filteredEntries.isEmpty()) {
                            // Parallel partitioned rendering is chosen only for non-email output,
                            // more than 400 loaded entries and a renderingMode of "parallel" or
                            // blank. The size check uses the loaded list, not the filtered one, so
                            // 500 stored entries filtered down to 10 rows still render in
                            // parallel.
                            if (!"email".equals(conversionContext.getOutputDeviceType()) && entries.size() > 400 && ("parallel".equals(params.get("renderingMode")) || StringUtils.isBlank(params.get("renderingMode")))) {
                                ExecutionContext executionContext = ExecutionContext.create();
                                AsyncPartitionableRenderer.render(filteredEntries,
                                        partitionedEntries -> renderEntries(new LinkedHashMap<>(context), partitionedEntries, enableGridEdit, executionContext), // each partition renders with its own copy of the context
                                        renderedEntries::addAll);
                            } else {
                                SequentialRenderer.render(filteredEntries,
                                        partitionedEntries -> renderEntries(new LinkedHashMap<>(context), partitionedEntries, enableGridEdit, null), // each partition renders with its own copy of the context
                                        renderedEntries::addAll);
                            }
                        }
                        renderTime.stop();
                        context.put("renderTiming", renderTime);

                        context.put("renderedEntries", renderedEntries);
                        context.put("withHighlighting", Boolean.parseBoolean(params.get("withHighlighting")));
                        ConfiLogger.log("Total entries rendered: " + renderedEntries.size());
                    }
                    // Card-style subclasses may leave sourceType unset, so the no-argument source
                    // type is used as a fallback.
                    if (context.get("sourceType") == null) {
                        context.put("sourceType", getSourceType());
                    }
                    handleViewer(context);
                    boolean debugRendering = Boolean.parseBoolean(params.get("debugMode"));
                    // The table output is followed by CSS rules generated for the filtered
                    // entries, combined into one stream.
                    return Streamables.combine(renderTable(context, debugRendering),
                            applyCSSRules(allMacroDefinitions, conversionContext, filteredEntries, hash, fieldDefs, true, confiFormsPage));
                } catch (Exception e) {
                    // When storage reports that credentials are required, the auth URL goes into
                    // the shared context, so the error rendering in the outer catch can offer it.
                    if (e instanceof JiraConnectionManager.JiraStorageException && ((JiraConnectionManager.JiraStorageException) e).isCredentialsRequired()) {
                        context.put("oAuthJIRAUrl", ((JiraConnectionManager.JiraStorageException) e).getAuthURI());
                    }
                    throw new MacroExecutionException("Rendering of ConfiForms " + ("table".equals(getSourceType()) ? "TableView" : "CardView") + " contents has failed: " + e.getMessage(), e);
                }
            } catch (MacroExecutionException e) {
                // Any macro failure, including wrapped exceptions from inside, is rendered as
                // error output instead of propagating to the page.
                return renderError(context, e, userServiceContext);
            }
        } finally {
            ConfiLogger.log("ConfiForms " + StringUtils.capitalize(getSourceType()) + "View rendered in " + (System.currentTimeMillis() - started) + " ms " + ConfiLogger.logContextDetails(conversionContext));
        }
    }

    /**
     * True only when the sourceType parameter is exactly "admin"; this drives reversed ordering,
     * the data size display and blanking of the export filter.
     */
    private boolean isForAdminUI(Map<String, String> params) {
        return "admin".equals(getSourceType(params));
    }

    /**
     * Renders one row template per entry inside a single transaction and returns the row HTML in
     * entry order. A row whose rendering throws is logged and left out, so one bad entry does not
     * fail the whole table. The context map is changed in place, so callers pass a copy.
     */
    protected List<String> renderEntries(Map<String, Object> context, List<RegEntry> entries, boolean renderGrid, ExecutionContext executionContext) {
        if (executionContext != null) {
            // The parallel path passes an execution context to apply to the worker thread before
            // rendering; the sequential path passes null.
            executionContext.setToThread();
        }
        List<String> list = new ArrayList<>();
        transactionTemplate.execute(() -> {
            for (RegEntry entry : entries) {
                try {
                    context.put("entry", entry);
                    list.add(PerformanceTrackingVelocityRenderer.getRenderedTemplate(renderGrid ? TABLE_GRID_ROW : TABLE_ROW, context));
                } catch (Throwable e) {
                    ConfiLogger.logWarn("(TableView) Error rendering row for " + entry, e);
                }
            }
            return null;
        });
        return list;
    }

    /**
     * Merges all action button columns into one multi-button column, in place on both lists.
     * Example: defs [A(button), X, B(button)] with columns for A and B. The first loop builds M
     * from A, adds A and B, and removes B, giving [A, X]. The second loop gives [M, X]. The column
     * viewers for A and B are likewise merged into one viewer placed where A's column was.
     */
    public static void mergeActionButtons(List<RegEntryViewer> fields, List<RegEntryDef> fieldDefs) {
        ActionMultiButtonRegEntryDef buttonRegEntryDef = null;
        MultiFieldRegEntryViewer multiFieldRegEntryViewer = null;
        for (Iterator<RegEntryDef> iterator = fieldDefs.iterator(); iterator.hasNext(); ) {
            RegEntryDef def = iterator.next();
            // Only buttons that have a column in the view are merged; the first one found seeds
            // the merged definition and stays in the list as its placeholder.
            if (ConfiFormField.hasFieldFor(fields, def) && def instanceof ActionButtonRegEntryDef) {
                if (buttonRegEntryDef == null) {
                    buttonRegEntryDef = ActionMultiButtonRegEntryDef.create((ActionButtonRegEntryDef) def);
                    buttonRegEntryDef.add((ActionButtonRegEntryDef) def);
                } else {
                    buttonRegEntryDef.add((ActionButtonRegEntryDef) def);
                    iterator.remove();
                }
            }
        }
        if (buttonRegEntryDef != null) {
            // Every remaining action button position in the definitions is replaced by the merged
            // definition, including any button that had no column in the view.
            for (int i = 0; i < fieldDefs.size(); i++) {
                RegEntryDef def = fieldDefs.get(i);
                if (def instanceof ActionButtonRegEntryDef) {
                    fieldDefs.set(i, buttonRegEntryDef);
                }
            }
            // The merged column gets an empty title, since it stands for several buttons.
            buttonRegEntryDef.setTitle("");

            for (Iterator<RegEntryViewer> fieldIterator = fields.iterator(); fieldIterator.hasNext(); ) {
                RegEntryViewer fieldViewer = fieldIterator.next();
                if (fieldViewer.getDef() instanceof ActionButtonRegEntryDef) {
                    if (multiFieldRegEntryViewer == null) {
                        multiFieldRegEntryViewer = MultiFieldRegEntryViewer.create(fieldViewer, buttonRegEntryDef);
                        multiFieldRegEntryViewer.addField(fieldViewer.getField());
                    } else {
                        multiFieldRegEntryViewer.addField(fieldViewer.getField());
                        fieldIterator.remove();
                    }
                }
            }
            if (multiFieldRegEntryViewer != null) {
                for (int i = 0; i < fields.size(); i++) {
                    RegEntryViewer fieldViewer = fields.get(i);
                    if (fieldViewer.getDef() instanceof ActionButtonRegEntryDef) {
                        fields.set(i, multiFieldRegEntryViewer);
                    }
                }
            }
        }
    }

    /**
     * The page context may hold withThead as any object; it is read through toString, and a
     * missing value counts as false.
     */
    private void putTheadParam(ConversionContext conversionContext, Map<String, Object> context) {
        Map<Object, Object> pageParams = conversionContext.getPageContext().getParams();
        Object withThead = pageParams.get("withThead");
        context.put("withThead", withThead != null && Boolean.parseBoolean(withThead.toString()));
    }

    /**
     * Removes columns, in place, that would show nothing. Hide-if-empty columns other than
     * checkboxes go when every row is empty. Edit controls go when no row is both editable and
     * visible. Viewer controls go when no row is visible. With no rows at all, hide-if-empty
     * columns of non-auto, non-button fields and all edit control columns are removed.
     */
    private void analyzeAndRemoveEmptyColumns(List<RegEntry> entries, List<RegEntryViewer> fieldsToShow, boolean isAdmin) {
        for (Iterator<RegEntryViewer> iterator = fieldsToShow.iterator(); iterator.hasNext(); ) {
            RegEntryViewer field = iterator.next();
            if (field.isHideIfEmpty()) {
                if (!(field.getDef() instanceof CheckboxRegEntryDef) && hasEmptyValueForFieldInAllRecords(field, entries)) {
                    iterator.remove();
                }
            } else {
                if (field.isEditControl()) {
                    //checked only in case if field.isHideIfEmpty() is not set
                    if (isEditRestrictedForAllRecords(field, entries, isAdmin) || isVisibilityRestrictedForAllRecords(field, entries)) {
                        iterator.remove();
                    }
                } else if (field.isViewControl()) {
                    if (isVisibilityRestrictedForAllRecords(field, entries)) {
                        iterator.remove();
                    }
                }
            }
        }
    }

    private boolean isEditRestrictedForAllRecords(RegEntryViewer field, List<RegEntry> entries, boolean isAdmin) {
        for (RegEntry entry : entries) {
            // A row counts as editable only if the current user owns it or is an admin, and the
            // field's own edit rule allows it for that row; the first editable row ends the
            // search.
            boolean isEditAllowed = (entry.isOwnedBy(AuthenticatedUserThreadLocal.getUsername()) || isAdmin) && field.isEditAllowed(entry);
            if (isEditAllowed) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true for an empty list, so a view control column with no rows is removed.
     */
    private boolean isVisibilityRestrictedForAllRecords(RegEntryViewer field, List<RegEntry> entries) {
        for (RegEntry entry : entries) {
            if (field.isNotRestrictedView(entry)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Auto fields and action buttons are never treated as empty. For other fields, a single row
     * with a non-blank raw value, or with an unrestricted view of the field, makes the column
     * non-empty.
     */
    private boolean hasEmptyValueForFieldInAllRecords(RegEntryViewer field, List<RegEntry> entries) {
        if (!(field.getDef() instanceof AutoRegEntryDef) && !(field.getDef() instanceof ActionButtonDef)) {
            for (RegEntry entry : entries) {
                String fieldRawValue = entry.getFieldValue(ValueFinder.extractRoot(field.getFieldName()));
                if (field.getDef() instanceof MultiValueSupportRegEntryDef) {
                    if (StringUtils.isNotBlank(fieldRawValue) && !"<values/>".equals(fieldRawValue)) {
                        return false;
                    }
                }
                if (StringUtils.isNotBlank(fieldRawValue)) {
                    return false;
                }
                if (field.isNotRestrictedView(entry)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Optimization is refused when hideIfMatches is set or any of the listed parameters contains
     * "[entry.", as such values differ per entry; for example an editButtonLabel of "Edit
     * [entry.name]" returns false.
     */
    static boolean canOptimizeEdit(MacroDefinition editControlDef) {
        String[] parameterNames = new String[]{"redirectUrl", "restrictions", "editButtonLabel", "deleteButtonLabel", "copyButtonLabel", "cancelButtonLabel",};
        String hideIfMatches = MacroUtils.getParameter(editControlDef, "hideIfMatches");
        if (StringUtils.isNotBlank(hideIfMatches)) {
            return false;
        }
        for (String parameterName : parameterNames) {
            String parameter = MacroUtils.getParameter(editControlDef, parameterName);
            if (StringUtils.isNotBlank(parameter) && parameter.contains("[entry.")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds on the edit check and also refuses a set fieldName, a per-entry buttonLabel or the
     * Embedded type. Editable mode can be optimized only for admins, so a non-admin with mode
     * "Editable" gets false.
     */
    static boolean canOptimizeView(MacroDefinition viewControlDef, boolean isAdmin) {
        if (canOptimizeEdit(viewControlDef)) {
            if (StringUtils.isNotBlank(MacroUtils.getParameter(viewControlDef, "fieldName"))) {
                return false;
            }

            String buttonLabel = MacroUtils.getParameter(viewControlDef, "buttonLabel");
            if (StringUtils.isNotBlank(buttonLabel) && buttonLabel.contains("[entry.")) {
                return false;
            }
            if ("Embedded".equals(MacroUtils.getParameter(viewControlDef, "type"))) {
                return false;
            }
            return isAdmin || !"Editable".equals(MacroUtils.getParameter(viewControlDef, "mode"));
        } else {
            return false;
        }
    }

    @Override
    protected String getMacroName() {
        return MACRO_NAME;
    }

    /**
     * A non-blank sourceType parameter overrides the default from the no-argument form.
     */
    protected String getSourceType(Map<String, String> params) {
        return StringUtils.isNotBlank(params.get("sourceType")) ? params.get("sourceType") : getSourceType();
    }

    protected String getSourceType() {
        return "table";
    }

    /**
     * The debug flag is passed to the renderer, driven by the debugMode macro parameter.
     */
    protected Streamable renderTable(final Map<String, Object> context, boolean debugRendering) {
        return PerformanceTrackingVelocityRenderer.renderTemplate(TEMPLATE_NAME_TABLE, context, debugRendering);
    }

    @Override
    public BodyType getBodyType() {
        return BodyType.RICH_TEXT;
    }

    @Override
    public OutputType getOutputType() {
        return OutputType.BLOCK;
    }

}

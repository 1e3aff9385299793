/*
 * Renders a ConfiForms list view: it loads the records of one form from its storage page, checks
 * the viewer's rights, then filters, sorts, de-duplicates, limits and pages the records. It
 * renders the macro body once per record and wraps the joined HTML in a Velocity template.
 * executeToStream builds a shared Velocity context map step by step. renderEntries and renderEntry
 * turn each record into HTML on a per-record clean conversion context.
 * prepareAndRenderInnerContents applies a record's values to storage XHTML but first hides the
 * bodies of nested views behind hash placeholders, so those bodies are put back unchanged
 * afterwards. Any MacroExecutionException raised along the way is turned into an error template
 * instead of being thrown.
 */
package com.calnetor.confluence.plugins.confiforms;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.ConversionContextOutputType;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.Streamable;
import com.atlassian.confluence.content.render.xhtml.Streamables;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.content.render.xhtml.definition.MacroBody;
import com.atlassian.confluence.content.render.xhtml.definition.PlainTextMacroBody;
import com.atlassian.confluence.content.render.xhtml.definition.RichTextMacroBody;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.Format;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.RequiresFormat;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.macro.StreamableMacro;
import com.atlassian.confluence.macro.StreamableMacroAdapter;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.renderer.UserMacroConfig;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.calnetor.confluence.plugins.confiforms.action.BaseAction;
import com.calnetor.confluence.plugins.confiforms.model.ConfiFormsPager;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.types.ActionButtonDef;
import com.calnetor.confluence.plugins.confiforms.model.types.ConfiFormFieldRules;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.JiraConnectionManager;
import com.calnetor.confluence.plugins.confiforms.service.ResultCacheableStorageManager;
import com.calnetor.confluence.plugins.confiforms.service.TemplateNamesExtractor;
import com.calnetor.confluence.plugins.confiforms.service.ValueFinder;
import com.calnetor.confluence.plugins.confiforms.service.storage.FormStorage;
import com.calnetor.confluence.plugins.confiforms.util.AsyncPartitionableRenderer;
import com.calnetor.confluence.plugins.confiforms.util.ConfiFormDimensions;
import com.calnetor.confluence.plugins.confiforms.util.ConfiFormFieldValuesFormatter;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.IncludePageMacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.LiveTemplateMacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.PerformanceTrackingVelocityRenderer;
import com.calnetor.confluence.plugins.confiforms.util.SequentialRenderer;
import com.calnetor.confluence.plugins.confiforms.util.SmartTemplateMacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.TimingResultHolder;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.util.StopWatch;

public class ConfiFormListViewMacro extends AbstractConfiFormMacro implements StreamableMacro {
    public static final String MACRO_NAME = "confiform-list";
    /**
     * Classpath path of the list template, built from the package name with dots turned into
     * slashes: com.calnetor.confluence.plugins.confiforms becomes
     * com/calnetor/confluence/plugins/confiforms/templates/confiform-view-list.vm.
     */
    public static final String TEMPLATE_NAME_LIST = ConfiFormListViewMacro.class.getPackage().getName().replaceAll("\\.", "/") +
            "/templates/confiform-view-list.vm";

    /**
     * Injected through the setter below. renderEntries calls it with no null check, so it must be
     * set before any rows are rendered.
     */
    TransactionTemplate transactionTemplate;

    public void setTransactionTemplate(TransactionTemplate transactionTemplate) {
        this.transactionTemplate = transactionTemplate;
    }

    @Override
    @RequiresFormat(Format.Storage)
    public String execute(Map<String, String> parameters, String body, ConversionContext conversionContext) throws MacroExecutionException {
        // Delegates to executeToStream; the adapter writes the returned Streamable out as the
        // String result.
        return StreamableMacroAdapter.executeFromStream(this, parameters, body, conversionContext);
    }

    @Override
    @RequiresFormat(Format.Storage)
    public Streamable executeToStream(Map<String, String> params, Streamable macroBody, ConversionContext conversionContext) throws MacroExecutionException {
        // The start time feeds both the _renderingStart context value and the elapsed time logged
        // in the finally block, so the logged time covers early returns and error renders too.
        long started = System.currentTimeMillis();
        ConfiLogger.log("Started processing " + getMacroName() + (ConfiLogger.isTraceEnabled() ? " " + ConfiLogger.logContextDetails(conversionContext) : ""));
        try {
            Map<String, Object> context = GeneralUtils.createDefaultVelocityContext();
            context.put("_renderingStart", started);
            conversionContext.setProperty("com.k15t.scroll.scroll-translations:suppress-translation-transformer", Boolean.TRUE);

            // The body is read into a String once up front, because later steps may rewrite it
            // (template processing) and then render it again for every record.
            String body = Streamables.writeToString(macroBody);

            ConfiFormsPage confiFormsPage = getConfiFormsPage(params, conversionContext);
            // Everything from here on, including the formsPage page parameter and each record's
            // rendering, uses the context returned by cloneConversionContext instead of the one
            // passed in.
            conversionContext = cloneConversionContext(conversionContext);

            UserServiceContext userServiceContext = createUserServiceContext(confiFormsPage);
            try {
                // The license check is skipped when the page context output type is "preview"; the
                // version check below runs in every mode.
                boolean previewMode = "preview".equals(conversionContext.getPageContext().getOutputType());
                if (!previewMode) {
                    checkLicense();
                }
                GeneralUtils.verifyVersion();

                String givenForm = params.get("formName");
                // Strips every "_log" occurrence, so a given name of "orders_log" becomes
                // "orders". The stripped name is used for rights, definitions and labels, while
                // givenForm keeps the suffix for the storage lookup, field definitions and
                // filtering.
                String formName = StringUtils.replace(givenForm, "_log", ""); //audit forms in confiform-table
                String messageToShowWhenEmpty = params.get("messageToShowWhenEmpty");
                if(StringUtils.isNotBlank(messageToShowWhenEmpty)) {
                    context.put("noItemsToShowMessage", messageToShowWhenEmpty);
                }
                boolean enhanceFreeTextSearch = Boolean.parseBoolean(params.get("enhanceFreeTextSearch"));
                context.put("enhanceFreeTextSearch", enhanceFreeTextSearch);

                // The signature input is the form name plus the storage page id, for example
                // "orders_12345"; renderEntry computes the same value again for each record's page
                // parameters.
                context.put("formNameSig", MacroUtils.signature(formName + "_" + confiFormsPage.getOriginalCEO().getId()));

                boolean hasAdminRights = isWithSuperRights(confiFormsPage, formName, userServiceContext);
                boolean hasViewRights = isWithViewRights(confiFormsPage, formName, userServiceContext);
                context.put("formsPage", confiFormsPage);
                conversionContext.getPageContext().getParams().put("formsPage", confiFormsPage);
                // A viewer without view rights gets the no-access template, which is returned
                // directly and not through renderError.
                if (!hasViewRights) {
                    return PerformanceTrackingVelocityRenderer.renderTemplate(NOACCESS_TEMPLATE, context);
                }
                context.put("admin", hasAdminRights);
                context.put("viewer", hasViewRights);

                //sent to preview and if set, render the inline add button
                boolean enableInlineAdd = params.get("enableInlineAdd") != null ? Boolean.parseBoolean(params.get("enableInlineAdd")) : false;
                context.put("enableInlineAdd", enableInlineAdd);
                // A blank or missing label falls back to "+".
                context.put("inlineAddButtonLabel", StringUtils.isBlank(params.get("inlineAddButtonLabel")) ? "+" : params.get("inlineAddButtonLabel"));

                context.put("sourceType", getSourceType());
                // A blank form name is raised as MacroExecutionException; the outer catch renders
                // it through renderError rather than letting it escape the macro.
                if (formName == null || formName.trim().isEmpty()) {
                    throw new MacroExecutionException("ConfiForms Form name is a required parameter");
                }
                context.put("registrationFormName", formName);
                String hash = MacroUtils.hash(formName);
                context.put("formNameHash", hash);

                context.put("hash", hash);

                context.put("viewType", getSourceType());
                context.put("cssStyle", onlyCSSStyles(params.get("css")));
                context.put("cssClass", extractCSSClasses(params.get("css")));
                context.put("enableSearch", params.get("enableSearch") != null ? Boolean.parseBoolean(params.get("enableSearch")) : false);
                // The search value comes first from the raw filter for this form. It is replaced
                // below when the conversion context carries a user raw filter, so the context
                // value takes priority.
                context.put("searchValue", getRawFilter(formName, conversionContext, false, checkIfShouldTakeFromTheRequest(params, getSourceType())));
                if (hasUserRawFilterFromContext(conversionContext)) {
                    context.put("searchValue", getUserRawFilterFromContext(conversionContext));
                }

                context.put("actionPageId", getActionPageId(conversionContext));
                // True only when the output type is PDF or Word; every other output type,
                // including the normal page view, gives false.
                context.put("outputTypeIsExport",
                        ConversionContextOutputType.PDF.value().equals(conversionContext.getOutputType())
                                || ConversionContextOutputType.WORD.value().equals(conversionContext.getOutputType()));
                try {
                    Map<String, UserMacroConfig> userMacroLibraryMacros = userServiceContext.getUserMacroLibraryMacros();
                    // The body hash combines the form name, the parameters, this macro's name and
                    // the body. It is computed once and handed to every record's render as the
                    // bodyHash page parameter.
                    String bodyHash = MacroUtils.createMacroBodyHash(formName, params,  getMacroName(), body, xhtmlUtils, conversionContext, userMacroLibraryMacros, userServiceContext);
                    context.put("bodyHash", bodyHash);

                    context.put("filterHash", createFilterHash(params));
                    setMacroIdToContext(conversionContext, context);
                    List<MacroDefinition> macroDefinitions = MacroUtils.findMacroDefinitions("confiform", confiFormsPage.getBody(), xhtmlUtils, conversionContext, userMacroLibraryMacros, userServiceContext);
                    // When the storage page holds no confiform definition with this name, the
                    // noform template is rendered with details of the definitions that were found.
                    // The method returns before any storage is read.
                    if (MacroUtils.countConfiFormMacros(macroDefinitions, formName) == 0) {
                        // no form definition with this name on the storage page
                        context.put("macroName", getMacroName());
                        context.put("formName", formName);
                        context.put("details", getDetails(macroDefinitions, confiFormsPage));
                        return PerformanceTrackingVelocityRenderer.renderTemplate(NOFORM_TEMPLATE, context);
                    }

                    context.put("saveButtonLabel", getConfiFormParam(macroDefinitions, formName, "saveButtonLabel"));
                    context.put("closeButtonLabel", getConfiFormParam(macroDefinitions, formName, "closeButtonLabel"));
                    context.put("printButtonLabel", getConfiFormParam(macroDefinitions, formName, "printButtonLabel"));
                    context.put("registrationFormTitleHtml", getConfiFormParam(macroDefinitions, formName, "registrationFormTitle", true));

                    // The two escaped title variants and the header id are only put into the
                    // context when the escaped title is not blank; otherwise the template does not
                    // see those keys at all.
                    String registrationFormTitle = getConfiFormParam(macroDefinitions, formName, "registrationFormTitle", true, true, false);
                    if(StringUtils.isNotBlank(registrationFormTitle)) {
                        context.put("registrationFormTitleForId", MacroUtils.generateHeaderId(conversionContext,  registrationFormTitle));
                        context.put("registrationFormTitleEscapedHtml", registrationFormTitle);

                        context.put("registrationFormTitleEscaped2Html", getConfiFormParam(macroDefinitions, formName, "registrationFormTitle", true, true, true));
                    }

                    Boolean readonlyAfterRegistration = Boolean.parseBoolean(MacroUtils.getConfiFormParameter(macroDefinitions, formName, "readonlyAfterRegistration"));
                    context.put("readonlyAfterRegistration", readonlyAfterRegistration);
                    Boolean printEnabled = Boolean.parseBoolean(MacroUtils.getConfiFormParameter(macroDefinitions, formName, "printEnabled"));
                    context.put("printEnabled", printEnabled);
                    context.put("printEditable", Boolean.parseBoolean(MacroUtils.getConfiFormParameter(macroDefinitions, formName, "printEditable"))); //here there will be inputs right away

                    // Negated flag: when the autocomplete parameter is missing, parseBoolean(null)
                    // is false, so disableAutocomplete becomes true. Autocomplete is therefore on
                    // only when it is explicitly "true".
                    context.put("disableAutocomplete", !Boolean.parseBoolean(MacroUtils.getConfiFormParameter(macroDefinitions, formName, "autocomplete")));

                    // The storage lookup uses givenForm, keeping any "_log" suffix. The useCache
                    // macro parameter is passed through as the cache switch.
                    FormStorage formStorage = new ResultCacheableStorageManager(userServiceContext).findAll(confiFormsPage.getOriginalCEO(), givenForm, Boolean.parseBoolean(params.get("useCache")));

                    List<RegEntry> entries = formStorage.getEntries();
                    context.put("loadTiming", formStorage.getStopWatch());
                    // This is the unfiltered count; it is overwritten after filtering, sorting,
                    // distinct and limit have run.
                    context.put("totalEntries", entries.size());

                    // Starts as an empty string, so if an exception happens before rows are
                    // rendered, the context passed to renderError still holds this key.
                    context.put("entriesHtml", "");

                    // Own-records filtering applies only to non-admins when the form definition
                    // sets showOnlyOwnRecords. A page parameter _skipFilterByUser whose string
                    // form parses as true turns it off. Entries are matched against the current
                    // user's name.
                    if (!hasAdminRights && Boolean.parseBoolean(MacroUtils.getConfiFormParameter(macroDefinitions, formName, "showOnlyOwnRecords"))) {
                        //should honor _skipFilterByUser
                        Map<Object, Object> pageParams = conversionContext.getPageContext().getParams();
                        if(pageParams.get("_skipFilterByUser") == null ||
                                 !Boolean.parseBoolean(pageParams.get("_skipFilterByUser").toString())) {
                            entries = storageManager.filterByUser(entries, AuthenticatedUserThreadLocal.getUsername());
                        }
                    }

                    final List<RegEntryDef> fieldDefs = MacroUtils.findFieldDefs(conversionContext, givenForm, confiFormsPage.getBody(), userServiceContext, false);
                    context.put("formHasDatePickers", RegEntryDef.hasDatePickers(fieldDefs));

                    // First dimension estimate, computed from an empty record in EDIT mode. It is
                    // replaced below when the body holds edit-control macros.
                    context.put("formDimensions", calculateFormDimensions(ValueFinder.createCopyWithContext(new RegEntry(), userServiceContext), fieldDefs, null, hasAdminRights, BaseAction.FormMode.EDIT, userServiceContext));
                    // Context and system definitions are loaded into fieldDefs before the list
                    // goes into the Velocity context and is used for filtering, sorting and
                    // rendering.
                    ValueFinder.ensureContextDefsAreLoaded(fieldDefs, userServiceContext);
                    ValueFinder.ensureSystemDefsAreLoaded(fieldDefs, userServiceContext);
                    context.put("fieldDefs", fieldDefs);

                    // hasActionButtons reads fieldDefs from the context map, so this call must
                    // stay after fieldDefs is put into it.
                    context.put("hasActionButtons", hasActionButtons(context));
                    boolean process = Boolean.parseBoolean(params.get("processTemplates"));
                    // With processTemplates set, the body is passed through
                    // applyConfluenceTemplates with an empty RegEntry and the page's space, then
                    // cleaned of paragraphs. Every record is rendered from this rewritten body.
                    if (process) {
                        body = storageManager.applyConfluenceTemplates(new RegEntry(), fieldDefs,
                            body,
                            confiFormsPage.getSpace(),
                            AuthenticatedUserThreadLocal.get(),
                            userServiceContext,
                            TemplateNamesExtractor.createTemplateExtractor());
                        body = MacroUtils.cleanFromParagraphs(body);
                    }
                    applyInlineAddParams(userServiceContext, params.get("inlineAddPresets"), conversionContext, context, fieldDefs);

                    // showEditEntry is true when the body holds an edit-control macro. If it holds
                    // none, a viewer macro alone is enough to set it.
                    List<MacroDefinition> editMdfs = MacroUtils.findMacroDefinitions("confiform-entry-edit", body, xhtmlUtils, conversionContext, userMacroLibraryMacros, userServiceContext);
                    context.put("showEditEntry", !editMdfs.isEmpty());
                    if (editMdfs.isEmpty()) {
                        // in case there are viewers but no editors,
                        context.put("showEditEntry", !MacroUtils.findMacroDefinitions("confiform-entry-viewer", body, xhtmlUtils, conversionContext, userMacroLibraryMacros, userServiceContext).isEmpty());
                    } else {
                        // Each edit control overwrites formDimensions, so with several controls
                        // the last one decides. A control with unset dimensions gets a new
                        // estimate from an empty record.
                        for (MacroDefinition editControlDef : editMdfs) {
                            ConfiFormDimensions d = MacroUtils.findFormDimensions(editControlDef);
                            context.put("formDimensions", d.isSet() ? d : calculateFormDimensions(ValueFinder.createCopyWithContext(new RegEntry(), userServiceContext), fieldDefs, null, hasAdminRights, BaseAction.FormMode.EDIT, userServiceContext));
                        }
                    }
                    // The _disableInnerEdits page parameter turns off edit, search and inline edit
                    // and empties editMdfs. All later checks then behave as if there were no edit
                    // controls, so enableInlineAdd will raise the exception below.
                    boolean disableInnerEdits = conversionContext.getPageContext().getParam("_disableInnerEdits") != null && Boolean.parseBoolean(String.valueOf(conversionContext.getPageContext().getParam("_disableInnerEdits")));
                    if(disableInnerEdits) {
                        context.put("showEditEntry", false);
                        editMdfs.clear();
                        context.put("enableSearch", false);
                        context.put("inlineEdit", false);
                    }

                    if (!editMdfs.isEmpty()) {
                        // The parameter signature of the first edit control scopes the messages
                        // for this view. Without edit controls the scope is built from the form
                        // name and an empty string.
                        String paramsHash = MacroUtils.signature(editMdfs.iterator().next().getParameters());
                        context.put("paramsHash", paramsHash);

                        context.put("confiFormsMessageScope", BaseAction.createScope(formName, paramsHash));
                    } else {
                        context.put("confiFormsMessageScope", BaseAction.createScope(formName, ""));
                    }


                    if (!editMdfs.isEmpty()) {
                        // Combining the view-level inlineEdit parameter with any edit control
                        // marked inline is rejected with an exception.
                        if (Boolean.parseBoolean(params.get("inlineEdit")) ) {
                            for (MacroDefinition editDef : editMdfs) {
                                if (Boolean.parseBoolean(MacroUtils.getParameter(editDef, "inline"))) {
                                    throw new MacroExecutionException("Inline edit with individual edits is not supported.");
                                }
                            }
                        }
                        // hasEditControlsWithInlineEdit is only ever set to true here; when no
                        // control is inline the key is simply absent from the context.
                        for (MacroDefinition editDef : editMdfs) {
                            if (Boolean.parseBoolean(MacroUtils.getParameter(editDef, "inline"))) {
                                context.put("hasEditControlsWithInlineEdit", true);
                            }
                        }
                    } else if (enableInlineAdd) {
                        // Inline add needs at least one edit-control macro in the body; without
                        // one the render fails with this message.
                        throw new MacroExecutionException("You have to add ConfiForms Edit Controls macro with inline edit mode set to your view");
                    }

                    /**
                     * Verify
                     */
                    verifyAuditFormAndEditMode(givenForm, !editMdfs.isEmpty() || Boolean.parseBoolean(params.get("inlineEdit")));

                    context.put("fsm", new ConfiFormFieldValuesFormatter(formatSettingsManager, localeManager) );

                    /**
                     * Show fields available in preview
                     */
                    showFieldsAvailableInPreview(confiFormsPage, conversionContext, context, fieldDefs);

                    /**
                     * For filtering in the export/view mode
                     */
                    ContentEntityObject currentPage = getCurrentPage(conversionContext); // could be view or draft
                    // The filter string is resolved from the filter parameter, filterId,
                    // noFilterOverride and the source type for givenForm, then applied with the
                    // current page's id. The timing holder goes into the context and its result
                    // replaces entries.
                    TimingResultHolder resultHolder = applyFilter(entries,
                                    getFilter(params.get("filter"), givenForm, conversionContext, getSourceType(), params.get("filterId"), Boolean.parseBoolean(params.get("noFilterOverride"))),
                                    fieldDefs, Long.valueOf(currentPage.getId()), enhanceFreeTextSearch, userServiceContext);
                    context.put("filterTiming", resultHolder);
                    entries = resultHolder.getResult();


                    // Order matters: filtering, then sorting, then distinct, then limit, all on
                    // the list held in entries. totalEntries is recorded after these steps and
                    // before the pager runs.
                    StopWatch sortTime = sort(entries, params.get("sort"), fieldDefs, userServiceContext);
                    context.put("sortTiming", sortTime);
                    distinctBy(entries, params.get("distinct"), fieldDefs, userServiceContext);
                    limit(entries, params.get("limit"));
                    context.put("additionalCondition", params.get("filter"));
                    // Unlike the filtering above, the export filter is resolved with formName,
                    // which has the "_log" suffix stripped.
                    context.put("exportFilter", getFilter(params.get("filter"), formName, conversionContext, getSourceType(), params.get("filterId"), Boolean.parseBoolean(params.get("noFilterOverride"))));
                    context.put("sortByFilter", params.get("sort"));
                    context.put("limitFilter", params.get("limit"));
                    context.put("totalEntries", entries.size());

                    handlePager(params, context, entries, conversionContext);
                    warmupCaches(entries, fieldDefs);

                    context.put("entries", entries);
                    context.put("storagePageId", confiFormsPage.getOriginalCEO().getId());
                    context.put("actionPageId", getActionPageId(conversionContext));
                    ConfiLogger.log("Starting to render " + entries.size() + " records...");
                    StringBuilder result = new StringBuilder();
                    // With no entries left, no rendering happens and renderTiming is never put
                    // into the context.
                    if (!entries.isEmpty()) {
                        ConversionContext finalConversionContext = conversionContext;
                        StopWatch renderTime = new StopWatch();
                        renderTime.start();
                        String finalBody = body;
                        // Parallel rendering needs all three: output device not "email", more than
                        // 150 entries, and either renderingMode "parallel" or this being the
                        // confiform-plain macro with no renderingMode set. Because && binds
                        // tighter than ||, 151 entries with mode "parallel" go parallel; exactly
                        // 150 entries always render sequentially.
                        if (!"email".equals(conversionContext.getOutputDeviceType()) && entries.size() > 150 && ("parallel".equals(params.get("renderingMode")) || "confiform-plain".equals(getMacroName()) && StringUtils.isBlank(params.get("renderingMode")))) {
                            // Captured on the calling thread and passed to every partition;
                            // renderEntries sets it on whichever thread runs the partition.
                            ExecutionContext executionContext = ExecutionContext.create();
                            AsyncPartitionableRenderer.render(
                                    entries,
                                    partitionedEntries -> renderEntries(params, finalBody, cloneConversionContext(finalConversionContext), new HashMap<>(context), confiFormsPage, formName, hasAdminRights, hash, bodyHash, readonlyAfterRegistration, fieldDefs, partitionedEntries, getSourceType(), userServiceContext, executionContext),
                                    renderedRows -> {
                                        for (String rendered : renderedRows) {
                                            result.append(rendered);
                                        }
                                    });
                        } else {
                            SequentialRenderer.render(
                                    entries,
                                    partitionedEntries -> renderEntries(params, finalBody, finalConversionContext, new HashMap<>(context), confiFormsPage, formName, hasAdminRights, hash, bodyHash, readonlyAfterRegistration, fieldDefs, partitionedEntries, getSourceType(), userServiceContext, null),
                                    renderedRows -> {
                                        for (String rendered : renderedRows) {
                                            result.append(rendered);
                                        }
                                    });
                        }
                        renderTime.stop();
                        context.put("renderTiming", renderTime);
                    }
                    context.put("entriesHtml", result.toString());
                    context.put("userServiceContext", userServiceContext);
                    // Field rules, and the edit-control HTML and JavaScript built from them, are
                    // only computed when showEditEntry ended up true, after the _disableInnerEdits
                    // override.
                    if(context.get("showEditEntry") != null && Boolean.parseBoolean(context.get("showEditEntry").toString())) {
                        final List<ConfiFormFieldRules> fieldRules = MacroUtils.findFieldRules(conversionContext, formName, confiFormsPage.getBody(), xhtmlUtils, true, fieldDefs, false, userMacroLibraryMacros, userServiceContext);
                        context.put("fieldRules", fieldRules);
                        context.put("fieldRulesToInitForm", MacroUtils.retainOnlyFormInitRules(fieldRules));
                        // hasShowHideRules needs a non-empty first rule set, plus
                        // show/hide-and-filter rules in either that set or a second lookup made
                        // with the other boolean flag.
                        context.put("hasShowHideRules", !fieldRules.isEmpty() &&
                                (MacroUtils.hasShowHideAndFilterRules(fieldRules) || // in case page showing there are show/hide parts for search
                                 MacroUtils.hasShowHideAndFilterRules(MacroUtils.findFieldRules(conversionContext, formName, confiFormsPage.getBody(), xhtmlUtils, false, fieldDefs, false, userMacroLibraryMacros, userServiceContext))
                                )
                        );
                        context.put("editControlsHtml", MacroUtils.renderEditControlsHtml(context));

                        //spoiled by bodytype=plain
                        if(getBodyType() != Macro.BodyType.PLAIN_TEXT) {
                            context.put("editControlsJsHtml", MacroUtils.renderEditControlsJsHtml(context, conversionContext));
                        }
                    }

                    //handle export and exportFields parameter
                    handleExportLinks(params, context, confiFormsPage, formName, hasAdminRights, macroDefinitions);
                } catch (Exception e) {
                    // When a Jira storage call needs credentials, its authorisation URI is put
                    // into the context before rethrowing, so the error render can show it.
                    if (e instanceof JiraConnectionManager.JiraStorageException && ((JiraConnectionManager.JiraStorageException)e).isCredentialsRequired()) {
                        context.put("oAuthJIRAUrl", ((JiraConnectionManager.JiraStorageException)e).getAuthURI());
                    }
                    // Every other exception type is wrapped, with its message kept, so the single
                    // outer catch renders all failures the same way.
                    throw new MacroExecutionException(e.getMessage(), e);
                }
            } catch (MacroExecutionException e) {
                return renderError(context, e, userServiceContext);
            }

            // Reached only on the success path; error and no-access renders return before this
            // point.
            handleViewer(context);
            context.put("freeEvaluationLicense", isEvaluationLicense());

            return renderMacroTemplate(conversionContext, context, params);
        } finally {
            // getSourceType is capitalised, so this class logs "ConfiForms ListView rendered in N
            // ms".
            ConfiLogger.log("ConfiForms " + StringUtils.capitalize(getSourceType()) + "View rendered in " + (System.currentTimeMillis() - started) + " ms" + (ConfiLogger.isTraceEnabled() ? " " + ConfiLogger.logContextDetails(conversionContext) : ""));
        }

    }

    /**
     * Puts export and record-count settings into the context. The export flag starts from the
     * export macro parameter and is forced to false for non-admins unless the form definition
     * itself enables export.
     */
    static void handleExportLinks(Map<String, String> params, Map<String, Object> context, ConfiFormsPage confiFormsPage, String formName, boolean hasAdminRights, List<MacroDefinition> macroDefinitions) {
        boolean export = params.get("export") != null ? Boolean.parseBoolean(params.get("export")) : false;
        context.put("export", export);
        if (!hasAdminRights) {
            if (!Boolean.parseBoolean(MacroUtils.getConfiFormParameter(macroDefinitions, formName, "export"))) {
                context.put("export", false);
            }
        }
        if (export) {
            if(StringUtils.isNotBlank(params.get("exportFields"))) {
                // An exportFields value of "*" (after trimming) is stored as an empty string,
                // while any other non-blank value is stored as given.
                context.put("exportFields", "*".equals(params.get("exportFields").trim()) ? "" : params.get("exportFields"));
            }
            // Format is "formName:storagePageId", for example "orders:12345".
            context.put("formAndStorage", formName + ":" + confiFormsPage.getOriginalCEO().getId());
            context.put("exportHeaders", params.get("exportHeaders"));
        }

        context.put("showRecordsCount", Boolean.parseBoolean(params.get("showRecordsCount")));
        // A blank label falls back to the default text for showRecordsCountLabel.
        context.put("showRecordsCountLabel", StringUtils.isBlank(params.get("showRecordsCountLabel")) ? getDefaultTextForParam("showRecordsCountLabel") : params.get("showRecordsCountLabel"));
    }


    protected Streamable renderMacroTemplate(ConversionContext conversionContext, Map<String, Object> context, final Map<String, String> macroParams) throws MacroExecutionException {
        // The plain parameter chooses the plain-view template over the list template; debugMode is
        // passed to the renderer in both cases.
        return isPlain(macroParams) ? PerformanceTrackingVelocityRenderer.renderTemplate(ConfiFormPlainViewMacro.TEMPLATE_NAME, context, Boolean.parseBoolean(macroParams.get("debugMode"))) :
                PerformanceTrackingVelocityRenderer.renderTemplate(TEMPLATE_NAME_LIST, context, Boolean.parseBoolean(macroParams.get("debugMode")));
    }

    private boolean isPlain(Map<String, String> macroParams) {
        return Boolean.parseBoolean(macroParams.get("plain"));
    }

    /**
     * Renders one partition of records inside a single transaction and returns one HTML string per
     * record, in input order. A record whose render throws anything is logged and skipped, so the
     * returned list can be shorter than entries.
     */
    protected List<String> renderEntries(final Map<String, String> params, final String body, final ConversionContext conversionContext,
                                         final Map<String, Object> context,
                                         final ConfiFormsPage confiFormsPage, final String formName, final boolean hasAdminRights, final String hash, final String bodyHash, final Boolean readonlyAfterRegistration,
                                         final List<RegEntryDef> fieldDefs,
                                         final List<RegEntry> entries,
                                         final String sourceType,
                                         final UserServiceContext userServiceContext,
                                         final ExecutionContext executionContext) {
        // Only the parallel path passes a non-null ExecutionContext; setting it makes the worker
        // thread carry the calling thread's context before any record is rendered.
        if (executionContext != null) {
            executionContext.setToThread();
        }
        List<String> list = new ArrayList<>();
        transactionTemplate.execute(() -> {
            for (RegEntry entry : entries) {
                try {
                    // Each record is wrapped with createCopyWithExtendedContext before rendering,
                    // so the record's values are resolved with the user service context.
                    list.add(renderEntry(userServiceContext, params, body,
                            conversionContext,
                            context,
                            confiFormsPage,
                            formName, hasAdminRights, hash, bodyHash, readonlyAfterRegistration, fieldDefs, ValueFinder.createCopyWithExtendedContext(entry, userServiceContext), sourceType));
                } catch (Throwable e) {
                    ConfiLogger.logWarn("(ListView) Error rendering row for " + entry, e);
                }
            }
            return null;
        });
        return list;
    }

    /**
     * Gives each record its own clean conversion context, so page parameters written while
     * rendering one record do not leak into the next. Wrapping is always on here, and the elapsed
     * time is logged even when rendering fails.
     */
    protected String renderEntry(UserServiceContext userServiceContext, Map<String, String> params, String body, ConversionContext conversionContext, Map<String, Object> context, ConfiFormsPage confiFormsPage, String formName, boolean hasAdminRights, String hash, String bodyHash, Boolean readonlyAfterRegistration, List<RegEntryDef> fieldDefs, RegEntry entry, String sourceType) throws Exception {
        long started = System.currentTimeMillis();
        try {
            DefaultConversionContext cleanContext = createCleanContext(conversionContext);
            return renderEntry(userServiceContext, params, body, cleanContext,
                    context,
                    confiFormsPage,
                    formName, hasAdminRights, hash, bodyHash, readonlyAfterRegistration, fieldDefs, entry, sourceType, true);
        } finally {
            ConfiLogger.log("ConfiForms " + sourceType + " (item) rendered in " + (System.currentTimeMillis() - started) + " ms");
        }
    }

    /**
     * There are page parameters modified in the defer below and it should be avoided.
     */
    static DefaultConversionContext createCleanContext(ConversionContext conversionContext) {
        // The new PageContext is built for the same entity, and all of the original page
        // parameters are copied into it.
        DefaultConversionContext cleanContext = new DefaultConversionContext(new PageContext(conversionContext.getEntity()));
        cleanContext.getPageContext().getParams().putAll(conversionContext.getPageContext().getParams());
        // Removing these four keys means a record starts without filter or pager state left over
        // from an enclosing view.
        cleanContext.getPageContext().getParams().remove("useOnlyInternalFilter"); //because of defer below
        cleanContext.getPageContext().getParams().remove("useSearchFilterOnly"); //because of filter below
        cleanContext.getPageContext().getParams().remove("pagerEntryId"); //because of filter below
        cleanContext.getPageContext().getParams().remove("internalFilter"); //because of filter below
        return cleanContext;
    }


    /**
     * Publishes the record and form details as page parameters so nested macros in the body can
     * read them, then applies the record to the body and converts it to view format. The
     * conversion runs with this same page context, so all parameters must be in place before it.
     */
    protected String renderEntry(UserServiceContext userServiceContext, Map<String, String> params, String body, ConversionContext conversionContext, Map<String, Object> context, ConfiFormsPage confiFormsPage, String formName, boolean hasAdminRights, String hash, String bodyHash, Boolean readonlyAfterRegistration, List<RegEntryDef> fieldDefs, RegEntry entry, String sourceType, boolean wrapping) throws Exception {
        StringBuilder result = new StringBuilder();

        PageContext pageContext = conversionContext.getPageContext();
        pageContext.addParam("entry", entry);

        pageContext.addParam("registrationFormName", formName);
        pageContext.addParam("formName", formName);
        pageContext.addParam("hash", hash);
        pageContext.addParam("formNameHash", hash);
        pageContext.addParam("formNameSig", MacroUtils.signature(formName + "_" + confiFormsPage.getOriginalCEO().getId()));
        pageContext.addParam("readonlyAfterRegistration", readonlyAfterRegistration);
        pageContext.addParam("admin", hasAdminRights);
        pageContext.addParam("storagePageId", confiFormsPage.getOriginalCEO().getId());
        pageContext.addParam("actionPageId", getActionPageId(conversionContext));
        pageContext.addParam("saveButtonLabel", context.get("saveButtonLabel"));
        pageContext.addParam("cancelButtonLabel", context.get("cancelButtonLabel"));
        pageContext.addParam("sourceType", sourceType);

        if (Boolean.parseBoolean(params.get("inlineEdit"))) {
            confiFormsPage.setFormName(formName);
            pageContext.addParam("confiFormsPage", confiFormsPage);
            pageContext.addParam("inlineEdit", true);
        }
        // entries is a one-element list holding only this record, and useOnlyInternalFilter is
        // set, so nested views that read these parameters see this record alone.
        pageContext.addParam("entries", Collections.nCopies(1, entry));
        pageContext.addParam("formHash", hash);
        pageContext.addParam("bodyHash", bodyHash);
        pageContext.addParam("entryDefs", fieldDefs);
        pageContext.addParam("isTable", false);
        pageContext.addParam("cf_original_storage", body);
        pageContext.addParam("useOnlyInternalFilter", true);

        // The current editMode (false when absent) is saved, forced to false while the body
        // renders, and put back at the end. For example, a page in edit mode renders its records
        // read-only and then reports editMode true again.
        boolean editMode = Boolean.parseBoolean(pageContext.getParam("editMode") == null ? "false" : pageContext.getParam("editMode").toString());
        pageContext.addParam("editMode", false);

        // <confi:props title="" image="" type="">, fetch the original macro def with placeholders
        String renderedEntity = applyContextVariables(confiFormsPage, body, xhtmlUtils, conversionContext, entry, fieldDefs);
        renderedEntity = MacroUtils.convertStorageToView(xhtmlUtils, renderedEntity, conversionContext);
        // entryDefs is set again after the storage-to-view conversion, which ran with this same
        // page context.
        pageContext.addParam("entryDefs", fieldDefs);
        if (wrapping) {
            // With wrapping, the HTML is enclosed in a div carrying the record id both as
            // confi-data-id and in the i_confiform_entry_ class, for example class
            // "cf-entry-container i_confiform_entry_42".
            result.append("<div confi-data-id=\"").append(entry.getId()).append("\"")
                    .append(" class=\"cf-entry-container i_confiform_entry_").append(entry.getId()).append("\">");
        }
        result.append(renderedEntity);
        if (wrapping) {
            result.append("</div>");
        }

        // The inline-edit keys added above are removed after the record renders, so a later render
        // on this page context starts without them.
        if (Boolean.parseBoolean(params.get("inlineEdit"))) {
            Map<Object, Object> pageParams = conversionContext.getPageContext().getParams();
            pageParams.remove("confiFormsPage");
            pageParams.remove("inlineEdit");
        }

        pageContext.addParam("editMode", editMode);
        pageContext.addParam("formsPage", confiFormsPage);
        return result.toString();
    }

    protected String applyContextVariables(ConfiFormsPage confiFormsPage, String body, XhtmlContent xhtmlUtils, ConversionContext conversionContext, RegEntry entry, List<RegEntryDef> fieldDefs) throws XhtmlException {
        // A new user service context is built from the page on every call; no prepared-body
        // callback is used.
        UserServiceContext userServiceContext = createUserServiceContext(confiFormsPage);
        return prepareAndRenderInnerContents(body, xhtmlUtils, conversionContext, entry, fieldDefs, userServiceContext, null);
    }

    /**
     * Applies the entry values to the body while keeping the bodies of nested ConfiForms views intact.
     *
     * @param fieldDefs used for processing of confiform (and others)
     */
    public static String prepareAndRenderInnerContents(String body, XhtmlContent xhtmlUtils, ConversionContext conversionContext, RegEntry entry, List<RegEntryDef> fieldDefs, UserServiceContext userServiceContext, PreparedBody preparedBodyCallback) {
        // <confi:props title="" image="" type="">, fetch the original macro def with placeholders
        try {
            // Both maps are keyed by a signature of the content they replace and are filled during
            // the first pass. The second pass then looks up the original bodies and definitions by
            // that key.
            final Map<String, MacroBody> originalMacroBody = new LinkedHashMap<>();
            final Map<String, MacroDefinition> originalMacroDefinition = new LinkedHashMap<>();
            // First pass: every listed nested macro has its body replaced by a hash placeholder.
            // The record values are then applied to the outer body without touching the bodies of
            // nested views, which will later render against their own records.
            String prepared = xhtmlUtils.updateMacroDefinitions(body, conversionContext, macroDefinition -> {
                if (macroDefinition.getName().equalsIgnoreCase(ConfiFormListViewMacro.MACRO_NAME) ||
                        macroDefinition.getName().equalsIgnoreCase("confiform-table") ||
                        macroDefinition.getName().equalsIgnoreCase("confiform-ifmatches") ||
                        macroDefinition.getName().equalsIgnoreCase("confiform-cleanview") ||
                        macroDefinition.getName().equalsIgnoreCase("confiform-calendar")) {
                    // Two nested views with identical body text get the same hash, which maps back
                    // to the same original body.
                    String macroBodyHash = createMacroBodyHash(macroDefinition.getBodyText());
                    // for rendering afterwards. Both body and macro definition are needed!
                    originalMacroBody.put(macroBodyHash, macroDefinition.getBody());
                    macroDefinition.setBody(RichTextMacroBody.withStorage(Streamables.from(macroBodyHash)));
                } else if (macroDefinition.getName().equalsIgnoreCase("confiform-table-merger")) {
                    /**
                     * nested confiform-field macros are swapped for placeholder macros named by their hash,
                     * the values are applied in place and the original definitions are put back afterwards
                     */
                    String tvmPrepared = macroDefinition.getBodyText();
                    // If any step here throws XhtmlException, tvmPrepared keeps whatever text it
                    // had reached and is stored as the body below.
                    try {
                        // Each nested confiform-field macro is swapped for an empty rich-text
                        // macro whose name is the field macro's signature, so applying values
                        // cannot change the field definitions themselves.
                        tvmPrepared = xhtmlUtils.updateMacroDefinitions(macroDefinition.getBodyText(), conversionContext, macroDef  -> {
                            if (macroDef.getName().equalsIgnoreCase("confiform-field")) {
                                String macroHash = MacroUtils.signature(macroDef.toString());
                                MacroDefinition macrodefPlaceHolder = MacroUtils.createRichTextMacroDefinition(macroHash, "", Collections.emptyMap());
                                originalMacroDefinition.put(macroHash, macroDef);
                                return macrodefPlaceHolder;
                            }
                            return macroDef;
                        });
                        // Unlike other nested views, the merger's own body does get the record
                        // values applied, just with its field macros shielded.
                        tvmPrepared = ValueFinder.applyContextDataVars(tvmPrepared, entry, AuthenticatedUserThreadLocal.get(), fieldDefs, false, true, userServiceContext);
                        tvmPrepared = xhtmlUtils.updateMacroDefinitions(tvmPrepared, conversionContext, macroDef  -> {
                            // Placeholder macros are found by name, because each placeholder was
                            // named with the signature key of the field macro it replaced.
                            if (originalMacroDefinition.containsKey(macroDef.getName())) {
                                return originalMacroDefinition.get(macroDef.getName());
                            }
                            return macroDef;
                        });
                    } catch (XhtmlException e1) {
                    }
                    String macroBodyHash = createMacroBodyHash(tvmPrepared);
                    originalMacroBody.put(macroBodyHash, RichTextMacroBody.withStorage(Streamables.from(tvmPrepared))); //it suppose to be a storage format
                    macroDefinition.setBody(RichTextMacroBody.withStorage(Streamables.from(macroBodyHash)));
                } else if (macroDefinition.getName().equalsIgnoreCase("confiform-plain")) {
                    String macroBodyHash = createMacroBodyHash(macroDefinition.getBodyText());
                    // for rendering afterwards. Both body and macro definition are needed!
                    originalMacroBody.put(macroBodyHash, macroDefinition.getBody());
                    // For confiform-plain the placeholder goes in as a plain-text body, matching
                    // the body type of that macro.
                    macroDefinition.setBody(new PlainTextMacroBody(macroBodyHash));
                } else if (SmartTemplateMacroUtils.isSmartTemplateMacro(macroDefinition.getName())) {
                    String macroBodyHash = createMacroBodyHash(macroDefinition.getBodyText());
                    // for rendering afterwards. Both body and macro definition are needed!
                    try {
                        // Smart-template bodies are not kept raw: their extracted body is prepared
                        // recursively with the same record and callback. If that fails, the
                        // original body is stored unchanged.
                        originalMacroBody.put(macroBodyHash, RichTextMacroBody.withStorage(Streamables.from(prepareAndRenderInnerContents(SmartTemplateMacroUtils.extractBody(macroDefinition, conversionContext, xhtmlUtils), xhtmlUtils, conversionContext, entry, fieldDefs, userServiceContext, preparedBodyCallback))));
                    } catch (Exception e) {
                        originalMacroBody.put(macroBodyHash, macroDefinition.getBody());
                    }
                    macroDefinition.setBody(RichTextMacroBody.withStorage(Streamables.from(macroBodyHash)));
                }
                // this aims to prevent macroId collisions
                conversionContext.removeProperty("macroIdList");
                return macroDefinition;
            });
            // With nested bodies hidden, the record's values are applied to the whole outer body
            // in one step.
            prepared = ValueFinder.applyContextDataVars(prepared, entry, AuthenticatedUserThreadLocal.get(), fieldDefs, false, true, userServiceContext);
            if(preparedBodyCallback != null) {
                prepared = preparedBodyCallback.process(prepared);
            }
            // Second pass: each macro definition is turned back into a string, with the saved body
            // restored under the hash found in its placeholder body.
            return xhtmlUtils.replaceMacroDefinitionsWithString(prepared, conversionContext, macroDefinition -> {
                if (macroDefinition.getName().equalsIgnoreCase(ConfiFormListViewMacro.MACRO_NAME) ||
                        macroDefinition.getName().equalsIgnoreCase("confiform-ifmatches") ||
                        macroDefinition.getName().equalsIgnoreCase("confiform-table-merger") ||
                        macroDefinition.getName().equalsIgnoreCase("confiform-table") ||
                        macroDefinition.getName().equalsIgnoreCase("confiform-cleanview") ||
                        macroDefinition.getName().equalsIgnoreCase("confiform-plain") ||
                        macroDefinition.getName().equalsIgnoreCase("confiform-calendar")) {
                    String macroBodyHash = macroDefinition.getBodyText();
                    macroDefinition.setBody(originalMacroBody.get(macroBodyHash));
                } else if (SmartTemplateMacroUtils.isSmartTemplateMacro(macroDefinition.getName())) {
                    String macroBodyHash = macroDefinition.getBodyText();
                    // For smart templates, all parameters are cleared and source and content are
                    // set to empty strings, so the restored body shown here is used instead of
                    // content loaded from elsewhere.
                    if(macroDefinition.getParameters() != null) {
                        macroDefinition.getParameters().clear();
                        macroDefinition.setTypedParameter("source", "");
                        macroDefinition.setTypedParameter("content", "");
                    }
                    macroDefinition.setBody(originalMacroBody.get(macroBodyHash));
                } else if(LiveTemplateMacroUtils.isLiveTemplateMacro(macroDefinition.getName()) ||
                IncludePageMacroUtils.isIncludePageMacro(macroDefinition.getName())) {
                    String macroBody = "";
                    if(LiveTemplateMacroUtils.isLiveTemplateMacro(macroDefinition.getName())) {
                        macroBody = LiveTemplateMacroUtils.extractBody(macroDefinition, userServiceContext);
                    } else if(IncludePageMacroUtils.isIncludePageMacro(macroDefinition.getName())) {
                        macroBody = IncludePageMacroUtils.extractBody(macroDefinition, userServiceContext);
                    }
                    // A live-template or include-page body that references record fields is
                    // returned with the record's values applied, in place of the macro itself.
                    // Bodies without such references keep the macro definition.
                    if (StringUtils.isNotBlank(macroBody) && ValueFinder.hasEntryRef(macroBody)) {
                        // will be rendered as the whole body
                        return ValueFinder.applyContextDataVars(macroBody,
                                entry, AuthenticatedUserThreadLocal.get(), fieldDefs, false, false, userServiceContext);
                    }
                }
                // this aims to prevent macroId collisions
                conversionContext.removeProperty("macroIdList");

                return xhtmlUtils.convertMacroDefinitionToStorage(macroDefinition, conversionContext);
            });
        } catch (XhtmlException e) {
            // If the XHTML cannot be processed at all, the values are applied to the original body
            // as plain text, with the nested-view protection skipped.
            return ValueFinder.applyContextDataVars(body, entry, AuthenticatedUserThreadLocal.get(), fieldDefs, false, false, userServiceContext);
        }
    }

    /**
     * Placeholder keys are signatures of the body text, so the same text always gives the same key
     * within and across both passes.
     */
    private static String createMacroBodyHash(String bodyText) {
        return MacroUtils.signature(bodyText);
    }


    @Override
    public BodyType getBodyType() {
        return BodyType.RICH_TEXT;
    }

    public OutputType getOutputType() {
        return OutputType.BLOCK;
    }

    /**
     * The value "list" fills both the sourceType and viewType context keys, goes into each
     * record's page parameters, and appears in log messages; subclasses override it to reuse this
     * rendering flow.
     */
    protected String getSourceType() {
        return "list";
    }

    /**
     * Returns true as soon as any field definition in the context is an action button. A missing
     * fieldDefs entry gives false.
     */
    protected boolean hasActionButtons(Map<String, Object> context) {
        @SuppressWarnings("unchecked")
        List<RegEntryDef> fieldDefs = (List<RegEntryDef>) context.get("fieldDefs");
        if (fieldDefs != null) {
            for (RegEntryDef def : fieldDefs) {
                if (def instanceof ActionButtonDef) {
                    return true;
                }
            }
        }
        return false;
    }

    protected String getMacroName() {
        return MACRO_NAME;
    }

    /**
     * True only when the context holds a ConfiFormsPager that reports itself visible; a missing or
     * differently typed value gives false.
     */
    protected boolean isVisiblePager(Map<String, Object> context) {
        Object pager = context.get("pager");
        return pager != null && pager instanceof ConfiFormsPager && ((ConfiFormsPager) pager).isVisible();
    }

    /**
     * Callback used by prepareAndRenderInnerContents after the record values are applied and
     * before the nested macro bodies are restored. It receives and returns storage-format XHTML.
     */
    public interface PreparedBody {
        String process(String storage);
    }
}

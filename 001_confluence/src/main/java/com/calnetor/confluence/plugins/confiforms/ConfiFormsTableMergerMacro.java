/*
 * Merges the entries of several forms into one table, card or transposed-card view.
 * executeToStream gathers data sources from table-view macros in the body and, when "sources" is
 * set, from pages found by a full-text search. For each source it loads the storage page, checks
 * view rights, reads field definitions, fetches and deep-copies entries, and applies that source's
 * filter, sort, distinct and limit. It then merges field definitions and entries into shared lists
 * and renders edit and view controls into shared builders and holders. After the loop, plain mode
 * applies one combined filter, sort and limit, while expression fields switch to
 * groupByAndAggregate. Rows are then rendered sequentially or in parallel partitions and combined
 * with the outer template and CSS rules.
 */
package com.calnetor.confluence.plugins.confiforms;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.Streamable;
import com.atlassian.confluence.content.render.xhtml.Streamables;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.Format;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.RequiresFormat;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.macro.StreamableMacro;
import com.atlassian.confluence.macro.StreamableMacroAdapter;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.renderer.UserMacroConfig;
import com.atlassian.confluence.search.v2.InvalidSearchException;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.SearchResult;
import com.atlassian.confluence.search.v2.query.MultiTextFieldQuery;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.user.User;
import com.google.common.collect.Collections2;
import com.calnetor.confluence.plugins.confiforms.action.BaseAction;
import com.calnetor.confluence.plugins.confiforms.action.ListPagesWithConfiFormsAction;
import com.calnetor.confluence.plugins.confiforms.model.ConfiFormField;
import com.calnetor.confluence.plugins.confiforms.model.ConfiFormsEntryControlsHolder;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.RegEntryViewer;
import com.calnetor.confluence.plugins.confiforms.model.types.ActionButtonDef;
import com.calnetor.confluence.plugins.confiforms.model.types.ConfiFormFieldRules;
import com.calnetor.confluence.plugins.confiforms.model.types.ControlsHolderRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.JiraConnectionManager;
import com.calnetor.confluence.plugins.confiforms.service.ResultCacheableStorageManager;
import com.calnetor.confluence.plugins.confiforms.service.ValueFinder;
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
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.springframework.util.StopWatch;

/**
 * Implements StreamableMacro, so execute and executeToStream share one rendering path. Both
 * require storage format, so the body parsed below is storage XHTML.
 */
public class ConfiFormsTableMergerMacro extends AbstractConfiFormMacro implements StreamableMacro {

    /**
     * Used in the start-of-rendering log line and as the macro name when the body hash is built.
     */
    public static final String MACRO_NAME = "confiform-table-merger";

    private static final String VIEW_NAME = "table-merger";
    /**
     * Synthetic field name whose value is the id of the storage page an entry came from; it is
     * added only when hasTableSourceFields finds a field or expression that refers to it.
     */
    public static final String SOURCE_PAGE = "_sourcePage";
    /**
     * Synthetic field name whose value is the form name an entry came from; it is added under the
     * same condition as _sourcePage.
     */
    public static final String SOURCE_FORM = "_sourceForm";
    /**
     * Receives an entry's id before flattening replaces it with a random UUID, so the stored
     * record can still be identified.
     */
    public static final String ORIGINAL_ID = "_originalId";
    /**
     * Set through setTransactionTemplate and used by renderEntries to wrap each batch of row
     * rendering, so it must be set before any rows are rendered.
     */
    TransactionTemplate transactionTemplate;

    public void setTransactionTemplate(TransactionTemplate transactionTemplate) {
        this.transactionTemplate = transactionTemplate;
    }

    @Override
    @RequiresFormat(Format.Storage)
    public String execute(Map<String, String> parameters, String body, ConversionContext conversionContext) throws MacroExecutionException {
        // executeFromStream calls executeToStream and writes the resulting stream to a String.
        return StreamableMacroAdapter.executeFromStream(this, parameters, body, conversionContext);
    }

    @RequiresFormat(Format.Storage)
    public Streamable executeToStream(Map<String, String> params, Streamable macroBody, ConversionContext conversionContext) throws MacroExecutionException {
        // The start time is stored in the template context as _renderingStart and reused in the
        // finally block to log the total duration.
        long started = System.currentTimeMillis();
        ConfiLogger.log("Started processing " + MACRO_NAME + (ConfiLogger.isTraceEnabled() ? " " + ConfiLogger.logContextDetails(conversionContext) : ""));
        // Preview mode only decides whether the search results of discovered sources are exposed
        // to the template as foundSources.
        boolean previewMode = "preview".equals(conversionContext.getPageContext().getOutputType());
        // The body is read once into a String because it is parsed several times below: for macro
        // definitions, for fields and for the body hash.
        String body = Streamables.writeToString(macroBody);

        GeneralUtils.verifyVersion();

        // From here on the method works with the value returned by cloneConversionContext rather
        // than the caller's object.
        conversionContext = cloneConversionContext(conversionContext);
        // Export is on only when the "export" parameter parses as true. Aggregated mode can switch
        // it off again further down.
        boolean export = params.get("export") != null && Boolean.parseBoolean(params.get("export"));        
        try {
            Map<String, Object> context = GeneralUtils.createDefaultVelocityContext();
            context.put("_renderingStart", started);
            context.put("export", export);
            boolean enhanceFreeTextSearch = Boolean.parseBoolean(params.get("enhanceFreeTextSearch"));
            context.put("enhanceFreeTextSearch", enhanceFreeTextSearch);
            // These two builders collect control HTML and JavaScript from every source. They reach
            // the template only if showEditEntry is true at the end.
            StringBuilder renderEditControlsHtml = new StringBuilder();
            StringBuilder renderEditControlsJsHtml = new StringBuilder();
            ContentEntityObject currentPage = getCurrentPage(conversionContext);
            boolean enableSearch = false;
            // allEntries receives each source's entries after that source's own filtering.
            // allFieldDefs receives each source's definitions through mergeFields, so a field name
            // appears once.
            List<RegEntry> allEntries = new ArrayList<>();
            List<RegEntryDef> allFieldDefs = new ArrayList<>();
            // Collects comma-separated "formName:pageId" pairs, e.g. two sources give
            // "orders:101,invoices:202". It is read back only for export.
            StringBuilder formAndStorage = new StringBuilder();

            // controls holds viewers for the edit and view control columns. fieldsToShow holds the
            // columns actually rendered and is filled after the source loop.
            List<RegEntryViewer> controls = new ArrayList<>();
            List<RegEntryViewer> fieldsToShow = new ArrayList<>();

            // Both stay empty if an exception is thrown before they are assigned, and both are
            // still used after the inner try.
            String hash = "";
            String formNameCombined = "";
            List<MacroDefinition> allMacroDefinitions = new ArrayList<>();
            boolean isAdmin;
            // A single holder of each kind is shared by all sources, so every call of
            // prepareAndRenderControl for a kind writes into the same holder.
            ConfiFormsEntryControlsHolder editholder = new ConfiFormsEntryControlsHolder();
            ConfiFormsEntryControlsHolder viewholder = new ConfiFormsEntryControlsHolder();

            Map<String, UserMacroConfig> userMacrosLibrary = userMacroLibraryManager.getUserMacros();
            UserServiceContext currentPageServiceContext = createUserServiceContext(ConfiFormsPage.create(currentPage, currentPage, ""));
            // Computed once for the whole macro. It is an empty string when the body cannot be
            // parsed as XHTML.
            String bodyHash = getMacroBodyHash(params, body, conversionContext, userMacrosLibrary, currentPageServiceContext);
            try {

                // All macro definitions in the body. They are filtered later for confiform-table,
                // confiform-entry-edit and confiform-entry-viewer.
                allMacroDefinitions.addAll(MacroUtils.findMacroDefinitions(body, xhtmlUtils, conversionContext, null, userMacrosLibrary, currentPageServiceContext));

                // Two field lists are read. The second call passes true, and the entry controls
                // are looked up in that second list.
                List<ConfiFormField> fields = MacroUtils.findFields(conversionContext, body, currentPageServiceContext);
                List<ConfiFormField> fieldsWithControls = MacroUtils.findFields(conversionContext, body, currentPageServiceContext, true);

                /* edit/view controls can be injected on the table so add them here for formDefs */
                for (ConfiFormField field : fieldsWithControls) {
                    RegEntryDef regEntryDef = null;
                    // Only edit or view entry controls become viewers. The field itself is renamed
                    // to "id", so later lookups that compare field names match the same renamed
                    // object.
                    if (field.isEntryControl()) {
                        if (field.isEditControl() || field.isViewControl()) {
                            // A field that is both an edit and a view control gets a holder
                            // definition with the edit flag set.
                            regEntryDef = ControlsHolderRegEntryDef.create(field.isEditControl(), "", field.getCss(), field.getViewRestrictions());
                            field.setName("id");
                        }
                        if (regEntryDef != null) {
                            // allFieldDefs is still empty at this point; it is filled as the
                            // sources are processed below.
                            controls.add(new RegEntryViewer(regEntryDef, allFieldDefs, field, currentPageServiceContext));
                        }
                    }
                }
                // These three values are used only for sources found by the search. They become
                // the filter, sort and limit of each discovered FormDataSource.
                String dynfilter = params.get("dynfilter");
                String dynsort = params.get("dynsort");
                String dynlimit = params.get("dynlimit");

                // True when at least one non-null field is an expression. This switches the method
                // between plain merge mode and aggregated mode, and it also decides whether the
                // per-source filter lookup gets a form name.
                boolean hasExpressions = !Collections2.filter(fields, new com.google.common.base.Predicate<ConfiFormField>() {
                    @Override
                    public boolean apply(ConfiFormField confiFormField) {
                        return confiFormField != null && confiFormField.isExpression();
                    }
                }).isEmpty();

                /* grab all macro definitions of views which are passed as source to find data and database name*/
                List<MacroDefinition> tableViews = MacroUtils.filterMacroDefinitions("confiform-table", allMacroDefinitions);
                // The initial sources come from confiform-table macros nested in the body;
                // discoverForms may append more.
                List<FormDataSource> sources = new ArrayList<>(FormDataSource.create(tableViews));

                String pagesWithFormsSearchCriteria = params.get("sources");

                // The "sources" parameter is free search text. When it is blank, only the nested
                // table views act as sources.
                if (StringUtils.isNotBlank(pagesWithFormsSearchCriteria)) {
                    List<SearchResult> searchResults = discoverForms(params.get("formName"),
                            searchManager,
                            conversionContext,
                            userMacrosLibrary,
                            currentPageServiceContext,
                            dynfilter,
                            dynsort,
                            dynlimit,
                            sources,
                            pagesWithFormsSearchCriteria);
                    // The raw search results, including pages that were skipped for lack of a form
                    // or permission, are shown only in preview.
                    if (previewMode) {
                        context.put("foundSources", searchResults);
                    }
                }

                // A form name that comes from several pages is counted once when building the
                // combined name.
                Set<String> uniqueNames = new HashSet<>();
                for (FormDataSource source : sources) {
                    uniqueNames.add(source.getFormName());
                }

                for (String name : uniqueNames) {
                    // Joins the unique names with "_", e.g. {"a","b"} becomes "a_b" or "b_a"
                    // depending on the set's iteration order. The result drives the filter lookup,
                    // the hash and the final registrationFormName.
                    formNameCombined = (StringUtils.isBlank(formNameCombined) ? "" : formNameCombined + "_") + name;
                }

                context.put("filterHash", createFilterHash(params));
                setMacroIdToContext(conversionContext, context);

                // The default search value comes from the raw filter. It is replaced when the
                // conversion context carries a user raw filter.
                context.put("searchValue", getRawFilter(formNameCombined, conversionContext, false, checkIfShouldTakeFromTheRequest(params, getSourceType())));
                if (hasUserRawFilterFromContext(conversionContext)) {
                    context.put("searchValue", getUserRawFilterFromContext(conversionContext));
                }
                ConfiFormFieldValuesFormatter confiFormFieldValuesFormatter = new ConfiFormFieldValuesFormatter(formatSettingsManager, localeManager);
                context.put("fsm", confiFormFieldValuesFormatter);

                // A single hash of the combined form name. It is used by every source's controls
                // and by the final template.
                hash = MacroUtils.hash(formNameCombined);
                // When false, the first source the user cannot view ends rendering with the
                // no-access template. When true, that source only contributes an empty entry list.
                boolean ignoreSourcesWithNoAccess = Boolean.parseBoolean(params.get("ignoreSourcesWithNoAccess"));
                /* iterate over each source and combine fields/entries into a single one */
                for (FormDataSource source : sources) {

                    // Reset for each source. It lets the viewer block know whether the edit block
                    // has already rendered the control HTML and JavaScript for this source.
                    boolean editControlsAdded = false;
                    String formName = source.getFormName();
                    String pageTitle = source.getPageTitle();
                    // tableParams wraps the title as "pageTitle". For discovered sources this
                    // title has the form "spaceKey:title".
                    ConfiFormsPage confiFormsPage = getConfiFormsPage(tableParams(pageTitle), conversionContext);

                    UserServiceContext userServiceContext = createUserServiceContext(confiFormsPage);
                    boolean isViewer = isWithViewRights(confiFormsPage, formName, userServiceContext);

                    /* pass source data in the hidden field so on export action we can grab it */
                    formAndStorage.append(formAndStorage.length() > 0 ? "," : "").append(formName).append(":").append(confiFormsPage.getOriginalCEO().getId());

                    if (!isViewer && !ignoreSourcesWithNoAccess) {
                        context.put("formsPage", confiFormsPage);
                        return PerformanceTrackingVelocityRenderer.renderTemplate(NOACCESS_TEMPLATE, context);
                    }

                    /*check for search support from each data source */
                    if (source.isEnableSearch() || Boolean.parseBoolean(params.get("enableSearch"))) {
                        enableSearch = true;
                    }

                    isAdmin = isWithSuperRights(confiFormsPage, formName, userServiceContext);
                    String pageBody = confiFormsPage.getBody();

                    /* extract all field defs for given form on each data source page */
                    List<MacroDefinition> formMacroDefinitions = MacroUtils.findMacroDefinitions("confiform", pageBody, xhtmlUtils, conversionContext, userMacrosLibrary, userServiceContext);

                    // Field definitions are read only when the page contains at least one
                    // confiform macro; otherwise filtering and sorting for this source see no
                    // definitions.
                    List<RegEntryDef> fieldDefs = !formMacroDefinitions.isEmpty() ? MacroUtils.findFieldDefs(conversionContext, formName, pageBody, userServiceContext, false) : new ArrayList<RegEntryDef>();
                    // These button and print settings are overwritten for every source, so the
                    // template sees the values of the last source processed.
                    String saveButtonLabel = getConfiFormParam(formMacroDefinitions, formName, "saveButtonLabel");
                    context.put("saveButtonLabel", saveButtonLabel);
                    context.put("closeButtonLabel", getConfiFormParam(formMacroDefinitions, formName, "closeButtonLabel"));
                    context.put("printButtonLabel", getConfiFormParam(formMacroDefinitions, formName, "printButtonLabel"));

                    boolean printEnabled = Boolean.parseBoolean(getConfiFormParam(formMacroDefinitions, formName, "printEnabled"));
                    boolean printEditable = Boolean.parseBoolean(getConfiFormParam(formMacroDefinitions, formName, "printEditable"));
                    // Inverted: autocomplete is disabled unless the form's autocomplete parameter
                    // is true.
                    boolean disableAutocomplete = !Boolean.parseBoolean(getConfiFormParam(formMacroDefinitions, formName, "autocomplete"));

                    context.put("printEnabled", printEnabled);
                    context.put("printEditable", printEditable);
                    context.put("disableAutocomplete", disableAutocomplete);

                    // Entries are fetched only for users with view rights; useCache comes from the
                    // source. The copies made next absorb the later changes: the added _sourcePage
                    // and _sourceForm values, the replaced ids and the aggregation preparation.
                    List<RegEntry> entries = isViewer ? new ResultCacheableStorageManager(userServiceContext).findAll(confiFormsPage.getOriginalCEO(), formName, source.isUseCache()).getEntries() : Collections.<RegEntry> emptyList();

                    /* deep copy each entry so that cached entries are not modified */
                    entries = createDeepCopy(entries);

                    /* filter by user limit */
                    boolean showOnlyOwnRecords = Boolean.parseBoolean(MacroUtils.getConfiFormParameter(formMacroDefinitions, formName, "showOnlyOwnRecords"));
                    // Users with super rights always see all records, even when the form restricts
                    // users to their own records.
                    if (!isAdmin && showOnlyOwnRecords) {
                        entries = storageManager.filterByUser(entries, AuthenticatedUserThreadLocal.getUsername());
                    }

                    // Checks both the entries merged so far and the current source, so once any
                    // source holds the user's record the flag stays true for later sources.
                    boolean hasOwnRecords = hasRecord(allEntries, AuthenticatedUserThreadLocal.getUsername()) || hasRecord(entries, AuthenticatedUserThreadLocal.getUsername());
                    context.put("hasOwnRecords", hasOwnRecords);
                    context.put("username", AuthenticatedUserThreadLocal.getUsername());
                    context.put("storagePageId", confiFormsPage.getOriginalCEO().getId());

                    /* apply table level filter */
                    String formNameToGive = !hasExpressions ? source.getFormName() : null;
                    // Applies the source's own filter. In aggregated mode the form name passed to
                    // getFilter is null. The filterTiming entry is overwritten later by the
                    // combined filter.
                    TimingResultHolder resultHolder = applyFilter(entries, getFilter(source.getFilter(), formNameToGive, conversionContext, VIEW_NAME, params.get("filterId")), fieldDefs, currentPage.getId(), enhanceFreeTextSearch, userServiceContext);
                    List<RegEntry> filteredEntries = resultHolder.getResult();
                    context.put("filterTiming", resultHolder);

                    // The order is sort, then distinct, then limit. With limit 10, for example,
                    // the ten first entries after sorting are kept, not ten arbitrary ones.
                    StopWatch sortTime = sort(filteredEntries, source.getSortBy(), fieldDefs, userServiceContext);
                    context.put("sortTiming", sortTime);

                    distinctBy(filteredEntries, params.get("distinct"), fieldDefs, userServiceContext);
                    limit(filteredEntries, source.getLimit());

                    context.put("additionalCondition", source.getFilter());

                    /*create source page and form if expressions uses such fields */
                    if (hasTableSourceFields(fields)) {
                        // The source page is looked up again by its title; the synthetic fields
                        // are added only if this lookup yields a page with an underlying content
                        // object.
                        LinkedHashMap<String, String> pageParams = new LinkedHashMap<>();
                        pageParams.put("pageTitle", source.getPageTitle());
                        ConfiFormsPage sourcePage = getConfiFormsPage(pageParams, conversionContext);
                        if (sourcePage != null && sourcePage.getOriginalCEO() != null) {

                            // The definitions are added to this source's fieldDefs, so mergeFields
                            // later carries them into allFieldDefs. Their labels are the label
                            // overrides of matching fields, or empty.
                            fieldDefs.add(createRegEntryDef(SOURCE_PAGE, "page", findFieldLabel(fields, SOURCE_PAGE), userServiceContext));
                            fieldDefs.add(createRegEntryDef(SOURCE_FORM, "text", findFieldLabel(fields, SOURCE_FORM), userServiceContext));
                            // update all entries and add custom fields _sourcePage and _sourceForm that return page and form on which each record was found
                            for (RegEntry entry : filteredEntries) {
                                // The page reference is stored as the page id in String form, the
                                // same for every entry of this source.
                                entry.addFieldValue(SOURCE_PAGE, String.valueOf(sourcePage.getOriginalCEO().getId()));
                                entry.addFieldValue(SOURCE_FORM, source.getFormName());
                            }
                        }
                    }

                    // Flattening uses all displayed fields, or only those named in
                    // flattenByFields. Any error while narrowing the list is swallowed, and the
                    // full list is used.
                    if (Boolean.parseBoolean(params.get("flattenEntries"))) {

                        List<ConfiFormField> confiFormFields = new ArrayList<>(fields);
                        try {
                            String flattenByFields = params.get("flattenByFields");
                            if (StringUtils.isNotBlank(flattenByFields)) {
                                // For example, "a, b" yields the set {a, b}, and every field whose
                                // name is not in the set is removed from the flattening list.
                                Set<String> flattenBy = new LinkedHashSet<String>(Arrays.asList(GeneralUtils.splitWithTrim(flattenByFields, ",")));
                                confiFormFields.removeIf(field -> !flattenBy.contains(field.getName()));
                            }
                        } catch (Throwable e) {
                            //do nothing
                        }
                        filteredEntries = storageManager.flattenEntries(filteredEntries, confiFormFields, fieldDefs, true);
                        // Flattening can produce several entries with the same id. If any
                        // duplicate exists, every entry of this source gets a new random id and
                        // keeps its previous id in _originalId; otherwise no id is touched.
                        if (hasDuplicateIds(filteredEntries)) {
                            for (RegEntry entry : filteredEntries) {
                                entry.addFieldValue(ORIGINAL_ID, entry.getId());
                                entry.setId(UUID.randomUUID().toString());
                            }
                        }
                    }

                    for (ConfiFormField field : fields) {
                        RegEntryDef def = null;
                        int i = -1;
                        // Finds the first definition whose name equals the field's root name; i
                        // keeps its index for prepareForAggregations.
                        for (int k = 0; k < fieldDefs.size(); k++) {
                            if (field.extractRootName().equals(fieldDefs.get(k).getName())) {
                                def = fieldDefs.get(k);
                                i = k;
                                break;
                            }
                        }
                        /*aggregate fields on per need basis */
                        if (i > -1) {
                            // Aggregation preparation runs only for fields that have a matching
                            // definition in this source.
                            prepareForAggregations(userServiceContext, fieldDefs, filteredEntries, field, def, i);
                        }
                    }
                    allEntries.addAll(filteredEntries);
                    // Recomputed after each source from the accumulated list, so it reflects all
                    // sources merged so far.
                    context.put("hasVisibleRecords", !allEntries.isEmpty());

                    Boolean readonlyAfterRegistration = Boolean.parseBoolean(MacroUtils.getConfiFormParameter(formMacroDefinitions, formName, "readonlyAfterRegistration"));
                    context.put("readonlyAfterRegistration", readonlyAfterRegistration);

                    context.put("registrationFormTitleHtml", MacroUtils.getConfiFormParameter(formMacroDefinitions, formName, "registrationFormTitle"));
                    // The title is stored raw and, when not blank, also as a header id and two
                    // escaped variants produced with different flags.
                    String registrationFormTitle = getConfiFormParam(formMacroDefinitions, formName, "registrationFormTitle", true, true, false);
                    if (StringUtils.isNotBlank(registrationFormTitle)) {
                        context.put("registrationFormTitleForId", MacroUtils.generateHeaderId(conversionContext, registrationFormTitle));
                        context.put("registrationFormTitleEscapedHtml", registrationFormTitle);
                        context.put("registrationFormTitleEscaped2Html", getConfiFormParam(formMacroDefinitions, formName, "registrationFormTitle", true, true, true));
                    }
                    context.put("formHasDatePickers", RegEntryDef.hasDatePickers(fieldDefs));

                    // The merge happens after this source's entries are prepared, so a definition
                    // added above (such as _sourcePage) joins the shared list here.
                    mergeFields(allFieldDefs, fieldDefs);

                    // The edit-control definitions come from the merger's body, not from the
                    // source page, so every source renders its controls from the same first
                    // definition.
                    List<MacroDefinition> editControlsMacroDefs = MacroUtils.filterMacroDefinitions("confiform-entry-edit", allMacroDefinitions);

                    /* handle edit controls */
                    if (!editControlsMacroDefs.isEmpty() && !hasNoAccess(editControlsMacroDefs)) {
                        context.put("disableEdit", false);
                        MacroDefinition editControlDef = editControlsMacroDefs.iterator().next();
                        boolean inlineEditMode = Boolean.parseBoolean(MacroUtils.getParameter(editControlDef, "inline"));
                        if (inlineEditMode) {
                            // Inline editing is rejected by throwing. The outer catch renders this
                            // as an error instead of the table.
                            throw new MacroExecutionException("Inline edit mode is not supported in TableView Merger. Set edit mode to 'dialog' in ConfiForms Edit Controls macro if you want to enable edits");
                        }

                        // A signature of the edit control's parameters. It scopes messages
                        // together with the form name.
                        String paramsHash = MacroUtils.signature(editControlDef.getParameters());
                        context.put("paramsHash", paramsHash);
                        context.put("hash", hash);
                        context.put("confiFormsMessageScope", BaseAction.createScope(formName, paramsHash));
                        context.put("actionPageId", getActionPageId(conversionContext));
                        context.put("registrationFormName", formName);
                        context.put("formNameHash", hash);
                        // Binds the form name to its storage page id, e.g. "orders_101".
                        context.put("formNameSig", MacroUtils.signature(formName + "_" + confiFormsPage.getOriginalCEO().getId()));

                        context.put("fieldDefs", fieldDefs);
                        ConfiFormDimensions dimensions = MacroUtils.findFormDimensions(editControlDef);

                        // Dimensions set on the control macro win. Otherwise they are calculated
                        // from an empty entry copy in EDIT mode.
                        context.put("formDimensions", dimensions.isSet() ? dimensions : calculateFormDimensions(
                                ValueFinder.createCopyWithContext(new RegEntry(), userServiceContext), fieldDefs, fieldsToShow, isAdmin, BaseAction.FormMode.EDIT, userServiceContext));

                        List<ConfiFormFieldRules> fieldRules = MacroUtils.findFieldRules(conversionContext, formName, confiFormsPage.getBody(), xhtmlUtils, true, fieldDefs, false, userMacrosLibrary, userServiceContext);
                        context.put("fieldRules", fieldRules);
                        context.put("fieldRulesToInitForm", MacroUtils.retainOnlyFormInitRules(fieldRules));
                        // True only when rules exist. The second lookup, made with the flag false,
                        // runs only if the first rule list is non-empty and has no show/hide or
                        // filter rules.
                        context.put("hasShowHideRules", !fieldRules.isEmpty() && (MacroUtils.hasShowHideAndFilterRules(fieldRules) || MacroUtils.hasShowHideAndFilterRules(MacroUtils.findFieldRules(conversionContext, formName, confiFormsPage.getBody(), xhtmlUtils, false, fieldDefs, false, userMacrosLibrary, userServiceContext))));
                        context.put("userServiceContext", userServiceContext);

                        // bodyHash is put into the context between the two renders, so the
                        // JavaScript render always sees it.
                        renderEditControlsHtml.append(MacroUtils.renderEditControlsHtml(context)).append("\r\n");
                        context.put("bodyHash", bodyHash);
                        renderEditControlsJsHtml.append(MacroUtils.renderEditControlsJsHtml(context, conversionContext)).append("\r\n");
                        editControlsAdded = true;

                        // Optimized edit rendering is used only when the control allows it and the
                        // user has super rights for this source.
                        boolean optimizeEditControls = ConfiFormTableViewMacro.canOptimizeEdit(editControlDef) && isAdmin;

                        prepareAndRenderControl(context, conversionContext, currentPage, formName, confiFormsPage, isAdmin, true, hash, bodyHash, readonlyAfterRegistration, fieldDefs, fieldsToShow, filteredEntries, editholder, editControlDef, paramsHash, optimizeEditControls, userServiceContext, getSourceType());
                        // The shared edit holder is registered in controls with the edit flag set.
                        MacroUtils.addControlsHolder(controls, editholder, true);
                    } else {
                        // Without usable edit controls, editing is disabled, and the message scope
                        // uses an empty parameter signature.
                        context.put("disableEdit", true);
                        context.put("confiFormsMessageScope", BaseAction.createScope(formName, ""));
                    }

                    // As with edit controls, the first viewer definition from the merger's body is
                    // used for every source.
                    List<MacroDefinition> viewControlsMacroDefs = MacroUtils.filterMacroDefinitions("confiform-entry-viewer", allMacroDefinitions);

                    if (!viewControlsMacroDefs.isEmpty()) {
                        context.put("showEditEntry", true);
                        context.put("viewControlsHolder", viewholder);
                        context.put("viewControlEnabled", true);
                        MacroDefinition viewControlDef = viewControlsMacroDefs.iterator().next();
                        String paramsHash = MacroUtils.signature(viewControlDef.getParameters());
                        context.put("paramsHash", paramsHash);
                        context.put("confiFormsMessageScope", BaseAction.createScope(formName, paramsHash));

                        /* add edit control parameters if for some reason viewer is used without edit control */
                        if (editControlsAdded == false) {
                            context.put("hash", hash);
                            context.put("actionPageId", getActionPageId(conversionContext));
                            context.put("registrationFormName", formName);
                            context.put("formNameHash", hash);
                            context.put("formNameSig", MacroUtils.signature(formName + "_" + confiFormsPage.getOriginalCEO().getId()));

                            context.put("fieldDefs", fieldDefs);
                            ConfiFormDimensions dimensions = MacroUtils.findFormDimensions(viewControlDef);

                            context.put("formDimensions", dimensions.isSet() ? dimensions : calculateFormDimensions(
                                    ValueFinder.createCopyWithContext(new RegEntry(), userServiceContext), fieldDefs, fieldsToShow, isAdmin, BaseAction.FormMode.EDIT, userServiceContext));

                            List<ConfiFormFieldRules> fieldRules = MacroUtils.findFieldRules(conversionContext, formName, confiFormsPage.getBody(), xhtmlUtils, true, fieldDefs, false, userMacrosLibrary, userServiceContext);
                            context.put("fieldRules", fieldRules);
                            context.put("fieldRulesToInitForm", MacroUtils.retainOnlyFormInitRules(fieldRules));
                            context.put("hasShowHideRules", !fieldRules.isEmpty() && (MacroUtils.hasShowHideAndFilterRules(fieldRules) || MacroUtils.hasShowHideAndFilterRules(MacroUtils.findFieldRules(conversionContext, formName, confiFormsPage.getBody(), xhtmlUtils, false, fieldDefs, false, userMacrosLibrary, userServiceContext))));
                            context.put("userServiceContext", userServiceContext);

                            renderEditControlsHtml.append(MacroUtils.renderEditControlsHtml(context)).append("\r\n");
                            context.put("bodyHash", bodyHash);
                            renderEditControlsJsHtml.append(MacroUtils.renderEditControlsJsHtml(context, conversionContext)).append("\r\n");
                        }

                        // canOptimizeView receives the super-rights flag directly rather than
                        // having it combined afterwards.
                        boolean optimizeView = ConfiFormTableViewMacro.canOptimizeView(viewControlDef, isAdmin);
                        prepareAndRenderControl(context, conversionContext, currentPage, formName, confiFormsPage, isAdmin, false, hash, bodyHash, readonlyAfterRegistration, fieldDefs, fieldsToShow, filteredEntries, viewholder, viewControlDef, paramsHash, optimizeView, userServiceContext, getSourceType());
                        MacroUtils.addControlsHolder(controls, viewholder, false);
                    }
                }

                /* add default fields definition and their labels to fields for table view to display field labels */
                for (ConfiFormField field : fields) {
                    // Columns are resolved against the merged definitions. A standard field that
                    // no form defines falls back to its system definition.
                    RegEntryDef regEntryDef = RegEntry.findRegEntryDef(field.getName(), allFieldDefs);
                    if (regEntryDef == null && RegEntryDef.isStandardField(field.getName())) {
                        regEntryDef = RegEntryDef.fromSystemDefinition(field.getName(), currentPageServiceContext);
                        if (regEntryDef != null && regEntryDef.isSystem() && !RegEntryDef.isStandardField(field.getName())) {
                            regEntryDef = null;
                        }
                    }
                    if (regEntryDef != null) {
                        fieldsToShow.add(new RegEntryViewer(regEntryDef, allFieldDefs, field, currentPageServiceContext));
                    }
                }

                /* make sure context and system field definitions are loaded */
                ValueFinder.ensureContextDefsAreLoaded(allFieldDefs, currentPageServiceContext);
                // Context and system definitions are loaded into the merged list before the
                // combined filter, sort and rendering use it.
                ValueFinder.ensureSystemDefsAreLoaded(allFieldDefs, currentPageServiceContext);

                // Plain mode rebuilds the column list from fieldsWithControls so that control
                // columns appear in body order among the data columns. Aggregated mode keeps the
                // list above and appends all controls at the end.
                if (!hasExpressions) {

                    fieldsToShow.clear();

                    /* add default fields definition and their labels to fields for table view to display field labels */
                    for (ConfiFormField field : fieldsWithControls) {
                        RegEntryDef regEntryDef = null;
                        if (field.isEntryControl()) {
                            if (field.isEditControl()) {
                                for (RegEntryViewer controlsViewer : controls) {
                                    // Matches by name, which is "id" after the renaming in the
                                    // first loop, and by the control kind.
                                    if (controlsViewer.getField().getName().equals(field.getName()) && controlsViewer.isEditControl()) {
                                        fieldsToShow.add(controlsViewer);
                                    }
                                }
                            }
                            if (field.isViewControl()) {
                                for (RegEntryViewer controlsViewer : controls) {
                                    if (controlsViewer.getField().getName().equals(field.getName()) && controlsViewer.isViewControl()) {
                                        fieldsToShow.add(controlsViewer);
                                    }
                                }
                            }

                            // Control fields never receive a data definition lookup.
                            continue;
                        }

                        regEntryDef = RegEntry.findRegEntryDef(field.getName(), allFieldDefs);
                        if (regEntryDef == null && RegEntryDef.isStandardField(field.getName())) {
                            regEntryDef = RegEntryDef.fromSystemDefinition(field.getName(), currentPageServiceContext);
                            if (regEntryDef != null && regEntryDef.isSystem() && !RegEntryDef.isStandardField(field.getName())) {
                                regEntryDef = null;
                            }
                        }
                        if (regEntryDef != null) {
                            fieldsToShow.add(new RegEntryViewer(regEntryDef, allFieldDefs, field, currentPageServiceContext));
                        }
                    }
                } else {
                    fieldsToShow.addAll(controls);
                }

                // True when any field in fieldsWithControls is an entry control, view controls
                // included; aggregated mode overwrites it below.
                context.put("showEditEntry", hasEditControls(fieldsWithControls));
                context.put("flattenExport", Boolean.parseBoolean(params.get("flattenEntries")));
                context.put("enableFilterSupport", params.get("enableFilterSupport") != null && Boolean.parseBoolean(params.get("enableFilterSupport")));
                context.put("showRecordsCount", Boolean.parseBoolean(params.get("showRecordsCount")));
                context.put("showRecordsCountLabel", StringUtils.isBlank(params.get("showRecordsCountLabel")) ? getDefaultTextForParam("showRecordsCountLabel") : params.get("showRecordsCountLabel"));

                // In aggregated mode this decides whether filter, sort, distinct and limit apply
                // to the raw merged entries or are handed to groupByAndAggregate.
                boolean applyFilteringAndLimitsOnAggregatedValues = Boolean.parseBoolean(params.get("applyFilteringAndLimitsOnAggregatedValues"));

                /* replace formula field defs with regular field defs to avoid rendering issues when saving changed values - no expressions are supported */
                for (int i = 0; i < allFieldDefs.size(); i++) {
                    // Every formula definition in the merged list is swapped for its text form, in
                    // place at the same index.
                    RegEntryDef regEntryDef = allFieldDefs.get(i);
                    if (regEntryDef.isFormula()) {
                        allFieldDefs.set(i, regEntryDef.toTextRegEntryDef());
                    }
                }

                if (!hasExpressions) {

                    // The combined filter runs over entries that already passed their own source
                    // filter, so a row must satisfy both.
                    TimingResultHolder resultHolder = applyFilter(allEntries, getFilter(params.get("filter"), formNameCombined, conversionContext, VIEW_NAME, params.get("filterId"), false), allFieldDefs, currentPage.getId(), enhanceFreeTextSearch, currentPageServiceContext);
                    context.put("filterTiming", resultHolder);
                    allEntries = resultHolder.getResult();
                    /* sort all entries from all forms */
                    sort(allEntries, params.get("sort"), allFieldDefs, currentPageServiceContext);

                    // Distinct and limit are applied after the combined sort, as in the per-source
                    // steps.
                    distinctBy(allEntries, params.get("distinct"), allFieldDefs, currentPageServiceContext);
                    limit(allEntries, params.get("limit"));

                    // The export filter is looked up with a null form name, unlike the filter
                    // applied above.
                    context.put("exportFilter", getFilter(params.get("filter"), null, conversionContext, VIEW_NAME, params.get("filterId")));
                    context.put("sortByFilter", params.get("sort"));
                    context.put("limitFilter", params.get("limit"));

                    // The count is taken after limit but before paging.
                    context.put("totalEntries", allEntries.size());
                    handlePager(params, context, allEntries, conversionContext);

                    context.put("entries", allEntries);
                    context.put("fields", removeHidden(fieldsToShow));

                    // Runs on the final, limited list and the merged definitions.
                    warmupCaches(allEntries, allFieldDefs);
                } else {

                    // These stay empty unless filtering and limits are deferred to the aggregation
                    // step.
                    String sort = "";
                    String limit = "";
                    String filter = "";
                    for (ConfiFormField field : fields) {
                        // Any action-button definition among the displayed fields aborts
                        // aggregated rendering with an error.
                        RegEntryDef def = RegEntryDef.findDefinition(allFieldDefs, ValueFinder.extractRoot(field.getName()));
                        if (def instanceof ActionButtonDef) {
                            throw new MacroExecutionException("ConfiForms TableViewMerger macro does not support action buttons when used in aggregated mode");
                        }
                    }
                    if (!applyFilteringAndLimitsOnAggregatedValues) {
                        TimingResultHolder resultHolder = applyFilter(allEntries, getFilter(params.get("filter"), formNameCombined, conversionContext, VIEW_NAME, params.get("filterId"), true), allFieldDefs, currentPage.getId(), enhanceFreeTextSearch, currentPageServiceContext);
                        context.put("filterTiming", resultHolder);
                        allEntries = resultHolder.getResult();
                        /* sort all entries from all forms */
                        sort(allEntries, params.get("sort"), allFieldDefs, currentPageServiceContext);
                        distinctBy(allEntries, params.get("distinct"), allFieldDefs, currentPageServiceContext);
                        limit(allEntries, params.get("limit"));
                    } else {
                        sort = params.get("sort");
                        limit = params.get("limit");
                        filter = getFilter(params.get("filter"), formNameCombined, conversionContext, VIEW_NAME, params.get("filterId"));
                    }

                    // Export is not offered for aggregated views: a warning is stored in the
                    // session, and both the local flag and the context value are cleared, so the
                    // export block below is skipped.
                    if (export) {
                        BaseAction.storeActionWarningsInSession(Collections.nCopies(1, "Data export functionality for aggregated view is not supported at the moment"));
                        export = false;
                        context.put("export", false);
                    }
                    // In aggregated mode, the edit column appears only when a field named "id" is
                    // listed.
                    boolean hasIdField = hasIdField(fields);
                    context.put("showEditEntry", hasIdField);
                    groupByAndAggregate(context, allEntries, fields, allFieldDefs, sort, limit, filter, enhanceFreeTextSearch, currentPage.getId());
                    // groupByAndAggregate places its results under "entries" and "fields" in the
                    // context, and they are read back from there.
                    List<RegEntry> entries = (List<RegEntry>) context.get("entries");
                    context.put("totalEntries", entries.size());
                    handlePager(params, context, entries, conversionContext);

                    // Control columns are appended to the aggregated columns only when an id field
                    // is shown.
                    if (!controls.isEmpty() && hasIdField) {
                        List<RegEntryViewer> aggrFields = (List<RegEntryViewer>) context.get("fields");
                        aggrFields.addAll(controls);
                    }
                }
            } catch (JiraConnectionManager.JiraStorageException e) {
                /* special case for JIRA fields not loaded for user yet, show special error for such case*/
                if (e.isCredentialsRequired()) {
                    // When credentials are required, the authorization URL is exposed so the error
                    // template can offer it.
                    context.put("oAuthJIRAUrl", e.getAuthURI());
                }
                // The specific storage exception is caught before the general one, and both return
                // a rendered error instead of throwing.
                return renderError(context, e, currentPageServiceContext);
            } catch (Exception e) {
                return renderError(context, e, currentPageServiceContext);
            }

            // These template flags are set to fixed values for the merged view.
            context.put("enableSearch", enableSearch);
            context.put("admin", true);
            context.put("viewer", true);
            context.put("wrapped", false);
            context.put("stats", false);

            if (export) {

                // In export mode the local column list is replaced by the context's "fields",
                // which is the list without hidden fields in plain mode and the aggregated columns
                // otherwise.
                fieldsToShow = (List<RegEntryViewer>) context.get("fields");
                context.put("exportFields", asExportFields(fieldsToShow));
                context.put("exportHeaders", params.get("exportHeaders"));
                if (StringUtils.isNotBlank(params.get("exportFields"))) {
                    // An exportFields value of "*" is passed as an empty string; any other value
                    // is passed unchanged.
                    context.put("exportFields", "*".equals(params.get("exportFields").trim()) ? "" : params.get("exportFields"));
                }
                context.put("formAndStorage", formAndStorage.toString());
            }

            // These values overwrite the per-source ones: editing is disabled at table level, and
            // the combined form name and hash identify the table.
            context.put("actionPageId", getActionPageId(conversionContext));
            context.put("disableEdit", true);
            context.put("registrationFormName", formNameCombined);
            context.put("formNameHash", hash);
            context.put("hash", hash);
            context.put("bodyHash", bodyHash);

            // The collected control HTML and JavaScript reach the template only when the edit
            // column is shown.
            if (context.get("showEditEntry") != null && Boolean.parseBoolean(context.get("showEditEntry").toString())) {
                context.put("editControlsHtml", renderEditControlsHtml.toString());
                context.put("editControlsJsHtml", renderEditControlsJsHtml.toString());
            }

            // The css parameter is split into inline styles and class names.
            context.put("cssStyle", onlyCSSStyles(params.get("css")));
            context.put("cssClass", extractCSSClasses(params.get("css")));

            String messageToShowWhenEmpty = params.get("messageToShowWhenEmpty");
            if (StringUtils.isNotBlank(messageToShowWhenEmpty)) {
                context.put("noItemsToShowMessage", messageToShowWhenEmpty);
            }

            context.put("enableGridEdit", false);
            context.put("freeEvaluationLicense", isEvaluationLicense());

            String renderMode = params.get("renderMode");
            // The entries come from the plain branch or from groupByAndAggregate.
            List<RegEntry> entries = (List<RegEntry>) context.get("entries");

            // Transposed cards render no separate rows; every column is forced to show even when
            // empty.
            if (asTransposedCard(renderMode)) {
                for (RegEntryViewer viewer : fieldsToShow) {
                    viewer.getField().setHideIfEmpty(false);
                }
            } else {
                List<String> renderedEntries = new ArrayList<>();
                StopWatch renderTime = new StopWatch();
                renderTime.start();
                if (!entries.isEmpty()) {
                    // Parallel rendering applies when the output device is not email, there are
                    // more than 400 entries, and renderingMode is "parallel" or blank. For
                    // example, 401 entries with no renderingMode are rendered in parallel, while
                    // 400 are rendered sequentially.
                    if (!"email".equals(conversionContext.getOutputDeviceType()) && entries.size() > 400 && ("parallel".equals(params.get("renderingMode")) || StringUtils.isBlank(params.get("renderingMode")))) {
                        // The execution context is captured on the request thread so each worker
                        // can install it through renderEntries.
                        ExecutionContext executionContext = ExecutionContext.create();
                        AsyncPartitionableRenderer.render(entries,
                                (e) -> renderEntries(new LinkedHashMap<>(context), e, renderMode, executionContext, Boolean.parseBoolean(params.get("withHighlighting"))),
                                (renderedEntry) -> renderedEntries.addAll(renderedEntry));
                    } else {
                        SequentialRenderer.render(entries,
                                (e) -> renderEntries(new LinkedHashMap<>(context), e, renderMode, null, Boolean.parseBoolean(params.get("withHighlighting"))),
                                (renderedEntry) -> renderedEntries.addAll(renderedEntry));
                    }
                }
                renderTime.stop();
                context.put("renderTiming", renderTime);
                // The rendered row strings are what the outer template receives.
                context.put("renderedEntries", renderedEntries);

                ConfiLogger.log("Total entries rendered: " + renderedEntries.size());
            }

            handleViewer(context);
            // The outer template output is combined with the CSS rules computed over the final
            // entries and merged definitions.
            return Streamables.combine(renderResult(context, renderMode, params),
                    applyCSSRules(allMacroDefinitions, conversionContext, entries, hash, allFieldDefs, true, ConfiFormsPage.create(currentPage, currentPage, formNameCombined)));
        } finally {
            // This runs on every exit, including the early returns for no-access and error
            // rendering.
            ConfiLogger.log("ConfiForms TableMergerView rendered in " + (System.currentTimeMillis() - started) + " ms " + (ConfiLogger.logContextDetails(conversionContext)));
        }
    }

    /**
     * Runs a full-text search over many index fields and looks up each hit as a blog post or a
     * page. Each hit that exists and that the current user may view has its body scanned for
     * forms, and those forms are appended to sources. The full search result list is returned,
     * including skipped hits.
     */
    public static List<SearchResult> discoverForms(String formName,
                                                   SearchManager searchManager,
                                                   ConversionContext conversionContext,
                                                   Map<String, UserMacroConfig> userMacrosLibrary,
                                                   UserServiceContext userServiceContext,
                                                   String dynfilter,
                                                   String dynsort,
                                                   String dynlimit,
                                                   List<FormDataSource> sources,
                                                   String pagesWithFormsSearchCriteria) throws InvalidSearchException, XhtmlException {
        List<SearchResult> searchResults = new ArrayList<>();
        SearchQuery query = new MultiTextFieldQuery(pagesWithFormsSearchCriteria, new String[]{
                "title", "labelText", "spacekey", "mention",
                "type", "creator", "modified", "created",
                "urlPath", "contentBody", "filename", "username",
                "fullName", "email", "from", "recipients",
                "watcher", "macroName", "ancestor", "parent",
                "container", "content", "contributor", "favourite",
                "id", "label", "lastmodified", "macro",
                "mention", "space", "space.category", "space.key",
                "space.title", "space.type", "text"});

        ListPagesWithConfiFormsAction.doSearch(searchResults, searchManager, query, 0, 500, 5000, true);
        // Permissions are checked for the user bound to the current thread.
        User currentUser = AuthenticatedUserThreadLocal.getUser();
        for (SearchResult result : searchResults) {
            String displayTitle = result.getDisplayTitle();
            String spaceKey = result.getSpaceKey();
            if ("blogpost".equals(result.getType())) {
                // Blog posts are looked up by space, title and date, so the result's creation date
                // is converted to a Calendar.
                Calendar cal = GregorianCalendar.getInstance();
                cal.setTime(result.getCreationDate());
                BlogPost blogPost = userServiceContext.getPageManager().getBlogPost(spaceKey, displayTitle, cal);
                if (blogPost != null && userServiceContext.getStorageManager().getPermissionManager().hasPermission(currentUser, Permission.VIEW, blogPost)) {
                    discoverForms(formName, conversionContext, userMacrosLibrary, sources, displayTitle, spaceKey, blogPost.getBodyAsString(), dynsort, dynlimit, dynfilter, userServiceContext);
                }
            } else {
                // Any result that is not a blog post is looked up as a page; if none is found, the
                // hit is skipped.
                Page page = userServiceContext.getPageManager().getPage(spaceKey, displayTitle);
                if (page != null && userServiceContext.getStorageManager().getPermissionManager().hasPermission(currentUser, Permission.VIEW, page)) {
                    discoverForms(formName, conversionContext, userMacrosLibrary, sources, displayTitle, spaceKey, page.getBodyAsString(), dynsort, dynlimit, dynfilter, userServiceContext);
                }
            }
        }
        return searchResults;
    }

    /**
     * Renders one row per entry inside a transaction, using the table row template in table mode
     * and the card row template otherwise. A failing row is logged and skipped. With highlighting
     * on, the flag alternates per row, e.g. false, true, false for three entries, and restarts at
     * false in each parallel batch.
     */
    protected List<String> renderEntries(Map<String, Object> context,
                                         final List<RegEntry> entries,
                                         String renderMode,
                                         ExecutionContext executionContext,
                                         boolean withHighLighting) {
        // Only parallel rendering passes an execution context; it is installed on the worker
        // thread before any rendering.
        if (executionContext != null) {
            executionContext.setToThread();
        }
        List<String> list = new ArrayList<>();
        transactionTemplate.execute(() -> {
            boolean highlighted = false;
            for (RegEntry entry : entries) {
                try {
                    context.put("entry", entry);
                    if (withHighLighting) {
                        context.put("highlighted", highlighted);
                    }
                    list.add(PerformanceTrackingVelocityRenderer.getRenderedTemplate(asTable(renderMode) ? ConfiFormTableViewMacro.TABLE_ROW : ConfiFormCardViewMacro.CARD_ROW, context));
                    highlighted = !highlighted;
                } catch (Throwable e) {
                    ConfiLogger.logWarn("(TableViewMerger) Error rendering row for " + entry, e);
                }
            }
            // The transaction result is unused; the rows are collected in the list captured by the
            // lambda.
            return null;
        });
        return list;
    }

    /**
     * Blank or "asTable" selects the table template and "asCard" selects the card template. Any
     * other value, "asTransposedCard" or an unknown one alike, selects the card template with
     * transpose set.
     */
    private Streamable renderResult(Map<String, Object> context, String renderMode, Map<String, String> params) {
        if (asTable(renderMode)) {
            return PerformanceTrackingVelocityRenderer.renderTemplate(ConfiFormTableViewMacro.TEMPLATE_NAME_TABLE, context, Boolean.parseBoolean(params.get("debugMode")));
        } else if (asCard(renderMode)) {
            return PerformanceTrackingVelocityRenderer.renderTemplate(ConfiFormCardViewMacro.TEMPLATE_NAME_CARD, context, Boolean.parseBoolean(params.get("debugMode")));
        } else {
            context.put("transpose", true);
            return PerformanceTrackingVelocityRenderer.renderTemplate(ConfiFormCardViewMacro.TEMPLATE_NAME_CARD, context, Boolean.parseBoolean(params.get("debugMode")));
        }
    }

    /**
     * Adds a source for each confiform macro on the page whose formName equals formNameToMatch, or
     * for every such macro when formNameToMatch is blank. Each source is titled "spaceKey:title"
     * and has search and cache off.
     */
    private static void discoverForms(String formNameToMatch, ConversionContext conversionContext, Map<String, UserMacroConfig> userMacrosLibrary, List<FormDataSource> sources, String displayTitle, String spaceKey, String bodyAsString, String sortBy, String limit, String filter, UserServiceContext userServiceContext) throws XhtmlException {
        List<MacroDefinition> macroDefinitions = MacroUtils.findMacroDefinitions("confiform", bodyAsString, userServiceContext.getXhtmlUtils(), conversionContext, userMacrosLibrary, userServiceContext);
        for (MacroDefinition macroDefinition : macroDefinitions) {
            String formName = MacroUtils.getParameter(macroDefinition, "formName");
            if (!StringUtils.isBlank(formNameToMatch) && !formNameToMatch.equals(formName)) {
                continue;
            }
            sources.add(new FormDataSource(formName, spaceKey + ":" + displayTitle, false, sortBy, limit, filter, false));
        }
    }

    /**
     * Compares each field's name-only form with "id".
     */
    private boolean hasIdField(List<ConfiFormField> fields) {
        for (ConfiFormField field : fields) {
            if ("id".equals(field.getNameOnly())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stops at the first repeated id; an empty list gives false. Because HashSet accepts null, two
     * entries with null ids also count as duplicates.
     */
    public static boolean hasDuplicateIds(List<RegEntry> entries) {
        Set<String> ids = new HashSet<>();
        for (RegEntry entry : entries) {
            if (ids.contains(entry.getId())) {
                return true;
            }
            ids.add(entry.getId());
        }
        return false;
    }

    /**
     * An XhtmlException yields an empty hash instead of failing the macro; other exceptions
     * propagate.
     */
    private String getMacroBodyHash(Map<String, String> params, String body, ConversionContext conversionContext, Map<String, UserMacroConfig> userMacrosLibrary, UserServiceContext currentPageServiceContext) {
        try {
            return MacroUtils.createMacroBodyHash("", params, MACRO_NAME, body, xhtmlUtils, conversionContext, userMacrosLibrary, currentPageServiceContext);
        } catch (XhtmlException e) {
            return "";
        }
    }

    /**
     * Keeps the input order, with one createCopy result per entry.
     */
    private List<RegEntry> createDeepCopy(List<RegEntry> entries) {
        List<RegEntry> entriesCopy = new ArrayList<>();
        for (RegEntry entry : entries) {
            entriesCopy.add(entry.createCopy());
        }
        return entriesCopy;
    }

    private boolean asTable(String renderMode) {
        // Table mode is the default, so a null or blank renderMode counts as "asTable".
        return StringUtils.isBlank(renderMode) || "asTable".equals(renderMode);
    }

    private boolean asCard(String renderMode) {
        return "asCard".equals(renderMode);
    }

    private boolean asTransposedCard(String renderMode) {
        return "asTransposedCard".equals(renderMode);
    }

    /**
     * Returns the label override of the first field whose full name matches, or "" when the list
     * is null or has no match.
     */
    public static String findFieldLabel(List<ConfiFormField> fields, String fieldName) {
        if (fields != null) {
            for (ConfiFormField field : fields) {
                if (fieldName.equals(field.getName())) {
                    return field.getLabelOverride();
                }
            }
        }
        return "";
    }

    /**
     * Builds a definition from a parameter map, e.g. ("_sourcePage", "page", label) gives a
     * page-type field with that label.
     */
    public static RegEntryDef createRegEntryDef(String name, String fieldDefType, String label, UserServiceContext userServiceContext) throws MacroExecutionException {
        HashMap<String, String> params = new HashMap<>();
        params.put("fieldName", name);
        params.put("type", fieldDefType);
        params.put("fieldLabel", label);
        return RegEntryDef.fromParameters(params, userServiceContext, false);
    }

    /**
     * True when a field's root name is _sourceForm or _sourcePage, or when an expression field's
     * text contains "[entry._sourceForm" or "[entry._sourcePage".
     */
    private boolean hasTableSourceFields(List<ConfiFormField> fields) {
        if (fields != null) {
            for (ConfiFormField field : fields) {
                String rootField = ValueFinder.extractRoot(field.getName());
                if (SOURCE_FORM.equals(rootField) || SOURCE_PAGE.equals(rootField)) {
                    return true;
                } else {
                    if (field.isExpression() && (field.getAsExpression().contains("[entry." + SOURCE_FORM) || field.getAsExpression().contains("[entry." + SOURCE_PAGE))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Any entry control counts, so a view-only control column also makes this true.
     */
    private boolean hasEditControls(List<ConfiFormField> fields) {
        if (fields != null && !fields.isEmpty()) {
            for (ConfiFormField field : fields) {
                if (field.isEntryControl()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Every stored definition with the same name absorbs the new one, since the inner loop does
     * not stop at the first match; smart definitions also collect the new one's reference.
     * Unmatched names are appended, so first-seen order is kept.
     */
    private void mergeFields(List<RegEntryDef> allFieldDefs, List<RegEntryDef> fieldDefs) {
        for (RegEntryDef formDef : fieldDefs) {
            boolean alreadyStored = false;
            for (RegEntryDef storedFormDef : allFieldDefs) {
                if (formDef.getName().equals(storedFormDef.getName())) {
                    alreadyStored = true;
                    if (storedFormDef.isSmartDef() && formDef.isSmartDef()) {
                        storedFormDef.addSmartDefRef(formDef.getSmartDefRef());
                    }
                    storedFormDef.mergeValuesEnsureInit(formDef);
                }
            }
            if (!alreadyStored) {
                allFieldDefs.add(formDef);
            }
        }
    }

    /**
     * Builds a parameter map holding only pageTitle, which is the shape getConfiFormsPage is
     * called with.
     */
    public static Map<String, String> tableParams(String pageTitle) {
        Map<String, String> params = new HashMap<>();
        params.put("pageTitle", pageTitle);
        return params;
    }

    @Override
    public BodyType getBodyType() {
        // A rich-text body is what lets table views and control macros be nested inside the
        // merger.
        return BodyType.RICH_TEXT;
    }

    @Override
    public OutputType getOutputType() {
        return OutputType.BLOCK;
    }

    /**
     * Passed to the request-filter check and to prepareAndRenderControl; a subclass can override
     * it.
     */
    protected String getSourceType() {
        return "table";
    }

    /**
     * Represents a Form + Storage pair, for which we need to create a union output
     */
    public static final class FormDataSource {

        /**
         * Sort, limit and filter are kept as raw strings and interpreted later by sort, limit and
         * applyFilter.
         */
        private final String sortBy;
        private final String limit;
        private final String filter;
        private final String formName;
        private final String pageTitle;
        private final boolean enableSearch;
        private final boolean useCache;

        /**
         * Package-private, so instances are created only by create and discoverForms.
         */
        FormDataSource(String formName, String pageTitle, boolean enableSearch, String sortBy, String limit, String filter, boolean useCache) {
            this.formName = formName;
            this.pageTitle = pageTitle;
            this.enableSearch = enableSearch;
            this.sortBy = sortBy;
            this.limit = limit;
            this.filter = filter;
            this.useCache = useCache;
        }

        public String getLimit() {
            return limit;
        }

        public String getSortBy() {
            return sortBy;
        }

        /**
         * @return the identifier of the ConfiForm used to define the fields
         * of the summary table
         */
        public String getFormName() {
            return formName;
        }

        public String getPageTitle() {
            return pageTitle;
        }

        public boolean isEnableSearch() {
            return enableSearch;
        }

        public boolean isUseCache() {
            return useCache;
        }

        /**
         * Creates a collection of FormDataSource based on information extracted from
         * a collection of ConfiForm Table View macro instances
         *
         * @param tableViews A collection of MacroDefinition objects representing ConfiForm Table View macro instances
         * @return The collection of FormDataSource extracted from the input
         */
        public static Collection<? extends FormDataSource> create(List<MacroDefinition> tableViews) {
            ArrayList<FormDataSource> formDataSources = new ArrayList<>();
            for (MacroDefinition tableViewDef : tableViews) {
                // Each nested table view contributes its form, page title, sort, limit and filter
                // parameters unchanged.
                String formName = MacroUtils.getParameter(tableViewDef, "formName");
                String pageTitle = MacroUtils.getParameter(tableViewDef, "pageTitle");
                String sortBy = MacroUtils.getParameter(tableViewDef, "sort");
                String limit = MacroUtils.getParameter(tableViewDef, "limit");
                String filter = MacroUtils.getParameter(tableViewDef, "filter");
                boolean useCache = Boolean.parseBoolean(MacroUtils.getParameter(tableViewDef, "useCache"));
                // Search is enabled only when the parameter is present and parses as true.
                boolean enableSearch = MacroUtils.getParameter(tableViewDef, "enableSearch") != null && Boolean.parseBoolean(MacroUtils.getParameter(tableViewDef, "enableSearch"));
                formDataSources.add(new FormDataSource(formName, pageTitle, enableSearch, sortBy, limit, filter, useCache));
            }
            return formDataSources;
        }

        public String getFilter() {
            return filter;
        }
    }
}

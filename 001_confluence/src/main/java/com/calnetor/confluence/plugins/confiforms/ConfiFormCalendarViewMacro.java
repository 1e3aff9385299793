/*
 * Renders a Confluence macro that shows the stored entries of one ConfiForms form as calendar
 * events, extending the list-view macro and reusing its access checks, filtering, sorting, paging
 * and entry-rendering helpers. executeToStream checks rights and that the form macro exists on the
 * page, then loads, filters, sorts, de-duplicates and limits the entries. It hands them to
 * groupCalendarEntries, which uses getInterval and getTitle to turn each entry into a DayMonthYear
 * key plus a CalendarEntryEvent. Everything is collected in one Velocity context map and rendered
 * with the calendar template. MacroExecutionExceptions raised after the page is resolved are
 * rendered as an error view instead of being thrown.
 */
package com.calnetor.confluence.plugins.confiforms;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.ConversionContextOutputType;
import com.atlassian.confluence.content.render.xhtml.Streamable;
import com.atlassian.confluence.content.render.xhtml.Streamables;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.Format;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.RequiresFormat;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.renderer.UserMacroConfig;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.calnetor.confluence.plugins.confiforms.action.BaseAction;
import com.calnetor.confluence.plugins.confiforms.model.ConfiFormField;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.types.ConfiFormFieldRules;
import com.calnetor.confluence.plugins.confiforms.model.types.ConvertableToNumeric;
import com.calnetor.confluence.plugins.confiforms.model.types.DateRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.DateTimeIntervalRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.DateTimeRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.FormulaRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.TimestampTextRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.FieldProperty;
import com.calnetor.confluence.plugins.confiforms.service.JiraConnectionManager;
import com.calnetor.confluence.plugins.confiforms.service.ResultCacheableStorageManager;
import com.calnetor.confluence.plugins.confiforms.service.ValueFinder;
import com.calnetor.confluence.plugins.confiforms.service.storage.FormStorage;
import com.calnetor.confluence.plugins.confiforms.util.CalendarEntryEvent;
import com.calnetor.confluence.plugins.confiforms.util.ConfiFormDimensions;
import com.calnetor.confluence.plugins.confiforms.util.ConfiFormFieldValuesFormatter;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.DateTimeInterval;
import com.calnetor.confluence.plugins.confiforms.util.DayMonthYear;
import com.calnetor.confluence.plugins.confiforms.util.FilterMatcher;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.PerformanceTrackingVelocityRenderer;
import com.calnetor.confluence.plugins.confiforms.util.RandomIdGenerator;
import com.calnetor.confluence.plugins.confiforms.util.TimingResultHolder;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.util.StopWatch;

public class ConfiFormCalendarViewMacro extends ConfiFormListViewMacro {

    /**
     * Macro key; it feeds the body hash and is shown by the no-form template when the form macro
     * is missing.
     */
    public static final String MACRO_NAME = "confiform-calendar";

    /**
     * Classpath location of the Velocity template, built by turning the package dots into slashes,
     * giving com/calnetor/confluence/plugins/confiforms/templates/confiform-view-calendar.vm.
     */
    public static final String TEMPLATE_NAME_CALENDAR = ConfiFormCalendarViewMacro.class.getPackage().getName().replaceAll("\\.", "/") + "/templates/confiform-view-calendar.vm";
    /**
     * Interval getInterval falls back to for any grouping definition that is not a
     * DateTimeRegEntryDef.
     */
    public static final int CALENDAR_ENTRY_DEFAULT_INTERVAL = 30;

    /**
     * Maps the accepted dayOfWeekStart parameter values to day indexes, Sun as 0 through Sat as 6;
     * any other spelling, such as "Monday", is not a key and is ignored.
     */
    private static final Map<String, Integer> dayOfWeekMappings = new LinkedHashMap<String, Integer>();

    static {
        dayOfWeekMappings.put("Sun", 0);
        dayOfWeekMappings.put("Mon", 1);
        dayOfWeekMappings.put("Tue", 2);
        dayOfWeekMappings.put("Wed", 3);
        dayOfWeekMappings.put("Thu", 4);
        dayOfWeekMappings.put("Fri", 5);
        dayOfWeekMappings.put("Sat", 6);
    }

    @Override
    @RequiresFormat(Format.Storage)
    public Streamable executeToStream(final Map<String, String> params, final Streamable macroBody, ConversionContext conversionContext) throws MacroExecutionException {
        // Taken before any work so the finally block logs the full time, including early returns
        // and error renders.
        final long started = System.currentTimeMillis();

        ConfiLogger.log("Started processing confiform-calendar" +
                (ConfiLogger.isTraceEnabled()? " " + ConfiLogger.logContextDetails(conversionContext) : ""));


        try {
            // Single map that every later step writes into and that is handed whole to the
            // template or the error renderer.
            final Map<String, Object> context = GeneralUtils.createDefaultVelocityContext();

            context.put("_renderingStart", started);

            final String body = Streamables.writeToString(macroBody);

            // The form page is resolved with the caller's context; exceptions up to the inner try
            // below are not turned into an error view and propagate to the caller.
            ConfiFormsPage confiFormsPage = getConfiFormsPage(params, conversionContext);

            // From here on the method, and the log line in the finally block, use the cloned
            // context because the variable is reassigned.
            conversionContext = cloneConversionContext(conversionContext);

            // Labels are mapped to calendar view codes; an absent or unknown value yields "month".
            final String viewMode = getCalendarViewMode(params.get("viewMode"));
            context.put("viewMode", viewMode);

            final String defaultDate = params.get("defaultDate");
            context.put("defaultDate", defaultDate);
            context.put("defaultDateSet", StringUtils.isNotBlank(defaultDate));

            context.put("panelTitle", params.get("panelTitle"));

            // True when the output target is PDF or Word export.
            context.put("outputTypeIsExport", (ConversionContextOutputType.PDF.value().equals(conversionContext.getOutputType()) ||
                    ConversionContextOutputType.WORD.value().equals(conversionContext.getOutputType())));

            UserServiceContext userServiceContext = createUserServiceContext(confiFormsPage);

            try {
                // The license check is skipped only when the page context reports the "preview"
                // output type.
                boolean previewMode = "preview".equals(conversionContext.getPageContext().getOutputType());
                context.put("previewMode", previewMode);

                if (!previewMode) {
                    checkLicense();
                }

                GeneralUtils.verifyVersion();

                String formName = params.get("formName");
                // Removes every "_log" occurrence, so "orders_log" becomes "orders" for the rights
                // checks, field definitions and page macro lookups; the storage load further down
                // still uses the unstripped parameter.
                formName = StringUtils.replace(formName, "_log", "");
                boolean hasAdminRights = isWithSuperRights(confiFormsPage, formName, userServiceContext);
                boolean hasViewRights = isWithViewRights(confiFormsPage, formName, userServiceContext);

                // Rights are checked before the required-name check, so a user without view rights
                // sees the no-access view even when formName is missing.
                if (!hasViewRights) {
                    context.put("formsPage", confiFormsPage);
                    return PerformanceTrackingVelocityRenderer.renderTemplate(NOACCESS_TEMPLATE, context);
                }

                // Default threshold; a parameter overrides it only when non-blank and containing a
                // colon, so "07:30" is taken and "7" is ignored.
                context.put("nextDayThreshold", "09:00:00");
                String nextDayThreshold = params.get("nextDayThreshold");
                if (StringUtils.isNotBlank(nextDayThreshold) && nextDayThreshold.contains(":")) {
                    context.put("nextDayThreshold", nextDayThreshold);
                }

                context.put("admin", hasAdminRights);
                context.put("viewer", true);
                context.put("showWeekNumbers", Boolean.parseBoolean(params.get("showWeekNumbers")));
                context.put("supportViewOnClick", !Boolean.parseBoolean(params.get("disableViewOnClick")));
                context.put("deleteEnabled", Boolean.parseBoolean(params.get("viewAndDeleteOnClick")));

                String viewAndDeleteOnClickLabel = params.get("viewAndDeleteOnClickLabel");
                // A blank label falls back to "Delete".
                if (StringUtils.isBlank(viewAndDeleteOnClickLabel))
                    viewAndDeleteOnClickLabel = "Delete";

                context.put("deleteButtonLabel", viewAndDeleteOnClickLabel);

                // Thrown inside the try, so a missing form name is shown through renderError
                // rather than failing the page.
                if (formName == null || formName.trim().isEmpty()) {
                    throw new MacroExecutionException("ConfiForms Form name is a required parameter");
                }

                context.put("registrationFormName", formName);

                // The same hash is exposed under two context keys.
                final String hash = MacroUtils.hash(formName);
                context.put("formNameHash", hash);
                context.put("hash", hash);

                context.put("cssStyle", onlyCSSStyles(params.get("css")));
                context.put("cssClass", extractCSSClasses(params.get("css")));

                context.put("actionPageId", getActionPageId(conversionContext));

                try {
                    final Map<String, UserMacroConfig> userMacroLibraryMacros = userServiceContext.getUserMacroLibraryMacros();
                    // Hash over the form name, parameters and body, computed with the user macro
                    // library so that nested user macros are expanded consistently.
                    final String bodyHash = MacroUtils.createMacroBodyHash(formName, params, MACRO_NAME, body, xhtmlUtils, conversionContext, userMacroLibraryMacros, userServiceContext);
                    context.put("bodyHash", bodyHash);

                    context.put("filterHash", createFilterHash(params));

                    setMacroIdToContext(conversionContext, context);

                    // Looks for confiform macros on the form page's storage body, not on the
                    // current page body.
                    List<MacroDefinition> macroDefinitions = MacroUtils.findMacroDefinitions("confiform", confiFormsPage.getBody(), xhtmlUtils, conversionContext, userMacroLibraryMacros, userServiceContext);

                    // With no confiform macro for this form on the page, the no-form view is
                    // rendered with details about what was found.
                    if (MacroUtils.countConfiFormMacros(macroDefinitions, formName) == 0) {
                        context.put("macroName", MACRO_NAME);
                        context.put("formName", formName);
                        context.put("details", getDetails(macroDefinitions, confiFormsPage));

                        return PerformanceTrackingVelocityRenderer.renderTemplate(NOFORM_TEMPLATE, context);
                    }

                    context.put("closeButtonLabel", getConfiFormParam(macroDefinitions, formName, "closeButtonLabel"));
                    context.put("saveButtonLabel", getConfiFormParam(macroDefinitions, formName, "saveButtonLabel"));
                    context.put("printButtonLabel", getConfiFormParam(macroDefinitions, formName, "printButtonLabel"));

                    context.put("registrationFormTitleHtml", getConfiFormParam(macroDefinitions, formName, "registrationFormTitle", true));

                    // Plain-text variant of the title, used for the heading id and escaped
                    // attributes; the last flag differs from the call at 199, giving the second
                    // escaped form.
                    String registrationFormTitle = getConfiFormParam(macroDefinitions, formName,
                            "registrationFormTitle", true, true, false);
                    if (StringUtils.isNotBlank(registrationFormTitle)) {
                        context.put("registrationFormTitleForId", MacroUtils.generateHeaderId(conversionContext, registrationFormTitle));
                        context.put("registrationFormTitleEscapedHtml", registrationFormTitle);

                        context.put("registrationFormTitleEscaped2Html", getConfiFormParam(macroDefinitions, formName, "registrationFormTitle", true, true, true));
                    }

                    // Form-level switches are read from the confiform macro's own parameters; a
                    // missing parameter parses as false, so disableAutocomplete is true unless
                    // autocomplete is set to true.
                    Boolean readonlyAfterRegistration = Boolean.parseBoolean(MacroUtils.getConfiFormParameter(macroDefinitions, formName, "readonlyAfterRegistration"));
                    context.put("readonlyAfterRegistration", readonlyAfterRegistration);

                    final Boolean printEnabled = Boolean.parseBoolean(MacroUtils.getConfiFormParameter(macroDefinitions, formName, "printEnabled"));
                    context.put("printEnabled", printEnabled);
                    context.put("printEditable", Boolean.parseBoolean(MacroUtils.getConfiFormParameter(macroDefinitions, formName, "printEditable")));
                    context.put("disableAutocomplete", !Boolean.parseBoolean(MacroUtils.getConfiFormParameter(macroDefinitions, formName, "autocomplete")));

                    // Loads all entries of the storage page, optionally from cache when useCache
                    // is "true"; the stop watch exposes load timing to the template.
                    FormStorage formStorage = new ResultCacheableStorageManager(userServiceContext).findAll(confiFormsPage.getOriginalCEO(), params.get("formName"), Boolean.parseBoolean(params.get("useCache")));
                    List<RegEntry> entries = formStorage.getEntries();

                    context.put("loadTiming", formStorage.getStopWatch());

                    context.put("entriesHtml", "");

                    // Non-admins of a form configured with showOnlyOwnRecords only see entries
                    // belonging to their username; admins always see all.
                    if (!hasAdminRights && Boolean.parseBoolean(MacroUtils.getConfiFormParameter(
                            macroDefinitions, formName, "showOnlyOwnRecords"))) {
                        entries = storageManager.filterByUser(entries, AuthenticatedUserThreadLocal.getUsername());
                    }

                    // Field definitions are taken from the form page body and drive filtering,
                    // sorting, grouping and title lookup below.
                    final List<RegEntryDef> fieldDefs = MacroUtils.findFieldDefs(conversionContext, formName, confiFormsPage.getBody(), userServiceContext, false);
                    context.put("fieldDefs", fieldDefs);
                    context.put("formHasDatePickers", RegEntryDef.hasDatePickers(fieldDefs));

                    // Dimensions are first computed from an empty entry in edit mode; any
                    // confiform-entry-edit macro in the body with set dimensions replaces them,
                    // the last such macro winning.
                    context.put("formDimensions", calculateFormDimensions(ValueFinder.createCopyWithContext(new RegEntry(), userServiceContext), fieldDefs, null, hasAdminRights, BaseAction.FormMode.EDIT, userServiceContext));

                    // Edit macros placed inside this calendar's body decide whether entries can be
                    // edited from the calendar.
                    List<MacroDefinition> editMdfs = MacroUtils.findMacroDefinitions(
                            "confiform-entry-edit", body, xhtmlUtils, conversionContext, userMacroLibraryMacros, userServiceContext);
                    context.put("showEditEntry", true);
                    final String paramsHash = MacroUtils.signature(params);
                    context.put("paramsHash", paramsHash);

                    if (!editMdfs.isEmpty()) {
                        for (MacroDefinition editDef : editMdfs) {
                            final ConfiFormDimensions formDimensions = MacroUtils.findFormDimensions(editDef);
                            if (formDimensions.isSet())
                                context.put("formDimensions", formDimensions);
                        }
                    }

                    // A page-context flag set to "true" turns off edit controls and clears the
                    // edit macro list, which sends control to the else branch below.
                    boolean disableInnerEdits =
                            conversionContext.getPageContext().getParam("_disableInnerEdits") != null &&
                            Boolean.parseBoolean(String.valueOf(conversionContext.getPageContext().getParam("_disableInnerEdits")));
                    if (disableInnerEdits) {
                        context.put("showEditEntry", false);
                        context.put("inlineEdit", false);
                        editMdfs.clear();
                    }

                    // With edit macros present, the message scope includes the parameter
                    // signature; otherwise the scope uses an empty signature and the
                    // audit/edit-mode verification is run on the raw form name.
                    if (!editMdfs.isEmpty()) {
                        context.put("confiFormsMessageScope", BaseAction.createScope(formName, paramsHash));
                        context.put("editControlsJsHtml", MacroUtils.renderEditControlsJsHtml(context, conversionContext));
                    } else {
                        context.put("confiFormsMessageScope", BaseAction.createScope(formName, ""));
                        verifyAuditFormAndEditMode(params.get("formName"), true);
                    }

                    ConfiFormFieldValuesFormatter fsm = new ConfiFormFieldValuesFormatter(
                            formatSettingsManager,
                            localeManager);
                    context.put("fsm", fsm);
                    // Week start comes from the formatter first; a valid dayOfWeekStart parameter
                    // such as "Mon" overrides it with 1.
                    context.put("dayOfWeekStart", fsm.getDayOfWeekStart());
                    String dayOfWeekStartParam = params.get("dayOfWeekStart");
                    if (StringUtils.isNotBlank(dayOfWeekStartParam) && dayOfWeekMappings.containsKey(dayOfWeekStartParam)) {
                        int dayOfWeekStart = dayOfWeekMappings.get(dayOfWeekStartParam);
                        // Always true for values from the mapping table, so any listed
                        // abbreviation is applied.
                        if (dayOfWeekStart >= 0 && dayOfWeekStart < 7) {
                            context.put("dayOfWeekStart", dayOfWeekStart);
                        }
                    }

                    showFieldsAvailableInPreview(confiFormsPage, conversionContext, context, fieldDefs);

                    // The export filter is built with the stripped form name, while the filter
                    // applied to entries just below uses the raw parameter.
                    context.put("exportFilter", getFilter(params.get("filter"), formName, conversionContext, getSourceType(), params.get("filterId")));

                    ContentEntityObject currentPage = getCurrentPage(conversionContext);
                    // Processing order is filter, sort, distinct, then limit; the total is counted
                    // after limit but before paging.
                    TimingResultHolder resultHolder = applyFilter(entries, getFilter(params.get("filter"), params.get("formName"), conversionContext, getSourceType(), params.get("filterId")), fieldDefs, currentPage.getId(), false, userServiceContext);
                    context.put("filterTiming", resultHolder);
                    List<RegEntry> filteredEntries = resultHolder.getResult();

                    StopWatch sortTime = sort(filteredEntries, params.get("sort"), fieldDefs, userServiceContext);
                    context.put("sortTiming", sortTime);

                    distinctBy(filteredEntries, params.get("distinct"), fieldDefs, userServiceContext);

                    limit(filteredEntries, params.get("limit"));

                    context.put("additionalCondition", params.get("filter"));

                    context.put("totalEntries", filteredEntries.size());

                    // Paging works on the already-limited list and may place page data into the
                    // context.
                    handlePager(params, context, filteredEntries, conversionContext);

                    warmupCaches(filteredEntries, fieldDefs);

                    context.put("entries", filteredEntries);

                    context.put("storagePageId", confiFormsPage.getOriginalCEO().getId());
                    String monthYear = params.get("monthYear");
                    Calendar cal = GregorianCalendar.getInstance();
                    cal.setTime(new Date());
                    if (StringUtils.isNotBlank(monthYear)) {
                        try {
                            SimpleDateFormat sdf = new SimpleDateFormat("MM.yyyy");
                            sdf.setLenient(false);
                            Date date = sdf.parse(monthYear);
                            cal.setTime(date);
                        } catch (Exception ex) {
                            // ignore
                        }
                    }

                    final String groupingFieldName = params.get("groupingFieldName");
                    // Drag-and-drop editing is offered only in month view and only when the
                    // grouping field is a plain, not complex, name.
                    boolean editableCalendarView = !ValueFinder.isComplexFieldName(groupingFieldName) && "month".equals(viewMode);
                    context.put("editable", editableCalendarView);
                    if (editableCalendarView) {
                        // Appends a random suffix so several calendars for the same form on one
                        // page get distinct form ids.
                        context.put("randomFormId", formName + new RandomIdGenerator().get());
                        context.put("skipIfParamIsEmpty", true);
                    }
                    context.put("groupingFieldName", groupingFieldName);
                    // Output collections filled by groupCalendarEntries; LinkedHashMap keeps dates
                    // in the order entries first produce them.
                    List<CalendarEntryEvent> calendarEvents = new ArrayList<>();
                    Map<DayMonthYear, List<RegEntry>> entriesByDate = new LinkedHashMap<>();

                    groupCalendarEntries(params, body, conversionContext, userServiceContext, hasAdminRights, filteredEntries, fieldDefs, groupingFieldName, calendarEvents, entriesByDate, Boolean.parseBoolean(params.get("useUserTimezone")));

                    context.put("calendarEvents", calendarEvents);

                    final boolean readonlyViewOnClick = Boolean.parseBoolean(params.get("readonlyViewOnClick"));
                    context.put("readonlyViewOnClick", false);
                    // When readonlyViewOnClick is "true", every event is marked read-only after
                    // grouping, overriding the owner and admin rules applied there.
                    if (readonlyViewOnClick) {
                        for (CalendarEntryEvent event : calendarEvents) {
                            event.setReadonly(true);
                        }
                    }

                    // Placement "Right" puts the calendar on the right; "Dialog" and "Calendar
                    // only" both hide the side layout.
                    context.put("calendarOnRight", params.get("placement") != null && "Right".equals(params.get("placement")));

                    context.put("calendarOnly", "Calendar only".equals(params.get("placement")));

                    context.put("useDialogOnClick", false);

                    if ("Dialog".equals(params.get("placement")) || "Calendar only".equals(params.get("placement"))) {
                        context.put("calendarOnly", true);

                        // Adding via a dialog on click is enabled only for dialog-style placements
                        // and only when enableInlineAdd is "true".
                        if (Boolean.parseBoolean(params.get("enableInlineAdd"))) {
                            context.put("useDialogOnClick", true);
                        }

                        // For dialog-style placements the registration control layout is used only
                        // when the body holds no form fields of its own; other placements always
                        // use it.
                        context.put("useRegControlLayout", !MacroUtils.hasConfiFormFields(conversionContext, body, xhtmlUtils, userMacroLibraryMacros, userServiceContext));
                    } else {
                        context.put("useRegControlLayout", true);
                    }

                    // Today as two-digit day, two-digit month and four-digit year with no
                    // separators, matching the template's date keys.
                    context.put("today", new SimpleDateFormat("ddMMyyyy").format(new Date()));
                    if (StringUtils.isNotBlank(params.get("customSlotFormat"))) {
                        // The slot format is passed through the XSS sanitizer before reaching the
                        // template.
                        context.put("customSlotFormat", GeneralUtils.xssSafe(params.get("customSlotFormat")));
                    }

                    context.put("grouped", entriesByDate);

                    List<ConfiFormFieldRules> fieldRules = MacroUtils.findFieldRules(conversionContext, formName, confiFormsPage.getBody(), xhtmlUtils, true, fieldDefs, false, userMacroLibraryMacros, userServiceContext);
                    context.put("fieldRules", fieldRules);
                    context.put("fieldRulesToInitForm", MacroUtils.retainOnlyFormInitRules(fieldRules));
                    // False when there are no rules; otherwise true if the first rule set or a
                    // second lookup with the fifth flag false contains show/hide or filter rules.
                    context.put("hasShowHideRules", !fieldRules.isEmpty() && (MacroUtils.hasShowHideAndFilterRules(fieldRules) ||
                            MacroUtils.hasShowHideAndFilterRules(MacroUtils.findFieldRules(conversionContext, formName, confiFormsPage.getBody(), xhtmlUtils, false, fieldDefs, false, userMacroLibraryMacros, userServiceContext))));
                    context.put("userServiceContext", userServiceContext);
                    context.put("formNameSig", MacroUtils.signature(formName + "_" + confiFormsPage.getOriginalCEO().getId()));

                    // Edit controls are rendered unless inner edits were disabled; this replaces
                    // any editControlsJsHtml set earlier, now that the full context is populated.
                    if (context.get("showEditEntry") != null && Boolean.parseBoolean(context.get("showEditEntry").toString())) {
                        context.put("editControlsHtml", MacroUtils.renderEditControlsHtml(context));
                        context.put("editControlsJsHtml", MacroUtils.renderEditControlsJsHtml(context, conversionContext));
                    }

                    handleExportLinks(params, context, confiFormsPage, formName, hasAdminRights, macroDefinitions);

                    // Style macros apply when their fieldName equals the grouping field or is
                    // blank; for each event its entry is found by id and tested against the
                    // condition, so a later matching style overwrites an earlier one.
                    List<MacroDefinition> cssStyles = MacroUtils.findMacroDefinitions("confiform-field-css", body, xhtmlUtils, conversionContext, userMacroLibraryMacros, userServiceContext);
                    for (MacroDefinition cssStyleDef : cssStyles) {
                        if ((groupingFieldName != null && groupingFieldName.equals(MacroUtils.getParameter(cssStyleDef, "fieldName"))) ||
                                (StringUtils.isBlank(MacroUtils.getParameter(cssStyleDef, "fieldName")))
                        ) {
                            for (CalendarEntryEvent event : calendarEvents) {
                                RegEntry regEntry = findEntry(filteredEntries, event.getId());
                                String condition = MacroUtils.getParameter(cssStyleDef, "condition");
                                final boolean matches = new FilterMatcher(fieldDefs, userServiceContext).matches(regEntry, condition);
                                if (matches) {
                                    event.setCss(MacroUtils.getParameter(cssStyleDef, "css"));
                                }
                            }
                        }
                    }

                } catch (Exception e) {
                    // When the Jira storage needs user credentials, its authorization URI is put
                    // into the context before rethrowing, so the error view rendered from this
                    // context can show it.
                    if (e instanceof JiraConnectionManager.JiraStorageException) {
                        if (((JiraConnectionManager.JiraStorageException) e).isCredentialsRequired()) {
                            context.put("oAuthJIRAUrl", ((JiraConnectionManager.JiraStorageException) e).getAuthURI());
                        }
                    }
                    // All failures in this block are wrapped and end in renderError below.
                    throw new MacroExecutionException(e.getMessage(), e);
                }
            } catch (MacroExecutionException e) {
                // Reached for the required-name failure, license and version failures raised in
                // this try, and wrapped exceptions, rendering an error view instead of throwing.
                return renderError(context, e, userServiceContext);
            }

            // Only the successful path reaches the final template render.
            context.put("sourceType", getSourceType());
            handleViewer(context);
            context.put("freeEvaluationLicense", isEvaluationLicense());

            return PerformanceTrackingVelocityRenderer.renderTemplate(TEMPLATE_NAME_CALENDAR, context, Boolean.parseBoolean(params.get("debugMode")));
        } finally {
            // Runs on every exit, including the no-access, no-form and error returns.
            ConfiLogger.log("ConfiForms CalendarView rendered in " + (System.currentTimeMillis() - started) + " ms " + ConfiLogger.logContextDetails(conversionContext));
        }
    }

    /**
     * Static so other callers can reuse it; fills calendarEvents and entriesByDate, which the
     * caller must pass in empty and mutable. Only entries whose grouping value yields a date key
     * are added; others are silently skipped.
     */
    public static void groupCalendarEntries(Map<String, String> params, String body, ConversionContext conversionContext, UserServiceContext userServiceContext, boolean hasAdminRights, List<RegEntry> filteredEntries, List<RegEntryDef> fieldDefs, String groupingFieldName, List<CalendarEntryEvent> calendarEvents, Map<DayMonthYear, List<RegEntry>> entriesByDate, boolean inUserTz) throws XhtmlException {
        for (RegEntry entry : filteredEntries) {
            // System-reserved names such as creation timestamps have no form definition, so a
            // timestamp definition is made for them; other names are looked up in fieldDefs.
            RegEntryDef def = RegEntry.isSystemReserved(groupingFieldName, true) ?
                    new TimestampTextRegEntryDef(groupingFieldName, "", "", "", false, "", "", "", false, null) :
                    RegEntryDef.findDefinition(fieldDefs, groupingFieldName);

            // Skips the entry when the grouping name is a plain name and its definition cannot
            // convert to a numeric value; complex names always continue.
            if (!(def instanceof ConvertableToNumeric && !ValueFinder.isComplexFieldName(groupingFieldName)) && !ValueFinder.isComplexFieldName(groupingFieldName))
                continue;

            // Interval for the event, from getInterval; the complex-name branch below replaces it
            // with the parsed interval's own value.
            int interval = getInterval(def, entry.getFieldValue(def.getName()));
            DayMonthYear key = null;
            // Plain numeric-convertible fields; complex names fall to the else branch, which works
            // from the formatted lookup value.
            if ((def instanceof ConvertableToNumeric && !FieldProperty.create(groupingFieldName).isComplex())) {

                // Formula and interval fields are first tried as a text interval in the user's
                // locale, taking its start as the date and all-day when it has no time; otherwise
                // the raw value is converted to epoch milliseconds.
                if (def instanceof FormulaRegEntryDef || def instanceof DateTimeIntervalRegEntryDef) {
                    String ts = ValueFinder.lookupFieldValue(entry, groupingFieldName, def, fieldDefs, userServiceContext, true, true);
                    ConfiFormFieldValuesFormatter confiFormFieldValuesFormatter = new ConfiFormFieldValuesFormatter(userServiceContext.getFormatSettingsManager(), userServiceContext.getLocaleManager());
                    if (DateTimeInterval.isConvertable(ts, confiFormFieldValuesFormatter.getUserLocale())) {
                        final DateTimeInterval dateTimeInterval = DateTimeInterval.create(ts, null, confiFormFieldValuesFormatter.getUserLocale());
                        // With useUserTimezone "true", both the parsed interval and the key use
                        // the user's time zone; otherwise the key gets a null zone.
                        if (inUserTz) {
                            dateTimeInterval.setTimezoneCode(userServiceContext.getUserTimeZoneId());
                        }
                        long l = dateTimeInterval.getStartDate();
                        key = new DayMonthYear(new Date(l), inUserTz ? userServiceContext.getUserTimeZone() : null, interval, !dateTimeInterval.isWithTime());
                    } else {
                        long l = ((ConvertableToNumeric) def).toNumeric(entry.getFieldValue(groupingFieldName), false).longValue();
                        key = new DayMonthYear(new Date(l), inUserTz ? userServiceContext.getUserTimeZone() : null, interval, !GeneralUtils.hasTime(l));
                    }
                } else if (def instanceof DateRegEntryDef) {
                    long l = ((ConvertableToNumeric) def).toNumeric(entry.getFieldValue(groupingFieldName), false).longValue();
                    // All-day only when the definition's class is exactly DateRegEntryDef, not a
                    // subclass of it.
                    key = new DayMonthYear(new Date(l), inUserTz ? userServiceContext.getUserTimeZone() : null, interval, def.getClass().equals(DateRegEntryDef.class));
                } else {
                    long l = ((ConvertableToNumeric) def).toNumeric(entry.getFieldValue(groupingFieldName), false).longValue();
                    // Other numeric fields are all-day when the millisecond value carries no time
                    // part.
                    key = new DayMonthYear(new Date(l), inUserTz ? userServiceContext.getUserTimeZone() : null, interval, !GeneralUtils.hasTime(l));
                }
            } else {
                // For complex names the formatted value is read; if it is neither an interval nor
                // a number string, key stays null and the entry is left out.
                String ts = ValueFinder.lookupFieldValue(entry, groupingFieldName, def, fieldDefs, userServiceContext, true, true);
                ConfiFormFieldValuesFormatter confiFormFieldValuesFormatter = new ConfiFormFieldValuesFormatter(userServiceContext.getFormatSettingsManager(), userServiceContext.getLocaleManager());
                if (DateTimeInterval.isConvertable(ts, confiFormFieldValuesFormatter.getUserLocale())) {
                    final DateTimeInterval dateTimeInterval = DateTimeInterval.create(ts, null, confiFormFieldValuesFormatter.getUserLocale());
                    if (inUserTz) {
                        dateTimeInterval.setTimezoneCode(userServiceContext.getUserTimeZoneId());
                    }
                    long l = dateTimeInterval.getStartDate();
                    key = new DayMonthYear(new Date(l), inUserTz ? userServiceContext.getUserTimeZone() : null, dateTimeInterval.getInterval(), !dateTimeInterval.isWithTime());
                } else {
                    if ((StringUtils.isNotBlank(ts)) && GeneralUtils.isNumber(ts)) {
                        // A numeric string is treated as epoch milliseconds.
                        long l = Long.parseLong(ts);
                        key = new DayMonthYear(new Date(l), inUserTz ? userServiceContext.getUserTimeZone() : null, interval, !GeneralUtils.hasTime(l));
                    }
                }
            }

            if (key != null) {
                boolean allDayEvent = key.isAllday();

                if (def instanceof DateTimeIntervalRegEntryDef) {
                    // Interval fields override the key's flag: all-day exactly when their internal
                    // interval value is 0.
                    allDayEvent = ((DateTimeIntervalRegEntryDef) def).getInternalIntervalValue() == 0;
                    DateTimeInterval dti = ((DateTimeIntervalRegEntryDef) def).createInterval(entry.getFieldValue(groupingFieldName));
                    List<DayMonthYear> dates = dti.getDatesArray();

                    // If the interval expands to no dates, the entry is still listed once under
                    // its start key.
                    if (dates.isEmpty()) {
                        dates.add(key);
                    }

                    // Multi-day intervals put the same entry under every covered date in
                    // entriesByDate but produce only one event.
                    for (DayMonthYear dmy : dates) {
                        groupEntryItem(entriesByDate, dmy, entry);
                    }
                } else {
                    groupEntryItem(entriesByDate, key, entry);
                }

                // Events are read-only for non-admins unless the entry is owned by the current
                // user and was not created anonymously.
                boolean readOnly = !hasAdminRights;
                if (readOnly && !entry.isByAnonymous() && entry.isOwnedBy(AuthenticatedUserThreadLocal.getUsername())) {
                    readOnly = false;
                }

                // The title has single quotes and apostrophes removed, then line breaks, then XML
                // entities unescaped, before becoming the event label.
                calendarEvents.add(new CalendarEntryEvent(entry.getId(), readOnly,
                        StringEscapeUtils.unescapeXml(
                                GeneralUtils.removeCRLFs(
                                        GeneralUtils.removeSingleQuoteAndApos(
                                                getTitle(entry, params, fieldDefs, conversionContext, body, groupingFieldName, userServiceContext))
                                )
                        ), key, allDayEvent));
            }
        }
        // Events are sorted ascending by their date; List.sort is stable, so entries on the same
        // date keep the filtered order.
        calendarEvents.sort(Comparator.comparing(o -> o.getDate().getDate()));
    }

    /**
     * Appends the entry to the list for its key, relying on DayMonthYear equality; a new key
     * starts a one-element mutable ArrayList so later adds work.
     */
    private static void groupEntryItem(Map<DayMonthYear, List<RegEntry>> entriesByDate, DayMonthYear key, RegEntry regEntry) {
        if (!entriesByDate.containsKey(key)) {
            entriesByDate.put(key, new ArrayList<RegEntry>(Collections.nCopies(1, regEntry)));
        } else {
            List<RegEntry> renderedEntries = entriesByDate.get(key);
            renderedEntries.add(regEntry);
        }
    }

    /**
     * Renders one entry with this macro's source type "calendar", for callers that need a single
     * calendar entry rendered.
     */
    public String renderCalendarEntry(UserServiceContext userServiceContext, Map<String, String> params, String body, ConversionContext conversionContext, Map<String, Object> context, ConfiFormsPage confiFormsPage, String formName, boolean hasAdminRights, String hash, String bodyHash, Boolean readonlyAfterRegistration, List<RegEntryDef> fieldDefs, RegEntry entry) throws Exception {
        return renderEntry(userServiceContext, params, body, conversionContext, context, confiFormsPage, formName, hasAdminRights, hash, bodyHash, readonlyAfterRegistration, fieldDefs, entry, getSourceType());
    }

    /**
     * Linear search returning the first entry whose id equals the given id, or null when none
     * matches; the style loop calls it once per event.
     */
    private RegEntry findEntry(List<RegEntry> entries, String id) {
        for (RegEntry entry : entries) {
            if (entry.getId().equals(id))
                return entry;
        }

        return null;
    }

    /**
     * Interval fields with internal value 0 get 24 * 60 = 1440 added to the field's interval, so a
     * returned 60 becomes 1500; other date-time fields use their own interval, and everything else
     * 30.
     */
    private static int getInterval(RegEntryDef def, String fieldValue) {
        if (def instanceof DateTimeIntervalRegEntryDef && ((DateTimeIntervalRegEntryDef) def).getInternalIntervalValue() == 0) {
            return ((DateTimeRegEntryDef) def).getInterval(fieldValue) + 24 * 60;
        }
        return def instanceof DateTimeRegEntryDef ? ((DateTimeRegEntryDef) def).getInterval(fieldValue) : CALENDAR_ENTRY_DEFAULT_INTERVAL;
    }

    /**
     * Title precedence: the eventTitleFieldName field's value, then that parameter expanded as a
     * template, then the grouping field's value, then the grouping parameter expanded, and finally
     * the values of the body's other fields joined with spaces.
     */
    private static String getTitle(RegEntry entry, Map<String, String> params, List<RegEntryDef> defs, ConversionContext conversionContext, String body, String fieldName, UserServiceContext userServiceContext) throws XhtmlException {
        String eventTitleFieldName = params.get("eventTitleFieldName");
        // Field existence is checked on the entry itself, so a name not stored on the entry goes
        // to the template expansion below.
        if (StringUtils.isNotBlank(eventTitleFieldName) && entry.hasField(eventTitleFieldName)) {
            return ValueFinder.lookupFieldValue(entry, eventTitleFieldName, RegEntryDef.findDefinition(defs, eventTitleFieldName), defs, userServiceContext, true, false);
        }
        if (StringUtils.isNotBlank(eventTitleFieldName)) {
            String eventText = ValueFinder.applyContextDataVars(eventTitleFieldName, entry, AuthenticatedUserThreadLocal.get(), defs, false, false, userServiceContext);
            // A blank expansion falls through to the grouping-field rules instead of giving an
            // empty title.
            if (StringUtils.isNotBlank(eventText)) {
                return eventText;
            }
        }

        String groupingFieldName = params.get("groupingFieldName");
        // Accepts either the exact name or the root of a complex name, looking the definition up
        // by the root.
        if (StringUtils.isNotBlank(groupingFieldName) && (entry.hasField(groupingFieldName) || entry.hasField(FieldProperty.create(groupingFieldName).getRootName()))) {
            return ValueFinder.lookupFieldValue(entry, groupingFieldName, RegEntryDef.findDefinition(defs, FieldProperty.create(groupingFieldName).getRootName()), defs, userServiceContext, true, false);
        }
        if (StringUtils.isNotBlank(groupingFieldName)) {
            String eventText = ValueFinder.applyContextDataVars(groupingFieldName, entry, AuthenticatedUserThreadLocal.get(), defs, false, false, userServiceContext);
            if (StringUtils.isNotBlank(eventText)) {
                return eventText;
            }
        }

        final StringBuilder sb = new StringBuilder();
        List<ConfiFormField> fields = MacroUtils.findFields(conversionContext, body, userServiceContext);
        for (ConfiFormField field : fields) {
            // Fields defined in this macro's body are listed in order, skipping the grouping field
            // itself; each value is followed by a space, and the trailing one is trimmed before
            // text extraction.
            if (!field.getName().equals(fieldName)) {
                sb.append(ValueFinder.findFieldValue(entry, defs, entry, field.getName(), RegEntryDef.findDefinition(defs, field.getName()), userServiceContext, true, false)).append(" ");
            }
        }

        return GeneralUtils.extractText(sb.toString().trim());
    }

    /**
     * "Day view" maps to "agendaDay", "Week view" to "agendaWeek", and any other value, including
     * null, to "month".
     */
    private String getCalendarViewMode(String viewMode) {
        if ("Day view".equals(viewMode))
            return "agendaDay";

        if ("Week view".equals(viewMode))
            return "agendaWeek";

        return "month";
    }

    @Override
    public Macro.BodyType getBodyType() {
        // Body is rich text so the nested edit, CSS and field macros it may contain are kept.
        return Macro.BodyType.RICH_TEXT;
    }

    @Override
    public Macro.OutputType getOutputType() {
        // Rendered as a block element.
        return Macro.OutputType.BLOCK;
    }

    @Override
    protected String getSourceType() {
        // Source type passed to filtering and entry rendering and exposed to the template as
        // "sourceType".
        return "calendar";
    }
}

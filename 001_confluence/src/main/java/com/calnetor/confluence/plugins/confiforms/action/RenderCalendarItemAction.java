/*
 * Renders, as an HTML fragment, the calendar entries of one form that fall on a single requested
 * day. execute reads the request parameters, resolves the storage page and the current page,
 * checks view and admin rights, loads the form's records and narrows them to the caller's own when
 * the form asks for it. It then finds the calendar macro on the current page that matches the
 * supplied hash. It applies that macro's filter, sort, distinct and limit settings and groups the
 * records by day. Each record of the requested day is rendered through a newly wired calendar view
 * macro, and the result is exposed through getReadyHtml.
 */
package com.calnetor.confluence.plugins.confiforms.action;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.renderer.UserMacroConfig;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.calnetor.confluence.plugins.confiforms.AbstractConfiFormMacro;
import com.calnetor.confluence.plugins.confiforms.ConfiFormCalendarViewMacro;
import com.calnetor.confluence.plugins.confiforms.ConfiFormsPage;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.ResultCacheableStorageManager;
import com.calnetor.confluence.plugins.confiforms.service.StorageManager;
import com.calnetor.confluence.plugins.confiforms.service.ValueFinder;
import com.calnetor.confluence.plugins.confiforms.util.AppActionContext;
import com.calnetor.confluence.plugins.confiforms.util.CalendarEntryEvent;
import com.calnetor.confluence.plugins.confiforms.util.DayMonthYear;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.TimingResultHolder;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

/**
 * <p><br />
 * <b>Parameters</b><br />
 * <ul>
 * <li><i>storagePageId</i> - (String) page id of a page on which the confiform is stored</li>
 * <li><i>registrationFormName</i> - (String) registration form name</li>
 * <li><i>formNameHash</i> - (String) hash code of the registration form name</li>
 * <li><i>onDate</i> - (String) day to render the entries for, in ddMMyyyy format</li>
 * <li><i>calendarBodyHash</i> - (String) hash identifying the calendar macro on the page</li>
 * </ul>
 * </p>
 */
@UnrestrictedAccess
public class RenderCalendarItemAction extends BaseAction {

    /**
     * Rendered HTML for the requested day. It stays null when no records remain or no calendar
     * macro matches the hash. When several macros match, the output of the last one is kept.
     */
    private String readyHtml;
    
    public String getReadyHtml() {
        return readyHtml;
    }
    
    @Override
    public String execute() throws Exception {
        
        // Headers are set before the license check, so even the ERROR result gets the HTML content
        // type unless a Content-Type was already present.
        setHeaders();
        
        if (!validLicense()) {
            return ERROR;
        }
        
        String storagePageId = getParameterValue("storagePageId");
        String formName = getParameterValue("registrationFormName");
        String formNameHash = getParameterValue("formNameHash");
        String onDate = getParameterValue("onDate");
        String calendarBodyHash = getParameterValue("calendarBodyHash");
        
        AbstractPage storagePage = getContentPage(storagePageId);
        AbstractPage currentPage = getPage();
        ConfiFormsPage confiFormsPage = ConfiFormsPage.create(storagePage, currentPage, formName);
        UserServiceContext userServiceContext = createUserServiceContext(confiFormsPage);
        
        Map<String, UserMacroConfig> userMacroLibrary = userMacroLibraryManager.getUserMacros();
        DefaultConversionContext conversionContext = new DefaultConversionContext(currentPage.toPageContext());
        // View rights decide whether any records are loaded at all. Admin rights separately exempt
        // the caller from the own-records restriction and are passed on to rendering.
        boolean hasViewRights = AbstractConfiFormMacro.isWithViewRights(confiFormsPage, 
                formName, permissionManager, userMacroLibraryManager, xhtmlUtils, userServiceContext, confiFormsSettingsManager);
        boolean hasAdminRights = isWithSuperRights(storagePage, formName, userServiceContext);
        
        // Without view rights the list stays empty, so the whole calendar lookup below is skipped
        // and readyHtml stays null.
        List<RegEntry> entries = Collections.emptyList();
        if (hasViewRights) {
            entries = 
                new ResultCacheableStorageManager(userServiceContext).findAll(storagePage, formName).getEntries();
        }
        List<MacroDefinition> formDefs = MacroUtils.findMacroDefinitions("confiform", storagePage.getBodyAsString(), 
                xhtmlUtils, conversionContext, userMacroLibrary, userServiceContext);
        // showOnlyOwnRecords is read from the confiform macro on the storage page.
        // Boolean.parseBoolean yields false for a missing or non-"true" value, so records are
        // narrowed to the current username only when the value is "true" (any case) and the caller
        // is not a form admin.
        if (!hasAdminRights && Boolean.parseBoolean(MacroUtils.getConfiFormParameter(
                formDefs, formName, "showOnlyOwnRecords"))
        ) {
            entries = storageManager.filterByUser(entries, AuthenticatedUserThreadLocal.getUsername());
        }
        
        // determine the calendar macro
        if (!entries.isEmpty()) {
            // Calendar macros are searched in the current page body, while form definitions and
            // records come from the storage page.
            List<MacroDefinition> calendarDefinitions = MacroUtils.findMacroDefinitions("confiform-calendar", 
                    currentPage.getBodyAsString(), xhtmlUtils, conversionContext, userMacroLibrary, userServiceContext);
            for (MacroDefinition calendarDefinition : calendarDefinitions) {
                final String bodyHash = MacroUtils.createMacroBodyHash(formName, calendarDefinition.getParameters(), 
                        "confiform-calendar", calendarDefinition.getBodyText(), xhtmlUtils, conversionContext, userMacroLibrary, userServiceContext);
                // A macro matches either through MacroUtils.isSameMacro against the supplied hash
                // or when a body hash, recomputed from the form name, the macro parameters and the
                // body text, equals it.
                if (MacroUtils.isSameMacro(calendarDefinition, calendarBodyHash) || bodyHash.equals(calendarBodyHash)) {

                    List<CalendarEntryEvent> calendarEvents = new ArrayList<CalendarEntryEvent>();
                    // group calendar entries by day of month
                    Map<DayMonthYear, List<RegEntry>> entriesByDate = new LinkedHashMap<DayMonthYear, List<RegEntry>>();
                    Map<String, String> params = calendarDefinition.getParameters();
                    final String groupingFieldName = params.get("groupingFieldName");
                    
                    // Field definitions come from the form page body. They are needed by the
                    // filter, sort and distinct steps and by rendering.
                    final List<RegEntryDef> fieldDefs = MacroUtils.findFieldDefs(conversionContext, formName, 
                            confiFormsPage.getBody(), userServiceContext, false);
                    
                    // The records go through the calendar macro's own settings in a fixed order:
                    // filter first, then sort, distinct and limit, each taken from the macro
                    // parameter of the same name.
                    final TimingResultHolder resultHolder = AbstractConfiFormMacro.applyFilter(entries, 
                            AbstractConfiFormMacro.getFilter(MacroUtils.getParameter(calendarDefinition, 
                            "filter"), formName, conversionContext, null, null), 
                            fieldDefs, currentPage.getId(), false, userServiceContext);
                    entries = resultHolder.getResult();
                    StorageManager.sort(entries, MacroUtils.getParameter(calendarDefinition, 
                            "sort"), fieldDefs, userServiceContext);
                    distinctBy(entries, MacroUtils.getParameter(calendarDefinition, 
                            "distinct"), fieldDefs, userServiceContext);
                    StorageManager.limit(entries, MacroUtils.getParameter(calendarDefinition, 
                            "limit"));

                    // groupCalendarEntries fills both entriesByDate and calendarEvents, but only
                    // entriesByDate is read afterwards. Being a LinkedHashMap, it keeps the days
                    // in the order they were grouped.
                    ConfiFormCalendarViewMacro.groupCalendarEntries(params, calendarDefinition.getBodyText(), 
                            conversionContext, userServiceContext, hasAdminRights, entries, fieldDefs, 
                            groupingFieldName, calendarEvents, entriesByDate, 
                            Boolean.parseBoolean(params.get("useUserTimezone")));
                    
                    // readonlyAfterRegistration is read from the confiform macro on the storage
                    // page. parseBoolean makes it false when the parameter is absent.
                    List<MacroDefinition> macroDefinitions = MacroUtils.findMacroDefinitions("confiform", storagePage.getBodyAsString(), 
                            xhtmlUtils, conversionContext, userMacroLibrary, userServiceContext);
                    Boolean readonlyAfterRegistration = Boolean.parseBoolean(MacroUtils.getConfiFormParameter(
                        macroDefinitions, formName, "readonlyAfterRegistration"));
                    
                    StringBuilder html = new StringBuilder();
                    // onDate must be written as two-digit day, two-digit month and four-digit year
                    // with no separators. Only the group whose DayMonthYear isSame this date is
                    // rendered, and all other days are skipped.
                    Date onDateParsed = (new SimpleDateFormat("ddMMyyyy")).parse(onDate);
                    for (Map.Entry<DayMonthYear, List<RegEntry>> grouped : entriesByDate.entrySet()) {
                        if (grouped.getKey().isSame(onDateParsed)) {
                            for (RegEntry entry : grouped.getValue()) {
                                // A new macro instance is created for each record and wired by
                                // setters with this action's managers before rendering. Each call
                                // also gets a fresh default Velocity context, so no render state
                                // carries over between records.
                                ConfiFormCalendarViewMacro confiFormCalendarViewMacro = new ConfiFormCalendarViewMacro();
                                confiFormCalendarViewMacro.setXhtmlUtils(xhtmlUtils);
                                confiFormCalendarViewMacro.setPageManager(pageManager);
                                confiFormCalendarViewMacro.setStorageManager(storageManager);
                                confiFormCalendarViewMacro.setFormatSettingsManager(formatSettingsManager);
                                confiFormCalendarViewMacro.setJiraConnectionManager(jiraConnectionManager);
                                confiFormCalendarViewMacro.setLocaleManager(getLocaleManagerLocal());
                                confiFormCalendarViewMacro.setTimeZoneManager(timeZoneManager);
                                confiFormCalendarViewMacro.setI18NBeanFactory(i18NBeanFactory);
                                confiFormCalendarViewMacro.setAttachmentManager(attachmentManager);
                                confiFormCalendarViewMacro.setUserMacroLibraryManager(userMacroLibraryManager);
                                Map<String, Object> context = GeneralUtils.createDefaultVelocityContext();
                                // Each record is wrapped by
                                // ValueFinder.createCopyWithExtendedContext before rendering. The
                                // form and calendar hashes from the request are passed on
                                // unchanged, and the HTML of all records is concatenated in group
                                // order.
                                html.append(
                                   confiFormCalendarViewMacro.renderCalendarEntry(userServiceContext, 
                                    params, calendarDefinition.getBodyText(), conversionContext, context, confiFormsPage, 
                                    formName, hasAdminRights, formNameHash, calendarBodyHash, readonlyAfterRegistration, 
                                    fieldDefs, ValueFinder.createCopyWithExtendedContext(entry, userServiceContext)));
                            }
                        }
                    }
                    readyHtml = html.toString();
                }
            }
        }
        
        return SUCCESS;
    }

    /**
     * Sets the UTF-8 HTML content type only when a response is available and no Content-Type was
     * set earlier.
     */
    protected void setHeaders() {
        HttpServletResponse response = AppActionContext.getResponse();
        if (response != null && !response.containsHeader("Content-Type")) {
            response.setHeader("Content-Type", "text/html;charset=UTF-8");
        }
    }

}

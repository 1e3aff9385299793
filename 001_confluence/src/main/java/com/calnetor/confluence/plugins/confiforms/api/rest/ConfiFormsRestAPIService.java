/*
 * Exposes the form plugin's records over JAX-RS REST endpoints. They cover reading by id or by
 * query, field definitions, raw storage, deletes, bulk field updates, create/update/validate,
 * attachment upload, dropdown options, CSV and spreadsheet conversion, and server-side rendering
 * of a query view. Page-scoped calls load the page by id, build a UserServiceContext for that page
 * and form, check super or view rights, and parse the form's field definitions from the page body
 * before touching storage. Calls that write first run checkAndReportLicense, then the
 * read-only-mode check, and only then reach storage. Failures come back as error responses instead
 * of being thrown, and many of them are also logged.
 */
package com.calnetor.confluence.plugins.confiforms.api.rest;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.beehive.ClusterLockService;
import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.core.AttachmentResource;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.core.UploadedResource;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.license.LicenseService;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.FileUploadManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.UserMacroConfig;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.extras.api.confluence.ConfluenceLicense;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.calnetor.confluence.plugins.confiforms.AbstractConfiFormMacro;
import com.calnetor.confluence.plugins.confiforms.ConfiFormsPage;
import com.calnetor.confluence.plugins.confiforms.action.BaseAction;
import com.calnetor.confluence.plugins.confiforms.action.SaveAction;
import com.calnetor.confluence.plugins.confiforms.action.rest.DefinitionAction;
import com.calnetor.confluence.plugins.confiforms.action.rest.SaveOrUpdateAction;
import com.calnetor.confluence.plugins.confiforms.action.rest.UpdateAction;
import com.calnetor.confluence.plugins.confiforms.integrations.experimental.CSV2JSONAction;
import com.calnetor.confluence.plugins.confiforms.integrations.experimental.Excel20072JSONAction;
import com.calnetor.confluence.plugins.confiforms.integrations.experimental.Excel2JSONAction;
import com.calnetor.confluence.plugins.confiforms.model.ConfiFormField;
import com.calnetor.confluence.plugins.confiforms.model.Form2Export;
import com.calnetor.confluence.plugins.confiforms.model.IFTTTEvent;
import com.calnetor.confluence.plugins.confiforms.model.IFTTTRule;
import com.calnetor.confluence.plugins.confiforms.model.JsonFileHolder;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.RegEntryMapper;
import com.calnetor.confluence.plugins.confiforms.model.RuleExecutingCounterThreadLocal;
import com.calnetor.confluence.plugins.confiforms.model.WorkingCopyRegEntry;
import com.calnetor.confluence.plugins.confiforms.model.types.CalculatedRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.ConfiFormFieldRules;
import com.calnetor.confluence.plugins.confiforms.model.types.FileRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.InfoPanelRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.MultiOwnerRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.SmartConfiQueryDef;
import com.calnetor.confluence.plugins.confiforms.service.ConfiContentPropertyManager;
import com.calnetor.confluence.plugins.confiforms.service.ConfiFormsQueryParameters;
import com.calnetor.confluence.plugins.confiforms.service.FieldProperty;
import com.calnetor.confluence.plugins.confiforms.service.FormExecutionContext;
import com.calnetor.confluence.plugins.confiforms.service.JiraConnectionManager;
import com.calnetor.confluence.plugins.confiforms.service.ResultCacheableStorageManager;
import com.calnetor.confluence.plugins.confiforms.service.ServiceAbstractionProxy;
import com.calnetor.confluence.plugins.confiforms.service.StorageManager;
import com.calnetor.confluence.plugins.confiforms.service.UserMacroLibraryManager;
import com.calnetor.confluence.plugins.confiforms.service.ValueFinder;
import com.calnetor.confluence.plugins.confiforms.service.settings.ConfiFormsSettingsManager;
import com.calnetor.confluence.plugins.confiforms.service.storage.FormStorage;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.FilterMatcher;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.LicenseCheckResult;
import com.calnetor.confluence.plugins.confiforms.util.LicenseHelper;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.Option;
import com.calnetor.confluence.plugins.confiforms.util.PerformanceTrackingVelocityRenderer;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;
import com.calnetor.confluence.plugins.confiforms.util.fileupload.HttpRequestHelper;
import com.calnetor.confluence.servlet.ConfiFormsDataExportServlet;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StopWatch;

@Path("")
@Component
@ExportAsService
@UnrestrictedAccess
public class ConfiFormsRestAPIService extends APIServiceHelper {

    /**
     * Created in the injecting constructor rather than injected. Only info() reads it, to reach
     * the Confluence license service, and it may hand back null there.
     */
    private ServiceAbstractionProxy serviceAbstractionProxy;
    private ConfiFormsSettingsManager confiFormsSettingsManager;
    private ConfiContentPropertyManager confiContentPropertyManager;
    private AccessModeService accessModeService;
    private PluginLicenseManager licenseManager;
    /**
     * clusterLockService, transactionTemplate and settingsManager are only passed on to
     * SaveOrUpdateAction in initialize(). fileUploadManager goes there too, and upload() also uses
     * it directly to store the attachment.
     */
    private ClusterLockService clusterLockService;
    private TransactionTemplate transactionTemplate;
    private FileUploadManager fileUploadManager;
    private SettingsManager settingsManager;

    /**
     * Used by the getApp* methods, which look the plugin up by its key to report its name,
     * version, description and install date in info().
     */
    protected PluginAccessor pluginAccessor;

    public ConfiFormsRestAPIService() {
    }

    /**
     * The twelve shared collaborators go to APIServiceHelper, which exposes them to this class as
     * storageManager, pageManager, xhtmlUtils and so on. The rest are kept here for license
     * checks, read-only checks and wiring SaveOrUpdateAction.
     */
    @Inject
    public ConfiFormsRestAPIService(@Autowired StorageManager storageManager,
                                    @ComponentImport PageManager pageManager,
                                    @ComponentImport XhtmlContent xhtmlUtils,
                                    @ComponentImport FormatSettingsManager formatSettingsManager,
                                    @Autowired JiraConnectionManager jiraConnectionManager,
                                    @ComponentImport TimeZoneManager timeZoneManager,
                                    @ComponentImport AttachmentManager attachmentManager,
                                    @Autowired UserMacroLibraryManager userMacroLibraryManager,
                                    @ComponentImport LocaleManager localeManager,
                                    @ComponentImport I18NBeanFactory i18NBeanFactory,
                                    @ComponentImport PermissionManager permissionManager,
                                    @ComponentImport UserAccessor userAccessor,
                                    @Autowired ConfiFormsSettingsManager confiFormsSettingsManager,
                                    @ComponentImport AccessModeService accessModeService,
                                    @Autowired ConfiContentPropertyManager confiContentPropertyManager,
                                    @ComponentImport PluginLicenseManager licenseManager,
                                    @ComponentImport ClusterLockService clusterLockService,
                                    @ComponentImport FileUploadManager fileUploadManager,
                                    @ComponentImport TransactionTemplate transactionTemplate,
                                    @ComponentImport SettingsManager settingsManager,
                                    @ComponentImport PluginAccessor pluginAccessor) {
        super(storageManager, pageManager, xhtmlUtils, formatSettingsManager, jiraConnectionManager, timeZoneManager, attachmentManager, userMacroLibraryManager, localeManager, i18NBeanFactory, permissionManager, userAccessor);
        this.confiFormsSettingsManager = confiFormsSettingsManager;
        this.confiContentPropertyManager = confiContentPropertyManager;
        this.licenseManager = licenseManager;
        this.clusterLockService = clusterLockService;
        this.fileUploadManager = fileUploadManager;
        this.transactionTemplate = transactionTemplate;
        this.settingsManager = settingsManager;
        this.pluginAccessor = pluginAccessor;
        this.accessModeService = accessModeService;
        this.serviceAbstractionProxy = new ServiceAbstractionProxy();
    }

    /**
     * Returns one record as JSON through the same export path the servlet uses, with the id turned
     * into a ConfiQuery so only that entry is exported.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/get/{pageId}/{formName}/{id}")
    public Response getById(@PathParam("pageId") long pageId,
                            @PathParam("formName") String formName,
                            @PathParam("id") String entryId) {
        HttpServletRequest request = GeneralUtils.getRequest();
        // Boolean.parseBoolean is true only for "true" in any letter case, so a missing or
        // misspelled flatten or append parameter means false.
        boolean flatten = Boolean.parseBoolean(getParameterValue(request, "flatten"));
        String fields = getParameterValue(request, "fields");
        String limitFields = getParameterValue(request, "limitFields");
        boolean append = Boolean.parseBoolean(getParameterValue(request, "append"));
        String username = AuthenticatedUserThreadLocal.getUsername();
        AbstractPage formPage = getContentPage(pageId);
        if (formPage == null) {
            return Response.status(Response.Status.NOT_FOUND).entity(ResponseMessage.create("Page was not found")).build();
        } else {
            // The context ties the lookups below to this page and form name, and is passed to
            // every rights check, definition parse and storage call that follows.
            UserServiceContext userServiceContext = createUserServiceContext(ConfiFormsPage.create(formPage, formName));
            // The export API takes a list of forms, so the single form is wrapped in a one-element
            // list from nCopies, which cannot be modified.
            List<Form2Export> f2e = Collections.nCopies(1, new Form2Export(formName, formPage));
            try {
                // Access is granted to super-rights users, or to users who both pass the export
                // permission and have view rights. A viewer without export permission gets 403.
                if (MacroUtils.isWithSuperRights(formPage, formName, userServiceContext)
                        || (isExportAllowed(userServiceContext, f2e) && MacroUtils.isWithViewRights(formPage, formName, userServiceContext))) {
                    // The definitions are parsed from the current page body. The false argument
                    // asks for non-lazy parsing, so the definitions are complete before export.
                    List<RegEntryDef> defs = MacroUtils.findFieldDefs(new DefaultConversionContext(formPage.toPageContext()), formName, formPage.getBodyAsString(), userServiceContext, false);
                    ValueFinder.ensureSystemDefsAreLoaded(defs, userServiceContext);
                    // limitFields first trims the definition list, then field restrictions for the
                    // calling user are applied. Both steps run on defs before export, so the
                    // export works from the narrowed, user-restricted list.
                    ConfiFormsDataExportServlet.removeUnaskedFields(defs, limitFields);
                    MacroUtils.applyRestrictionsOnFields(defs, userAccessor, username);
                    // export returns a stream, which IOUtils reads fully into a UTF-8 string. The
                    // 'fields' parameter picks which of the remaining definitions become output
                    // columns.
                    String resultJSON = IOUtils.toString(storageManager.export(f2e, defs, "json", StorageManager.ConfiQuery.createById(entryId), ConfiFormsDataExportServlet.getFieldNamesToExport(fields, defs), flatten, userServiceContext, append, null), "UTF-8");
                    return Response.ok(resultJSON).build();
                } else {
                    return Response.status(Response.Status.FORBIDDEN).entity(ResponseMessage.create("Permission denied")).build();
                }
            } catch (Exception e) {
                // Any failure, including a bad filter or a storage error, becomes a 500 whose body
                // carries the exception message.
                ConfiLogger.log("Backend exception. Caused by: " + e.getMessage(), e);
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(ResponseMessage.create("Backend exception. Caused by " + e.getMessage())).build();
            }
        }
    }

    /**
     * POST form without a filter path segment. The filter is read from the 'query' request
     * parameter and handed to the three-argument search.
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/search/{pageId}/{formName}")
    public Response searchPost(@PathParam("pageId") long pageId,
                               @PathParam("formName") String formName) {
        HttpServletRequest request = GeneralUtils.getRequest();
        return search(pageId, formName, getParameterValue(request, "query"));
    }

    /**
     * POST form with the filter in the path. It shares the GET implementation, so both verbs
     * behave the same.
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/search/{pageId}/{formName}/{filter}")
    public Response searchPost(@PathParam("pageId") long pageId,
                               @PathParam("formName") String formName,
                               @PathParam("filter") String filter) {
        return search(pageId, formName, filter);
    }

    /**
     * GET form without a filter path segment. The 'query' request parameter is used as the filter
     * instead.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/search/{pageId}/{formName}")
    public Response search(@PathParam("pageId") long pageId,
                           @PathParam("formName") String formName) {
        HttpServletRequest request = GeneralUtils.getRequest();
        return search(pageId, formName, getParameterValue(request, "query"));
    }

    /**
     * Main search. It resolves the filter against the form's definitions, exports the matching
     * entries as JSON, and applies sort, paging, field selection and case handling from request
     * parameters.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/search/{pageId}/{formName}/{filter}")
    public Response search(@PathParam("pageId") long pageId,
                           @PathParam("formName") String formName,
                           @PathParam("filter") String filter) {
        HttpServletRequest request = GeneralUtils.getRequest();
        boolean flatten = Boolean.parseBoolean(getParameterValue(request, "flatten"));
        String fields = getParameterValue(request, "fields");
        String limitFields = getParameterValue(request, "limitFields");
        String sort = getParameterValue(request, "sort");
        // NumberUtils.toInt falls back to its default for a missing or non-numeric value, so limit
        // defaults to 0 and startAt to 1. For example, limit=abc gives 0.
        int limitBy = NumberUtils.toInt(getParameterValue(request, "limit"), 0);
        int startAt = NumberUtils.toInt(getParameterValue(request, "startAt"), 1);
        boolean append = Boolean.parseBoolean(getParameterValue(request, "append"));
        // ignoreCase is true when the parameter is absent or blank. Any explicit value other than
        // "true", such as "no", turns it off.
        boolean ignoreCase = StringUtils.isBlank(getParameterValue(request, "ignoreCase")) || Boolean.parseBoolean(getParameterValue(request, "ignoreCase"));

        String username = AuthenticatedUserThreadLocal.getUsername();

        AbstractPage formPage = getContentPage(pageId);
        if (formPage == null) {
            return Response.status(Response.Status.NOT_FOUND).entity(ResponseMessage.create("Page was not found")).build();
        } else {
            UserServiceContext userServiceContext = createUserServiceContext(ConfiFormsPage.create(formPage, formName));
            List<Form2Export> f2e = Collections.nCopies(1, new Form2Export(formName, formPage));
            try {
                if (MacroUtils.isWithSuperRights(formPage, formName, userServiceContext)
                        || (isExportAllowed(userServiceContext, f2e)
                        && MacroUtils.isWithViewRights(formPage, formName, userServiceContext))) {
                    List<RegEntryDef> defs = MacroUtils.findFieldDefs(new DefaultConversionContext(formPage.toPageContext()), formName, formPage.getBodyAsString(), userServiceContext, false);
                    ValueFinder.ensureSystemDefsAreLoaded(defs, userServiceContext);
                    ConfiFormsDataExportServlet.removeUnaskedFields(defs, limitFields);
                    MacroUtils.applyRestrictionsOnFields(defs, userAccessor, username);
                    String resultJSON = IOUtils.toString(
                            storageManager.export(f2e, (page, searchFormName, query) -> {
                                return new ResultCacheableStorageManager(userServiceContext).findAll(page, searchFormName, true).getEntries();
                            }, defs, "json", StorageManager.ConfiQuery.createByQuery(GeneralUtils.prepareFilter(filter, defs, pageId, userServiceContext, null)),
                            ConfiFormsDataExportServlet.getFieldNamesToExport(fields, defs), flatten, userServiceContext, sort, limitBy, startAt, append, null, ignoreCase),
                            "UTF-8");
                    return Response.ok(resultJSON).build();
                } else {
                    return Response.status(Response.Status.FORBIDDEN).entity(ResponseMessage.create("Permission denied")).build();
                }
            } catch (Exception e) {
                ConfiLogger.log("Backend exception. Caused by: " + e.getMessage(), e);
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(ResponseMessage.create("Backend exception. Caused by " + e.getMessage())).build();
            }
        }
    }

    /**
     * Returns the form's field definitions as JSON. With _debug=true it also reports the init time
     * per field and in total, plus the total request time.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/definition/{pageId}/{formName}")
    public Response getDefinition(@PathParam("pageId") long pageId,
                                  @PathParam("formName") String formName) {
        long start = System.currentTimeMillis();
        try {
            AbstractPage page = getContentPage(pageId);
            if (page != null) {
                UserServiceContext userServiceContext = createUserServiceContext(ConfiFormsPage.create(page, formName));
                HttpServletRequest request = GeneralUtils.getRequest();
                // Only the _debug flag switches the timing collector on. Without it the callback
                // argument below is null.
                boolean withStats = Boolean.parseBoolean(getParameterValue(request, "_debug"));
                Map<String, Long> stats = new LinkedHashMap<>();
                // Unlike search and getById, this needs only view or super rights. The export
                // permission is not checked.
                if (MacroUtils.isWithSuperRights(page, formName, userServiceContext) || MacroUtils.isWithViewRights(page, formName, userServiceContext)) {
                    // lazy defaults to true when the parameter is blank. Only an explicit
                    // non-"true" value, such as lazy=false, asks for full loading.
                    boolean lazy = StringUtils.isBlank(getParameterValue(request, "lazy")) || Boolean.parseBoolean(getParameterValue(request, "lazy"));
                    // The anonymous TimeInitMetrics writes into the stats map while the
                    // definitions are initialised. It keys each entry by field name and uses
                    // "_total" for the overall time.
                    List<RegEntryDef> defs = MacroUtils.findFieldDefs(new DefaultConversionContext(page.toPageContext()), formName, page.getBodyAsString(), userServiceContext, lazy, withStats ? new MacroUtils.TimeInitMetrics() {
                        @Override
                        public void initTimeFor(RegEntryDef def, long timeToInit) {
                            stats.put(def.getName(), timeToInit);
                        }

                        @Override
                        public void totalInitTime(long totalInitTime) {
                            stats.put("_total", totalInitTime);
                        }
                    } : null);
                    // When neither debug nor lazy mode is on, getValues() is called on each
                    // definition so its values are loaded before defsToJSON serialises them.
                    if (!withStats && !lazy) {
                        for (RegEntryDef def : defs) {
                            def.getValues();
                        }
                    }
                    // Restrictions are applied after loading and before serialisation, so the JSON
                    // reflects what the calling user is allowed to see.
                    MacroUtils.applyRestrictionsOnFields(defs, userAccessor, AuthenticatedUserThreadLocal.getUsername());
                    JSONObject jsonObject = DefinitionAction.defsToJSON(formName, defs);
                    if (withStats) {
                        JSONArray statistics = new JSONArray();
                        for (RegEntryDef def : defs) {
                            // Only definitions that reported an init time appear in _stats. Each
                            // row carries the value count and the time, and fields without a
                            // timing are left out.
                            Long timeToInit = stats.get(def.getName());
                            if (timeToInit != null) {
                                statistics.put(new JSONObject().put("name", def.getName()).put("items", def.getValues().size()).put("invocationTime", timeToInit));
                            }
                        }
                        if (stats.containsKey("_total")) {
                            statistics.put(new JSONObject().put("name", "_total").put("initTime", stats.get("_total")));
                        }
                        jsonObject.put("_stats", statistics);
                        // _time is the wall-clock milliseconds since the method started, so it
                        // includes page lookup, rights checks and parsing.
                        jsonObject.put("_time", System.currentTimeMillis() - start);
                    }
                    return Response.ok(jsonObject.toString()).build();
                } else {
                    return Response.status(Response.Status.FORBIDDEN).entity(ResponseMessage.create("Permission denied")).build();
                }
            } else {
                return Response.status(Response.Status.NOT_FOUND).entity(ResponseMessage.create("Page was not found")).build();
            }
        } catch (Exception e) {
            ConfiLogger.log("Backend exception. Caused by: " + e.getMessage(), e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(ResponseMessage.create("Backend exception. Caused by " + e.getMessage())).build();
        }
    }

    /**
     * Returns the form's stored data unprocessed, wrapped as {"data": ...}. Only super-rights
     * users get it, since view rights are not enough here.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/raw/{pageId}/{formName}")
    public Response getRaw(@PathParam("pageId") long pageId,
                           @PathParam("formName") String formName) {
        try {
            AbstractPage page = getContentPage(pageId);
            if (page != null) {
                UserServiceContext userServiceContext = createUserServiceContext(ConfiFormsPage.create(page, formName));
                if (MacroUtils.isWithSuperRights(page, formName, userServiceContext)) {
                    String rawExport = storageManager.loadRaw(page, formName);
                    return Response.ok(new JSONObject().put("data", rawExport).toString()).build();
                } else {
                    return Response.status(Response.Status.FORBIDDEN).entity(ResponseMessage.create("Permission denied")).build();
                }
            } else {
                return Response.status(Response.Status.NOT_FOUND).entity(ResponseMessage.create("Page was not found")).build();
            }
        } catch (Exception e) {
            ConfiLogger.log("Backend exception. Caused by: " + e.getMessage(), e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(ResponseMessage.create("Backend exception. Caused by " + e.getMessage())).build();
        }
    }

    /**
     * Returns null when the license is usable, otherwise a ready 400 response. Every write
     * endpoint calls this first and returns its result unchanged when it is not null.
     */
    protected Response checkAndReportLicense() {
        LicenseCheckResult result = LicenseHelper.verifyLicense(licenseManager, confiContentPropertyManager);
        if (result != null && result.hasLicenseError()) {
            // For expired maintenance or a version mismatch only the license message is returned.
            // Other license errors also say that the data is read-only.
            if (result.isMaintenanceExpiredOrVersionMismatch()) {
                return Response.status(Response.Status.BAD_REQUEST).entity(ResponseMessage.create(result.getMessage())).build();
            } else {
                return Response.status(Response.Status.BAD_REQUEST).entity(ResponseMessage.create(result.getMessage() + " ConfiForms data is READONLY.")).build();
            }
        }
        return null;
    }

    /**
     * DELETE form without a filter path segment. It reads the 'query' parameter and delegates.
     */
    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/deleteByFilter/{pageId}/{formName}")
    public Response deleteByFilter(@PathParam("pageId") long pageId,
                                   @PathParam("formName") String formName) {
        HttpServletRequest request = GeneralUtils.getRequest();
        return deleteByFilter(pageId, formName, getParameterValue(request, "query"));
    }

    /**
     * Deletes every entry that matches the filter and that the caller may delete. Each entry goes
     * through deleteEntry, and all outcomes are collected in one APICallResult returned with 200.
     */
    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/deleteByFilter/{pageId}/{formName}/{filter}")
    public Response deleteByFilter(@PathParam("pageId") long pageId,
                                   @PathParam("formName") String formName,
                                   @PathParam("filter") String filter) {
        try {
            HttpServletRequest request = GeneralUtils.getRequest();
            // The license check comes before the read-only check, so a license problem is reported
            // even while Confluence is in read-only mode.
            Response licenseCheckReport = checkAndReportLicense();
            if (licenseCheckReport != null) {
                return licenseCheckReport;
            } else if (accessModeService != null && accessModeService.isReadOnlyAccessModeEnabled() && !confiFormsSettingsManager.isBypassReadOnlyMode()) {
                return Response.status(Response.Status.BAD_REQUEST).entity(ResponseMessage.create("ConfiForms is READ-ONLY, because your Confluence is in READ-ONLY mode. ")).build();
            } else {
                // skipIFTTTExecute=true replaces the rule list with an empty one, so
                // storageManager.remove gets no rules to run for the deleted entries.
                boolean skipIFTTTExecute = Boolean.parseBoolean(getParameterValue(request, "skipIFTTTExecute"));

                AbstractPage formPage = getContentPage(pageId);
                if (formPage == null) {
                    return Response.status(Response.Status.NOT_FOUND).entity(ResponseMessage.create("Page was not found")).build();
                }
                UserServiceContext userServiceContext = createUserServiceContext(ConfiFormsPage.create(formPage, formName));
                ConversionContext conversionContext = new DefaultConversionContext(formPage.toPageContext());
                String pageBody = conversionContext.getPageContext().getEntity().getBodyAsString();
                List<RegEntryDef> fieldDefs = MacroUtils.findFieldDefs(conversionContext, formName, pageBody, userServiceContext, false);
                Map<String, UserMacroConfig> userMacroLibraryMacros = userServiceContext.getUserMacroLibraryMacros();
                // The rule definitions are parsed once per request and reused for every entry
                // deleted in the loop below.
                List<IFTTTRule> ifttTs = skipIFTTTExecute ? Collections.emptyList() : MacroUtils.findIFTTTs(conversionContext, formName, pageBody, xhtmlUtils, userMacroLibraryMacros, userServiceContext);
                boolean isAdmin = MacroUtils.isWithSuperRights(formPage, formName, userServiceContext);
                boolean isViewer = MacroUtils.isWithViewRights(formPage, formName, userServiceContext);
                // The caller needs at least view rights on the form. Whether each matching entry
                // may actually be deleted is decided per entry in deleteEntry.
                if (!isViewer && !isAdmin) {
                    return Response.status(Response.Status.FORBIDDEN).entity(ResponseMessage.create("Form access denied")).build();
                }
                List<MacroDefinition> macroDefinitions = MacroUtils.findMacroDefinitions("confiform", pageBody, xhtmlUtils, conversionContext, userMacroLibraryMacros, userServiceContext);
                // disablePageIndex and caseSensitiveSearch are read from the confiform macro
                // definition of this form on the page. A missing parameter parses as false.
                boolean disableReindex = Boolean.parseBoolean(MacroUtils.getConfiFormParameter(macroDefinitions, formName, "disablePageIndex"));
                boolean caseSensitiveSearch = Boolean.parseBoolean(MacroUtils.getConfiFormParameter(macroDefinitions, formName, "caseSensitiveSearch"));

                String username = AuthenticatedUserThreadLocal.getUsername();
                // Debug mode counts only for super-rights users, even if the form macro enables
                // it.
                boolean isDebug = isAdmin && GeneralUtils.isFormDebugMode(formName, macroDefinitions);
                boolean bypassAttachmentCreatePermission = BaseAction.isBypassAttachmentCreatePermission(confiFormsSettingsManager, formName, macroDefinitions);
                APICallResult result = new APICallResult();

                // With no logged-in user the entry list starts empty, so an anonymous call deletes
                // nothing. filterAnonymous below then just receives an empty list.
                List<RegEntry> entries = StringUtils.isBlank(AuthenticatedUserThreadLocal.getUsername()) ? new ArrayList<>() : storageManager.filter(formPage, formName, fieldDefs, filter, userServiceContext);
                // Non-admins have the matches narrowed by filterByUser to the caller's entries, or
                // by filterAnonymous for anonymous calls, before any deletion is attempted.
                if (!isAdmin) {
                    if (StringUtils.isBlank(AuthenticatedUserThreadLocal.getUsername())) {
                        entries = storageManager.filterAnonymous(entries);
                    } else {
                        entries = storageManager.filterByUser(entries, AuthenticatedUserThreadLocal.getUsername());
                    }
                }
                // The same result object is shared across the loop, so successes, validation
                // errors and logs of all entries pile up in one response.
                for (RegEntry entry : entries) {
                    Response response = deleteEntry(request, formName, entry, formPage, userServiceContext, conversionContext, pageBody, fieldDefs, userMacroLibraryMacros, ifttTs, isAdmin,
                            disableReindex, caseSensitiveSearch, username, isDebug, bypassAttachmentCreatePermission, result);
                    // deleteEntry returns 200 even when validation blocked the entry, because
                    // those errors are already in result. Only the 403 for an entry the caller
                    // cannot delete is copied in here, from that response's entity text.
                    if (response.getStatus() != Response.Status.OK.getStatusCode()) {
                        result.addError(entry.getId(), response.getEntity().toString());
                    }
                }
                // Always 200 once the loop ends. Per-entry failures appear only inside the body,
                // and _debug=true includes the logs gathered for each entry.
                return Response.status(Response.Status.OK).entity(result.toExternal(Boolean.parseBoolean(getParameterValue(request, "_debug")))).build();
            }
        } catch (Exception e) {
            ConfiLogger.log("Backend exception. Caused by: " + e.getMessage(), e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(ResponseMessage.create("Backend exception. Caused by " + e.getMessage())).build();
        }
    }

    /**
     * Deletes a single entry by id. It runs the same license, read-only, page and rights steps as
     * deleteByFilter, then one deleteEntry call.
     */
    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/deleteById/{pageId}/{formName}/{id}")
    public Response deleteById(@PathParam("pageId") long pageId,
                             @PathParam("formName") String formName,
                             @PathParam("id") String entryId) {
        try {
            HttpServletRequest request = GeneralUtils.getRequest();
            Response licenseCheckReport = checkAndReportLicense();
            if (licenseCheckReport != null) {
                return licenseCheckReport;
            } else if (accessModeService != null && accessModeService.isReadOnlyAccessModeEnabled() && !confiFormsSettingsManager.isBypassReadOnlyMode()) {
                return Response.status(Response.Status.BAD_REQUEST).entity(ResponseMessage.create("ConfiForms is READ-ONLY, because your Confluence is in READ-ONLY mode. ")).build();
            } else {
                boolean skipIFTTTExecute = Boolean.parseBoolean(getParameterValue(request, "skipIFTTTExecute"));

                AbstractPage formPage = getContentPage(pageId);
                if (formPage == null) {
                    return Response.status(Response.Status.NOT_FOUND).entity(ResponseMessage.create("Page was not found")).build();
                }
                UserServiceContext userServiceContext = createUserServiceContext(ConfiFormsPage.create(formPage, formName));
                ConversionContext conversionContext = new DefaultConversionContext(formPage.toPageContext());
                String pageBody = conversionContext.getPageContext().getEntity().getBodyAsString();
                List<RegEntryDef> fieldDefs = MacroUtils.findFieldDefs(conversionContext, formName, pageBody, userServiceContext, false);
                Map<String, UserMacroConfig> userMacroLibraryMacros = userServiceContext.getUserMacroLibraryMacros();
                List<IFTTTRule> ifttTs = skipIFTTTExecute ? Collections.emptyList() : MacroUtils.findIFTTTs(conversionContext, formName, pageBody, xhtmlUtils, userMacroLibraryMacros, userServiceContext);
                boolean isAdmin = MacroUtils.isWithSuperRights(formPage, formName, userServiceContext);
                boolean isViewer = MacroUtils.isWithViewRights(formPage, formName, userServiceContext);

                if (!isViewer && !isAdmin) {
                    return Response.status(Response.Status.FORBIDDEN).entity(ResponseMessage.create("Form access denied")).build();
                }

                List<MacroDefinition> macroDefinitions = MacroUtils.findMacroDefinitions("confiform", pageBody, xhtmlUtils, conversionContext, userMacroLibraryMacros, userServiceContext);
                boolean disableReindex = Boolean.parseBoolean(MacroUtils.getConfiFormParameter(macroDefinitions, formName, "disablePageIndex"));
                boolean caseSensitiveSearch = Boolean.parseBoolean(MacroUtils.getConfiFormParameter(macroDefinitions, formName, "caseSensitiveSearch"));
                String username = AuthenticatedUserThreadLocal.getUsername();
                boolean isDebug = isAdmin && GeneralUtils.isFormDebugMode(formName, macroDefinitions);
                boolean bypassAttachmentCreatePermission = BaseAction.isBypassAttachmentCreatePermission(confiFormsSettingsManager, formName, macroDefinitions);

                APICallResult result = new APICallResult();

                // An id that does not resolve gives 404. The id is passed through xssSafe before
                // it is echoed back in the message.
                RegEntry regEntry = storageManager.findById(formPage, formName, entryId);
                if (regEntry == null) {
                    return Response.status(Response.Status.NOT_FOUND).entity(ResponseMessage.create("Record by id '" + GeneralUtils.xssSafe(entryId) + "' was not found")).build();
                } else {
                    // deleteEntry's response is returned as is, so a delete blocked by a
                    // validate-on-delete rule still answers 200 and carries the error in the body.
                    return deleteEntry(request, formName, regEntry, formPage, userServiceContext, conversionContext, pageBody, fieldDefs, userMacroLibraryMacros, ifttTs, isAdmin,
                            disableReindex, caseSensitiveSearch, username, isDebug, bypassAttachmentCreatePermission, result);
                }
            }
        } catch (Exception e) {
            ConfiLogger.log("Backend exception. Caused by: " + e.getMessage(), e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(ResponseMessage.create("Backend exception. Caused by " + e.getMessage())).build();
        }
    }

    /**
     * Shared delete step for one entry. It runs the form's validate-on-delete field rules and
     * removes the entry only if none fails. The outcome is recorded in the caller's result, and
     * the returned Response is 403 only when the caller may not delete the entry.
     */
    private Response deleteEntry(HttpServletRequest request, String formName, RegEntry regEntry, AbstractPage formPage,
                                 UserServiceContext userServiceContext, ConversionContext conversionContext,
                                 String pageBody, List<RegEntryDef> fieldDefs,
                                 Map<String, UserMacroConfig> userMacroLibraryMacros, List<IFTTTRule> ifttTs,
                                 boolean isAdmin, boolean disableReindex, boolean caseSensitiveSearch,
                                 String username, boolean isDebug, boolean bypassAttachmentCreatePermission, APICallResult result) throws Exception {
        // Super-rights users may delete any entry; everyone else only entries that
        // storageManager.isOwnEntry reports as theirs.
        if (isAdmin || storageManager.isOwnEntry(formPage, formName, regEntry, username)) {
            // The field rules are parsed here, once per entry, with the same definitions and user
            // macro library the caller already resolved.
            List<ConfiFormFieldRules> fieldDefRules = MacroUtils.findFieldRules(conversionContext, formName, pageBody, xhtmlUtils, false, fieldDefs, true, userMacroLibraryMacros, userServiceContext);
            boolean entryHasErrors = false;
            for (ConfiFormFieldRules fieldDefRule : fieldDefRules) {
                if (fieldDefRule.isValidateOnDelete()) {
                    // A rule applies when its condition is blank, or when the entry alone survives
                    // the rule's filter. Before matching, that filter is prepared against the
                    // entry and its context variables are resolved. Matching ignores case unless
                    // the form's caseSensitiveSearch is on.
                    if (StringUtils.isBlank(fieldDefRule.getCondition())
                            || new FilterMatcher(fieldDefs, userServiceContext, !caseSensitiveSearch).matches(new ArrayList(Collections.nCopies(1, regEntry)), ValueFinder.applyContextDataVars(GeneralUtils.prepareFilter(fieldDefRule.getCondition(), fieldDefs, Long.valueOf(formPage.getId()), userServiceContext, regEntry), regEntry, AuthenticatedUserThreadLocal.get(), fieldDefs, false, true, userServiceContext)).size() > 0) {
                        String validationRuleExpression = fieldDefRule.getValue();
                        String fieldName = fieldDefRule.getActionFieldName();
                        // A missing field value is treated as the empty string, so a pattern such
                        // as ".+" fails for an unset field and blocks the delete.
                        String fieldValue = regEntry.getFieldValue(fieldName);
                        if (fieldValue == null) {
                            fieldValue = "";
                        }
                        // The rule's pattern, with the "[unique]" token removed, must match the
                        // whole value, ignoring case. For example "[0-9]+" against "12a" fails and
                        // adds an error under the field name. A blank pattern always counts as
                        // failing.
                        if (StringUtils.isBlank(validationRuleExpression) || !Pattern.compile(validationRuleExpression.replace("[unique]", ""), Pattern.CASE_INSENSITIVE).matcher(fieldValue).matches()) {
                            result.addError(regEntry.getId(), GeneralUtils.xssSafe(fieldDefRule.getFieldName()));
                            entryHasErrors = true;
                        }
                    }
                }
            }
            // Any failed rule leaves the entry in place. Every applicable rule is still evaluated,
            // so all failing field names are reported together.
            if (!entryHasErrors) {
                // remove gets the form page as both of its first two page arguments, along with
                // the parsed rules, which it may run.
                List<IFTTTEvent> events = storageManager.remove(formPage, formPage, formName, regEntry.getId(), fieldDefs, username, ifttTs, FormExecutionContext.create(disableReindex, isDebug, bypassAttachmentCreatePermission));
                // Success is recorded only when remove returned events and the first of them is a
                // deletion. An empty event list records neither success nor error.
                if (!events.isEmpty() && events.iterator().next().isDeletion()) {
                    result.addSuccess(regEntry.getId());
                }
                // With _debug=true the executed-rules log of every returned event is attached
                // under that event's entry id.
                if (Boolean.parseBoolean(getParameterValue(request, "_debug"))) {
                    for (IFTTTEvent event : events) {
                        result.addLog(event.getEntry().getId(), event.getExecutedRulesLogAsJSON());
                    }
                }
            }
            // Returns the shared result as it stands so far, with the _debug flag passed through
            // to its external form.
            return Response.status(Response.Status.OK).entity(result.toExternal(Boolean.parseBoolean(getParameterValue(request, "_debug")))).build();
        } else {
            // The entry id is passed through xssSafe before it is echoed back in the 403 message.
            return Response.status(Response.Status.FORBIDDEN).entity(ResponseMessage.create("No permissions to delete record '" + GeneralUtils.xssSafe(regEntry.getId()) + "'")).build();
        }
    }

    /**
     * PUT form without a filter path segment. It reads the 'query' parameter and delegates.
     */
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/updateFieldValue/{pageId}/{formName}")
    public Response updateFieldValue(@PathParam("pageId") long pageId, @PathParam("formName") String formName) {
        HttpServletRequest request = GeneralUtils.getRequest();
        return updateFieldValue(pageId, formName, getParameterValue(request, "query"));
    }


    /**
     * PUT form with the filter in the path. A null field value makes the core method read the 'fv'
     * request parameters.
     */
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/updateFieldValue/{pageId}/{formName}/{filter}")
    public Response updateFieldValue(@PathParam("pageId") long pageId,
                                     @PathParam("formName") String formName,
                                     @PathParam("filter") String query) {
        return updateFieldValue(pageId, formName, query, null);
    }

    /**
     * Core bulk update. For each field named in the request it finds the matching entries, sets or
     * recalculates the field, validates the result and applies field rules, and saves the entries
     * that pass. upload() also calls it directly with a single field value.
     */
    public Response updateFieldValue(long pageId, String formName, String query, final String fieldValueParam) {
        HttpServletRequest request = GeneralUtils.getRequest();
        Response licenseCheckReport = checkAndReportLicense();
        if (licenseCheckReport != null) {
            return licenseCheckReport;
        } else if (accessModeService != null && accessModeService.isReadOnlyAccessModeEnabled() && !confiFormsSettingsManager.isBypassReadOnlyMode()) {
            return Response.status(Response.Status.BAD_REQUEST).entity(ResponseMessage.create("ConfiForms is READ-ONLY, because your Confluence is in READ-ONLY mode. ")).build();
        } else {
            boolean skipIFTTTExecute = Boolean.parseBoolean(getParameterValue(request, "skipIFTTTExecute"));

            AbstractPage page = getContentPage(pageId);
            if (page != null) {
                UserServiceContext userServiceContext = createUserServiceContext(ConfiFormsPage.create(page, formName));
                // When fieldValueParam is given, for example by upload(), it is the only
                // field:value pair. Otherwise every 'fv' request parameter is used.
                final String[] fieldAndValues = StringUtils.isBlank(fieldValueParam) ? getParameterValues(request, "fv") : new String[]{fieldValueParam};
                try {
                    // A blank form name or no field values gives the 400 below, which explains the
                    // expected field:value format.
                    if (!StringUtils.isBlank(formName) && fieldAndValues.length > 0) {
                        final boolean isAdmin = MacroUtils.isWithSuperRights(page, formName, userServiceContext);
                        final boolean isViewer = MacroUtils.isWithViewRights(page, formName, userServiceContext);
                        if (!isViewer && !isAdmin) {
                            return Response.status(Response.Status.FORBIDDEN).entity(ResponseMessage.create("Form access denied")).build();
                        }
                        // The field:value strings are turned into a parameter map keyed by field
                        // name, and each definition later reads its own value from that map.
                        Map<String, String[]> params = UpdateAction.parseToParameters(fieldAndValues);
                        final APICallResult result = new APICallResult();
                        // Each requested field is handled in its own pass, with its own filter,
                        // rule parsing and saves. A request with two fields therefore saves a
                        // matching entry once per field, running its rules each time.
                        for (String fieldName : params.keySet()) {
                            String pageBody = page.getBodyAsString();
                            DefaultConversionContext conversionContext = new DefaultConversionContext(page.toPageContext());
                            // Definitions are parsed non-lazily, then the system definitions are
                            // ensured, so a field name of a system field can also be found.
                            List<RegEntryDef> defs = MacroUtils.findFieldDefs(conversionContext, formName, pageBody, userServiceContext, false);
                            ValueFinder.ensureSystemDefsAreLoaded(defs, userServiceContext);
                            String username = AuthenticatedUserThreadLocal.getUsername();
                            Map<String, UserMacroConfig> userMacroLibraryMacros = userServiceContext.getUserMacroLibraryMacros();
                            // skipIFTTTExecute=true gives an empty rule list, so the saves below
                            // are given no rules to run.
                            List<IFTTTRule> ifttTs = skipIFTTTExecute ? Collections.emptyList() : MacroUtils.findIFTTTs(conversionContext, formName, conversionContext.getPageContext().getEntity().getBodyAsString(), xhtmlUtils, userMacroLibraryMacros, userServiceContext);
                            List<MacroDefinition> macroDefinitions = MacroUtils.findMacroDefinitions("confiform", pageBody, xhtmlUtils, conversionContext, userMacroLibraryMacros, userServiceContext);
                            // With readonlyAfterRegistration set on the form macro, owners can no
                            // longer change their own entries; super-rights users still can.
                            String readonlyAfterRegistrationParam = MacroUtils.getConfiFormParameter(macroDefinitions, formName, "readonlyAfterRegistration");
                            boolean readonlyAfterRegistration = Boolean.parseBoolean(readonlyAfterRegistrationParam);
                            boolean disableReindex = Boolean.parseBoolean(MacroUtils.getConfiFormParameter(macroDefinitions, formName, "disablePageIndex"));
                            boolean bypassAttachmentCreatePermission = BaseAction.isBypassAttachmentCreatePermission(confiFormsSettingsManager, formName, macroDefinitions);
                            // Resolves the requested field. If it is not found, every matching
                            // entry gets a 'Could not find field definition' error and nothing is
                            // saved for this field.
                            RegEntryDef def = RegEntryDef.findDefinition(defs, fieldName);

                            Map<String, String> cacheForKeys = new HashMap<>();
                            List<RegEntry> toSave = new ArrayList<>();
                            List<ConfiFormFieldRules> fieldDefRules = MacroUtils.findFieldRules(conversionContext, pageBody, xhtmlUtils, false, defs, true, userMacroLibraryMacros, userServiceContext);

                            // Entries come from storage filtered by the query, for example
                            // "id:abc" as built by upload(). The same list also feeds formula
                            // calculations below.
                            List<RegEntry> entries = storageManager.filter(page, formName, defs, query, userServiceContext);
                            for (RegEntry entry : entries) {
                                // Super-rights users may edit any matching entry; others only
                                // entries they own, and only while readonlyAfterRegistration is
                                // off.
                                if (isAdmin || (entry.isOwnedBy(username) && !readonlyAfterRegistration)) {
                                    if (def != null) {
                                        RegEntryDef clonedDef = def.copy();
                                        // The edit restriction is checked on a copy from
                                        // def.copy(). The lambda resolves context variables in
                                        // each restriction against this entry, so restrictions can
                                        // depend on the record's own values.
                                        boolean editRestricted = MacroUtils.isEditRestricted(clonedDef, userAccessor, username,
                                                restriction -> ValueFinder.applyContextDataVars(restriction, entry, AuthenticatedUserThreadLocal.get(), defs, false, true, userServiceContext));
                                        if (!clonedDef.isReadOnly() && !editRestricted) {
                                            // Formula fields ignore the value sent in the request.
                                            // Their value is recalculated from the expression, the
                                            // key fields and the whole matched entry list, and a
                                            // null result is stored as "".
                                            if (def.isFormula()) {
                                                String keyFields = ((CalculatedRegEntryDef) def).getKey();
                                                String expression = ((CalculatedRegEntryDef) def).getExpression();
                                                Collection<ConfiFormField> keys = SaveAction.asConfiFormFields(keyFields);
                                                // cacheForKeys is shared by every entry in this
                                                // pass, so key generation and calculation can reuse
                                                // results computed for earlier entries.
                                                String key = AbstractConfiFormMacro.generateEntryKey(keys, entry, defs, userServiceContext, cacheForKeys);
                                                Object calculated = AbstractConfiFormMacro.calculateExpression(def, expression, entry, key, keys, entries, defs, userServiceContext, cacheForKeys);
                                                entry.addFieldValue(fieldName, calculated == null ? "" : calculated.toString());
                                            } else {
                                                // For a value passed in directly, the definition's
                                                // text-type view reads it. For 'fv' parameters the
                                                // field's own definition reads it. In both cases
                                                // context variables are resolved against the entry
                                                // afterwards.
                                                String value = StringUtils.isBlank(fieldValueParam) ? def.getParameterValue(def.getName(), params) : def.toTextRegEntryDef().getParameterValue(def.getName(), params);
                                                value = ValueFinder.applyContextDataVars(value, entry, AuthenticatedUserThreadLocal.get(), defs, false, true, userServiceContext, true);
                                                // ownedBy and recordId are system values, so they
                                                // are set through dedicated setters. ownedBy is
                                                // first normalised by
                                                // MultiOwnerRegEntryDef.prepareValue.
                                                if ("ownedBy".equals(fieldName)) {
                                                    entry.setOwnedBy(MultiOwnerRegEntryDef.prepareValue(value));
                                                } else if ("recordId".equals(fieldName) && GeneralUtils.isNumber(value)) {
                                                    int recordId = GeneralUtils.toNumber(value);
                                                    if (recordId <= 0) {
                                                        result.addError(entry.getId(), "You cannot put a negative number as recordId");
                                                        continue;
                                                    }
                                                    if (entries.size() > 1) {
                                                        result.addError(entry.getId(), "You cannot put a negative number as recordId");
                                                        continue;
                                                    }
                                                    entry.setRecordId(recordId);
                                                } else {
                                                    entry.addFieldValue(fieldName, value);
                                                }
                                            }
                                            // Validation runs on the updated entry, with messages
                                            // resolved through the I18N bean. Field rules applied
                                            // next can add further errors to the same result.
                                            BaseAction.ValidationResult validationResult = BaseAction.validateEntry(entry, defs,
                                                    (messageKey, messageArgs) -> getI18n().getText(messageKey, messageArgs));
                                            WorkingCopyRegEntry workingCopyRegEntry = null;
                                            // Field rules need a working copy. An entry already of
                                            // that type is used as is; otherwise a copy is made
                                            // with the page id set as both _page and _storagePage
                                            // in the working context, and the entry is attached as
                                            // its previous state.
                                            if (entry instanceof WorkingCopyRegEntry) {
                                                workingCopyRegEntry = (WorkingCopyRegEntry) entry;
                                            } else {
                                                Map<String, String> workingContext = ValueFinder.getWorkingContext(userServiceContext);
                                                workingContext.put("_page", page.getIdAsString());
                                                workingContext.put("_storagePage", page.getIdAsString());
                                                workingCopyRegEntry = WorkingCopyRegEntry.create(ValueFinder.createCopyWithContext(entry, workingContext, userServiceContext));
                                                workingCopyRegEntry.setPreviousState(entry);
                                            }
                                            // Rules run on the working copy. Only the original
                                            // entry is queued for saving, and only if neither
                                            // validation nor the rules produced an error.
                                            BaseAction.applyRules(fieldDefRules, workingCopyRegEntry, page, page, formName, defs, userServiceContext, false, false, validationResult);
                                            if (validationResult.getErrors().isEmpty()) {
                                                toSave.add(entry);
                                            } else {
                                                for (String errorMessage : validationResult.getErrors()) {
                                                    result.addError(entry.getId(), errorMessage);
                                                }
                                            }
                                        } else {
                                            result.addError(entry.getId(), "Field '" + fieldName + "' is readonly and cannot be changed");
                                        }
                                    } else {
                                        result.addError(entry.getId(), "Could not find field definition for the requested field: " + fieldName);
                                    }
                                } else {
                                    result.addError(entry.getId(), "You are not allowed to change the field in this record (record is not owned by you or is readonly after registration)");
                                }
                            }
                            // Debug is on for super-rights users when the form enables debug mode,
                            // or else when the request sends _debug=true.
                            boolean isDebug = isAdmin && GeneralUtils.isFormDebugMode(formName, macroDefinitions);
                            if (!isDebug) {
                                isDebug = Boolean.parseBoolean(getParameterValue(request, "_debug"));
                            }
                            // Saving happens only after every matching entry has been checked, so
                            // one entry's errors do not stop the others in this pass from being
                            // saved.
                            for (RegEntry entryToSave : toSave) {
                                // Resets the per-thread rule-execution counter before each save,
                                // so counts from one entry's rules do not carry over into the
                                // next.
                                RuleExecutingCounterThreadLocal.reset();
                                IFTTTEvent event = storageManager.save(page, page, formName, entryToSave, username, ifttTs, null, FormExecutionContext.create(disableReindex, isDebug, bypassAttachmentCreatePermission), null);
                                result.addSuccess(entryToSave.getId());
                                if (Boolean.parseBoolean(getParameterValue(request, "_debug"))) {
                                    result.addLog(entryToSave.getId(), event.getExecutedRulesLogAsJSON());
                                }
                            }
                        }
                        // Returns 200 with all successes and errors collected in result across
                        // every field and entry.
                        return Response.status(Response.Status.OK).entity(result.toExternal(Boolean.parseBoolean(getParameterValue(request, "_debug")))).build();
                    } else {
                        return Response.status(Response.Status.BAD_REQUEST)
                                .entity(ResponseMessage.create("Field values are missing in the request. You need to give a 'fv' parameter in a format of confiforms_field:value_to_set")).build();
                    }
                } catch (Exception e) {
                    // Exceptions raised here, including from storage or rules, become a 500
                    // carrying the message.
                    return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(ResponseMessage.create("Backend exception. Caused by " + e.getMessage())).build();
                }
            } else {
                return Response.status(Response.Status.NOT_FOUND).entity(ResponseMessage.create("Page was not found")).build();
            }
        }
    }

    /**
     * Create is update without an entry id, so processEntry receives a null entryId and
     * SaveOrUpdateAction works without one.
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes({MediaType.APPLICATION_OCTET_STREAM, MediaType.APPLICATION_FORM_URLENCODED, MediaType.MULTIPART_FORM_DATA, MediaType.APPLICATION_JSON})
    @Path("/create/{pageId}/{formName}")
    public Response create(@PathParam("pageId") long pageId,
                           @PathParam("formName") String formName) {
        return update(pageId, formName, null);
    }

    /**
     * Creates or updates through SaveOrUpdateAction. A non-blank entryId in the path overrides any
     * id sent in the body.
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes({MediaType.APPLICATION_OCTET_STREAM, MediaType.APPLICATION_FORM_URLENCODED, MediaType.MULTIPART_FORM_DATA, MediaType.APPLICATION_JSON})
    @Path("/update/{pageId}/{formName}/{entryId}")
    public Response update(@PathParam("pageId") long pageId,
                           @PathParam("formName") String formName,
                           @PathParam("entryId") String entryId) {
        return processEntry(pageId, formName, entryId, false);
    }

    /**
     * Validates a new entry without saving, by passing validateOnly=true with no entry id.
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes({MediaType.APPLICATION_OCTET_STREAM, MediaType.APPLICATION_FORM_URLENCODED, MediaType.MULTIPART_FORM_DATA, MediaType.APPLICATION_JSON})
    @Path("/validate/{pageId}/{formName}")
    public Response validate(@PathParam("pageId") long pageId,
                           @PathParam("formName") String formName) {
        return validate(pageId, formName, null);
    }

    /**
     * Validates changes to an existing entry without saving them. validateOnly also forces the
     * automation rules to be skipped.
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes({MediaType.APPLICATION_OCTET_STREAM, MediaType.APPLICATION_FORM_URLENCODED, MediaType.MULTIPART_FORM_DATA, MediaType.APPLICATION_JSON})
    @Path("/validate/{pageId}/{formName}/{entryId}")
    public Response validate(@PathParam("pageId") long pageId,
                           @PathParam("formName") String formName,
                           @PathParam("entryId") String entryId) {
        return processEntry(pageId, formName, entryId, true);
    }

    /**
     * Merges the request's parameters with an optional JSON body into one mutable map and adds the
     * form name, storage page id and entry id. It then runs a SaveOrUpdateAction wired by
     * initialize() and maps the action's result word to 200 or 400.
     */
    public Response processEntry(long pageId, String formName, String entryId, boolean validateOnly) {
        long start = System.currentTimeMillis();
        HttpServletRequest request = getRequest();
        Response licenseCheckReport = checkAndReportLicense();

        if (licenseCheckReport != null) {
            return licenseCheckReport;
        } else if (accessModeService != null && accessModeService.isReadOnlyAccessModeEnabled() && !confiFormsSettingsManager.isBypassReadOnlyMode()) {
            return Response.status(Response.Status.BAD_REQUEST).entity(ResponseMessage.create("ConfiForms is READ-ONLY, because your Confluence is in READ-ONLY mode. ")).build();
        } else {
            AbstractPage formPage = getContentPage(pageId);
            if (formPage == null) {
                return Response.status(Response.Status.NOT_FOUND).entity(ResponseMessage.create("Page was not found")).build();
            }
            UserServiceContext userServiceContext = createUserServiceContext(ConfiFormsPage.create(formPage, formName));
            boolean isAdmin = MacroUtils.isWithSuperRights(formPage, formName, userServiceContext);
            boolean isViewer = MacroUtils.isWithViewRights(formPage, formName, userServiceContext);
            if (!isViewer && !isAdmin) {
                return Response.status(Response.Status.FORBIDDEN).entity(ResponseMessage.create("Form access denied")).build();
            }
            try {
                // getRequest() can return null outside a request thread, and then the parameters
                // cannot be read at all.
                if (request == null) {
                    return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(ResponseMessage.create("Internal service error. Failed to read and parse request parameters (request object does not exist)")).build();
                } else {
                    // The servlet parameter map cannot be modified, so it is copied into a
                    // LinkedHashMap that can take the extra keys added below.
                    Map requestParameters = request.getParameterMap();
                    if (requestParameters == null) {
                        requestParameters = new LinkedHashMap();
                    } else {
                        requestParameters = new LinkedHashMap(requestParameters);
                    }
                    // The body is read only for POST requests; for any other method it stays null
                    // and no JSON merge happens.
                    String mappingContents = "POST".equalsIgnoreCase(request.getMethod()) ? IOUtils.toString(request.getInputStream(), StandardCharsets.UTF_8) : null;
                    // The limit is compared with the body's character count. For example, a
                    // setting of 5 allows 5 × 1024 × 1024 = 5,242,880 characters.
                    if (StringUtils.isNotBlank(mappingContents) && mappingContents.length() > getMaxAcceptedSize()) {
                        return Response.status(Response.Status.BAD_REQUEST).entity(ResponseMessage.create("JSON payload is too large. Maximum accepted size is " + confiFormsSettingsManager.getMaxAcceptedSize() + " MB")).build();
                    }
                    // A multipart body is left to the action's own request helper. Any other
                    // non-blank body is parsed by RegEntryMapper as field values.
                    if (StringUtils.isNotBlank(mappingContents) && !isMultiPart(request)) {
                        try {
                            Map<String, String[]> params = RegEntryMapper.create(mappingContents);
                            if (params != null) {
                                // Values from the body replace request parameters of the same
                                // name, because putAll overwrites existing keys.
                                requestParameters.putAll(params);
                            }
                        } catch (IllegalArgumentException e) {
                            return Response.status(Response.Status.BAD_REQUEST).entity(ResponseMessage.create("Cannot read and parse field values. " + e.getMessage())).build();
                        }
                    }
                    // A non-blank "id" is moved to "entryId". For example, a body {"id":"a"} turns
                    // into entryId=a unless the path supplies its own entry id.
                    if (requestParameters.containsKey("id")) {
                        String[] id = (String[]) requestParameters.get("id");
                        if (id != null && id.length > 0 && StringUtils.isNotBlank(id[0])) {
                            requestParameters.remove("id");
                            requestParameters.put("entryId", id);
                        }
                    }
                    try {
                        // Validation never runs automation rules, whatever skipIFTTTExecute says.
                        boolean skipIFTTTExecute = validateOnly || Boolean.parseBoolean(getParameterValue(request, "skipIFTTTExecute"));
                        // finalRequestParameters points at the same map object, so the keys put
                        // into requestParameters after this line are still seen through
                        // getParameters().
                        final Map finalRequestParameters = requestParameters;
                        // Subclasses the action so that it takes its parameters from the merged
                        // map instead of the raw request. validateOnly is passed in, and
                        // setHeaders does nothing here.
                        SaveOrUpdateAction saveAction = new SaveOrUpdateAction() {
                            protected boolean getValidateOnly() {
                                return validateOnly;
                            }

                            protected void setHeaders(boolean force) {
                            }

                            public Map getParameters() {
                                return finalRequestParameters;
                            }

                            public HttpRequestHelper getHttpRequestHelper() {
                                return new HttpRequestHelper(request);
                            }

                            protected HttpServletRequest getCurrentRequest() {
                                return super.getCurrentRequest();
                            }
                        };
                        // These keys are set after the body merge, so a body cannot redirect the
                        // save to another form or storage page.
                        requestParameters.put("registrationFormName", new String[]{formName});
                        requestParameters.put("storagePageId", new String[]{String.valueOf(pageId)});
                        // The path entryId is put last and wins. For example, a body id "a" and a
                        // path id "b" give entryId=b.
                        if (StringUtils.isNotBlank(entryId)) {
                            requestParameters.put("entryId", new String[]{entryId});
                        }
                        saveAction.setPage(formPage);
                        saveAction.setAPICall(true);
                        saveAction.setSkipIFTTTExecute(skipIFTTTExecute);
                        // _skipIfParamIsEmpty defaults to true. It is then passed to
                        // setLookupExistingValues and also sets inlineEdit=true. Sending "false"
                        // turns off both.
                        boolean skipIfParamIsEmpty = true;
                        if (hasParameterValue(request, "_skipIfParamIsEmpty")) {
                            skipIfParamIsEmpty = Boolean.parseBoolean(getParameterValue(request, "_skipIfParamIsEmpty"));
                        }
                        saveAction.setLookupExistingValues(skipIfParamIsEmpty);
                        if (skipIfParamIsEmpty) {
                            requestParameters.put("inlineEdit", new String[]{"true"});
                        }
                        // The action is created with new, so all its collaborators must be set
                        // through initialize() before execute() can run.
                        initialize(saveAction);
                        String executeResult = saveAction.execute();
                        String resultHtml = saveAction.getReadyHtml();
                        // The action's result word decides the status: "success" gives 200 and
                        // anything else gives 400, both with the action's prepared output as the
                        // body.
                        if ("success".equals(executeResult)) {
                            if (Boolean.parseBoolean(getParameterValue(request, "_debug"))) {
                                IFTTTEvent lastSavedEvent = saveAction.getLastSavedEvent();
                                // In debug mode the output must parse as a JSON object. The
                                // executed-rules log is added under both _log and _stats, along
                                // with _time in milliseconds.
                                JSONObject withIdRef = new JSONObject(resultHtml).put("_log", lastSavedEvent.getExecutedRulesLogAsJSON());
                                resultHtml = withIdRef.put("_time", System.currentTimeMillis() - start).put("_stats", lastSavedEvent.getExecutedRulesLogAsJSON()).toString();
                            }
                            return Response.status(Response.Status.OK).entity(resultHtml).build();
                        } else {
                            return Response.status(Response.Status.BAD_REQUEST).entity(resultHtml).build();
                        }
                    } catch (Throwable e) {
                        ConfiLogger.log("Internal service error while processing request. " + e.getMessage(), e);
                        return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(ResponseMessage.create("Internal service error while processing request. " + e.getMessage())).build();
                    }
                }
            } catch (IOException e) {
                // An IOException from reading the request body is answered with 400.
                ConfiLogger.log("Internal service error while processing request. " + e.getMessage(), e);
                return Response.status(Response.Status.BAD_REQUEST).entity(ResponseMessage.create("Cannot read given input. " + e.getMessage())).build();
            }
        }
    }

    /**
     * Converts the megabyte setting into bytes by multiplying it by 1024 twice.
     */
    private int getMaxAcceptedSize() {
        return confiFormsSettingsManager.getMaxAcceptedSize() * 1024 * 1024;
    }

    /**
     * Checks whether the Content-Type, lowercased, contains multipart/form-data. A missing
     * Content-Type counts as not multipart.
     */
    private static boolean isMultiPart(HttpServletRequest request) {
        return request.getContentType() != null && request.getContentType().toLowerCase().contains(MediaType.MULTIPART_FORM_DATA);
    }

    /**
     * Reports plugin and runtime details as indented JSON, including memory use, license types and
     * the Java version.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/info")
    public Response info() {
        JSONObject details = new JSONObject();
        Runtime rt = Runtime.getRuntime();
        // Used memory is the JVM's current heap total minus its free part. The 'available' figure
        // reports that current total, not the maximum heap.
        long usedBytes = rt.totalMemory() - rt.freeMemory();
        details.put("pluginName", getAppName());
        details.put("pluginInstalled", getAppInstalled());
        details.put("memoryUsage", GeneralUtils.readableFileSize(usedBytes));
        details.put("memoryAvailable", GeneralUtils.readableFileSize(rt.totalMemory()));
        details.put("pluginDescription", getAppDescription());
        details.put("pluginVersion", getAppVersion());
        details.put("licenseType", LicenseHelper.getLicenseType(licenseManager));
        details.put("debugLogEnabled", ConfiLogger.isDebugEnabled());
        // The license service may be null, and then the Confluence license line is omitted.
        LicenseService licenseService = serviceAbstractionProxy.getLicenseService();
        if (licenseService != null) {
            ConfluenceLicense confluenceLicense = licenseService.retrieve();
            // The value combines the server id, with null shown as empty, the maximum user count
            // and the license type.
            details.put("confluenceLicenseType", GeneralUtils.unnullify(confluenceLicense.getServerId()) + " (users count: " + confluenceLicense.getMaximumNumberOfUsers() + "), " + confluenceLicense.getLicenseType());
        }
        details.put("javaVersion", System.getProperty("java.version"));
        return Response.status(Response.Status.OK).entity(details.toString(2)).build();
    }

    /**
     * Converts a CSV attachment to JSON through the shared convertToJSON path.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/csv/{attachmentId}")
    public Response csvJSON(@PathParam("attachmentId") long attachmentId) {
        HttpServletRequest request = getRequest();
        return convertToJSON(attachmentId, new CSV2JSONAction(), request);
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/excel/{attachmentId}")
    public Response excelJSON(@PathParam("attachmentId") long attachmentId) {
        HttpServletRequest request = getRequest();
        // format=2007 selects the 2007 workbook converter; any other value uses the older one.
        boolean excel2007 = "2007".equals(request.getParameter("format"));
        return convertToJSON(attachmentId, excel2007 ? new Excel20072JSONAction() : new Excel2JSONAction(), request);
    }

    /**
     * Always uses the 2007 workbook converter, whatever the format parameter says.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/excel2007/{attachmentId}")
    public Response excel2007JSON(@PathParam("attachmentId") long attachmentId) {
        HttpServletRequest request = getRequest();
        return convertToJSON(attachmentId, new Excel20072JSONAction(), request);
    }

    /**
     * Stores a file sent as JSON with base64 content as a page attachment, then writes the file
     * reference into the entry's file field through updateFieldValue. The license and read-only
     * checks therefore run both here and again inside that call.
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes({MediaType.APPLICATION_OCTET_STREAM, MediaType.APPLICATION_FORM_URLENCODED, MediaType.MULTIPART_FORM_DATA, MediaType.APPLICATION_JSON})
    @Path("/upload/{pageId}/{formName}/{fieldName}/{entryId}")
    public Response upload(@PathParam("pageId") long pageId,
                           @PathParam("formName") String formName,
                           @PathParam("fieldName") String fieldName,
                           @PathParam("entryId") String entryId) {
        HttpServletRequest request = getRequest();

        Response licenseCheckReport = checkAndReportLicense();
        if (licenseCheckReport != null) {
            return licenseCheckReport;
        } else if (accessModeService != null && accessModeService.isReadOnlyAccessModeEnabled() && !confiFormsSettingsManager.isBypassReadOnlyMode()) {
            return Response.status(Response.Status.BAD_REQUEST).entity(ResponseMessage.create("ConfiForms is READ-ONLY, because your Confluence is in READ-ONLY mode. ")).build();
        } else if (StringUtils.isBlank(entryId)) {
            // A blank entry id is reported as 404 before the page is even loaded.
            return Response.status(Response.Status.NOT_FOUND).entity(ResponseMessage.create("Entry (record) id cannot be empty")).build();
        } else {
            AbstractPage formPage = getContentPage(pageId);

            if (formPage == null) {
                return Response.status(Response.Status.NOT_FOUND).entity(ResponseMessage.create("Page was not found")).build();
            }

            UserServiceContext userServiceContext = createUserServiceContext(ConfiFormsPage.create(formPage, formName));

            boolean isAdmin = MacroUtils.isWithSuperRights(formPage, formName, userServiceContext);
            boolean isViewer = MacroUtils.isWithViewRights(formPage, formName, userServiceContext);
            if (!isViewer && !isAdmin) {
                return Response.status(Response.Status.FORBIDDEN).entity(ResponseMessage.create("Form access denied")).build();
            }

            try {
                if (MacroUtils.isWithSuperRights(formPage, formName, userServiceContext)
                        || MacroUtils.isWithViewRights(formPage, formName, userServiceContext)) {
                    List<RegEntryDef> defs = MacroUtils.findFieldDefs(new DefaultConversionContext(formPage.toPageContext()), formName, formPage.getBodyAsString(), userServiceContext, false);
                    RegEntryDef def = RegEntryDef.findDefinition(defs, fieldName);

                    if (def == null) {
                        return Response.status(Response.Status.NOT_FOUND).entity(ResponseMessage.create("The field was not found")).build();
                    }

                    // Only file-type fields can take an upload; any other type gives 404.
                    if (!(def instanceof FileRegEntryDef)) {
                        return Response.status(Response.Status.NOT_FOUND).entity(ResponseMessage.create("The field was not of type File/Attachment")).build();
                    }
                    // Here the edit restriction is checked on the definition itself for the
                    // current user, without resolving context variables against the entry.
                    if (MacroUtils.isEditRestricted(def, userAccessor, AuthenticatedUserThreadLocal.getUsername())) {
                        return Response.status(Response.Status.FORBIDDEN).entity(ResponseMessage.create("You have no permissions to modify this field")).build();
                    }

                    final RegEntry regEntry = storageManager.findById(formPage, formName, entryId);
                    if (regEntry == null) {
                        return Response.status(Response.Status.NOT_FOUND).entity(ResponseMessage.create("Record by id '" + GeneralUtils.xssSafe(entryId) + "' was not found")).build();
                    }

                    // The entry must be owned by the caller unless the caller has super rights.
                    if (!regEntry.isOwnedBy(AuthenticatedUserThreadLocal.getUsername()) && !isAdmin) {
                        return Response.status(Response.Status.FORBIDDEN).entity(ResponseMessage.create("You have no permissions to modify this record")).build();
                    }

                    // The whole body is read as UTF-8 text. A multipart body is rejected by the
                    // else branch below.
                    String fileContents = IOUtils.toString(request.getInputStream(), StandardCharsets.UTF_8);
                    if (StringUtils.isNotBlank(fileContents)
                            && !isMultiPart(request)) {
                        try {
                            // The body must have the JsonFileHolder structure. A parse failure
                            // raises IllegalArgumentException and is answered with 400.
                            JsonFileHolder jsonFileHolder = JsonFileHolder.create(fileContents);
                            String fileName = jsonFileHolder.getFileName();
                            String fileContentType = jsonFileHolder.getFileContentType();
                            String fileContent = jsonFileHolder.getFileContent();
                            // The base64 content is decoded into a temporary file, which
                            // UploadedResource then wraps under the given file name and content
                            // type.
                            File tempFile = GeneralUtils.createTempFileFromBase64Contents(fileName, fileContent);
                            final List<AttachmentResource> uploadedResources = new ArrayList<>();
                            UploadedResource uploadedResource = new UploadedResource(tempFile, fileName, fileContentType, "");
                            uploadedResources.add(uploadedResource);

                            // The page is looked up again by the same id, and storeResources
                            // attaches the file to it.
                            AbstractPage page = getContentPage(pageId);
                            fileUploadManager.storeResources(uploadedResources, page);
                            // The attachment is looked up by file name afterwards. If it is not
                            // found, only the bare file name goes into the parameters.
                            Attachment attachment = attachmentManager.getAttachment(page, fileName);

                            Map<String, String[]> params = new HashMap<>();
                            // The file definition reads its value from companion keys formed by
                            // the field name plus "contentType", "version", "id" and "name", all
                            // taken from the stored attachment.
                            params.put(def.getName(), new String[]{fileName});
                            if (attachment != null) {
                                params.put(def.getName() + "contentType", new String[]{attachment.getContentType()});
                                params.put(def.getName() + "version", new String[]{String.valueOf(attachment.getVersion())});
                                params.put(def.getName() + "id", new String[]{String.valueOf(attachment.getId())});
                                params.put(def.getName() + "name", new String[]{attachment.getFileName()});
                            }

                            String parameterValue = def.getParameterValue(def.getName(), params);
                            String existingValue = regEntry.getFieldValue(def.getName());

                            // The new value is merged with what the field already holds, so an
                            // upload is combined with existing files instead of simply replacing
                            // them.
                            String mergeFileValue = ((FileRegEntryDef) def).merge(existingValue, parameterValue);
                            // Saves through the bulk updater. For example, entryId "abc" and field
                            // "docs" give the filter "id:abc" and the single value "docs:" plus
                            // the merged value.
                            return updateFieldValue(pageId, formName, "id:" + entryId, fieldName + ":" + mergeFileValue);

                        } catch (IllegalArgumentException e) {
                            return Response.status(Response.Status.BAD_REQUEST).entity(ResponseMessage.create("Cannot read and parse field values. " + e.getMessage())).build();
                        }
                    } else {
                        // An empty or multipart body ends here, and the message shows the expected
                        // JSON structure.
                        return Response.status(Response.Status.BAD_REQUEST).entity(ResponseMessage.create("File contents needs to be provided as part of your request. " +
                                "It should be a JSON of the following structure: " + JsonFileHolder.STRUCTURE.toString())).build();
                    }
                } else {
                    return Response.status(Response.Status.FORBIDDEN).entity(ResponseMessage.create("Permission denied")).build();
                }
            } catch (Throwable e) {
                // Any other failure here, including storage errors, is answered with 400.
                ConfiLogger.log("Internal service error while processing request. " + e.getMessage(), e);
                return Response.status(Response.Status.BAD_REQUEST).entity(ResponseMessage.create("Cannot read given input. " + e.getMessage())).build();
            }
        }
    }

    /**
     * Configures a conversion action from request parameters and runs it. Numeric options are set
     * only when they are non-blank.
     */
    private Response convertToJSON(long attachmentId, Excel2JSONAction action, HttpServletRequest request) {
        action.setAttachmentManager(attachmentManager);
        action.setPermissionManager(permissionManager);
        action.setAttachmentId(attachmentId);
        if (StringUtils.isNotBlank(request.getParameter("idCellNum"))) {
            action.setIdCellNum(GeneralUtils.toNumber(request.getParameter("idCellNum")));
        }
        if (StringUtils.isNotBlank(request.getParameter("labelCellNum"))) {
            action.setLabelCellNum(GeneralUtils.toNumber(request.getParameter("labelCellNum")));
        }
        if (StringUtils.isNotBlank(request.getParameter("skipRows"))) {
            action.setSkipRows(GeneralUtils.toNumber(request.getParameter("skipRows")));
        }
        action.setLookupValue(request.getParameter("lookupValue"));
        action.setLookupField(request.getParameter("lookupField"));
        // exactMatch and debugMode are false unless their parameter is "true".
        action.setExactMatch(Boolean.parseBoolean(request.getParameter("exactMatch")));
        action.setDebugMode(Boolean.parseBoolean(request.getParameter("debugMode")));
        try {
            action.execute();
            return Response.status(Response.Status.OK).entity(action.getReadyHtml()).build();
        } catch (Exception e) {
            // A failed conversion still returns whatever output the action prepared, with null
            // shown as empty. In debug mode the exception message is put in front of it.
            return Response.status(Response.Status.BAD_REQUEST).entity((action.isDebugMode() ? e.getMessage() + " " : "") + GeneralUtils.unnullify(action.getReadyHtml())).build();
        }
    }

    /**
     * The getApp* methods answer "N/A", or null for the install date, when the plugin lookup
     * throws IllegalArgumentException.
     */
    public String getAppVersion() {
        try {
            return pluginAccessor.getEnabledPlugin("com.calnetor.confluence.plugins.confiforms").getPluginInformation().getVersion();
        } catch (IllegalArgumentException e) {
            return "N/A";
        }
    }

    public String getAppName() {
        try {
            return pluginAccessor.getEnabledPlugin("com.calnetor.confluence.plugins.confiforms").getName();
        } catch (IllegalArgumentException e) {
            return "N/A";
        }
    }

    public Date getAppInstalled() {
        try {
            return pluginAccessor.getEnabledPlugin("com.calnetor.confluence.plugins.confiforms").getDateInstalled();
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public String getAppDescription() {
        try {
            return pluginAccessor.getEnabledPlugin("com.calnetor.confluence.plugins.confiforms").getPluginInformation().getDescription();
        } catch (IllegalArgumentException e) {
            return "N/A";
        }
    }

    /**
     * Goes through GeneralUtils.getRequest() for the current request, which can be null outside a
     * request thread.
     */
    private HttpServletRequest getRequest() {
        return GeneralUtils.getRequest();
    }

    /**
     * Copies every collaborator this service holds, plus a current I18N bean, onto the action.
     * processEntry calls it just before execute().
     */
    private void initialize(SaveOrUpdateAction action) {
        action.setAccessModeService(this.accessModeService);
        action.setClusterLockService(clusterLockService);
        action.setTransactionTemplate(transactionTemplate);
        action.setFileUploadManager(fileUploadManager);
        action.setSettingsManager(settingsManager);
        action.setPageManager(this.pageManager);
        action.setStorageManager(this.storageManager);
        action.setXhtmlUtils(this.xhtmlUtils);
        action.setLicenseManager(licenseManager);
        action.setFormatSettingsManager(this.formatSettingsManager);
        action.setJiraConnectionManager(this.jiraConnectionManager);
        action.setTimeZoneManager(this.timeZoneManager);
        action.setAttachmentManager(this.attachmentManager);
        action.setUserMacroLibraryManager(this.userMacroLibraryManager);
        action.setConfiContentPropertyManager(confiContentPropertyManager);
        action.setConfiFormsSettingsManager(confiFormsSettingsManager);
        action.setUserAccessor(userAccessor);
        action.setPermissionManager(permissionManager);
        action.setI18NBeanFactory(i18NBeanFactory);
        action.setI18NBean(getI18n());
        action.setLocaleManagerLocal(this.localeManager);
    }

    /**
     * Serves dropdown options built from a form's entries. Each entry gets its label, entries are
     * filtered by an optional filter and search term, restricted to own records where the form
     * asks for it, sorted and limited, and returned as id/text pairs with timings.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/getOptions/{pageId}/{formName}/{fieldName}")
    public Response getOptions(@PathParam("pageId") long pageId,
                                           @PathParam("formName") String formName,
                                           @PathParam("fieldName") String fieldName) {
        HttpServletRequest request = GeneralUtils.getRequest();
        JSONObject result = new JSONObject();
        String filter = getParameterValue(request, "filter");
        String searchTerm = getParameterValue(request, "searchTerm");
        String labelName = getParameterValue(request, "labelName");
        boolean refToValue = Boolean.parseBoolean(request.getParameter("refToValue"));
        // A filter of "*" is cleared here, so only the search term, if any, narrows the options.
        if (StringUtils.isNotBlank(filter) && "*".equals(filter)) {
            filter = "";
        }
        // A filter of "!*" drops the search term. The filter then becomes "(!*)", which empties
        // the entry list further down.
        if (StringUtils.isNotBlank(filter) && "!*".equals(filter)) {
            searchTerm = "";
        }

        // The label of each entry is stored under this underscore-prefixed field so that the
        // search term can be matched against the label shown.
        String fieldName2FilterBy = "_" + fieldName;
        // For field "city", a blank filter with term "ber" gives "_city:*ber*", and filter
        // "status:open" with the same term gives "(status:open) AND (_city:*ber*)".
        filter = StringUtils.isBlank(filter) ? (StringUtils.isBlank(searchTerm) ? "" : fieldName2FilterBy + ":*" + searchTerm + "*") : "(" + filter + ")" + (StringUtils.isNotBlank(searchTerm) ? " AND (" + fieldName2FilterBy + ":*" + searchTerm + "*)" : "");
        String sort = getParameterValue(request, "sort");
        // Zero or a negative limitAt means no limit, as the check before subList shows.
        int limitAt = GeneralUtils.toNumber(getParameterValue(request, "limitAt"));
        if (limitAt <= 0) {
            limitAt = 0;
        }
        String username = AuthenticatedUserThreadLocal.getUsername();
        AbstractPage formPage = getContentPage(pageId);
        if (formPage == null) {
            return Response.status(Response.Status.NOT_FOUND).entity(ResponseMessage.create("Page was not found")).build();
        } else {
            UserServiceContext userServiceContext = createUserServiceContext(ConfiFormsPage.create(formPage, formName));
            // A one-element list, so the loop below runs once and its timings describe this single
            // form.
            List<Form2Export> form2Exports = Collections.nCopies(1, new Form2Export(formName, formPage));
            try {
                // As in search, view rights alone are not enough: the export permission is also
                // required unless the caller has super rights.
                if (MacroUtils.isWithSuperRights(formPage, formName, userServiceContext)
                        || (isExportAllowed(userServiceContext, form2Exports)
                        && MacroUtils.isWithViewRights(formPage, formName, userServiceContext))) {
                    List<RegEntryDef> defs = MacroUtils.findFieldDefs(new DefaultConversionContext(formPage.toPageContext()), formName, formPage.getBodyAsString(), userServiceContext, false);
                    MacroUtils.applyRestrictionsOnFields(defs, userAccessor, username);
                    StorageManager.ConfiQuery query = StorageManager.ConfiQuery.createByQuery(GeneralUtils.prepareFilter(filter, defs, pageId, userServiceContext, null));
                    List<RegEntry> all = new ArrayList<>();
                    for (Form2Export form2Export : form2Exports) {
                        ContentEntityObject page = form2Export.getPage();
                        // Entries are loaded unfiltered and copied into a new list, so the
                        // removals below do not change the list held by the FormStorage.
                        FormStorage formStorage = new ResultCacheableStorageManager(userServiceContext).findAll(page, formName, true);
                        result.put("loadTime", formStorage.getStopWatch().getTotalTimeMillis());
                        List<RegEntry> entries = new ArrayList<>(formStorage.getEntries());

                        // A label containing an entry reference is resolved as a template against
                        // each entry. Otherwise it is looked up as a field name.
                        if (StringUtils.isNotBlank(labelName)) {
                            for (RegEntry entry : entries) {
                                if (ValueFinder.hasEntryRef(labelName)) {
                                    String evaluatedLabel = ValueFinder.applyContextDataVars(labelName, entry, AuthenticatedUserThreadLocal.get(), defs, false, true, userServiceContext);
                                    entry.addFieldValue(fieldName2FilterBy, evaluatedLabel);
                                } else {
                                    String evaluatedLabel = ValueFinder.lookupFieldValue(entry, labelName, RegEntryDef.findDefinition(defs, labelName), defs, userServiceContext, false, false);
                                    entry.addFieldValue(fieldName2FilterBy, evaluatedLabel);
                                }
                            }
                        } else {
                            // Without a label name, the entry's export-view value of the requested
                            // field is used as the label.
                            for (RegEntry entry : entries) {
                                entry.addFieldValue(fieldName2FilterBy, entry.getValueForExportView(fieldName, defs, userServiceContext));
                            }
                        }

                        // Filtering runs only when the prepared query is non-blank, so a request
                        // with neither filter nor search term keeps every entry.
                        if (query.isByQuery() && StringUtils.isNotBlank(query.getQuery())) {
                            StopWatch filterTime = new StopWatch();
                            try {
                                filterTime.start();
                                // Filters of "*" or "(*)" keep every entry, and "!*" or "(!*)"
                                // remove them all. Anything else goes to FilterMatcher, which
                                // ignores case.
                                if (StringUtils.isNotBlank(filter) && ("*".equals(filter) || "(*)".equals(filter))) {
                                    // match-all filter keeps every entry
                                } else if (StringUtils.isNotBlank(filter) && ("!*".equals(filter) || "(!*)".equals(filter))) {
                                    entries.clear();
                                } else {
                                    entries = new FilterMatcher(defs, userServiceContext, true).matches(entries, query.getQuery());
                                }
                            } finally {
                                filterTime.stop();
                                result.put("filterTime", filterTime.getTotalTimeMillis());
                            }
                        }

                        try {
                            // Non-admins see only their own entries when the form macro sets
                            // showOnlyOwnRecords. An XhtmlException while reading the macro leaves
                            // the list as filtered so far.
                            boolean isAdmin = BaseAction.isWithSuperRights(page, form2Export.getFormName(), permissionManager, userAccessor, xhtmlUtils, userMacroLibraryManager.getUserMacros(), userServiceContext);
                            String pageBody = page.getBodyAsString();
                            DefaultConversionContext conversionContext = new DefaultConversionContext(page.toPageContext());
                            List<MacroDefinition> macroDefinitions = MacroUtils.findMacroDefinitions("confiform", pageBody, xhtmlUtils, conversionContext, userMacroLibraryManager.getUserMacros(), userServiceContext);
                            boolean showOnlyOwnRecords = Boolean.parseBoolean(MacroUtils.getConfiFormParameter(macroDefinitions, form2Export.getFormName(), "showOnlyOwnRecords"));
                            if (!isAdmin && showOnlyOwnRecords) {
                                entries = storageManager.filterByUser(entries, AuthenticatedUserThreadLocal.getUsername());
                            }
                        } catch (XhtmlException e) {
                            // ignore
                        }

                        StopWatch sortTime = new StopWatch();
                        sortTime.start();
                        try {
                            if (StringUtils.isNotBlank(sort)) {
                                // Sorting happens before the limit is applied, so limitAt keeps
                                // the first entries in the requested order.
                                StorageManager.sort(entries, sort, defs, userServiceContext);
                            }
                        } finally {
                            sortTime.stop();
                            result.put("sortTime", sortTime.getTotalTimeMillis());
                        }
                        all.addAll(entries);
                    }
                    // total is the count before the limit and count is the count after it. For
                    // example, 40 matches with limitAt=10 give total 40 and count 10.
                    result.put("total", all.size());
                    if (limitAt > 0 && !all.isEmpty()) {
                        all = all.subList(0, Math.min(limitAt, all.size()));
                    }

                    result.put("count", all.size());
                    StopWatch resultPrepareTime = new StopWatch();
                    resultPrepareTime.start();
                    JSONArray results = new JSONArray();
                    try {
                        for (RegEntry entry : all) {
                            // The option id is the entry id when refToValue is true and the label
                            // otherwise, so the selected value is either the record reference or
                            // the text shown.
                            String label = RegEntryDef.findDropDownLabel(entry, fieldName, labelName, defs, userServiceContext);
                            results.put(new JSONObject()
                                    .put("id", refToValue ? entry.getId() : label)
                                    .put("text", label));
                        }
                    } finally {
                        resultPrepareTime.stop();
                        result.put("resultPrepareTime", resultPrepareTime.getTotalTimeMillis());
                    }
                    return Response.ok(result.put("results", results).toString()).build();
                } else {
                    return Response.status(Response.Status.FORBIDDEN).entity(ResponseMessage.create("Permission denied")).build();
                }
            } catch (Exception e) {
                ConfiLogger.log("Backend exception. Caused by: " + e.getMessage(), e);
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(ResponseMessage.create("Backend exception. Caused by " + e.getMessage())).build();
            }
        }
    }

    /**
     * Lists the field types disabled in the plugin settings as indented JSON.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/disabledFieldTypes")
    public Response disabledFieldTypes() {
        List<Option> disabledFieldTypes = confiFormsSettingsManager.getDisabledFieldTypes();
        JSONArray array = new JSONArray();
        for (Option option : disabledFieldTypes) {
            array.put(option.toJSON());
        }
        return Response.status(Response.Status.OK).entity(array.toString(2)).build();
    }

    /**
     * Lists the automation rule types disabled in the plugin settings as indented JSON.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/disabledIftttRules")
    public Response disabledIFTTTRules() {
        List<Option> disabledIFTTTRules = confiFormsSettingsManager.getDisabledIFTTTRules();
        JSONArray array = new JSONArray();
        for (Option option : disabledIFTTTRules) {
            array.put(option.toJSON());
        }
        return Response.status(Response.Status.OK).entity(array.toString(2)).build();
    }

    /**
     * Lists the field rule types disabled in the plugin settings as indented JSON.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/disabledFieldRules")
    public Response disabledFieldRules() {
        List<Option> fieldRules = confiFormsSettingsManager.getDisabledFieldRules();
        JSONArray array = new JSONArray();
        for (Option option : fieldRules) {
            array.put(option.toJSON());
        }
        return Response.status(Response.Status.OK).entity(array.toString(2)).build();
    }

    /**
     * Renders a table view of a form's entries as HTML. The query parameters are read from one
     * 'parameters' value, the field list is resolved, a template is rendered, and the output is
     * converted to view format with scripts stripped.
     */
    @GET
    @Produces(MediaType.TEXT_HTML)
    @Path("/queryAndRender")
    public Response queryAndRender() {
        HttpServletRequest request = GeneralUtils.getRequest();
        String parameters = getParameterValue(request, "parameters");
        try {
            ConfiFormsQueryParameters confiFormsQueryParameters = ConfiFormsQueryParameters.create(parameters, true, null);
            AbstractPage formPage = this.pageManager.getAbstractPage(confiFormsQueryParameters.getContentObjectId());

            if (formPage == null) {

                // A missing page is reported with status 200 and a plain message, not 404.
                return Response.status(Response.Status.OK).entity("Form page has not been found (page id = '" + confiFormsQueryParameters.getContentObjectId() + "')").build();
            } else {
                String formName = confiFormsQueryParameters.getFormName();
                if (StringUtils.isBlank(formName)) {
                    return Response.status(Response.Status.OK).entity(MacroUtils.cleanFromScripts("Form name was not given in the parameters")).build();
                }
                UserServiceContext userServiceContext = createUserServiceContext(ConfiFormsPage.create(formPage, formName));
                // View or super rights are enough here; the export permission is not checked.
                if (!MacroUtils.isWithSuperRights(formPage, formName, userServiceContext)
                        && !MacroUtils.isWithViewRights(formPage, formName, userServiceContext)) {
                    return Response.status(Response.Status.FORBIDDEN).entity("Permission denied").build();
                }

                ConversionContext conversionContext = new DefaultConversionContext(formPage.toPageContext());

                // The template context carries the form, page title, view type, filter and field
                // definitions. The template itself does the querying.
                Map<String, Object> context = GeneralUtils.createDefaultVelocityContext();
                context.put("formName", formName);
                context.put("pageTitle", formPage.getSpaceKey() + ":" + formPage.getTitle());
                context.put("type", confiFormsQueryParameters.getViewType());
                String filter = confiFormsQueryParameters.getFilter();
                context.put("filter", filter);
                Set<String> fieldNames = confiFormsQueryParameters.getFieldNames();
                // Definitions are parsed lazily here. Context and system definitions are then
                // ensured so those fields can also be requested by name.
                List<RegEntryDef> fieldDefs = MacroUtils.findFieldDefs(conversionContext, formName, formPage.getBodyAsString(), userServiceContext, true);
                ValueFinder.ensureContextDefsAreLoaded(fieldDefs, userServiceContext);
                ValueFinder.ensureSystemDefsAreLoaded(fieldDefs, userServiceContext);

                List<RegEntryDef> fieldsToShow = new ArrayList<>();

                MacroUtils.applyRestrictionsOnFields(fieldDefs, userServiceContext.getStorageManager().getUserAccessor(), AuthenticatedUserThreadLocal.getUsername());
                // Info-panel definitions are removed, so they cannot be picked as table columns.
                fieldDefs.removeIf(fieldDef -> fieldDef instanceof InfoPanelRegEntryDef);
                for (String name : fieldNames) {
                    // Each requested name is resolved through its root name, and a renamed copy
                    // keeps the full requested name for the column. Names without a definition are
                    // skipped.
                    RegEntryDef def = RegEntryDef.findDefinition(fieldDefs, FieldProperty.create(name).getRootName());
                    if (def != null) {
                        RegEntryDef copy = def.copy();
                        copy.setName(name);
                        fieldsToShow.add(copy);
                    }
                }
                context.put("fieldsInTable", fieldsToShow);

                // The _debug and useCache flags go to the template, and are false when there is no
                // current request.
                context.put("renderStats", request != null && Boolean.parseBoolean(request.getParameter("_debug")));
                context.put("useCache", request != null && Boolean.parseBoolean(request.getParameter("useCache")));
                String body = PerformanceTrackingVelocityRenderer.getRenderedTemplate(SmartConfiQueryDef.TEMPLATE_NAME, context);
                // The rendered output is converted from storage to view format in the page's
                // conversion context, then script content is stripped before it is returned.
                String processedValue = MacroUtils.convertStorageToView(userServiceContext.getXhtmlUtils(), body, conversionContext);
                return Response.status(Response.Status.OK).entity(MacroUtils.cleanFromScripts(processedValue)).build();
            }
        } catch (Exception e) {
            ConfiLogger.log("Rendering via 'queryAndRender (REST API)' has failed. Caused by: " + e.getMessage(), e);
            // Rendering failures also answer 200, with the error message as the body.
            return Response.status(Response.Status.OK).entity("Rendering of queryAndRender has failed: " + e.getMessage()).build();
        }
    }
}

/*
 * Serves form data exports over HTTP. A request names a page, a comma-separated list of
 * form:pageId pairs, an output type, and optional fields, headers, sort, limit, start, filter and
 * flags. doGet turns the pairs into Form2Export entries with loadForms2Export and checks each one
 * with isExportAllowed. It then gathers field definitions from every source page, merges them by
 * name, passes everything to StorageManager.export and writes the returned bytes with headers from
 * setHeaders. POST goes through the same path, and the static type map feeds both the request
 * check and the Content-Type header.
 */
package com.calnetor.confluence.servlet;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.calnetor.confluence.plugins.confiforms.ConfiFormsPage;
import com.calnetor.confluence.plugins.confiforms.ConfiFormsTableMergerMacro;
import com.calnetor.confluence.plugins.confiforms.action.BaseAction;
import com.calnetor.confluence.plugins.confiforms.model.Form2Export;
import com.calnetor.confluence.plugins.confiforms.model.types.ActionButtonDef;
import com.calnetor.confluence.plugins.confiforms.model.types.DrawingCanvasRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.SectionRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.FieldProperty;
import com.calnetor.confluence.plugins.confiforms.service.JiraConnectionManager;
import com.calnetor.confluence.plugins.confiforms.service.StorageManager;
import com.calnetor.confluence.plugins.confiforms.service.UserMacroLibraryManager;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

@UnrestrictedAccess
public class ConfiFormsDataExportServlet extends HttpServlet {
    /**
     * Maps request type keys to MIME types. Only keys present here pass the type check in doGet,
     * and setHeaders reuses the key as the download file extension.
     */
    private static final Map<String, String> supportedTypes = new HashMap<>();

    static {
        supportedTypes.put("flatten.csv", "text/csv");
        supportedTypes.put("csv", "text/csv");
        supportedTypes.put("xml", "application/xml");
        supportedTypes.put("json", "application/json");
        supportedTypes.put("text", "text/plain");
        supportedTypes.put("flatten.xls", "application/vnd.ms-excel");
        supportedTypes.put("flatten.xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        supportedTypes.put("xls", "application/vnd.ms-excel");
        supportedTypes.put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
    }

    protected PageManager pageManager;
    protected StorageManager storageManager;
    protected PermissionManager permissionManager;
    protected UserAccessor userAccessor;
    protected XhtmlContent xhtmlUtils;
    protected UserMacroLibraryManager userMacroLibraryManager;
    protected FormatSettingsManager formatSettingsManager;
    protected JiraConnectionManager jiraConnectionManager;
    protected TimeZoneManager timeZoneManager;
    protected AttachmentManager attachmentManager;
    protected LocaleManager localeManager;
    protected I18NBeanFactory i18NBeanFactory;

    /**
     * Stores the injected services. createUserServiceContext passes most of them into every
     * context it builds, while permissionManager and userAccessor are used directly for rights
     * checks and field restrictions.
     */
    public ConfiFormsDataExportServlet(PageManager pageManager, StorageManager storageManager,
                                       PermissionManager permissionManager, UserAccessor userAccessor,
                                       XhtmlContent xhtmlUtils, UserMacroLibraryManager userMacroLibraryManager,
                                       FormatSettingsManager formatSettingsManager,
                                       JiraConnectionManager jiraConnectionManager, TimeZoneManager timeZoneManager,
                                       AttachmentManager attachmentManager, LocaleManager localeManager,
                                       I18NBeanFactory i18NBeanFactory) {
        this.pageManager = pageManager;
        this.storageManager = storageManager;
        this.permissionManager = permissionManager;
        this.userAccessor = userAccessor;
        this.xhtmlUtils = xhtmlUtils;
        this.userMacroLibraryManager = userMacroLibraryManager;
        this.formatSettingsManager = formatSettingsManager;
        this.jiraConnectionManager = jiraConnectionManager;
        this.timeZoneManager = timeZoneManager;
        this.attachmentManager = attachmentManager;
        this.localeManager = localeManager;
        this.i18NBeanFactory = i18NBeanFactory;
    }

    /**
     * Returns null for a key not in the map, for example "pdf".
     */
    public static String lookupSupportedType(String type) {
        return supportedTypes.get(type);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // getParameter reads both query strings and form bodies, so POST shares the GET handler
        // unchanged.
        doGet(req, resp);
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        long started = System.currentTimeMillis();
        ConfiLogger.log("Executing 'export' with params: " + GeneralUtils.dumpParameters(req) + " by user = " + AuthenticatedUserThreadLocal.getUsername());
        try {
            // A missing or non-numeric pageId parses to 0 through the NumberUtils default.
            long pageId = NumberUtils.toLong(getParameterValue(req, "pageId"), 0);
            if (pageId == 0) {
                resp.getWriter().write("Page id was not supplied");
            }
            AbstractPage currentPage = pageManager.getAbstractPage(pageId);
            if (currentPage == null) {
                resp.getWriter().write("Page could not be found");
            }
            String formAndStorage = getParameterValue(req, "fd");
            String type = getParameterValue(req, "t");
            String fields = getParameterValue(req, "fields");
            String headers = getParameterValue(req, "headers");
            String sort = getParameterValue(req, "sort");
            // When absent or non-numeric, limit defaults to 0 and startAt to 1;
            // StorageManager.export decides how they are applied.
            int limit = NumberUtils.toInt(getParameterValue(req, "limit"), 0);
            int startAt = NumberUtils.toInt(getParameterValue(req, "startAt"), 1);
            String filter = getParameterValue(req, "filter");
            boolean append = Boolean.parseBoolean(getParameterValue(req, "append"));
            // ignoreCase is true when the parameter is missing or blank, and otherwise follows
            // Boolean.parseBoolean, so "true" in any case keeps it on and "no" turns it off.
            boolean ignoreCase = StringUtils.isBlank(getParameterValue(req, "ignoreCase")) || Boolean.parseBoolean(getParameterValue(req, "ignoreCase"));
            // A blank fd, a missing type or a type outside the map skips the export and only sets
            // a text/plain header.
            if (StringUtils.isNotBlank(formAndStorage) && type != null && supportedTypes.containsKey(type)) {
                List<Form2Export> forms2Export = loadForms2Export(pageManager, currentPage, formAndStorage);
                //check permissions and results merging
                try {
                    if (isExportAllowed(forms2Export, currentPage)) {
                        // fn joins the distinct form names with underscores; it names the download
                        // and seeds the context used for system fields.
                        String fn = getFormName(forms2Export);
                        UserServiceContext userServiceContext = createUserServiceContext(ConfiFormsPage.create(currentPage, currentPage, fn));
                        // System field definitions go in first, so mergeFields keeps them over any
                        // same-named form field.
                        List<RegEntryDef> allDefs = new ArrayList<>(MacroUtils.getSystemRegEntryDefs(userServiceContext));
                        for (Form2Export form2Export : forms2Export) {
                            String givenForm = form2Export.getFormName();
                            ContentEntityObject page = form2Export.getPage();
                            // Definitions are parsed from each source page's own body with a
                            // conversion context bound to that page, while currentPage remains the
                            // requesting page in the context.
                            List<RegEntryDef> defs = MacroUtils.findFieldDefs(
                                    new DefaultConversionContext(page.toPageContext()),
                                    givenForm, page.getBodyAsString(),
                                    createUserServiceContext(ConfiFormsPage.create(page, currentPage, givenForm)),
                                    false);
                            // Source columns are added when several forms are exported, or when a
                            // single form name contains an underscore and is not an audit log
                            // form; for example "a:1,b:2" gives two entries, so each form gets
                            // _sourcePage and _sourceForm.
                            if (forms2Export.size() > 1 || (givenForm.contains("_") && !MacroUtils.isAuditLogForm(givenForm))) {
                                defs.add(ConfiFormsTableMergerMacro.createRegEntryDef("_sourcePage", "page", "_sourcePage", userServiceContext));
                                defs.add(ConfiFormsTableMergerMacro.createRegEntryDef("_sourceForm", "text", "_sourceForm", userServiceContext));
                            }
                            // Restrictions for the current user are applied to each form's
                            // definitions before merging, so fields this step removes never reach
                            // allDefs from that form.
                            MacroUtils.applyRestrictionsOnFields(defs, userAccessor, AuthenticatedUserThreadLocal.getUsername());
                            // Merging by name keeps the earliest definition, so when two forms
                            // share a field name the first form's definition is exported.
                            mergeFields(allDefs, defs);
                        }
                        // Types are normalised here: flatten.xls and flatten.xlsx become xlsx,
                        // flatten.csv becomes csv, and a plain xls request is also produced as
                        // xlsx.
                        boolean flatten = isFlatten(type);
                        if (flatten) {
                            if (type.endsWith("xls") || type.endsWith("xlsx")) {
                                type = "xlsx";
                            }
                            if (type.endsWith("csv")) {
                                type = "csv";
                            }
                        } else if ("xls".equals(type) || type.endsWith("xls")) {
                            type = "xlsx";
                        }
                        // Headers are split on commas as given, with no trimming; a blank value
                        // gives an empty array.
                        String[] columnHeaders = StringUtils.isBlank(headers) ? new String[0] : headers.split(",");
                        // Drawing canvas and section definitions are removed before filter
                        // preparation and field selection, so they can be neither exported nor
                        // matched by name.
                        allDefs.removeIf(def -> def instanceof DrawingCanvasRegEntryDef || def instanceof SectionRegEntryDef);
                        // The filter text is prepared against the merged definitions and page id
                        // before becoming a query. The field list is checked against the same
                        // definitions, and null from getFieldNamesToExport means no explicit field
                        // list was given.
                        byte[] export = storageManager.export(forms2Export, allDefs, type, StorageManager.ConfiQuery.createByQuery(GeneralUtils.prepareFilter(filter, allDefs, pageId, userServiceContext, null)), getFieldNamesToExport(fields, allDefs), flatten, userServiceContext, sort, limit, startAt, append, columnHeaders, ignoreCase);
                        // Headers use the normalised type, so the extension matches the produced
                        // format; form "orders" requested as flatten.csv downloads as orders.csv.
                        setHeaders(resp, type, fn);
                        // xlsx and csv bytes go out unchanged through the output stream; other
                        // types are decoded as UTF-8 and written as text.
                        if ("xlsx".equals(type) || "csv".equals(type)) {
                            writeStream(resp, export);
                        } else {
                            PrintWriter writer = resp.getWriter();
                            try {
                                writer.write(IOUtils.toString(export, StandardCharsets.UTF_8.name()));
                            } finally {
                                IOUtils.closeQuietly(writer);
                            }
                            setHeaders(resp, "text", null);
                        }
                    } else {
                        // A denied export gets only a text content type and an empty body.
                        setHeaders(resp, "text", null);
                    }
                } catch (Exception e) {
                    // Failures anywhere in definition lookup, the permission check or the export
                    // itself are logged, and their message is returned to the client as text.
                    ConfiLogger.log("Could not complete export... " + e.getMessage(), e);
                    PrintWriter writer = resp.getWriter();
                    try {
                        writer.write("Could not complete export..." + e.getMessage());
                    } finally {
                        IOUtils.closeQuietly(writer);
                    }
                    setHeaders(resp, "text", null);
                }
            } else {
                setHeaders(resp, "text", null);
            }
        } finally {
            // Elapsed time is logged whether the export succeeded, was denied or threw.
            ConfiLogger.log("ConfiForms export is done in " + (System.currentTimeMillis() - started) + " ms");
        }
    }

    /**
     * Writes the whole array, flushes, then closes quietly so an error on close does not reach the
     * caller.
     */
    private void writeStream(HttpServletResponse resp, byte[] export) throws IOException {
        ServletOutputStream os = resp.getOutputStream();
        try {
            os.write(export);
            os.flush();
        } finally {
            IOUtils.closeQuietly(os);
        }
    }

    /**
     * Only the three flatten.* keys count as flattened; plain "csv" is not.
     */
    private boolean isFlatten(String type) {
        return "flatten.csv".equals(type) || "flatten.xls".equals(type) || "flatten.xlsx".equals(type);
    }

    private String getParameterValue(HttpServletRequest req, String name) {
        return req.getParameter(name);
    }

    /**
     * The HashSet drops duplicates, so "a:1,a:2" gives "a". With several names the order follows
     * set iteration rather than input order, so forms a and b may yield "a_b" or "b_a".
     */
    private String getFormName(List<Form2Export> forms2Export) {
        Set<String> uniqueNames = new HashSet<>();
        for (Form2Export form2Export : forms2Export) {
            uniqueNames.add(form2Export.getFormName());
        }
        StringBuilder sb = new StringBuilder();
        for (String name : uniqueNames) {
            if (sb.length() > 0) {
                sb.append("_");
            }
            sb.append(name);
        }
        return sb.toString();
    }

    /**
     * Each comma-separated item is split on colons, and items without a colon are skipped. The
     * first part is the form name and the second the storage page id; any further parts are
     * ignored. An id that resolves to no page or blog post falls back to currentPage, so
     * "orders:abc" exports orders from the current page. Blank input returns an empty list.
     */
    public static List<Form2Export> loadForms2Export(PageManager pageManager, AbstractPage currentPage, String formAndStorage) {
        List<Form2Export> f2e = new ArrayList<>();
        if (StringUtils.isNotBlank(formAndStorage)) {
            String[] formsAndStorageIds = formAndStorage.split(",");
            for (String formAndStorageId : formsAndStorageIds) {
                String[] formNameAndStorageId = formAndStorageId.split(":");
                if (formNameAndStorageId.length > 1) {
                    String formName = formNameAndStorageId[0];
                    String pageId = formNameAndStorageId[1];
                    AbstractPage page = getContentPage(pageManager, pageId);
                    f2e.add(new Form2Export(formName, page == null ? currentPage : page));
                }
            }
        }
        return f2e;
    }

    /**
     * Returns null for blank input. Otherwise it keeps, in the given order and without duplicates,
     * the trimmed names that match a definition and are not action buttons. Complex properties are
     * matched on their root field name but kept in full; for example, a property of field "owner"
     * is kept only if "owner" is defined.
     */
    public static String[] getFieldNamesToExport(String fields, List<RegEntryDef> defs) {
        if (StringUtils.isBlank(fields)) {
            return null;
        } else {
            String[] fieldsArray = GeneralUtils.extractFields(fields);
            Set<String> fieldsSet = new LinkedHashSet<>();
            for (String fieldName : fieldsArray) {
                FieldProperty fp = FieldProperty.create(fieldName.trim());
                if (fp.isComplex()) {
                    RegEntryDef def = RegEntryDef.findDefinition(defs, fp.getRootName());
                    if (def != null) {
                        //skip action buttons
                        if (!(def instanceof ActionButtonDef)) {
                            fieldsSet.add(fieldName.trim());
                        }
                    }
                } else {
                    RegEntryDef def = RegEntryDef.findDefinition(defs, fieldName);
                    if (def != null) {
                        //skip action buttons
                        if (!(def instanceof ActionButtonDef)) {
                            fieldsSet.add(fieldName.trim());
                        }
                    }
                }
            }
            return fieldsSet.toArray(new String[fieldsSet.size()]);
        }
    }

    /**
     * Every form must pass, and the first failing form returns false; an empty list returns true.
     * Users with super rights on a form's page pass that form without further checks. Others need
     * view rights, and the form's confiform macro must carry export="true"; a missing parameter
     * parses to false.
     */
    public boolean isExportAllowed(List<Form2Export> f2e, AbstractPage currentPage) throws XhtmlException {
        for (Form2Export form2Export : f2e) {
            ContentEntityObject page = form2Export.getPage();
            String formName = form2Export.getFormName();
            UserServiceContext userServiceContext = createUserServiceContext(ConfiFormsPage.create(page, currentPage, formName));
            boolean admin = BaseAction.isWithSuperRights(page, formName, permissionManager, userAccessor, xhtmlUtils, userMacroLibraryManager.getUserMacros(), userServiceContext);
            if (!admin) {
                if (!MacroUtils.isWithViewRights(page, formName, userServiceContext)) {
                    return false;
                }
                ConversionContext conversionContext = new DefaultConversionContext(page.toPageContext());
                /* check for the form's export option */
                List<MacroDefinition> macroDefinitions = MacroUtils.findMacroDefinitions("confiform", page.getBodyAsString(), xhtmlUtils, conversionContext, userMacroLibraryManager.getUserMacros(), userServiceContext);
                String exportParam = MacroUtils.getConfiFormParameter(macroDefinitions, formName, "export");
                boolean exportAllowed = Boolean.parseBoolean(exportParam);
                if (!exportAllowed) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Every Content-Type gets a UTF-8 charset suffix, binary xlsx included. A Content-Disposition
     * filename is added only for a non-blank form name, with the type key as its extension.
     */
    protected void setHeaders(HttpServletResponse response, String type, String formName) {
        String contentType = supportedTypes.get(type);
        response.setHeader("Content-Type", contentType + "; charset=UTF-8");
        if (StringUtils.isNotBlank(formName)) {
            response.addHeader("Content-Disposition", "attachment;filename=" + formName + "." + type);
        }
    }

    /**
     * Appends only definitions whose name is not yet present and keeps existing order. Because
     * additions happen inside the loop, a name repeated within fieldDefs is also added only once;
     * for instance [x, y, x] merged into [x] gives [x, y].
     */
    protected void mergeFields(List<RegEntryDef> allFieldDefs, List<RegEntryDef> fieldDefs) {
        for (RegEntryDef formDef : fieldDefs) {
            boolean alreadyStored = false;
            for (RegEntryDef storedFormDef : allFieldDefs) {
                if (formDef.getName().equals(storedFormDef.getName())) {
                    alreadyStored = true;
                }
            }
            if (!alreadyStored) {
                allFieldDefs.add(formDef);
            }
        }
    }

    /**
     * Keeps only definitions whose names appear in the comma-separated list, so "a, b" keeps
     * definitions named a and b. A blank list leaves defs untouched.
     */
    public static void removeUnaskedFields(List<RegEntryDef> defs, String limitFields) {
        if (StringUtils.isNotBlank(limitFields)) {
            String[] fieldNames = GeneralUtils.splitWithTrim(limitFields, ",");
            Set<String> fields = new LinkedHashSet<>();
            for (String fieldName : fieldNames) {
                String trimmedField = fieldName.trim();
                if (StringUtils.isNotBlank(trimmedField)) {
                    fields.add(trimmedField);
                }
            }
            defs.removeIf(def -> !fields.contains(def.getName()));
        }
    }

    /**
     * Tries a page first and then a blog post. Parse and lookup exceptions are swallowed, so a
     * non-numeric id yields null rather than an error.
     */
    protected static AbstractPage getContentPage(PageManager pageManager, String storagePageId) {
        AbstractPage page = null;
        try {
            page = pageManager.getPage(Long.parseLong(storagePageId));
        } catch (Exception ignr) {
        }
        if (page == null) {
            try {
                page = pageManager.getBlogPost(Long.parseLong(storagePageId));
            } catch (Exception ignr) {
            }
        }
        return page;
    }

    /**
     * Builds a fresh context around the given page wrapper. Callers create one per form for both
     * permission checks and definition lookup, so each form is evaluated against its own page.
     */
    public UserServiceContext createUserServiceContext(ConfiFormsPage confiFormsPage) {
        return new UserServiceContext(confiFormsPage, pageManager, storageManager, xhtmlUtils, formatSettingsManager,
                jiraConnectionManager, localeManager, timeZoneManager, i18NBeanFactory, attachmentManager,
                userMacroLibraryManager);
    }
}

/*
 * Turns an export request into a redirect to the data export servlet and supplies permission and
 * response-header helpers for export actions. execute copies the request parameters into a servlet
 * URL, stores it in exportRedirect and returns the "toredirect" result. isExportAllowed checks
 * each requested form against the user's rights or the form's own export setting. setHeaders
 * resolves the MIME type for an export type, keeps it in contentType and writes it to the current
 * response when one exists.
 */
package com.calnetor.confluence.plugins.confiforms.action;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.atlassian.xwork.ParameterSafe;
import com.calnetor.confluence.plugins.confiforms.ConfiFormsPage;
import com.calnetor.confluence.plugins.confiforms.model.Form2Export;
import com.calnetor.confluence.plugins.confiforms.util.AppActionContext;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;
import com.calnetor.confluence.servlet.ConfiFormsDataExportServlet;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public class ExportAction extends BaseAction {

    /**
     * Empty until execute builds the servlet URL.
     */
    private String exportRedirect = "";
    private String contentType = "";

    public String getContentType() {
        return contentType;
    }

    @ParameterSafe
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getExportRedirect() {
        return exportRedirect;
    }

    /**
     * Empty unless a subclass assigns it. The getter is marked HtmlSafe, so the view outputs it
     * without escaping.
     */
    protected String readyHtml = "";

    @HtmlSafe
    public String getReadyHtml() {
        return readyHtml;
    }

    @Override
    public String execute() throws Exception {
        String formAndStorage = getParameterValue("fd");
        String type = getParameterValue("t");
        String fields = getParameterValue("fields");
        String headers = getParameterValue("headers");
        String filter = getParameterValue("filter");
        String sort = getParameterValue("sort");
        // A missing or non-numeric limit becomes 0, so "abc" yields limit=0. parseBoolean is true
        // only for "true" in any case, so a missing append yields false.
        int limit = NumberUtils.toInt(getParameterValue("limit"),0);
        boolean append = Boolean.parseBoolean(getParameterValue("append"));
        // Each value is URL-encoded on its own so separators inside fields, filter or sort cannot
        // split the query string. The page id comes from the action, not from a request parameter.
        exportRedirect = GeneralUtils.getBaseUrl() + "/plugins/servlet/confiform/export?pageId=" + GeneralUtils.urlEncode(getPageId()) + "&fields=" + GeneralUtils.urlEncode(fields)
                + "&t=" + GeneralUtils.urlEncode(type) + "&fd=" + GeneralUtils.urlEncode(formAndStorage)
                + "&headers=" + GeneralUtils.urlEncode(headers)
                + "&filter=" + GeneralUtils.urlEncode(filter)
                + "&sort=" + GeneralUtils.urlEncode(sort)
                + "&limit=" + GeneralUtils.urlEncode(limit)
                + "&append=" + GeneralUtils.urlEncode(append);
        return "toredirect";
    }

    @Override
    public boolean isViewPermissionRequired() {
        return false;
    }

    @Override
    public boolean isPermitted() {
        return true;
    }

    /**
     * Returns false at the first form whose user lacks super rights and whose macro has no
     * export=true. It returns true only when every entry passes, and so also for an empty list.
     * For example, with forms A (admin) and B (export unset), A passes and B makes the result
     * false.
     */
    public boolean isExportAllowed(List<Form2Export> form2Exports) throws XhtmlException {
        for (Form2Export form2Export : form2Exports) {
            ContentEntityObject page = form2Export.getPage();
            String formName = form2Export.getFormName();
            UserServiceContext userServiceContext;
            // The context pairs the form's own page with the page of this action, under the
            // entry's form name.
            userServiceContext = createUserServiceContext(ConfiFormsPage.create(page, getPage(), formName));
            boolean admin = BaseAction.isWithSuperRights(page, formName, permissionManager, userAccessor, xhtmlUtils, userMacroLibraryManager.getUserMacros(), userServiceContext);
            if (!admin) {
                // now if not admin on page, then check for export setting of the macro
                ConversionContext conversionContext = new DefaultConversionContext(page.toPageContext());
                // Parses the storage body of the form's page for every confiform macro, resolving
                // user macros through the shared library.
                List<MacroDefinition> macroDefinitions = MacroUtils.findMacroDefinitions("confiform", page.getBodyAsString(), xhtmlUtils, conversionContext, userMacroLibraryManager.getUserMacros(), userServiceContext);
                String exportParam = MacroUtils.getConfiFormParameter(macroDefinitions, formName, "export");
                // A missing export parameter parses as false, so export must be enabled explicitly
                // on the macro.
                boolean exportAllowed = Boolean.parseBoolean(exportParam);
                if (!exportAllowed) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * contentType is updated even when there is no response, so getContentType reports the
     * resolved type either way.
     */
    protected void setHeaders(String type, String formName) {
        HttpServletResponse response = AppActionContext.getResponse();
        String contentType = ConfiFormsDataExportServlet.lookupSupportedType(type);
        this.contentType = contentType;
        if (response!=null) {
            response.setHeader("Content-Type", contentType+"; charset=UTF-8");
            // The attachment header is added only for a non-blank form name. For example, "orders"
            // with type "csv" gives attachment;filename=orders.csv.
            if (StringUtils.isNotBlank(formName)) {
                response.addHeader("Content-Disposition", "attachment;filename=" + formName + "." + type);
            }
        }
    }

}

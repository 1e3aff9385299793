/*
 * Service for form admins that rewrites a stored reference in one field of one record from an old
 * value to a new one. execute checks the parameters, read-only mode, the page, the caller's
 * rights, the record and the field type in turn. It stops at the first failure with a plain-text
 * message and the result "success". Only page, multi-page and file fields are accepted. The change
 * is delegated to storageManager.fixValueRef, and a JSON message with empty error arrays is
 * returned.
 */
package com.calnetor.confluence.plugins.confiforms.action;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.calnetor.confluence.plugins.confiforms.ConfiFormsPage;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.types.FileRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.MultiPageRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.PageRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.util.AppActionContext;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class TryFixRefAction extends ExportAction {

    @Override
    public String execute() throws Exception {
        
        // The call is logged with all request parameters and the username before any check runs.
        ConfiLogger.log("Executing 'tryfixref.action' with params: " + GeneralUtils.dumpParameters(GeneralUtils.getRequest()) 
            + " by user = " + AuthenticatedUserThreadLocal.getUsername());
        
        String formName = getParameterValue("formName");
        String entryId = getParameterValue("entryId");
        // NumberUtils.toLong falls back to 0 for a missing or non-numeric value. For example,
        // pageId=abc becomes 0 and is rejected by the pageId <= 0 check below.
        long pageId = NumberUtils.toLong(getParameterValue("pageId"), 0);
        String field = getParameterValue("field");
        String oldVal = getParameterValue("oldVal");
        String newVal = getParameterValue("newVal");

        // Each failure is reported as a message in readyHtml with the result "success", not an
        // error result. These messages use the inherited two-argument setHeaders, whereas the JSON
        // answer at the end uses the local no-argument one.
        if (StringUtils.isBlank(formName)) {
            readyHtml = "'formName' parameter is missing"
                    + ", but required";
            setHeaders("text", null);
            return "success";
        }
        if (pageId <= 0) {
            readyHtml = "'pageId' parameter is missing or incorrect";
            setHeaders("text", null);
            return "success";
        }
        if (StringUtils.isBlank(entryId)) {
            readyHtml = "'entryId' parameter is missing";
            setHeaders("text", null);
            return "success";
        }
        // Changes are refused while the site is in read-only access mode unless the ConfiForms
        // settings allow bypassing it. A null accessModeService skips this check entirely.
        if (accessModeService != null 
                && accessModeService.isReadOnlyAccessModeEnabled()
                && !confiFormsSettingsManager.isBypassReadOnlyMode()
        ) {
            readyHtml = "ConfiForms is READ-ONLY, because your Confluence is in READ-ONLY mode. ";
            setHeaders("text", null);
            return "success";
        }
        
        AbstractPage page = pageManager.getAbstractPage(pageId);
        if (page == null) {
            readyHtml = "Page could not be found by given id '" + pageId + "'";
            setHeaders("text", null);
            return "success";
        }
        UserServiceContext userServiceContext = createUserServiceContext(ConfiFormsPage.create(page, getPage(), formName));
        // Either form super rights or space admin rights on the storage page are enough to
        // continue.
        if (!isWithSuperRights(page, formName, userServiceContext)
                && !isSpaceAdmin(page, formName, userServiceContext)) {
            readyHtml = "You have to be form admin to use this service";
            setHeaders("text", null);
            return "success";
        }
        RegEntry regEntry = storageManager.findById(page, formName, entryId);
        if (regEntry == null) {
            readyHtml = "Record by given id could not be found in the form's dataset";
            setHeaders("text", null);
            return "success";
        }
        // Field definitions are read from the storage page body. A field name with no matching
        // definition is reported just below.
        final List<RegEntryDef> fieldDefs = MacroUtils.findFieldDefs(
                new DefaultConversionContext(page.toPageContext()), 
                formName, page.getBodyAsString(), userServiceContext, true);
        final RegEntryDef def = RegEntryDef.findDefinition(fieldDefs, field);
        if (def == null) {
            readyHtml = "Could not find field definition for the field '" + field + "' in the form";
            setHeaders("text", null);
            return "success";
        }
        // Only fields that hold page or file references can be fixed. A field of any other type
        // stops here.
        if (! (def instanceof PageRegEntryDef) 
                && ! (def instanceof MultiPageRegEntryDef) 
                    && ! (def instanceof FileRegEntryDef)) {
            readyHtml = "Unsupported field type - this API works only with page(s) and file(s) referencing field types";
            setHeaders("text", null);
            return "success";
        }
        // oldVal and newVal go to fixValueRef exactly as read from the request, and they are
        // echoed in the message that follows.
        storageManager.fixValueRef(page, formName, regEntry, def, oldVal, newVal);
        // The answer carries the keys fieldsWithError and errors, the same keys the try-save JSON
        // uses, but here both arrays are always empty.
        readyHtml = new JSONObject()
            .put("message", "Reference updated for '" + field + "' from old value '" + oldVal + "' to new value '" + newVal + "'")
            .put("fieldsWithError", new JSONArray())
            .put("errors", new JSONArray())
            .toString();
        setHeaders();
        return "success";
    }

    /**
     * Sets the JSON headers only when no Content-Type is present yet.
     */
    protected void setHeaders() {
        HttpServletResponse response = AppActionContext.getResponse();
        if (response != null && !response.containsHeader("Content-Type")) {
            response.setHeader("Content-Type", "application/json");
            response.setHeader("Content-Disposition", "inline");
        }
    }
    
}

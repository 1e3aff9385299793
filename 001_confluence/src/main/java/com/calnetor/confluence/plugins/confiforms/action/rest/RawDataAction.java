/*
 * Exports, replaces or bulk-deletes the stored raw data of one form on a Confluence page, and only
 * callers with super rights on the form or space admin rights get the data or a change. execute
 * finds the form and its page from the "fd" parameter through the export servlet's loader, builds
 * a user context, then branches on "subAction". With no subAction it returns the raw data as a
 * JSON download. With "replace" it stores an uploaded "rawFile" in place of the data, and with
 * "remove" it deletes each row matching a "filter" expression, one transaction per row. Every
 * outcome is written to readyHtml, and the response headers are set to match.
 */
package com.calnetor.confluence.plugins.confiforms.action.rest;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.renderer.UserMacroConfig;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.calnetor.confluence.plugins.confiforms.ConfiFormsPage;
import com.calnetor.confluence.plugins.confiforms.action.ExportAction;
import com.calnetor.confluence.plugins.confiforms.model.Form2Export;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.FormExecutionContext;
import com.calnetor.confluence.plugins.confiforms.util.AppActionContext;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;
import com.calnetor.confluence.plugins.confiforms.util.fileupload.HttpRequestHelper;
import com.calnetor.confluence.servlet.ConfiFormsDataExportServlet;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class RawDataAction extends ExportAction {
    /**
     * Injected through its setter and used only by the remove sub-action to wrap each row
     * deletion, so it must be set before that path runs.
     */
    TransactionTemplate transactionTemplate;

    public void setTransactionTemplate(TransactionTemplate transactionTemplate) {
        this.transactionTemplate = transactionTemplate;
    }

    /**
     * Builds a new helper around the current servlet request on each call so multipart uploads can
     * be read.
     */
    public HttpRequestHelper getHttpRequestHelper() {
        return new HttpRequestHelper(GeneralUtils.getRequest());
    }

    @Override
    public String execute() throws Exception {
        // The "fd" value and the current page go to the export servlet's loader; only the first
        // form it returns is used.
        String formStorage = getParameterValue("fd");
        List<Form2Export> l = ConfiFormsDataExportServlet.loadForms2Export(pageManager, getPage(), formStorage);
        // With no forms found, formName is empty and page is null, so the guard below skips all
        // work and the action returns success without setting readyHtml.
        String formName = l.isEmpty() ? "" : l.iterator().next().getFormName();
        ContentEntityObject page = l.isEmpty() ? null : l.iterator().next().getPage();
        if (!StringUtils.isBlank(formName) && page != null) {
            UserServiceContext userServiceContext = createUserServiceContext(ConfiFormsPage.create(page, getPage(), formName));
            // A missing subAction means a plain download of the raw data.
            if (!StringUtils.isNotBlank(getParameterValue("subAction"))) {
                try {
                    // Either super rights on the form or space admin rights on the page are
                    // enough; a caller with neither gets the denial message.
                    if (!isWithSuperRights(page, formName, userServiceContext)
                        && !isSpaceAdmin(page, formName, userServiceContext)) {
                        readyHtml = renderMessage("Permission denied", "error");
                    } else {
                        // The raw data is wrapped as {"data": ...}, which the replace path below
                        // unwraps again when the same file is uploaded.
                        readyHtml = new JSONObject().put("data", storageManager.loadRaw(page, formName)).toString();
                    }
                    // Headers are set after either branch, so the response is marked as a JSON
                    // attachment named after the form, e.g. orders.raw.json for form "orders".
                    setHeaders(formName);
                    return "success";
                } catch (Exception e) {
                    return "success";
                }
            } else if (!isWithSuperRights(page, formName, userServiceContext)
                && !isSpaceAdmin(page, formName, userServiceContext)) {
                // The form name is HTML-escaped because renderMessage inserts its text into markup
                // as-is.
                readyHtml = renderMessage("You have to be admin of page = " + page.getId() + ", form = "
                    + StringEscapeUtils.escapeHtml(formName) + " to perform the operation", "error");
            } else {
                // "replace" and "remove" are tested separately; any other subAction value leaves
                // readyHtml unset by this method.
                if ("replace".equals(getParameterValue("subAction"))) {
                    // Replies on this path are HTML message boxes shown inline, not downloads.
                    setHtmlHeaders();
                    HttpRequestHelper httpRequestHelper = getHttpRequestHelper();
                    // A request that is not multipart, or that has no "rawFile" part, produces no
                    // message.
                    if (httpRequestHelper.isMultiPart()) {
                        File[] files = httpRequestHelper.getFiles("rawFile");
                        if (files != null && files.length > 0) {
                            try {
                                FileInputStream input = null;
                                try {
                                    // Only the first uploaded file is read.
                                    input = new FileInputStream(files[0].getAbsolutePath());
                                    byte[] fileContent = IOUtils.toByteArray(input);
                                    try {
                                        // If the content parses as a JSON object with a string
                                        // "data" member, only that member is stored; otherwise the
                                        // bytes are stored unchanged.
                                        fileContent = new JSONObject(new String(fileContent, StandardCharsets.UTF_8)).getString("data").getBytes(StandardCharsets.UTF_8);
                                    } catch (Exception e) {
                                        // not a JSON wrapper, use the file contents as they are
                                    }
                                    // The form's whole stored dataset is replaced and then
                                    // counted, so the reported number is the record count after
                                    // the replacement.
                                    storageManager.replaceRaw(page, formName, fileContent);
                                    int recordsImported = storageManager.count(page, formName);
                                    readyHtml = renderMessage("Dataset has been uploaded to page = " + page.getId()
                                            + ", form = " + StringEscapeUtils.escapeHtml(formName) + ". Imported "
                                            + recordsImported + " records",
                                        "success");
                                } finally {
                                    // The stream can still be null here if opening the file threw.
                                    if (input != null) {
                                        IOUtils.closeQuietly(input);
                                    }
                                }
                            } catch (Exception e) {
                                // A failure while reading or storing is logged and shown as an
                                // error box with the escaped exception message instead of
                                // propagating.
                                ConfiLogger.log("Something went wrong while restoring the data from the file. "
                                    + e.getMessage(), e);
                                readyHtml = renderMessage("Something went wrong while performing an operation on"
                                    + " page = " + page.getId() + ", form = " + StringEscapeUtils.escapeHtml(formName)
                                    + ". Original exception: " + StringEscapeUtils.escapeHtml(e.getMessage()), "error");
                            }
                        }
                    }
                }
                if ("remove".equals(getParameterValue("subAction"))) {
                    setHtmlHeaders();
                    // The filter text is passed to storageManager.filter and is echoed back,
                    // escaped, in the result message.
                    String filter = getParameterValue("filter");
                    String pageBody = page.getBodyAsString();
                    DefaultConversionContext conversionContext = new DefaultConversionContext(page.toPageContext());
                    // Field definitions and confiform macro definitions are parsed from the page
                    // body; they drive filtering, debug mode and the attachment permission flag
                    // passed to each removal.
                    List<RegEntryDef> defs = MacroUtils.findFieldDefs(conversionContext, formName, pageBody,
                        userServiceContext, false);
                    Map<String, UserMacroConfig> userMacroLibraryMacros = userServiceContext.getUserMacroLibraryMacros();
                    List<MacroDefinition> macroDefinitions = MacroUtils.findMacroDefinitions("confiform", pageBody, xhtmlUtils,
                        conversionContext, userMacroLibraryMacros, userServiceContext);
                    boolean isAdmin = isWithSuperRights(page, formName, userServiceContext);
                    // Debug mode needs super rights, so a space admin without them removes rows
                    // with debug off.
                    boolean isDebug = isAdmin && GeneralUtils.isFormDebugMode(formName, macroDefinitions);
                    boolean bypassAttachmentCreatePermission = isBypassAttachmentCreatePermission(formName, macroDefinitions);

                    List<RegEntry> rows = storageManager.filter(page, formName, defs, filter, userServiceContext, true);
                    for (RegEntry row : rows) {
                        // Each row is removed in its own transaction with an empty IFTTT rule list
                        // and reindexing not disabled (first flag false).
                        transactionTemplate.execute(() -> {
                            try {
                                return storageManager.remove(page, getPage(), formName, row.getId(), defs,
                                    AuthenticatedUserThreadLocal.getUsername(), Collections.emptyList(),
                                    FormExecutionContext.create(false, isDebug, bypassAttachmentCreatePermission));
                            } catch (Throwable e) {
                                // A failed row is logged and its Throwable is returned as the
                                // transaction result, so the loop continues with the next row.
                                ConfiLogger.logWarn("(RAWData) Error rendering row for " + row, e);
                                return e;
                            }
                        });
                    }
                    // rows.size() counts every matched row, including any whose removal failed.
                    readyHtml = renderMessage("Data matching the filter [" + StringEscapeUtils.escapeHtml(filter)
                            + "] has been removed from page = "
                            + page.getId() + ", form = '" + StringEscapeUtils.escapeHtml(formName)
                            + "', affected rows count = " + rows.size(),
                        "success");
                }
            }
        }
        return "success";
    }

    /**
     * Builds an AUI message box whose type picks the style, e.g. "error" gives class
     * aui-message-error; the message is inserted unescaped, so callers escape any user-supplied
     * parts.
     */
    private String renderMessage(String message, String type) {
        return "<div class=\"aui-message aui-message-" + type + "\">\n" +
            "    <p>" + message + "</p>\n" +
            "</div>";
    }

    /**
     * Does nothing when no response is bound to the current action context.
     */
    protected void setHtmlHeaders() {
        HttpServletResponse response = AppActionContext.getResponse();
        if (response != null) {
            response.setHeader("Content-Type", "text/html;charset=utf-8");
            response.setHeader("Content-Disposition", "inline");
        }
    }

    /**
     * The download file name is the form name plus ".raw.json".
     */
    private void setHeaders(String formName) {
        HttpServletResponse response = AppActionContext.getResponse();
        if (response != null) {
            response.setHeader("Content-Type", "application/json;charset=utf-8");
            response.setHeader("Content-Disposition", "attachment;filename=" + formName + ".raw.json");
        }
    }
}

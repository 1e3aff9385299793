/*
 * Reads the first sheet of an .xlsx attachment and writes its rows as a JSON array into readyHtml,
 * sharing the request settings, permission check and row processing (processSheet) of the action
 * it extends. A missing or forbidden attachment is logged; in debug mode the message itself
 * becomes the response, otherwise an empty array is returned. Read errors are logged and handled
 * the same way.
 */
package com.calnetor.confluence.plugins.confiforms.integrations.experimental;

import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.io.InputStream;
import java.util.Iterator;

import org.apache.commons.io.IOUtils;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONArray;

public class Excel20072JSONAction extends Excel2JSONAction {
    
    
    @Override
    public String execute() throws Exception {

        setHeaders();
           
        JSONArray result = new JSONArray();
        InputStream attachmentData = null;
        try {
            Attachment attachment = GeneralUtils.getAttachment(attachmentManager, attachmentId);
            
            String errorMessage = null;
            
            if (attachment != null && hasPermission(attachment)) {

                attachmentData = attachmentManager.getAttachmentData(attachment);
                
                try {
                    
                    // XSSFWorkbook reads only the XML-based 2007+ format, so older .xls or other
                    // files fail here and land in the catch.
                    XSSFWorkbook wb = new XSSFWorkbook(attachmentData);
                    // Only the first sheet is read; all other sheets are ignored.
                    XSSFSheet sheet = wb.getSheetAt(0);
                    Iterator<Row> rowIterator = sheet.rowIterator();
                    processSheet(result, rowIterator);
                } catch (Throwable e) {
                    ConfiLogger.log("Could not read a file. " + e.getMessage());
                    readyHtml = e.getMessage();
                    // Outside debug mode the message is overwritten below by the JSON, so the
                    // caller gets whatever rows were added before the failure.
                    if(isDebugMode())
                        return SUCCESS;
                }
                
            } else {
                if (attachment == null) {
                    errorMessage = "Attachment by id ('" + attachmentId + "') could not be found";
                } else {
                    errorMessage =
                        "User ('" + AuthenticatedUserThreadLocal.getUsername() + "') has no access to attachment by id ('" + attachmentId + "')";
                }
               
                ConfiLogger.logWarn(errorMessage);
                if(isDebugMode()) {
                    readyHtml = errorMessage;
                    return SUCCESS;
                }
            }

            readyHtml = result.toString();

        } finally {
            // Runs on every path, including the early debug-mode returns inside the try.
            if (attachmentData != null) {
                IOUtils.closeQuietly(attachmentData);
            }
        }
        return SUCCESS;
    }
}

/*
 * Reads a CSV attachment and writes its rows as a JSON array into readyHtml, reusing the request
 * settings, permission check and row filters of the Excel action it extends. execute looks up the
 * attachment and checks that the current user may see it. It then parses the whole stream as UTF-8
 * with the default CSV format and hands the rows to processCSVRow. A missing or forbidden
 * attachment is only logged. The stream is closed in the finally block whether parsing succeeds or
 * throws.
 */
package com.calnetor.confluence.plugins.confiforms.integrations.experimental;

import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.calnetor.confluence.plugins.confiforms.util.CSVData;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class CSV2JSONAction extends Excel2JSONAction {
    
    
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
                // getRecords loads every record into memory; a parse error propagates out of
                // execute, with the finally block still closing the stream.
                CSVParser csvRecords = CSVParser.parse(attachmentData, StandardCharsets.UTF_8, CSVFormat.DEFAULT);
                List<CSVRecord> records = csvRecords.getRecords();
                CSVData csv = CSVData.createFromRecords(records);
                Iterator<CSVData.CSVRow> iterator = csv.getRows().iterator();
                processCSVRow(result, iterator);             

            } else {
                if (attachment == null) {
                    errorMessage = "Attachment by id ('" + attachmentId + "') could not be found";
                } else {
                    errorMessage =
                        "User ('" + AuthenticatedUserThreadLocal.getUsername() + "') has no access to attachment by id ('" + attachmentId + "')";
                }
            
                ConfiLogger.logWarn(errorMessage);
            }

            // Reached on both branches, so a not-found or no-access request still answers with an
            // empty JSON array rather than an error.
            readyHtml = result.toString();

        } finally {
            if (attachmentData != null) {
                IOUtils.closeQuietly(attachmentData);
            }
        }
        return SUCCESS;
    }
    
    /**
     * Produces two output shapes. With idCellNum and labelCellNum both -1, each row becomes an
     * object keyed cell1 to cellN; otherwise each row yields an id/label pair. In both cases the
     * first skipRows rows are dropped.
     */
    void processCSVRow(JSONArray result, Iterator<CSVData.CSVRow> rowIterator) {

        // So we are not able to get the biggest cell number, we need to read all of them
        List<CSVData.CSVRow> rows = new ArrayList<>();
        int biggestCellNum = 0;
        while (rowIterator.hasNext()) {
            
            CSVData.CSVRow row = rowIterator.next();
            
            if(row.getValues().size() > biggestCellNum)
                biggestCellNum = row.getValues().size();
            
            rows.add(row);
        }
        
        int i=0;
        for (CSVData.CSVRow row : rows) 
        {
            // Incremented before the check, so i is 1-based: skipRows 1 drops only the first row
            // (for example a header) and skipRows 0 keeps all rows.
            i++;
            if (idCellNum == -1 && labelCellNum == -1) 
            {
                if (i > skipRows) {
                    
                    JSONObject jsonObject = new JSONObject();
                    
                    // Example: with rows of 3 and 5 values, biggestCellNum is 5, so a 3-value row
                    // still gets keys cell1 to cell5, the last two built from null values.
                    for(int j = 0; j < biggestCellNum; j++) 
                    {   
                        // shorter rows are padded with empty cells
                        String val = j < row.getValues().size() ? row.getValues().get(j) : null;
                        jsonObject.put("cell" + (j+1), GeneralUtils.unnullify(val).trim());   
                    }
                    
                    // Only objects accepted by isMatchesValue reach the result; rejected rows are
                    // dropped silently.
                    if(isMatchesValue(jsonObject))
                        result.put(jsonObject);
                    
                }
            } else {
                if (i > skipRows) {
                    String idCell = row.getValues().get(idCellNum);
                    String labelCell = row.getValues().get(labelCellNum);

                    String idVal = GeneralUtils.unnullify(idCell).trim();
                    String labelVal = GeneralUtils.unnullify(labelCell).trim();

                    // A row is kept only if both trimmed cells are non-blank and the pair also
                    // passes ifMatch against lookupValue.
                    if (StringUtils.isNotBlank(idVal) && StringUtils.isNotBlank(labelVal) && ifMatch(idVal, labelVal, lookupValue)) {
                        result.put(new JSONObject().put("id", idVal).put("label", labelVal));
                    }
                }
            }
        }
    }
}

/*
 * Reads the first sheet of an .xls attachment that the current user may view, turns its rows into
 * a JSON array and stores the array's text in readyHtml for the view to render. Request parameters
 * reach the fields through the setters before execute runs. processSheet has two modes: if
 * idCellNum or labelCellNum is set, each row becomes an {id, label} pair; otherwise each row
 * becomes an object keyed cell1..cellN. skipRows drops leading rows, and lookupValue, lookupField
 * and exactMatch filter the rest. In debug mode, an error message replaces the JSON.
 */
package com.calnetor.confluence.plugins.confiforms.integrations.experimental;

import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.xwork.ParameterSafe;
import com.calnetor.confluence.plugins.confiforms.action.BaseUrlAwareConfluenceActionSupport;
import com.calnetor.confluence.plugins.confiforms.util.AppActionContext;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Converts Excel file to JSON
 */
public class Excel2JSONAction extends BaseUrlAwareConfluenceActionSupport {

	AttachmentManager attachmentManager;
	long attachmentId;
	/**
	 * Both default to -1, meaning unset; setting either one switches processSheet to id/label
	 * mode.
	 */
	int idCellNum = -1;
	int labelCellNum = -1;
	/**
	 * Rows are counted from 1 in the order the sheet iterator yields them, so skipRows 1 drops
	 * just a header row.
	 */
	int skipRows = 0;
	String lookupValue;
	String lookupField;
	boolean exactMatch;
	String readyHtml;
	boolean debugMode;
	
	
	@ParameterSafe
	public void setAttachmentId(long attachmentId) {
		this.attachmentId = attachmentId;
	}

	@ParameterSafe
	public void setIdCellNum(int idCellNum) {
		this.idCellNum = idCellNum;
	}

	@ParameterSafe 
	public void setLabelCellNum(int labelCellNum) {
		this.labelCellNum = labelCellNum;
	}

	@ParameterSafe
	public void setSkipRows(int skipRows) {
		this.skipRows = skipRows;
	}

        @ParameterSafe
        public void setLookupValue(String lookupValue) {
                this.lookupValue = lookupValue;
        }

        @ParameterSafe
        public void setLookupField(String lookupField) {
                this.lookupField = lookupField;
        }

        @ParameterSafe
        public void setExactMatch(boolean exactMatch) {
                this.exactMatch = exactMatch;
        }

	/**
	 * The rendered response body comes from this value: either the JSON text or, in debug mode, an
	 * error message.
	 */
	public String getReadyHtml() {
		return readyHtml;
	}

	public void setAttachmentManager(AttachmentManager attachmentManager) {
		this.attachmentManager = attachmentManager;
	}

	@ParameterSafe
	public void setDebugMode(boolean debugMode) {
		this.debugMode = debugMode;
	}

	/**
	 * Without a response in the action context, no Content-Type header is set.
	 */
	protected void setHeaders() {
		HttpServletResponse response = AppActionContext.getResponse();
		if (response != null) {
			response.setHeader("Content-Type", "application/json; charset=UTF-8");
		}
	}

	public String execute()
			throws Exception {

		setHeaders();

		JSONArray result = new JSONArray();

		InputStream attachmentData = null;
		try {
			Attachment attachment = GeneralUtils.getAttachment(attachmentManager,
					attachmentId);
			// Permission is checked before any attachment data is opened.
			if (attachment != null && hasPermission(attachment)) {
				// get the data of the attachment and generate a response
				attachmentData = attachmentManager.getAttachmentData(attachment);

				try {
					HSSFWorkbook wb = new HSSFWorkbook(attachmentData);
					HSSFSheet sheet = wb.getSheetAt(0);
					Iterator rowIterator = sheet.rowIterator();

					processSheet(result, rowIterator);
				} catch (Throwable e) {
					ConfiLogger.log("Could not read a file. " + e.getMessage());
					// Outside debug mode, this message is overwritten further down by the JSON of
					// whatever rows were added before the failure.
					readyHtml = e.getMessage();
					if (isDebugMode()) 
						return SUCCESS;
				}

			} else {
				String errorMessage;
				if (attachment == null) {
					errorMessage = "Attachment by id ('" + attachmentId
							+ "') could not be found";
				} else {
					errorMessage = "User ('" + AuthenticatedUserThreadLocal.getUsername()
							+ "') has no access to attachment by id ('" + attachmentId + "')";
				}
				ConfiLogger.logWarn(errorMessage);
				if (isDebugMode()) {
					readyHtml = errorMessage;
					return SUCCESS;
				}
			}

			// A missing or forbidden attachment outside debug mode reaches this point with nothing
			// added, so the output is "[]".
			readyHtml = result.toString();

		} finally {
			// Runs on every return path, including the early debug-mode returns.
			if (attachmentData != null) {
				IOUtils.closeQuietly(attachmentData);
			}
		}
		return SUCCESS;
	}
	
	void processSheet(JSONArray result, Iterator rowIterator) {

	        // All rows are gathered first because the widest row must be known before any output,
	        // so that every row object gets the same keys.
	        List<Row> rows = new ArrayList<Row>();

		int biggestCellNum = 0;
         	while(rowIterator.hasNext()) {
           		Row row = (Row)rowIterator.next();

  			 // find biggest cell num
                	if (row.getLastCellNum() > biggestCellNum)
                        	biggestCellNum = row.getLastCellNum();
                	rows.add(row);
          	}

		// int for row number
		int i = 0;

		// i is the 1-based position of the row in the gathered list and is compared against
		// skipRows.
		for (Row row : rows) {
			i++;

			// two cell combo output
			if (idCellNum != -1 || labelCellNum != -1) {
		
				if (i <= skipRows) 
					continue;

				Cell idCell = row.getCell(idCellNum);
				Cell labelCell = row.getCell(labelCellNum);
				String idVal = getValue(idCell).trim();
				String labelVal = getValue(labelCell).trim();
				// A row is output only if both values are non-blank after trimming.
				if (StringUtils.isNotBlank(idVal) && StringUtils.isNotBlank(labelVal)) {
					if (ifMatch(idVal, labelVal, lookupValue))
						result.put(new JSONObject().put("id", idVal).put("label", labelVal));
				}

			} else {
				
				if (i <= skipRows)
					continue;

				// rows output
				JSONObject jsonObject = new JSONObject();
				// getLastCellNum is one past the last cell index, so a widest row ending at index
				// 2 gives keys cell1, cell2 and cell3; shorter rows get "" for their missing
				// cells.
				for (int j = 0 ; j < biggestCellNum; j++) {
			        	Cell cell = row.getCell(j);
					String value = getValue(cell).trim();
					jsonObject.put("cell"+(j+1), value);
				}
				if (isMatchesValue(jsonObject))
					result.put(jsonObject);
			}
		}
	}

	/**
	 * A blank lookup accepts every pair; otherwise a match on either the id or the label keeps the
	 * pair.
	 */
	boolean ifMatch(String idVal, String labelVal, String lookupValue){
		if (StringUtils.isBlank(lookupValue))
			return true;
		return (isMatchesValue(idVal, lookupValue) || isMatchesValue(labelVal, lookupValue));
	}

	private boolean isMatchesValue(String value, String lookupValue) {
		// Exact matching is a case-sensitive equality test; otherwise the test is a
		// case-insensitive substring search, so "ber" matches "Berlin".
		return (exactMatch ? value.equals(lookupValue) : value.toLowerCase().contains(lookupValue.toLowerCase()));
	}

	/**
	 * With a blank lookupValue and request parameters present, rows are kept only when no
	 * lookupValue parameter was sent, so a request with an empty lookupValue returns no rows.
	 */
	boolean isMatchesValue(JSONObject jsonObject) {
		Map parameters = getParameters();
		if (StringUtils.isBlank(lookupValue) && parameters != null) {
			return !parameters.containsKey("lookupValue");
		}
		if (StringUtils.isBlank(lookupValue) && parameters == null) {
			return true;
		}
		return isMatchesValueFromObject(jsonObject, lookupField, lookupValue);
	}

	private boolean isMatchesValueFromObject(JSONObject jsonObject, String lookupField, String lookupValue) {
		if (StringUtils.isNotBlank(lookupField) && !jsonObject.has(lookupField)) {
			return false;
		}
		// Without lookupField, the whole object's JSON text is searched, so key names such as
		// cell1 can match as substrings, and exact mode needs the entire JSON string to be equal.
		String value = StringUtils.isNotBlank(lookupField) ? jsonObject.get(lookupField).toString() : jsonObject.toString();
		return (exactMatch ? value.equals(lookupValue) : StringUtils.containsIgnoreCase(value, lookupValue));
	}

	private String getValue(Cell cell){
		if (cell == null)
			return "";
		org.apache.poi.ss.usermodel.CellType cellType = cell.getCellType();

		// The date check comes before the plain NUMERIC branch because date cells are numeric
		// cells.
		if (cell.getCellType().equals(CellType.NUMERIC) && DateUtil.isCellDateFormatted(cell)) {
			// dates are returned as epoch milliseconds
			Date dateCellValue = cell.getDateCellValue();
			return String.valueOf(dateCellValue.getTime());
		} else if (CellType.BOOLEAN == cellType) {
    	        	return String.valueOf(cell.getBooleanCellValue());
		} else if (CellType.BLANK == cellType) {
        	        return "";
		} else if (CellType.ERROR == cellType) {
        	        return "" + cell.getErrorCellValue();
		} else if (CellType.FORMULA == cellType) {
                	// Formula cells yield the formula text, not the computed result.
                	return cell.getCellFormula();
		} else if (CellType.NUMERIC == cellType) {
                  	 double numericCellValue = cell.getNumericCellValue();

			// no ".0" values
                        return (numericCellValue % 1.0 == 0) ? "" + (long)numericCellValue : "" + numericCellValue;
		}
		// Only cell types not handled above, such as STRING, reach this line.
		return cell.getStringCellValue();
	}


	// requires view permission on the attachment for the current user
	protected boolean hasPermission(Attachment attachment) {
		return permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(),
				Permission.VIEW, attachment);
	}

	public Map getParameters() {
		// The request's parameter map is copied into a new LinkedHashMap, so callers can read it
		// without touching the request's own map.
		return new LinkedHashMap(GeneralUtils.getRequest().getParameterMap());
	}

	public boolean isDebugMode() {
		return debugMode;
	}
}

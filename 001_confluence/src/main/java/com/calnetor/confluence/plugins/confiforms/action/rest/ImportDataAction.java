/*
 * Builds an HTML preview that lets the rows of an uploaded CSV, XLS or XLSX file be imported into
 * one form on a page. `execute` calls `initCommons` first, which collects the names of all
 * `confiform` macros on the current page. It then reads the request parameters and resolves the
 * form and its page from the `fd` parameter. Next it parses the first uploaded file into
 * `CSVData`, either through POI or through Commons CSV using the configured delimiter, quote and
 * encoding. Finally it renders each row and then the whole table through Velocity templates into
 * `readyHtml`. Failures after the upload is found are reported as text in `readyHtml` under the
 * `success` result; `errorForm` means no usable upload was found.
 */
package com.calnetor.confluence.plugins.confiforms.action.rest;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.xwork.ParameterSafe;
import com.calnetor.confluence.plugins.confiforms.ConfiFormMacro;
import com.calnetor.confluence.plugins.confiforms.ConfiFormsPage;
import com.calnetor.confluence.plugins.confiforms.action.ExportAction;
import com.calnetor.confluence.plugins.confiforms.model.Form2Export;
import com.calnetor.confluence.plugins.confiforms.model.types.FileRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.util.AppActionContext;
import com.calnetor.confluence.plugins.confiforms.util.CSVData;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.PerformanceTrackingVelocityRenderer;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;
import com.calnetor.confluence.plugins.confiforms.util.fileupload.HttpRequestHelper;
import com.calnetor.confluence.servlet.ConfiFormsDataExportServlet;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.lang.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ImportDataAction extends ExportAction {

	/**
	 * The template path is built from the package of `ConfiFormMacro`, with dots replaced by
	 * slashes. This template renders the whole preview table.
	 */
	static final String TEMPLATE_NAME_IMPORT_TABLE = ConfiFormMacro.class.getPackage().getName().replaceAll("\\.", "/")
			+ "/templates/import-table-macro.vm";

	/**
	 * This template is rendered once per CSV row, and its outputs are joined into
	 * `csvRowsRenderedHtml`.
	 */
	public static final String IMPORT_ROW = ConfiFormMacro.class.getPackage().getName().replaceAll("\\.", "/")
			+ "/templates/import-row.vm";


	private HttpServletRequest multiPartRequest;
	
	/**
	 * Only the first character is used when parsing. An empty value falls back to a comma.
	 */
	private String delimiter = ",";

	private String additionalContext = "";

	private String updateKey = "";
	
	/**
	 * Only the first character is used as the quote. A blank value falls back to a double quote.
	 */
	private String quoteChar = "\"";


	private boolean noOwner;
	/**
	 * Both CSV reading paths treat an empty encoding as UTF-8.
	 */
	private String encoding = "UTF-8";
	/**
	 * When true, the first CSV parse goes through `newReader`, which drops a leading byte order
	 * mark.
	 */
	private boolean useBOM;
	private boolean disableInfo;
	

	private boolean skipIFTTTExecute;
	private boolean skipIfParamIsEmpty;

	
	/**
	 * This is a comma-separated list of form field names. The name at position i is mapped to
	 * column `"col" + i` by `ImportDataAutoMapper`.
	 */
	private String mappingFields;

	/**
	 * This many leading parsed rows are dropped, but only when the value is greater than zero.
	 */
	private int skipRows = 0;


	/**
	 * `execute` replaces this with the name of the first resolved `Form2Export`, or an empty
	 * string when none is found.
	 */
	private String formName;

	/**
	 * `initCommons` appends to this list and nothing here clears it, so the list grows with each
	 * call.
	 */
	protected List<String> names = new ArrayList<String>();

	/**
	 * This is set only when a form was resolved but no usable upload was found. `hasActionError`
	 * treats a blank value as no error.
	 */
	private String actionError;

	public String getFormName() {
		return formName;
	}

	@ParameterSafe
	public void setFormName(String formName) {
		this.formName = formName;
	}

	public String getActionError() {
		return actionError;

	}

	public boolean hasActionError() {
		return StringUtils.isNotBlank(actionError);
	}


	public boolean isSkipIFTTTExecute() {
		return skipIFTTTExecute;
	}

	@ParameterSafe
	public void setSkipIFTTTExecute(boolean skipIFTTTExecute) {
		this.skipIFTTTExecute = skipIFTTTExecute;
	}

	public boolean isSkipIfParamIsEmpty() {
		return skipIfParamIsEmpty;
	}

	@ParameterSafe
	public void setSkipIfParamIsEmpty(boolean skipIfParamIsEmpty) {
		this.skipIfParamIsEmpty = skipIfParamIsEmpty;
	}

	@ParameterSafe
	public void setDelimiter(String delimiter) {
		this.delimiter = delimiter;
	}

	@ParameterSafe
	public void setQuoteChar(String quoteChar) {
		this.quoteChar = quoteChar;
	}

	public String getDelimiter() {
		return delimiter;
	}

	public String getQuoteChar() {
		return quoteChar;
	}
	
	@ParameterSafe
	public void setNoOwner(boolean noOwner) {
		this.noOwner = noOwner;
	}

	public boolean isNoOwner() {
		return noOwner;
	}

	public String getEncoding() {
		return encoding;
	}

	@ParameterSafe
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}
	
	public boolean isUseBOM() {
		return useBOM;
	}

	@ParameterSafe
	public void setUseBOM(boolean useBOM) {
		this.useBOM = useBOM;
	}
	
	public String getMappingFields() {
		return mappingFields;
	}

	@ParameterSafe
	public void setMappingFields(String mappingFields) {
		this.mappingFields = mappingFields;
	}

	/**
	 * A new helper is created over the current request on every call.
	 */
	public HttpRequestHelper getHttpRequestHelper() {
		return new HttpRequestHelper(GeneralUtils.getRequest());
	}

	@ParameterSafe
	public void setDisableInfo(boolean disableInfo) {
		this.disableInfo = disableInfo;
	}

	@ParameterSafe
	public void setAdditionalContext(String additionalContext) {
		this.additionalContext = additionalContext;
	}

	@ParameterSafe
	public void setUpdateKey(String updateKey) {
		this.updateKey = updateKey;
	}

	public int getSkipRows() {
		return skipRows;
	}


	@Override
	public String execute() throws Exception {

		initCommons();
		String formStorage = getParameterValue("fd");
		additionalContext = getParameterValue("additionalContext");
		updateKey = getParameterValue("updateKey");
		// A blank `skipRows` parameter means 0. Any other value is converted with
		// `GeneralUtils.toNumber`.
		skipRows = StringUtils.isBlank(getParameterValue("skipRows")) ? 0 : GeneralUtils.toNumber(getParameterValue("skipRows"));

		disableInfo = Boolean.parseBoolean(getParameterValue("disableInfo"));
		// Checkbox values arrive as `on`, and a `true` string in any letter case also enables the
		// option.
		useBOM = "on".equals(getParameterValue("useBOM")) || Boolean.parseBoolean(getParameterValue("useBOM"));
		noOwner = "on".equals(getParameterValue("noOwner")) || Boolean.parseBoolean(getParameterValue("noOwner"));


		skipIFTTTExecute = "on".equals(getParameterValue("skipIFTTTExecute")) || Boolean.parseBoolean(getParameterValue("skipIFTTTExecute"));
		skipIfParamIsEmpty = "on".equals(getParameterValue("skipIfParamIsEmpty")) || Boolean.parseBoolean(getParameterValue("skipIfParamIsEmpty"));

		List<Form2Export> forms2Export = ConfiFormsDataExportServlet.loadForms2Export(this.pageManager,
				this.getPage(), formStorage);
		// Only the first entry returned by `loadForms2Export` is used, for both the form name and
		// the page.
		this.formName = forms2Export.isEmpty() ? "" : forms2Export.iterator().next().getFormName();
		ContentEntityObject page = forms2Export.isEmpty() ? null : forms2Export.iterator().next().getPage();

		// Without both a form name and a page, control jumps to the end and returns `success`
		// without setting `readyHtml` or `actionError`.
		if (!StringUtils.isBlank(formName) && page != null) {

			HttpRequestHelper httpRequestHelper = getHttpRequestHelper();
			if (httpRequestHelper.isMultiPart()) {

				File[] files = httpRequestHelper.getFiles("rawFile");
				String[] rawFiles = httpRequestHelper.getFileNames("rawFile");
				// The original file names decide the parsing format. They must line up one-to-one
				// with the stored files, and only the first file is processed.
				if (files != null && files.length > 0 && rawFiles.length == files.length) {

					try  {
						InputStream input = null;
						CSVData csv;
						try {
							input = new BufferedInputStream(new FileInputStream(files[0].getAbsolutePath()));
							// The check matches the name's ending and is case-sensitive. A name
							// ending in `XLS` or `csv`, for example, goes to the CSV branch.
							if (rawFiles[0].endsWith("xls")) {
								csv = convertFromExcelToCSV(input);
							} else if (rawFiles[0].endsWith("xlsx")) {
								csv = convertFromExcel2007ToCSV(input);
							} else {
								// The whole file is held in memory so that `parse2CSVRecords` can
								// work on a byte array.
								byte[] fileContent = IOUtils.toByteArray(input);

								try (CSVParser csvRecords = parse2CSVRecords(fileContent)) {
									List<CSVRecord> records = csvRecords.getRecords();

									csv = CSVData.createFromRecords(records);
								}
							}
						} finally {
							// The upload stream is closed on every branch before the preview is
							// built. The parser in the CSV branch has already been closed by
							// try-with-resources after `getRecords`.
							if (input != null) {
								IOUtils.closeQuietly(input);
							}
						}

						// Rows are skipped after parsing, so this works the same way for Excel and
						// CSV sources.
						if (skipRows > 0) {
							csv.removeRows(skipRows);
						}
						// A failure while building the preview becomes the `readyHtml` text, but
						// `success` is still returned.
						try {
							String pageBody = page.getBodyAsString();

							DefaultConversionContext conversionContext = new DefaultConversionContext(
									page.toPageContext());

							UserServiceContext userServiceContext = createUserServiceContext(
									new ConfiFormsPage(page, pageBody, this.getPage(), formName));

							List<RegEntryDef> defs = MacroUtils.findFieldDefs(conversionContext, formName, pageBody,
									userServiceContext, false);

							// System definitions are added so that the owner and the entry id can
							// be mapped to columns. The id is exposed under the name `entryId` and
							// is added only when `fromSystemDefinition` returns a definition.
							defs.add(RegEntryDef.fromSystemDefinition("ownedBy", userServiceContext, ""));
							RegEntryDef idDef = RegEntryDef.fromSystemDefinition("id", userServiceContext, "");
							if (idDef != null) {
								idDef.setName("entryId");
								defs.add(idDef);
							}

							MacroUtils.removeSections(defs);							
							// Auto fields are dropped unless their class is exactly
							// `FileRegEntryDef`, because the check compares classes and not
							// `instanceof`.
							defs.removeIf(def -> def.isAutoField() && !FileRegEntryDef.class.equals(def.getClass()));
													
							Map<String, Object> context = GeneralUtils.createDefaultVelocityContext();

							// A file with 3 columns gives `col0`, `col1` and `col2`, and a
							// `totalColumns` value of 4.
							List<String> columnNames = asColumnNames(csv.getColumnsCount());
							context.put("columns", columnNames);
							context.put("allcols", columnNames);
							context.put("totalColumns", columnNames.size() + 1);
							context.put("csv", csv);

							StringBuilder sb = new StringBuilder();

							// Values are escaped in place, so the `csv` object already placed in
							// the context also holds escaped values once this loop ends.
							List<CSVData.CSVRow> rows = csv.getRows();
							for (CSVData.CSVRow csvRow : rows) {
								// the preview and its row forms print the values as text
								csvRow.getValues().replaceAll(GeneralUtils::xssSafe);
								Map<String, Object> subContext = GeneralUtils.createDefaultVelocityContext();
								subContext.put("row", csvRow);
								sb.append(PerformanceTrackingVelocityRenderer.getRenderedTemplate(IMPORT_ROW, subContext));
							}

							context.put("csvRowsRenderedHtml", sb.toString());
							context.put("disableInfo", disableInfo);
							// Any `&amp;` produced by escaping is turned back into `&`, so a value
							// such as `a=1&b=2` keeps its separators.
							context.put("additionalContext", GeneralUtils.xssSafe(additionalContext).replaceAll("&amp;", "&"));
							context.put("updateKey", GeneralUtils.xssSafe(updateKey));
							context.put("defs", defs);
							context.put("formName", formName);
							context.put("pageId", page.getId());
							context.put("pageTitle", GeneralUtils.xssSafe(page.getDisplayTitle()));
							context.put("noOwner", noOwner);
							context.put("skipIFTTTExecute", skipIFTTTExecute);
							context.put("skipIfParamIsEmpty", skipIfParamIsEmpty);

							// The template can call `isMapped` for each definition and column pair
							// to preselect a mapping.
							context.put("automapper", ImportDataAutoMapper.create(mappingFields));

							this.readyHtml = PerformanceTrackingVelocityRenderer
									.getRenderedTemplate(TEMPLATE_NAME_IMPORT_TABLE, context);

						} catch (Exception e) {
							ConfiLogger.logWarnOnDebug("Could not read the file. " + e.getMessage(), e);
							this.readyHtml = "Error reading the file provided. " + e.getMessage();
						}	
											
						HttpServletResponse response = AppActionContext.getResponse();
						if (response != null) {
							response.setHeader( "Content-Type", "text/html; charset=UTF-8" );	
						}
						return "success";	

					} catch (Exception e) {
						// This catches failures while reading or parsing the file itself, which
						// are reported in `readyHtml` together with the page id and form name.
						ConfiLogger.log("Something went wrong while reading the file. " + e.getMessage(), e);
						this.readyHtml = "Something went wrong while performing an operation on page = "
								+ page.getId() + ", form = " + (formName) + ". Original exception: " + e.getMessage();
						HttpServletResponse response = AppActionContext.getResponse();
						if (response != null) {
							response.setHeader( "Content-Type", "text/html; charset=UTF-8" );	
						}						
						return "success";
					}
				}
			}
			// This is reached when the request is not multipart or when the file arrays are
			// missing or do not match.
			actionError = "File to process was not found";
			return "errorForm";
		}
		// No form was resolved, so the result is `success` with no rendered output.
		HttpServletResponse response = AppActionContext.getResponse();
		if (response != null) {
			response.setHeader( "Content-Type", "text/html; charset=UTF-8" );	
		}		

		return "success";
	}

	/**
	 * Only the first sheet of an XLSX workbook is read.
	 */
	public static CSVData convertFromExcel2007ToCSV(InputStream input)
			throws IOException {
		XSSFWorkbook wb = new XSSFWorkbook(input);
		XSSFSheet sheet = wb.getSheetAt(0);
		Iterator<Row> rowIterator = sheet.rowIterator();

		return convertToCSV(rowIterator);
	}

	/**
	 * Only the first sheet of an XLS workbook is read.
	 */
	public static CSVData convertFromExcelToCSV(InputStream input)
			throws IOException {
		HSSFWorkbook wb = new HSSFWorkbook(input);
		HSSFSheet sheet = wb.getSheetAt(0);
		Iterator<Row> rowIterator = sheet.rowIterator();

		return convertToCSV(rowIterator);
	}

	/**
	 * The first pass stores the rows and finds the largest `getLastCellNum`, which is one past the
	 * last cell index. For example, rows whose last cell numbers are 2 and 5 both come out with 5
	 * values, and missing cells become empty strings.
	 */
	public static CSVData convertToCSV(Iterator<Row> rowIterator) {
		List<Row> rows = new ArrayList<>();
		int biggestCellNum = 0;

		while (rowIterator.hasNext()) {
			Row row = rowIterator.next();

			if (row.getLastCellNum() > biggestCellNum) {
				biggestCellNum = row.getLastCellNum();
			}

			rows.add(row);

		}

		List<CSVData.CSVRow> csvRows = new ArrayList<>();


		for (Row row : rows) {

			// every row is padded to the widest row's cell count
			List<String> values = new ArrayList<>();
			for (int i = 0; i < biggestCellNum; i++) {

				// `getCell` returns null for a cell that was never created, and such a cell
				// becomes an empty value.
				Cell cell = row.getCell(i);
				if (cell != null) {
					// The date check must come before the plain `NUMERIC` branch, because dates
					// are stored as numbers. A date cell therefore yields its epoch millisecond
					// count instead of a day serial.
					if (cell.getCellType().equals(CellType.NUMERIC)
							&& DateUtil.isCellDateFormatted(cell)) {

						Date dateCellValue = cell.getDateCellValue();
						values.add(String.valueOf(dateCellValue.getTime()));

					} else if (cell.getCellType().equals(CellType.STRING)) {
						values.add(cell.getStringCellValue());
					} else if (cell.getCellType().equals(CellType.BOOLEAN)) {
						values.add(String.valueOf(cell.getBooleanCellValue()));
					} else if (cell.getCellType().equals(CellType.NUMERIC)) {
						final double numericCellValue = cell.getNumericCellValue();
						// Whole numbers go through `BigDecimal.toPlainString`, so 3.0 becomes `3`
						// and 1.0E10 becomes `10000000000`. A fractional value such as 2.5 stays
						// `2.5`.
						if (numericCellValue % 1.0 == 0) {
							values.add(new BigDecimal(numericCellValue).toPlainString());
						} else {
							values.add(String.valueOf(numericCellValue));
						}
					} else if (cell.getCellType().equals(CellType.FORMULA)) {
						// The formula text, such as `SUM(A1:A3)`, is emitted and not its
						// calculated result.
						values.add(cell.getCellFormula());
					} else if (cell.getCellType().equals(CellType.BLANK) || cell.getCellType().equals(CellType._NONE)) {
						values.add("");
					} else {
						values.add("");
					}
				} else {
					values.add("");
				}
			}

			// The list is empty only when `biggestCellNum` stayed 0, meaning no row had any cells.
			// In that case the result has no rows.
			if (!values.isEmpty()) {
				csvRows.add(CSVData.CSVRow.create(values));
			}
		}
		return CSVData.create(csvRows);
	}

	/**
	 * This runs before `execute` overwrites `formName`, so the user service context sees the value
	 * given through the setter.
	 */
	private void initCommons() throws XhtmlException {
		AbstractPage page = this.getPage();

		UserServiceContext userServiceContext = createUserServiceContext(
				ConfiFormsPage.create(this.getPage(), this.getPage(), this.formName));

		List<MacroDefinition> formDefs = MacroUtils.findMacroDefinitions(
				"confiform",
				page.getBodyAsString(), this.xhtmlUtils, new DefaultConversionContext(page.toPageContext()),
				userMacroLibraryManager.getUserMacros(), userServiceContext);

		for (MacroDefinition formDef : formDefs) {
			Map<String, String> parameters = formDef.getParameters();

			String formName = parameters.get("formName");
			if (StringUtils.isNotBlank(formName)) {
				this.names.add(formName);
			}
		}
	}

	public List<String> getNames() {
		return names;
	}

	private List<String> asColumnNames(int count) {
		List<String> columnNames = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			columnNames.add("col" + i);
		}
		return columnNames;
	}

	/**
	 * `BOMInputStream` with its default settings skips a leading UTF-8 byte order mark. An empty
	 * encoding falls back to UTF-8.
	 */
	public static InputStreamReader newReader(InputStream inputStream, String encoding)
			throws UnsupportedEncodingException {
		return new InputStreamReader(new BOMInputStream(inputStream),
				StringUtils.isEmpty(encoding) ? "UTF-8" : encoding);
	}

	/**
	 * The first attempt follows `useBOM`. If creating the parser throws, a second attempt always
	 * uses the BOM-skipping reader. Closing a `ByteArrayInputStream` has no effect, so the
	 * returned parser can still read after the `finally` block runs.
	 */
	private CSVParser parse2CSVRecords(byte[] fileContent) throws Exception {

		ByteArrayInputStream bos = new ByteArrayInputStream(fileContent);
		CSVParser parser;
		try {
			// `CSVFormat.newFormat` starts with only a delimiter set, so the quote character is
			// added explicitly and no header or trimming options apply.
			CSVFormat excel = CSVFormat
					.newFormat(StringUtils.isNotEmpty(this.getDelimiter()) ? this.getDelimiter().charAt(0) : ',')
					.withQuote(getQuoteCharAsChar());
			return excel.parse(this.isUseBOM() ? newReader(bos, this.getEncoding())
					: new InputStreamReader(bos, StringUtils.isEmpty(this.getEncoding()) ? "UTF-8" : this.getEncoding()));
		} catch (Exception e) {
			ConfiLogger.logWarnOnDebug("Could not read the file. Will attempt reading without BOM...", e);

			try {
				CSVFormat excel = CSVFormat
						.newFormat(StringUtils.isNotEmpty(this.getDelimiter()) ? this.getDelimiter().charAt(0) : ',')
						.withQuote(getQuoteCharAsChar());
				parser = excel.parse(newReader(bos, this.getEncoding()));
			} catch (Exception retryException) {
				ConfiLogger.logWarnOnDebug("Could not read the file.", retryException);
				throw retryException;
			}
		} finally {
			IOUtils.closeQuietly(bos);
		}
		return parser;
	}

	/**
	 * A whitespace-only value such as a single space is blank and gives a double quote.
	 */
	private char getQuoteCharAsChar() {
		return StringUtils.isBlank(quoteChar) ? '"' : quoteChar.charAt(0);
	}

}

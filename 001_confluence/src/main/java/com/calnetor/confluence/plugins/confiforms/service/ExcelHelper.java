/*
 * Builds an XLSX workbook from a list of entries and returns it as bytes: one header row of
 * labels, then one row per entry, one column per export field. When no fields are given, the
 * columns are the standard entry fields followed by the field names from the definitions. Each
 * cell's value is resolved against a definition, with a system definition and then a plain text
 * definition as fallbacks. The workbook goes through a temporary file that is read back and
 * deleted before returning.
 */
package com.calnetor.confluence.plugins.confiforms.service;

import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.types.ConvertableToNumeric;
import com.calnetor.confluence.plugins.confiforms.model.types.NumericRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.TextRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelHelper {
	
	/**
	 * The largest number of characters an Excel cell can hold; longer string values are cut to
	 * fit.
	 */
	public static final int MAX_CELL_LENGTH = 32767;

	/**
	 * A LinkedHashSet keeps first-seen order and drops repeats, so ["a","b","a"] gives the columns
	 * a, b.
	 */
	public static Set<String> asXlsHeader(String[] fieldsInExport) {
		Set<String> header = new LinkedHashSet<String>();
		Collections.addAll(header, fieldsInExport);
		return header;
	}

	/**
	 * Custom labels in columnHeaders are matched by column position in the deduplicated header
	 * set, not by position in fieldsInExport.
	 */
	public static byte[] export(List<RegEntry> entries, List<RegEntryDef> defs, String[] fieldsInExport, UserServiceContext usc, String[] columnHeaders) throws IOException {
		File excel = File.createTempFile("cforms", "xlsx");
		excel.deleteOnExit();
		
		// A null or empty field list falls back to every standard field plus every defined field,
		// with repeats removed.
		if (fieldsInExport == null || fieldsInExport.length == 0) {
			Set<String> header = new LinkedHashSet<String>();
			header.addAll(Arrays.asList(RegEntry.getAllStandardFields()));
			header.addAll(RegEntryDef.asFieldNames(defs));
			fieldsInExport = header.toArray(new String[header.size()]);
		}
		
		XSSFWorkbook wb = new XSSFWorkbook();
		XSSFSheet wsheet = wb.createSheet();
		XSSFRow headerRow = wsheet.createRow(0);
		Set<String> headerValues = asXlsHeader(fieldsInExport);
		int h = 0;
		for (String hl : headerValues) {
			// A custom label is used only when columnHeaders is long enough for this column;
			// otherwise the label comes from the definitions.
			String label = columnHeaders != null && columnHeaders.length > h ? columnHeaders[h] :RegEntry.findLabel(hl, defs);
			XSSFCell headerCell = headerRow.createCell(h++);
			headerCell.setCellType(CellType.STRING);
			headerCell.setCellValue(label);
		}
		
		for (int i = 0; i < entries.size(); i++) {
			// Data rows start at index 1 because row 0 holds the labels.
			XSSFRow row = wsheet.createRow(i + 1);
			h = 0;
			for (String hl: headerValues) {
				XSSFCell cell = row.createCell(h++);
				RegEntry regEntry = entries.get(i);
				String fn = ValueFinder.extractRoot(hl);
				// The definition is searched for by the name from ValueFinder.extractRoot, then
				// built from the system definitions, then created as a text definition.
				RegEntryDef def = RegEntryDef.findDefinition(defs, fn);
				if (def == null) {
					def = RegEntryDef.fromSystemDefinition(fn, usc);
				}
				if (def == null) {
					def = TextRegEntryDef.create(fn).setUserServiceContext(usc);
				}
				
				boolean complexFieldName = ValueFinder.isComplexFieldName(hl);
				String value = complexFieldName ? 
						ValueFinder.lookupFieldValue(regEntry, hl, def, defs, usc, ValueFinder.isFieldWithCollectionOperation(hl), true)
						: def.getValueForExport(regEntry.getAdvancedFieldValue(hl, def, defs, usc));
				
				// A cell is numeric only for a numeric definition with a simple field name whose
				// value NumberUtils accepts as a number; complex names always export as text or
				// blank.
				if (def instanceof NumericRegEntryDef && !complexFieldName && NumberUtils.isNumber(value)) {
					cell.setCellType(CellType.NUMERIC);
					cell.setCellValue(((ConvertableToNumeric) def).toNumeric(value, true).doubleValue());
				} else if (StringUtils.isBlank(value)) {
					cell.setCellType(CellType.BLANK);
					cell.setBlank();
				} else {
					cell.setCellType(CellType.STRING);
					
					// For a 40000-character value, 32767 - 3 = 32764 is passed as the truncation
					// length, which leaves room for the three-character "..." suffix.
					if (value.length() > MAX_CELL_LENGTH) {
						cell.setCellValue(GeneralUtils.truncate(value, (MAX_CELL_LENGTH - "...".length())) + "...");
					} else {
						cell.setCellValue(value);
					}
				}
			}
		}
		
		// Columns are auto-sized only after every row is filled, so each width reflects all the
		// data in that column.
		for (int i = 0; i < headerValues.size(); i++) {
			wsheet.autoSizeColumn(i);
		}
		
		FileOutputStream stream = null;
		try {
			stream = new FileOutputStream(excel);
			wb.write(stream);
		} finally {
			if (stream != null) {
				IOUtils.closeQuietly(stream);
			}
		}
		
		// The finally block closes the workbook and deletes the temporary file even if reading the
		// bytes fails.
		try {
			return FileUtils.readFileToByteArray(excel);
		} finally {
			IOUtils.closeQuietly(wb);
			excel.delete();
		}
	}
}

/*
 * Maps the generated column names `col0`, `col1` and so on to form field names taken from a
 * comma-separated list. It then tells the import preview whether a given field definition is
 * mapped to a given column.
 */
package com.calnetor.confluence.plugins.confiforms.action.rest;

import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ImportDataAutoMapper {
	
	Map<String, String> columnToName = new LinkedHashMap<>();

	
	public static ImportDataAutoMapper create(String fields) {
		ImportDataAutoMapper importDataAutoMapper = new ImportDataAutoMapper();
		if (StringUtils.isNotBlank(fields)) {
			String[] fieldsArray = fields.split(",");
			for (int i = 0; i < fieldsArray.length; i++) {
				// With `"name, email"`, `col0` maps to `name` and `col1` maps to `email` after
				// trimming.
				importDataAutoMapper.columnToName.put("col" + i, fieldsArray[i].trim());
			}			
		}
		return importDataAutoMapper;
	}
	public boolean isMapped(RegEntryDef def, String columnName) {
		if (columnToName.containsKey(columnName)) {			
			// A match requires an exact, case-sensitive equality between the definition's name and
			// the mapped name.
			return columnName != null 	&& def.getName() != null && def.getName().equals(columnToName.get(columnName));
		}
		return false;
	}
}

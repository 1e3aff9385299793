package com.calnetor.confluence.plugins.confiforms.service.db;

import com.calnetor.confluence.plugins.confiforms.model.RegEntry;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One row of a query result: column labels (lower-cased) to values as text, in column order.
 */
public class DBResultRow extends LinkedHashMap<String, String> {

	public DBResultRow(Map<String, String> columnsAndValues) {
		super(columnsAndValues);
	}

	/**
	 * Used for a query without rows, so callers get an empty map rather than null.
	 */
	public static DBResultRow createEmpty() {
		return new DBResultRow(new LinkedHashMap<String, String>());
	}

	public RegEntry asRegEntry() {
		return RegEntry.createFromMap(this);
	}
}

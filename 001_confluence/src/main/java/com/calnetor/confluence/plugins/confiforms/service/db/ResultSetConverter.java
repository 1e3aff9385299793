/*
 * Turns JDBC result sets into strings or JSON. extractKeysAndValues reads every row into an
 * ordered id-to-label map. extractRowData reads only the current row into a column-to-value map.
 * convert reads every row into a JSON array of objects. The string paths share extractValue, which
 * picks a typed getter by the column's SQL type and trims the text. Both full-scan methods advance
 * the cursor to the end, so the result set cannot be read again afterwards.
 */
package com.calnetor.confluence.plugins.confiforms.service.db;

import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;

import java.io.Reader;
import java.sql.Array;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResultSetConverter {

	/**
	 * With one column each value is its own label; with two or more, only the first two are used.
	 * With zero columns, rows are counted but nothing is stored. A duplicate key overwrites the
	 * earlier value but keeps its original position in the map.
	 */
	public static Map<String, String> extractKeysAndValues(ResultSet rs) throws SQLException {
		Map<String, String> idAndValueMap = new LinkedHashMap<String, String>();
		ResultSetMetaData rsmd = rs.getMetaData();
		int rc = 0;
		int numColumns = rsmd.getColumnCount();
		while (rs.next()) {
			rc++;
			if (numColumns == 1) {
				String key = extractValue(rsmd, 1, rs).trim();
				idAndValueMap.put(key, key);
			} else if (numColumns >= 2) {
				String key = extractValue(rsmd, 1, rs).trim();
				String value = extractValue(rsmd, 2, rs).trim();
				idAndValueMap.put(key, value);
			}
		}

		ConfiLogger.log("Records found: " + rc);
		return idAndValueMap;
	}
	
	/**
	 * Does not call rs.next(), so the caller must have positioned the cursor on a row. Keys are
	 * the lowercased column labels (aliases), and a repeated label keeps the last column's value.
	 */
	public static Map<String, String> extractRowData(ResultSet rs, ResultSetMetaData rsmd) throws SQLException {
		Map<String, String> fieldsAndValues = new LinkedHashMap<String, String>();
		int numColumns = rsmd.getColumnCount();
		for (int i = 1; i < numColumns + 1; i++) {
			String column_name = rsmd.getColumnLabel(i).toLowerCase();
			String value = (extractValue(rsmd, i, rs)).trim();
			fieldsAndValues.put(column_name, value);
		}

		return fieldsAndValues;
	}
	
	/**
	 * Chooses a getter by SQL type and turns the value into text. Types not listed, CHAR included,
	 * fall through to getObject and toString.
	 */
	private static String extractValue(ResultSetMetaData rsmd, int columnNr, ResultSet rs) throws SQLException {
		if (rsmd.getColumnType(columnNr) == Types.ARRAY) {
			Array array = rs.getArray(columnNr);
			if (array != null) {
				// The element values of the Java array returned by the driver, in brackets.
				String elements = Arrays.deepToString(new Object[] { array.getArray() });
				// For driver elements {1, 2}, deepToString gives "[[1, 2]]" and cutting the outer
				// pair leaves "[1, 2]".
				return elements.substring(1, elements.length() - 1);
			} else {
				return "";
			}
		} else if (rsmd.getColumnType(columnNr) == Types.BIGINT) {
			// getLong returns 0 for SQL NULL, so such a value arrives boxed and non-null and
			// yields "0"; the same holds for the other primitive getters below ("0", "0.0" or
			// "false").
			return emptyStringIfNull(rs.getLong(columnNr));
		} else if (rsmd.getColumnType(columnNr) == Types.BOOLEAN) {
			return emptyStringIfNull(rs.getBoolean(columnNr));
		} else if (rsmd.getColumnType(columnNr) == Types.BLOB) {
			return emptyStringIfNull(rs.getBlob(columnNr));
		} else if (rsmd.getColumnType(columnNr) == Types.DOUBLE) {
			return emptyStringIfNull(rs.getDouble(columnNr));
		} else if (rsmd.getColumnType(columnNr) == Types.FLOAT) {
			return emptyStringIfNull(rs.getFloat(columnNr));
		} else if (rsmd.getColumnType(columnNr) == Types.INTEGER) {
			return emptyStringIfNull(rs.getInt(columnNr));
		} else if (rsmd.getColumnType(columnNr) == Types.CHAR) {
			return emptyStringIfNull(rs.getString(columnNr));
		} else if (rsmd.getColumnType(columnNr) == Types.NVARCHAR) {
			return emptyStringIfNull(rs.getString(columnNr));
		} else if (rsmd.getColumnType(columnNr) == Types.VARCHAR) {
			return emptyStringIfNull(rs.getString(columnNr));
		} else if (rsmd.getColumnType(columnNr) == Types.TINYINT) {
			return emptyStringIfNull(rs.getInt(columnNr));
		} else if (rsmd.getColumnType(columnNr) == Types.SMALLINT) {
			return emptyStringIfNull(rs.getInt(columnNr));
		} else if (rsmd.getColumnType(columnNr) == Types.DATE) {
			return emptyStringIfNull(rs.getDate(columnNr));
		} else if (rsmd.getColumnType(columnNr) == Types.TIMESTAMP) {
			return emptyStringIfNull(rs.getTimestamp(columnNr));
		} else if (rsmd.getColumnType(columnNr) == Types.CLOB) {
			return emptyStringIfNull(rs.getClob(columnNr));
		} else {
			return emptyStringIfNull(rs.getObject(columnNr));
		}
	}

	/**
	 * Clobs are read out in full; anything else becomes its trimmed toString, and null becomes "".
	 */
	private static String emptyStringIfNull(Object object) {
		if (object instanceof Clob) {
			return readClob((Clob) object);
		} else {
			return object == null ? "" : object.toString().trim();
		}
	}

	private static String readClob(Clob object) {
		Clob clob = object;
		try {
			// The whole clob is read into one string.
			Reader r = clob.getCharacterStream();
			try {
				return IOUtils.toString(r);
			} finally {
				// The reader is closed even when reading fails.
				IOUtils.closeQuietly(r);
			}
		} catch (Throwable e) {
			ConfiLogger.logWarn("Could not read clob field type. Skipped", e);
			return null;
		}
	}

	/**
	 * Each row becomes one JSONObject, keyed by the lowercased column name, not the label used by
	 * extractRowData. With org.json, putting a null value removes the key, so SQL NULL strings,
	 * dates and objects are left out of the row object.
	 */
	public static JSONArray convert(ResultSet rs) throws SQLException, JSONException {
		JSONArray json = new JSONArray();
		ResultSetMetaData rsmd = rs.getMetaData();
		int numColumns = rsmd.getColumnCount();
		while (rs.next()) {
			JSONObject obj = new JSONObject();
			for (int i = 1; i < numColumns + 1; i++) {
				String column_name = rsmd.getColumnName(i).toLowerCase();

				if (rsmd.getColumnType(i) == java.sql.Types.ARRAY) {
					Array array = rs.getArray(i);
					// A null array column adds no key at all.
					if (array != null) {
						obj.put(column_name, new JSONArray(array.getArray()));
					}

				} else if (rsmd.getColumnType(i) == java.sql.Types.BIGINT) {
					obj.put(column_name, rs.getLong(i));

				} else if (rsmd.getColumnType(i) == java.sql.Types.BOOLEAN) {
					obj.put(column_name, rs.getBoolean(i));
				} else if (rsmd.getColumnType(i) == java.sql.Types.BLOB) {
					obj.put(column_name, rs.getBlob(i));
				} else if (rsmd.getColumnType(i) == java.sql.Types.DOUBLE) {
					obj.put(column_name, rs.getDouble(i));
				} else if (rsmd.getColumnType(i) == java.sql.Types.FLOAT) {
					obj.put(column_name, rs.getFloat(i));
				} else if (rsmd.getColumnType(i) == java.sql.Types.INTEGER) {
					obj.put(column_name, rs.getInt(i));
				} else if (rsmd.getColumnType(i) == java.sql.Types.NVARCHAR) {
					// NVARCHAR is read with getNString here, while extractValue uses getString for
					// it.
					obj.put(column_name, rs.getNString(i));
				} else if (rsmd.getColumnType(i) == java.sql.Types.VARCHAR) {
					obj.put(column_name, rs.getString(i));
				} else if (rsmd.getColumnType(i) == java.sql.Types.TINYINT) {
					obj.put(column_name, rs.getInt(i));
				} else if (rsmd.getColumnType(i) == java.sql.Types.SMALLINT) {
					obj.put(column_name, rs.getInt(i));
				} else if (rsmd.getColumnType(i) == java.sql.Types.DATE) {
					obj.put(column_name, rs.getDate(i));
				} else if (rsmd.getColumnType(i) == java.sql.Types.TIMESTAMP) {
					obj.put(column_name, rs.getTimestamp(i));
				} else if (rsmd.getColumnType(i) == java.sql.Types.CLOB) {
					obj.put(column_name, rs.getClob(i));
				} else {
					obj.put(column_name, rs.getObject(i));
				}
			}

			json.put(obj);
		}

		return json;
	}

}

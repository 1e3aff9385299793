/*
 * Each loader passes query a reader that turns the open ResultSet into its result. query borrows a
 * pooled connection, executes the SQL and calls the reader. It then closes the result set,
 * statement and connection, which returns the connection to its pool, and records the time of use.
 */
package com.calnetor.confluence.plugins.confiforms.service.db;

import com.calnetor.confluence.plugins.confiforms.action.config.DBConfig;
import com.calnetor.confluence.plugins.confiforms.service.cache.ConfiFormsCacheManager;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Runs the SQL of a database configuration as given (the text is the admin's query with the
 * context values already applied) and reads the result.
 */
public class DBConnector {

	/**
	 * The result is read through this callback while the ResultSet is still open, because query
	 * closes it in its finally block before returning.
	 */
	private interface ResultReader<T> {
		T read(ResultSet rs) throws SQLException;
	}

	public static List<DBResultRow> loadRows(DBConfig config, String sql, ConfiFormsCacheManager confiFormsCacheManager) throws SQLException {
		return query(config, sql, confiFormsCacheManager, rs -> {
			List<DBResultRow> rows = new ArrayList<DBResultRow>();
			ResultSetMetaData rsmd = rs.getMetaData();
			while (rs.next()) {
				rows.add(new DBResultRow(ResultSetConverter.extractRowData(rs, rsmd)));
			}
			ConfiLogger.log("Records found: " + rows.size());
			return rows;
		});
	}

	public static DBResultRow loadFirstRow(DBConfig config, String sql, ConfiFormsCacheManager confiFormsCacheManager) throws SQLException {
		// With no rows the result is an empty DBResultRow, not null.
		return query(config, sql, confiFormsCacheManager,
				rs -> rs.next() ? new DBResultRow(ResultSetConverter.extractRowData(rs, rs.getMetaData())) : DBResultRow.createEmpty());
	}

	public static Map<String, String> loadAsIdAndValue(DBConfig config, String sql, ConfiFormsCacheManager confiFormsCacheManager) throws SQLException {
		return query(config, sql, confiFormsCacheManager, ResultSetConverter::extractKeysAndValues);
	}

	private static <T> T query(DBConfig config, String sql, ConfiFormsCacheManager confiFormsCacheManager, ResultReader<T> reader) throws SQLException {
		ConfiLogger.log("Using configuration: " + config.getId() + " " + config.getName());
		Connection connection = null;
		Statement statement = null;
		ResultSet rs = null;
		try {
			connection = DBConnectionFactory.getConnection(config);
			statement = connection.createStatement();
			ConfiLogger.log("Executing the sql => " + sql);
			rs = statement.executeQuery(sql);
			return reader.read(rs);
		} finally {
			// Runs on success and failure alike, so a failed query also releases its connection
			// and still updates the last-use time.
			closeDbResources(rs, statement, connection);
			// the time of last use per configuration id, as the web service connector records it
			if (confiFormsCacheManager != null) {
				confiFormsCacheManager.addToCache(config.getId(), String.valueOf(System.currentTimeMillis()));
			}
		}
	}

	public static void closeDbResources(ResultSet rs, Statement statement, Connection connection) {
		// Closed in reverse order of opening, each in its own try, so one failing close does not
		// leave the others open; for a connection from DBConnectionFactory, close returns it to
		// its pool.
		for (AutoCloseable resource : new AutoCloseable[] {rs, statement, connection}) {
			if (resource != null) {
				try {
					resource.close();
				} catch (Exception e) {
					ConfiLogger.logWarn("Could not close the database resource", e);
				}
			}
		}
	}
}

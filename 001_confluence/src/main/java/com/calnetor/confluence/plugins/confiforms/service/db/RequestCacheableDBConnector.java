/*
 * Caches database query results under a key made from the configuration id, the SQL text and the
 * kind of result, so a repeated identical load reuses the first answer instead of calling
 * DBConnector again. Each load method reads the local cache first. On a miss it asks DBConnector
 * and stores what came back. An entry that reports itself expired counts as a miss.
 */
package com.calnetor.confluence.plugins.confiforms.service.db;

import com.calnetor.confluence.plugins.confiforms.action.config.DBConfig;
import com.calnetor.confluence.plugins.confiforms.service.cache.ConfiFormsCacheManager;
import com.calnetor.confluence.plugins.confiforms.service.db.cache.CachedEntry;
import com.calnetor.confluence.plugins.confiforms.service.db.cache.ConfiLocalCache;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * Query results kept for the current request (or thread, outside a request), so the same SQL on
 * the same configuration runs once per request.
 */
public class RequestCacheableDBConnector {
	private static final String DBRESULT_CACHE_ATTRIBUTENAME = "_dbResultCache";

	public static Object getFromCache(String key) {
		// Returns null both for a missing key and for an expired entry, so callers cannot tell the
		// two apart and simply reload.
		CachedEntry<?> cachedEntry = ConfiLocalCache.getCache().get(key);
		return cachedEntry == null || cachedEntry.isExpired() ? null : cachedEntry.get();
	}

	public static void addToCache(String key, Object value) {
		ConfiLocalCache.getCache().put(key, CachedEntry.create(value));
	}

	@SuppressWarnings("unchecked")
	public static List<DBResultRow> loadRows(DBConfig config, String sql, ConfiFormsCacheManager confiFormsCacheManager) throws SQLException {
		// The kind part ("rows", "first", "idvalue") keeps the three result shapes of the same SQL
		// apart; config id "db1" with "SELECT 1" gives "db1_SELECT 1_rows_dbResultCache".
		String key = config.getId() + "_" + sql + "_" + "rows" + DBRESULT_CACHE_ATTRIBUTENAME;
		List<DBResultRow> rows = (List<DBResultRow>) getFromCache(key);
		if (rows == null) {
			// An SQLException from DBConnector propagates before addToCache runs, so a failed
			// query leaves nothing cached.
			rows = DBConnector.loadRows(config, sql, confiFormsCacheManager);
			addToCache(key, rows);
		}
		return rows;
	}

	public static DBResultRow loadFirstRow(DBConfig config, String sql, ConfiFormsCacheManager confiFormsCacheManager) throws SQLException {
		String key = config.getId() + "_" + sql + "_" + "first" + DBRESULT_CACHE_ATTRIBUTENAME;
		DBResultRow row = (DBResultRow) getFromCache(key);
		// A stored null reads as a miss, so when the loader returns null the query runs again on
		// every call.
		if (row == null) {
			row = DBConnector.loadFirstRow(config, sql, confiFormsCacheManager);
			addToCache(key, row);
		}
		return row;
	}

	@SuppressWarnings("unchecked")
	public static Map<String, String> loadAsIdAndValue(DBConfig config, String sql, ConfiFormsCacheManager confiFormsCacheManager) throws SQLException {
		String key = config.getId() + "_" + sql + "_" + "idvalue" + DBRESULT_CACHE_ATTRIBUTENAME;
		Map<String, String> idAndValue = (Map<String, String>) getFromCache(key);
		if (idAndValue == null) {
			idAndValue = DBConnector.loadAsIdAndValue(config, sql, confiFormsCacheManager);
			addToCache(key, idAndValue);
		}
		return idAndValue;
	}
}

/*
 * Integration test that runs only when a PostgreSQL URL is given through a system property or
 * environment variable. It creates a uniquely named table, fills it through parameterised
 * statements on pooled connections, and reads it back through RequestCacheableDBConnector. The
 * reads check column names, field lookup, request caching until ConfiLocalCache is cleared, and
 * the id-to-value and first-row helpers. The last part shows that the pool keeps its earlier
 * credentials until DBConnectionFactory.evict drops it for that configuration id.
 */
package com.calnetor.confluence.plugins.confiforms.service.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.calnetor.confluence.plugins.confiforms.action.config.DBConfig;
import com.calnetor.confluence.plugins.confiforms.service.cache.ConfiFormsCacheManager;
import com.calnetor.confluence.plugins.confiforms.service.db.cache.ConfiLocalCache;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Against PostgreSQL: CONFIFORMS_TEST_PG_URL/_USER/_PASSWORD (env or system properties), skipped when unset. */
class DBConnectorTest {

	/**
	 * A system property wins over the environment variable of the same name; if both are absent
	 * the result is null.
	 */
	private static String setting(String name) {
		return System.getProperty(name, System.getenv(name));
	}

	/**
	 * Everything except the password comes from the settings. The id "pg-test" is the key that the
	 * pool eviction and the last-use record use later.
	 */
	private static DBConfig config(String password) {
		DBConfig config = new DBConfig();
		config.setId("pg-test");
		config.setName("pg test");
		config.setDriver("org.postgresql.Driver");
		config.setConnectionUrl(setting("CONFIFORMS_TEST_PG_URL"));
		config.setUsername(setting("CONFIFORMS_TEST_PG_USER"));
		config.setPassword(password);
		config.setValidationQuery("SELECT 1");
		config.setConnectionProperties("ApplicationName=confiforms-test");
		return config;
	}

	/**
	 * Binds params to positions starting at 1. The finally block closes the statement and
	 * connection even if prepare or execute throws, and passes null because no result set is
	 * opened.
	 */
	private static void execute(DBConfig config, String sql, Object... params) throws SQLException {
		// as StorageManager.copyToDB: pooled connection, values as parameters, resources closed
		Connection connection = null;
		PreparedStatement ps = null;
		try {
			connection = DBConnectionFactory.getConnection(config);
			ps = connection.prepareStatement(sql);
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			ps.execute();
		} finally {
			DBConnector.closeDbResources(null, ps, connection);
		}
	}

	@Test
	void rowsOfTheAdminsQueryAndParameterisedStatementsThroughThePooledConnections() throws Exception {
		assumeTrue(setting("CONFIFORMS_TEST_PG_URL") != null, "CONFIFORMS_TEST_PG_URL not set");
		DBConfig config = config(setting("CONFIFORMS_TEST_PG_PASSWORD"));
		ConfiFormsCacheManager cacheManager = new ConfiFormsCacheManager();
		// The nanoTime suffix keeps leftover or concurrent test tables from clashing.
		String table = "cf_test_" + System.nanoTime();
		// PostgreSQL folds unquoted identifiers to lower case, which is why the rows below report
		// full_name.
		execute(config, "CREATE TABLE " + table + " (id INTEGER PRIMARY KEY, Full_Name VARCHAR(50))");
		try {
			for (Object[] row : new Object[][] {{1, "Ann"}, {2, "Bob"}, {3, "Cy"}}) {
				execute(config, "INSERT INTO " + table + " (id, full_name) VALUES (?, ?)", row);
			}
			// Empties the request cache so results held from earlier work cannot answer this
			// query.
			ConfiLocalCache.clearCache();
			String sql = "SELECT id, full_name FROM " + table + " WHERE id >= 2 ORDER BY id";
			List<DBResultRow> rows = RequestCacheableDBConnector.loadRows(config, sql, cacheManager);
			assertEquals(2, rows.size());
			// Row keys come back in the order of the SELECT list.
			assertEquals("[id, full_name]", rows.get(0).keySet().toString());
			assertEquals("Bob", rows.get(0).asRegEntry().getFieldValue("full_name"));
			// Looking up "fullname" without the underscore still finds the full_name column
			// through asRegEntry.
			assertEquals("Cy", rows.get(1).asRegEntry().getFieldValue("fullname"));
			// Loading rows records a last-use value under the configuration id in the given cache
			// manager.
			assertNotNull(cacheManager.getContents("pg-test", -1), "last use of the configuration recorded");

			// the same SQL is answered from the request cache until the request ends
			execute(config, "INSERT INTO " + table + " (id, full_name) VALUES (?, ?)", 4, "Di");
			// Row 4 now exists, but the same SQL still returns two rows because the answer comes
			// from the request cache.
			assertEquals(2, RequestCacheableDBConnector.loadRows(config, sql, cacheManager).size());
			ConfiLocalCache.clearCache();
			assertEquals(3, RequestCacheableDBConnector.loadRows(config, sql, cacheManager).size());
			// The first column becomes the key and the second the value, in query order: ids 2, 3
			// and 4 map to their names.
			assertEquals("{2=Bob, 3=Cy, 4=Di}", RequestCacheableDBConnector.loadAsIdAndValue(config, sql, cacheManager).toString());
			assertEquals("Ann", RequestCacheableDBConnector.loadFirstRow(config, "SELECT full_name FROM " + table + " ORDER BY id", cacheManager).get("full_name"));

			// A direct JDBC read confirms that row 4 was committed even while the cached query hid
			// it.
			try (Connection connection = DBConnectionFactory.getConnection(config);
				 PreparedStatement ps = connection.prepareStatement("SELECT full_name FROM " + table + " WHERE id = ?")) {
				ps.setInt(1, 4);
				try (ResultSet rs = ps.executeQuery()) {
					assertEquals("Di", rs.next() ? rs.getString(1) : null);
				}
			}
		} finally {
			// Dropping the table in finally removes it even when an assertion above fails.
			execute(config, "DROP TABLE " + table);
		}

		// pooled connections keep the old settings until the configuration is evicted
		DBConfig changed = config("wrong-password");
		// The wrong password still connects because the pool already built for "pg-test" is
		// reused.
		DBConnectionFactory.getConnection(changed).close();
		DBConnectionFactory.evict("pg-test");
		// After eviction a new pool is built from the changed settings, so connecting fails.
		assertThrows(SQLException.class, () -> DBConnectionFactory.getConnection(changed));
		// Evicting again keeps the pool with the wrong password from reaching later tests.
		DBConnectionFactory.evict("pg-test");
	}
}

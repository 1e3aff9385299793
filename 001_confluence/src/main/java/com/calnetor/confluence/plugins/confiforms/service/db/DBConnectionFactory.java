/*
 * Hands out JDBC connections for database configurations from one pool per configuration id, kept
 * in a static map shared by all callers. Each borrowed connection is wrapped in a proxy whose
 * close hands the real connection to release instead of closing it. Once evict marks a pool
 * closed, connections given back to it are closed rather than kept.
 */
package com.calnetor.confluence.plugins.confiforms.service.db;

import com.calnetor.confluence.plugins.confiforms.action.config.DBConfig;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Deque;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.apache.commons.lang.StringUtils;

/**
 * Connections for the admin's database configurations, pooled per configuration id: a closed
 * connection goes back to its pool and is checked (validation query) before it is handed out again.
 */
public class DBConnectionFactory {
	private static final int MAX_IDLE_PER_CONFIG = 5;
	private static final Map<String, Pool> pools = new ConcurrentHashMap<String, Pool>();

	public static Connection getConnection(DBConfig config) throws SQLException {
		// Two threads may both build a Pool here; putIfAbsent keeps the first one and drops the
		// other, which costs nothing because a Pool opens no connection before borrow.
		Pool pool = pools.get(config.getId());
		if (pool == null) {
			pool = new Pool(config);
			Pool existing = pools.putIfAbsent(config.getId(), pool);
			pool = existing == null ? pool : existing;
		}
		return pool.borrow();
	}

	/**
	 * Drops the pool of the configuration (its idle connections are closed, the ones in use are
	 * closed when given back), so the next connection is made with the current settings.
	 */
	public static void evict(String configId) {
		Pool pool = configId == null ? null : pools.remove(configId);
		if (pool != null) {
			pool.close();
		}
	}

	private static class Pool {
		/**
		 * The DBConfig the pool was built with; later getConnection calls with another DBConfig of
		 * the same id still use this one until evict removes the pool.
		 */
		private final DBConfig config;
		private final Deque<Connection> idle = new ConcurrentLinkedDeque<Connection>();
		private volatile boolean closed;

		Pool(DBConfig config) {
			this.config = config;
		}

		Connection borrow() throws SQLException {
			Connection connection;
			// Idle connections are taken from the front, where release puts them, so the most
			// recently returned one is tried first; one failing the check is closed and the next
			// is tried, and a new connection is opened only when none is left.
			while ((connection = idle.pollFirst()) != null) {
				if (isValid(connection)) {
					return wrap(connection);
				}
				quietClose(connection);
			}
			return wrap(open());
		}

		private Connection open() throws SQLException {
			Properties properties = new Properties();
			if (StringUtils.isNotBlank(config.getConnectionProperties())) {
				// name=value pairs separated by ';' or new lines
				for (String pair : config.getConnectionProperties().split("[;\\r\\n]+")) {
					// A pair is split at its first '=', and text without '=' is skipped, e.g.
					// "ssl=true;opt=a=b;junk" gives ssl=true and opt=a=b.
					if (pair.contains("=")) {
						properties.setProperty(pair.substring(0, pair.indexOf('=')).trim(), pair.substring(pair.indexOf('=') + 1).trim());
					}
				}
			}
			// Set after the parsed pairs, so the configured username and password replace any user
			// or password given in the connection properties.
			if (config.getUsername() != null) {
				properties.setProperty("user", config.getUsername());
			}
			if (config.getPassword() != null) {
				properties.setProperty("password", config.getPassword());
			}
			if (StringUtils.isBlank(config.getDriver())) {
				return DriverManager.getConnection(config.getConnectionUrl(), properties);
			}
			Driver driver;
			try {
				driver = (Driver) Class.forName(config.getDriver().trim()).getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException | ClassCastException e) {
				throw new SQLException("Could not load the JDBC driver " + config.getDriver() + ": " + e, e);
			}
			// A driver returns null from connect for a URL it does not handle, which becomes an
			// error here.
			Connection connection = driver.connect(config.getConnectionUrl(), properties);
			if (connection == null) {
				throw new SQLException("The JDBC driver " + config.getDriver() + " does not accept the URL " + config.getConnectionUrl());
			}
			return connection;
		}

		private boolean isValid(Connection connection) {
			try {
				if (StringUtils.isBlank(config.getValidationQuery())) {
					return connection.isValid(5);
				}
				try (Statement statement = connection.createStatement()) {
					statement.execute(config.getValidationQuery());
				}
				return true;
			} catch (Exception e) {
				ConfiLogger.logWarn("Pooled connection of '" + config.getName() + "' failed the validation and is dropped", e);
				return false;
			}
		}

		private void release(Connection connection) {
			try {
				// Uncommitted work is rolled back and auto-commit restored so the next borrower
				// starts in the default state; if that fails, the connection is closed instead.
				if (!closed && !connection.isClosed() && idle.size() < MAX_IDLE_PER_CONFIG) {
					if (!connection.getAutoCommit()) {
						connection.rollback();
						connection.setAutoCommit(true);
					}
					idle.offerFirst(connection);
					// evict may have run after the closed check, when close had already drained
					// the deque; closing again here keeps this connection from staying idle in a
					// dropped pool.
					if (closed) {
						close();
					}
					return;
				}
			} catch (SQLException e) {
				ConfiLogger.logWarn("Connection of '" + config.getName() + "' could not be reset for reuse", e);
			}
			quietClose(connection);
		}

		void close() {
			closed = true;
			Connection connection;
			while ((connection = idle.pollFirst()) != null) {
				quietClose(connection);
			}
		}

		/**
		 * Each borrow gets a new wrapper with its own returned flag, so a second close does
		 * nothing and any other call after close throws, even once the real connection is lent out
		 * again.
		 */
		private Connection wrap(Connection connection) {
			return (Connection) Proxy.newProxyInstance(DBConnectionFactory.class.getClassLoader(), new Class<?>[] {Connection.class},
					new InvocationHandler() {
						private boolean returned;

						public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
							if ("close".equals(method.getName())) {
								if (!returned) {
									returned = true;
									release(connection);
								}
								return null;
							}
							if ("isClosed".equals(method.getName())) {
								return returned || connection.isClosed();
							}
							if (returned) {
								throw new SQLException("Connection is closed");
							}
							try {
								return method.invoke(connection, args);
							} catch (InvocationTargetException e) {
								throw e.getCause();
							}
						}
					});
		}

		private static void quietClose(Connection connection) {
			try {
				connection.close();
			} catch (SQLException e) {
				ConfiLogger.logWarn("Could not close the connection", e);
			}
		}
	}
}

/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package org.ofbiz.core.entity;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.Callable;

/**
 * Hands out JDBC connections to the host's database. The host fills in where they come from with
 * {@link #setConnectionSupplier(Callable)}; the helper name is not looked at, as the stand-in has
 * one database.
 */
public final class ConnectionFactory {

	private static volatile Callable<Connection> connectionSupplier;

	private ConnectionFactory() {
	}

	/** The host's hook: where connections come from (null: none). */
	public static void setConnectionSupplier(Callable<Connection> supplier) {
		connectionSupplier = supplier;
	}

	/**
	 * A new connection from the supplier; the caller closes it. GenericEntityException when no
	 * supplier is set or it fails other than with an SQLException.
	 */
	public static Connection getConnection(String helperName) throws SQLException, GenericEntityException {
		Callable<Connection> supplier = connectionSupplier;
		if (supplier == null) {
			throw new GenericEntityException("No connection source for helper " + helperName);
		}
		try {
			return supplier.call();
		} catch (SQLException e) {
			throw e;
		} catch (Exception e) {
			throw new GenericEntityException("No connection for helper " + helperName + ": " + e.getMessage(), e);
		}
	}
}

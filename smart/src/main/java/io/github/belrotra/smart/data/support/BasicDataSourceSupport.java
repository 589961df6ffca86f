/*
 * Extends the DBCP pooled data source so that every raw connection made by its connection factory
 * passes through a wrapper, which turns on remarks reporting for Oracle connections before the
 * pool receives them.
 */
package io.github.belrotra.smart.data.support;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.jdbc.OracleConnection;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.commons.dbcp.ConnectionFactory;

public class BasicDataSourceSupport extends BasicDataSource {
	@Override
	protected ConnectionFactory createConnectionFactory() throws SQLException {
		ConnectionFactoryWrapper wrapper = new ConnectionFactoryWrapper();
		wrapper.factory = super.createConnectionFactory();
		return wrapper;
	}

	private static class ConnectionFactoryWrapper implements ConnectionFactory {
		private ConnectionFactory factory;

		@Override
		public Connection createConnection() throws SQLException {
			Connection connection = factory.createConnection();
			// Other drivers' connections are returned unchanged; with remarks reporting on, Oracle
			// metadata calls also return table and column comments.
			if (connection instanceof OracleConnection) {
				((OracleConnection) connection).setRemarksReporting(true);
			}
			return connection;
		}
	}
}

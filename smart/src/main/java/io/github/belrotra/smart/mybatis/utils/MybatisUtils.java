/*
 * Wraps connections in the MyBatis logging proxy when the statement log is at debug or trace
 * level, and resolves the SQL Dialect for a configuration. The dialect is cached in the
 * configuration variables under "dialect". A non-Dialect value there is tried first as a bean
 * name, then as a class name. If neither resolves, a SimpleDialect is built for the type from
 * "dbType" or from connection or data source metadata.
 */
package io.github.belrotra.smart.mybatis.utils;

import io.github.belrotra.smart.config.Config;
import io.github.belrotra.smart.context.Context;
import io.github.belrotra.smart.data.dialect.Dialect;
import io.github.belrotra.smart.data.dialect.SimpleDialect;
import io.github.belrotra.smart.utils.BeanUtils;

import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.ibatis.logging.Log;
import org.apache.ibatis.logging.LogFactory;
import org.apache.ibatis.logging.jdbc.ConnectionLogger;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.transaction.Transaction;
import org.springframework.util.StringUtils;

public interface MybatisUtils {

	public static final String DIALECT_ATTR = "dialect";

	public static final String DBTYPE_ATTR = "dbType";

	public static Connection getConnection(Transaction transaction, String loggerName) throws SQLException {
		return getConnection(transaction.getConnection(), LogFactory.getLog(loggerName));
	}

	public static Connection getConnection(Transaction transaction, Log statementLog) throws SQLException {
		return getConnection(transaction.getConnection(), statementLog);
	}

	public static Connection getConnection(Connection connection, String loggerName) {
		return getConnection(connection, LogFactory.getLog(loggerName));
	}

	/**
	 * The ConnectionLogger proxy is created with query stack 1. When neither debug nor trace is
	 * on, the connection is returned unwrapped.
	 */
	public static Connection getConnection(Connection connection, Log statementLog) {
		if (statementLog.isDebugEnabled() || statementLog.isTraceEnabled()) {
			return ConnectionLogger.newInstance(connection, statementLog, 1);
		}

		return connection;
	}

	public static Dialect getDialect(Configuration configuration) {
		return getDialect(configuration, null);
	}

	public static Dialect getDialect(Configuration configuration, Connection connection) {
		// Variables are created when absent so that the resolved dialect can be cached in them.
		Properties props = configuration.getVariables();
		if (props == null) {
			props = new Properties();
			configuration.setVariables(props);
		}

		Object obj = props.get(DIALECT_ATTR);
		// A Dialect instance stored by an earlier call is returned directly.
		Dialect dialect = BeanUtils.of(obj, Dialect.class);
		if (dialect != null) {
			return dialect;
		}

		if (obj != null) {
			String dialectName = obj.toString();
			// Only names containing '$' go through placeholder replacement.
			if (dialectName.indexOf('$') > -1) {
				dialectName = Config.replacePlaceholders(dialectName);
			}

			// resolve as a bean name first, then as a class name
			dialect = BeanUtils.getBean(Context.getApplicationContext(), dialectName, Dialect.class, null);
			if (dialect == null) {
				try {
					Class<?> cls = Class.forName(dialectName);
					if (Dialect.class.isAssignableFrom(cls)) {
						Constructor<?>[] ctors = cls.getConstructors();
						Constructor<?> ctor = null;
						// A public single-String constructor wins and receives the database type,
						// ending the search. A public no-argument constructor is kept as a
						// fallback.
						for (Constructor<?> ct : ctors) {
							Class<?>[] params = ct.getParameterTypes();
							if (params == null || params.length == 0) {
								ctor = ct;
								continue;
							}

							if (params.length == 1 && String.class.equals(params[0])) {
								String dbType = getDbType(configuration, props, connection);
								dialect = Dialect.class.cast(ct.newInstance(dbType));
								break;
							}
						}

						if (dialect == null && ctor != null) {
							dialect = Dialect.class.cast(ctor.newInstance());
						}
					}
				} catch (Exception ex) {
					// Loading or instantiation failures are printed and swallowed, and resolution
					// falls through to SimpleDialect.
					ex.printStackTrace();
				}
			}

		}

		if (dialect == null) {
			String dbType = getDbType(configuration, props, connection);
			dialect = new SimpleDialect(dbType);
		}

		// The resolved instance replaces any name string, so later calls take the early return.
		props.put(DIALECT_ATTR, dialect);
		return dialect;
	}


	/**
	 * A non-empty "dbType" property takes precedence. Otherwise the type is read from the given
	 * connection, or from the environment's data source when the connection is null, which
	 * requires an environment to be set.
	 */
	public static String getDbType(Configuration configuration, Properties props, Connection connection) {
		String dbType = props.getProperty(DBTYPE_ATTR);
		if (StringUtils.isEmpty(dbType)) {
			if (connection != null) {
				dbType = SimpleDialect.getDbType(connection);
			} else {
				dbType = SimpleDialect.getDbType(configuration.getEnvironment().getDataSource());
			}
		}

		return dbType;
	}

}

/*
 * Gives framework code JDBC connections and a SQL dialect for whichever data source is in use.
 * Each call first resolves the data source again: the one behind the transaction manager running
 * the current transaction, or else the configured one. Work callbacks run on the transaction-bound
 * connection when one exists and release it afterwards. Dialects are found by probing a connection
 * and are then kept per data source.
 */
package io.github.belrotra.smart.data.support;

import io.github.belrotra.smart.data.dialect.Dialect;
import io.github.belrotra.smart.data.dialect.SimpleDialect;
import io.github.belrotra.smart.utils.BeanUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.DataSourceUtils;

public class DataSourceNativeSessionContext implements NativeSessionContext<DataSource, Connection> {
	private Dialect dialect;
	private DataSource dataSource;
	/**
	 * Cache of detected dialects keyed by data source, filled lazily by getCurrentDialect.
	 */
	private Map<DataSource, Dialect> dialects = new ConcurrentHashMap<>(1);

	@Override
	public Dialect getCurrentDialect() {
		DataSource ds = doGetDataSource();

		// A configured dialect is used only while the resolved data source is the configured one;
		// a transaction on another data source gets a detected dialect instead.
		if (ds == dataSource && dialect != null) {
			return dialect;
		}
		// Dialects are detected once per data source by opening a connection and then cached; the
		// map is safe for concurrent callers.
		Dialect val = dialects.get(ds);
		if (val == null) {
			try (Connection conn = ds.getConnection()) {
				String dbType = SimpleDialect.getDbType(conn);
				val = new SimpleDialect(dbType);
				dialects.put(ds, val);
			} catch (Exception ex) {
				// Failures from opening the connection or detecting the type are rethrown
				// unchecked, and nothing is cached, so the next call probes again.
				throw new IllegalStateException(ex);
			}
		}
		return val;
	}

	@Override
	public Connection getCurrentConnection() {
		DataSource ds = doGetDataSource();
		// Inside a Spring transaction this returns the connection bound to it; otherwise a new
		// one, which the caller must release.
		return DataSourceUtils.getConnection(ds);
	}

	@Override
	public Connection openConnection() throws SQLException {
		DataSource ds = doGetDataSource();
		// Always a fresh connection that is not bound to any transaction; the caller owns and
		// closes it.
		return ds.getConnection();
	}

	@Override
	public void doWorkInNativeSession(Consumer<Connection> worker) {
		if (worker != null) {
			Connection conn = getCurrentConnection();
			try {
				worker.accept(conn);
			} finally {
				// Closes the connection unless it belongs to the current transaction.
				DataSourceUtils.releaseConnection(conn, doGetDataSource());
			}
		}
	}

	@Override
	public <T> T doWorkInNativeSession(Function<Connection, T> worker) {
		if (worker != null) {
			Connection conn = getCurrentConnection();
			try {
				return worker.apply(conn);
			} finally {
				DataSourceUtils.releaseConnection(conn, doGetDataSource());
			}
		}
		// A null worker gets null back and no connection is ever fetched.
		return null;
	}

	@Override
	public DataSource getNativeSessionFactory() {
		return doGetDataSource();
	}

	@Override
	public Connection getCurrentNativeSession() {
		return getCurrentConnection();
	}

	public Dialect getDialect() {
		return dialect;
	}

	public void setDialect(Dialect dialect) {
		this.dialect = dialect;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	private DataSource doGetDataSource() {
		// Reads the manager of the current thread's transaction, which is null outside any
		// transaction; when this gives null, the configured data source is used.
		DataSourceTransactionManager tm = BeanUtils.of(TransactionTemplateSupport.getPlatformTransactionManager(),
				DataSourceTransactionManager.class);
		return tm != null ? tm.getDataSource() : dataSource;
	}
}

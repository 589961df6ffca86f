/*
 * Finds the MyBatis session, dialect and JDBC connections for the data source of the current
 * transaction. afterPropertiesSet indexes every SqlSessionTemplate bean by the DataSource of its
 * environment. Each later lookup asks TransactionTemplateSupport for the platform transaction
 * manager and takes its DataSource. It then picks the template registered for that data source. A
 * connection comes either from that template's session or freshly from the environment's data
 * source, and both are passed through MybatisUtils.getConnection.
 */
package io.github.belrotra.smart.mybatis.support;

import io.github.belrotra.smart.data.dialect.Dialect;
import io.github.belrotra.smart.data.support.NativeSessionContext;
import io.github.belrotra.smart.data.support.TransactionTemplateSupport;
import io.github.belrotra.smart.mybatis.utils.MybatisUtils;
import io.github.belrotra.smart.utils.BeanUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.sql.DataSource;

import org.apache.ibatis.logging.Log;
import org.apache.ibatis.logging.LogFactory;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.util.Assert;

public class MybatisSessionContext implements NativeSessionContext<SqlSessionFactory, SqlSession>, ApplicationContextAware, InitializingBean {
	private ApplicationContext applicationContext;
	private final Log LOG = LogFactory.getLog("io.github.belrotra.smart.mybatis");
	/**
	 * Empty and immutable until afterPropertiesSet replaces it with a HashMap.
	 * regSqlSessionTemplate therefore needs afterPropertiesSet to have run first.
	 */
	private Map<DataSource, SqlSessionTemplate> allSessions = Collections.emptyMap();

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}
	@Override
	public Dialect getCurrentDialect() {
		Configuration configuration = this.getNativeSessionFactory().getConfiguration();
		return MybatisUtils.getDialect(configuration);
	}

	@Override
	public Connection getCurrentConnection() {
		// The connection belongs to the session of the template chosen for the current data
		// source.
		Connection connection = this.getCurrentNativeSession().getConnection();
		connection = MybatisUtils.getConnection(connection, LOG);
		return connection;
	}

	@Override
	public Connection openConnection() throws SQLException {
		Configuration configuration = this.getNativeSessionFactory().getConfiguration();
		Environment env = configuration.getEnvironment();
		// Opens a new connection from the environment's data source and does not close it, so the
		// caller owns it.
		Connection connection = env.getDataSource().getConnection();
		connection = MybatisUtils.getConnection(connection, LOG);
		return connection;
	}

	@Override
	public void doWorkInNativeSession(Consumer<Connection> worker) {
		// A null worker runs nothing and fetches no connection; the Function form then returns
		// null.
		if (worker != null) {
			worker.accept(getCurrentConnection());
		}
	}

	@Override
	public <T> T doWorkInNativeSession(Function<Connection, T> worker) {
		T retValue = null;
		if (worker != null) {
			retValue = worker.apply(getCurrentConnection());
		}

		return retValue;
	}

	@Override
	public SqlSessionFactory getNativeSessionFactory() {
		return this.getCurrentSqlSessionTemplate().getSqlSessionFactory();
	}
	/**
	 * @return the nativeSession
	 */
	@Override
	public SqlSession getCurrentNativeSession() {
		return this.getCurrentSqlSessionTemplate();
	}

	/**
	 * Throws IllegalArgumentException from Assert when no template is registered for the current
	 * data source.
	 */
	private SqlSessionTemplate getCurrentSqlSessionTemplate() {
		DataSource ds = this.getCurrentDataSource();
		SqlSessionTemplate sst = allSessions.get(ds);
		Assert.notNull(sst, "No mybatis session in current context");
		return sst;
	}

	private DataSource getCurrentDataSource() {
		// The current platform transaction manager must yield a DataSourceTransactionManager, or
		// the assert fails; its data source is the key for the lookup.
		DataSourceTransactionManager tm = BeanUtils.of(TransactionTemplateSupport.getPlatformTransactionManager(),
				DataSourceTransactionManager.class);
		Assert.notNull(tm, "No datasource transaction manager in current context");
		return tm.getDataSource();
	}
	@Override
	public void afterPropertiesSet() throws Exception {
		// When two templates share one DataSource, the one put last wins, following the order of
		// the map returned by getBeansOfType.
		Collection<SqlSessionTemplate> sessions = applicationContext.getBeansOfType(SqlSessionTemplate.class).values();
		allSessions = new HashMap<>(sessions.size());
		for (SqlSessionTemplate sst : sessions) {
			allSessions.put(sst.getConfiguration().getEnvironment().getDataSource(),sst);
		}
	}

	/**
	 * Replaces any template already registered for the same DataSource.
	 */
	public void regSqlSessionTemplate(SqlSessionTemplate sessionTemplate){
		allSessions.put(sessionTemplate.getConfiguration().getEnvironment().getDataSource(), sessionTemplate);
	}
}

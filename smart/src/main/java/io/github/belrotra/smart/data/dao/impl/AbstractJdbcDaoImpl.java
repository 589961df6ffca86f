/*
 * Base JdbcDao that passes connection access and dialect lookup to an injected native session
 * context, and holds a statement builder for subclasses. The session context must be set before
 * any connection, dialect or context getter is called, because those getters read the field
 * directly.
 */
package io.github.belrotra.smart.data.dao.impl;

import io.github.belrotra.smart.data.dao.JdbcDao;
import io.github.belrotra.smart.data.dialect.Dialect;
import io.github.belrotra.smart.data.stmt.StatementBuilder;
import io.github.belrotra.smart.data.support.NativeSessionContext;

import java.sql.Connection;
import java.sql.SQLException;

import org.springframework.util.Assert;

public abstract class AbstractJdbcDaoImpl implements JdbcDao {

	protected NativeSessionContext<?, ?> nativeSessionContext;
	protected StatementBuilder statementBuilder;
	
	@Override
	public Connection getCurrentConnection() {
		return this.nativeSessionContext.getCurrentConnection();
	}
	
	@Override
	public Connection openConnection() throws SQLException {
		return this.nativeSessionContext.openConnection();
	}
	
	@Override
	public Dialect getCurrentDialect() {
		return this.nativeSessionContext.getCurrentDialect();
	}

	@SuppressWarnings("unchecked")
	@Override
	public <TFactory, TSession> NativeSessionContext<TFactory, TSession> getNativeSessionContext() {
		// The caller picks the type arguments, and they are not checked at runtime, so a mismatch
		// shows up later as a ClassCastException where the values are used.
		return (NativeSessionContext<TFactory, TSession>) nativeSessionContext;
	}
	
	
	public void setNativeSessionContext(
			NativeSessionContext<?, ?> nativeSessionContext) {
		
		// Rejects null so the delegating getters have a context to call, but only when this setter
		// is used.
		Assert.notNull(nativeSessionContext, "Native sessionContext can't be null");
		this.nativeSessionContext = nativeSessionContext;
	}
	
	@Override
	public StatementBuilder getStatementBuilder() {
		return statementBuilder;
	}
	
	/**
	 * Unlike the session context setter, this accepts null, so getStatementBuilder can return
	 * null.
	 */
	public void setStatementBuilder(StatementBuilder statementBuilder) {
		this.statementBuilder = statementBuilder;
	}
}

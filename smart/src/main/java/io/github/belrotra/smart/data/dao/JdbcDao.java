/*
 * Declares the low-level JDBC access that the DAO interfaces share: the native session context,
 * the current or a newly opened connection, the SQL dialect and the statement builder.
 */
package io.github.belrotra.smart.data.dao;

import io.github.belrotra.smart.data.dialect.Dialect;
import io.github.belrotra.smart.data.stmt.StatementBuilder;
import io.github.belrotra.smart.data.support.NativeSessionContext;

import java.sql.Connection;
import java.sql.SQLException;

public interface JdbcDao {
	
	/**
	 * The factory and session type parameters are fixed by the caller's generic inference, so the
	 * compiler does not check them against the actual context.
	 */
	public <TFactory, TSession> NativeSessionContext<TFactory, TSession> getNativeSessionContext();
	
	/**
	 * 获取当前数据库连接，如果事务连接也为 null，则返回 null
	 * */
	public Connection getCurrentConnection();
	
	/**
	 * 获取当前数据库连接，如果事务连接也为 null，则新打开一个新连接（由调用者负责关闭）
	 * */
	public Connection openConnection()throws SQLException;
	
	/**
	 * 获取当前数据库访问方言
	 * */
	public Dialect getCurrentDialect();
	
	/**
	 * 获取与当前事务 session 相绑定的 StatementBuilder 实例
	 * */
	public StatementBuilder getStatementBuilder();
	
}

/*
 * Mutable description of one SQL statement before parsing. It holds the raw SQL with ?, :name,
 * &name or :{name} markers, the positional and named parameter values, an optional count query,
 * and callbacks for the prepared statement. The New factories fix the statement type at creation,
 * and no method changes the SQL or the type afterwards. StatementParser later reads the SQL and
 * both parameter collections to produce a ParsedStatement.
 */
package io.github.belrotra.smart.data.stmt;

import io.github.belrotra.smart.data.stmt.impl.StatementImplementor;

import java.sql.PreparedStatement;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public interface Statement {
	
	void setParameter(Object parameter);
	void setParameter(String name, Object value);
	void setParameter(String name, Object value, int sqlType);
	void setParameter(int idx, Object value);
	void setParameter(int idx, Object value, int sqlType);
	void addPreparedStatementConsumer(Consumer<PreparedStatement> consumer);
	List<Consumer<PreparedStatement>> getPreparedStatementConsumers();
	
	List<Parameter> getIndexedParameters();
	Map<String, Parameter> getNamedParameters();
	
	String getSQL();
	StatementType getStatementType();

	String getCountQuery();
	void setCountQuery(String countQuery);
	
	public static class New{
		
		public static Statement select(String sql) {
			return new StatementImplementor(sql, StatementType.SELECT);
		}
		public static Statement update(String sql) {
			return new StatementImplementor(sql, StatementType.UPDATE);
		}
		public static Statement insert(String sql) {
			return new StatementImplementor(sql, StatementType.INSERT);
		}
		public static Statement delete(String sql) {
			return new StatementImplementor(sql, StatementType.DELETE);
		}
		public static Statement ddl(String sql) {
			return new StatementImplementor(sql, StatementType.DDL);
		}
		
		public static Statement exec(String sql) {
			return new StatementImplementor(sql, StatementType.EXEC);
		}
		
	}
	
}

/*
 * Describes one value bound to a SQL placeholder, with an optional integer JDBC type or a JDBC
 * SQLType. The nested factory methods wrap values in JdbcParameter.
 */
package io.github.belrotra.smart.data.stmt;

import io.github.belrotra.smart.data.stmt.impl.JdbcParameter;

import java.sql.SQLType;

public interface Parameter {

	int getJdbcType();	
	Object getValue();
	SQLType getSQLType();
	
	public static class New{

		/**
		 * Shared parameter whose value is null. The parser binds it wherever a marker has no
		 * supplied value.
		 */
		public final static Parameter NULL = param(null);
		
		public static Parameter param(Object value) {
			return new JdbcParameter(value);
		}
				
		public static Parameter param(Object value, int sqlType ) {
			return new JdbcParameter(sqlType, value);
		}
		
		public static Parameter param(Object value, SQLType sqlType ) {
			return new JdbcParameter(sqlType, value);
		}
		
	}
}

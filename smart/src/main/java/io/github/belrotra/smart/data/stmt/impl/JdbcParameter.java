/*
 * Plain holder for a bound value and its type. It has two independent type slots: an integer JDBC
 * type that defaults to 0 and an SQLType that defaults to null. Each typed constructor fills one
 * slot and leaves the other at its default.
 */
package io.github.belrotra.smart.data.stmt.impl;

import io.github.belrotra.smart.data.stmt.Parameter;
import io.github.belrotra.smart.data.utils.TypeUtils;

import java.sql.SQLType;

public class JdbcParameter implements Parameter {

	private int jdbcType = 0;
	private SQLType sqlType;
	private Object value;
	
	public JdbcParameter(Object value) {		
		this(TypeUtils.javaTypeToSqlType(value), value);		
	}
	
	public JdbcParameter(int jdbcType, Object value) {
		this.jdbcType = jdbcType;
		setValue(value);
	}
	
	public JdbcParameter(SQLType sqlType, Object value) {
		this.sqlType = sqlType;
		setValue(value);
	}
	
	@Override
	public int getJdbcType() {
		return jdbcType;
	}

	@Override
	public Object getValue() {
		return value;
	}

	public void setJdbcType(int jdbcType) {
		this.jdbcType = jdbcType;
	}
	public void setValue(Object value) {
		this.value = value;
	}
	
	@Override
	public String toString() {
		// Only the integer type and the value are printed; an SQLType does not appear here.
		return "{" +
                "jdbcType=" + jdbcType +
                ", value=" + value +
                '}';
	}

	@Override
	public SQLType getSQLType() {
		return sqlType;
	}
	
	public void setSQLType(SQLType sqlType ) {
		this.sqlType = sqlType;
	}
	
	
}

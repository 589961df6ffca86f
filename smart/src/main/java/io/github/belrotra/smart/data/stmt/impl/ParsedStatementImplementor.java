/*
 * Holds a statement's SQL text and parameter list as passed to the constructor, plus a timeout and
 * fetch size that any caller may change later; getters return the stored references and nothing is
 * validated.
 */
package io.github.belrotra.smart.data.stmt.impl;

import io.github.belrotra.smart.data.stmt.Parameter;
import io.github.belrotra.smart.data.stmt.ParsedStatement;

import java.util.List;

/**
 * A timeout of -1 and a fetch size of 0 leave the driver defaults in place.
 */
public class ParsedStatementImplementor implements ParsedStatement {

	private String sql;
	private List<Parameter> parameters;
	private int timeout = -1;
	private int fetchSize;

	public ParsedStatementImplementor(String sql, List<Parameter> parameters) {
		this.sql = sql;
		this.parameters = parameters;
	}

	@Override
	public String getSQL() {
		return sql;
	}

	@Override
	public List<Parameter> getParameters() {
		return parameters;
	}

	@Override
	public int getTimeout() {
		return timeout;
	}

	@Override
	public int getFetchSize() {
		return fetchSize;
	}

	/**
	 * Any int is accepted, including negative values; only the caller decides what a value outside
	 * the default means.
	 */
	@Override
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	@Override
	public void setFetchSize(int fetchSize) {
		this.fetchSize = fetchSize;
	}

}

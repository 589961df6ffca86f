/*
 * Holds the final SQL text with positional ? placeholders, the parameters in placeholder order,
 * and the timeout and fetch size to apply. The static factories create the plain and the paged
 * implementations, and the builder chooses the paged one when the source statement has a count
 * query.
 */
package io.github.belrotra.smart.data.stmt;

import io.github.belrotra.smart.data.stmt.impl.ParsedPageStatementImplementor;
import io.github.belrotra.smart.data.stmt.impl.ParsedStatementImplementor;

import java.util.List;

public interface ParsedStatement {

	String getSQL();
	List<Parameter> getParameters();
	int getTimeout();
	int getFetchSize();
	void setTimeout(int timeout);
	void setFetchSize(int fetchSize);
	
	public static ParsedStatement create(String sql, List<Parameter> parameters) {
		return new ParsedStatementImplementor(sql, parameters);
	}
	
	public static ParsedPageStatement createParsedPageStatement(ParsedStatement selectCountStatement, String sql, List<Parameter> parameters) {
		return new ParsedPageStatementImplementor(selectCountStatement, sql, parameters);
	}
	
}

/*
 * Parsed statement for paged queries that also holds a separately parsed count statement.
 * StatementBuilderImplementor produces both from the same source Statement, the count one from its
 * count query.
 */
package io.github.belrotra.smart.data.stmt.impl;

import io.github.belrotra.smart.data.stmt.Parameter;
import io.github.belrotra.smart.data.stmt.ParsedPageStatement;
import io.github.belrotra.smart.data.stmt.ParsedStatement;

import java.util.List;

public class ParsedPageStatementImplementor extends ParsedStatementImplementor implements ParsedPageStatement{

	private ParsedStatement selectCountStatement;
	
	public ParsedPageStatementImplementor( ParsedStatement selectCountStatement, String sql, List<Parameter> parameters ) {
		super(sql, parameters);
		this.selectCountStatement = selectCountStatement;
	}
	
	@Override
	public ParsedStatement getSelectCountStatement() {
		return selectCountStatement;
	}

}

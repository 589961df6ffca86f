/*
 * Turns a StatementContext into a ParsedStatement in three steps. First the session's dialect
 * builds a Statement, then StatementParser rewrites its markers into ? placeholders with an
 * ordered parameter list, and finally registered interceptors may rewrite SELECT SQL. A count
 * query on the Statement yields a paged result that holds a second parsed statement. Builder-wide
 * timeout and fetch size are applied first, and per-context values then override them.
 */
package io.github.belrotra.smart.data.stmt.impl;

import io.github.belrotra.smart.data.dialect.Dialect;
import io.github.belrotra.smart.data.interceptor.Interceptors;
import io.github.belrotra.smart.data.interceptor.InvocationContext;
import io.github.belrotra.smart.data.stmt.ParsedStatement;
import io.github.belrotra.smart.data.stmt.Statement;
import io.github.belrotra.smart.data.stmt.StatementBuilder;
import io.github.belrotra.smart.data.stmt.StatementContext;
import io.github.belrotra.smart.data.stmt.StatementType;
import io.github.belrotra.smart.data.support.NativeSessionContext;

import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

public class StatementBuilderImplementor  implements StatementBuilder {

	/**
	 * -1 means unset. Only a timeout above -1 is applied, while the fetch size must be positive to
	 * be applied.
	 */
	private int timeout = -1;
	private int fetchSize = -1;

	private Interceptors interceptors;

	public StatementBuilderImplementor() {

	}

	@Override
	public ParsedStatement build(StatementContext sc) {

		NativeSessionContext<?, ?> sessionContext = sc.getNativeSessionContext();

		// Both the session context and its dialect are required. Spring's Assert throws
		// IllegalArgumentException when either is null.
		Assert.notNull(sessionContext, "native session context can't be null");

		Dialect dialect = sessionContext.getCurrentDialect();

		Assert.notNull(dialect, "dialect can't be null");

		Statement statement = dialect.buildStatement(sc);

		ParsedStatement ps = build(statement, sc);

		// These are applied after parsing, so context values override the builder defaults set in
		// parseStatement. Example: a builder fetch size of 100 and a context fetch size of 20 give
		// 20, while a context value of 0 keeps 100.
		int fs = sc.getFetchSize();

		int to = sc.getTimeout();

		if (fs > 0) {
			ps.setFetchSize(fs);
		}

		if (to > -1) {
			ps.setTimeout(to);
		}

		return ps;
	}

	/**
	 * Entry point for callers that already have a Statement. Only the builder-wide timeout and
	 * fetch size are applied on this path, not those of the context.
	 */
	public ParsedStatement build(Statement statement, StatementContext sc) {

		Assert.notNull(statement, "the statement can't be null");

		return parseStatement(statement, sc);

	}

	private ParsedStatement parseStatement(Statement statement, StatementContext sc) {

		StatementParser parser = new StatementParser();

		String countQuery = statement.getCountQuery();

		ParsedStatement ps;

		if (StringUtils.isEmpty(countQuery)) {

			parser.parse(statement);

			String sql = intercept(sc, parser.getSqlBuilder().toString(), parser.getParameters());

			ps = ParsedStatement.create(sql, parser.getParameters());

		} else {

			// The count query is parsed with the main statement's positional and named parameters,
			// so its markers bind the same values.
			parser.parse(countQuery, statement.getIndexedParameters(), statement.getNamedParameters());

			String countSql = intercept(sc, parser.getSqlBuilder().toString(), parser.getParameters());

			ParsedStatement countStatement = ParsedStatement.create(countSql, parser.getParameters());

			// Each parse call replaces the parser's SQL buffer and parameter list with new
			// objects, so the list already handed to the count statement is not changed by this
			// second parse.
			parser.parse(statement);

			String sql = intercept(sc, parser.getSqlBuilder().toString(), parser.getParameters());
			
			ps = ParsedStatement.createParsedPageStatement(countStatement, sql, parser.getParameters());

		}

		if (fetchSize > 0) {
			ps.setFetchSize(fetchSize);
		}

		if (timeout > -1) {
			ps.setTimeout(timeout);
		}

		return ps;
	}

	private String intercept(StatementContext sc, String sql, Object parameter) {

		// Only SELECT contexts are intercepted, and this is judged by the context's statement type
		// rather than the Statement's. The parameter passed on is the parsed parameter list.
		if (StatementType.SELECT.equals(sc.getStatementType())) {
			if (interceptors != null && interceptors.canIntercept()) {
				InvocationContext context = new InvocationContext();
				context.setParameter(parameter);
				context.setSql(sql);
				context.setStatementType(StatementType.SELECT);
				context.setStatementContext(sc);
				interceptors.invoke(context);
				// An interceptor result that is null or empty leaves the original SQL in place.
				if (!StringUtils.isEmpty(context.getSql())) {
					sql = context.getSql();
				}
			}
		}

		return sql;
	}

	@Override
	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	@Override
	public int getFetchSize() {
		return fetchSize;
	}

	public void setFetchSize(int fetchSize) {
		this.fetchSize = fetchSize;
	}

	public void setInterceptors(Interceptors interceptors) {
		this.interceptors = interceptors;
	}

}

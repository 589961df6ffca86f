/*
 * MyBatis plugin on the Executor query and update calls that pages queries and lets an
 * Interceptors chain rewrite query SQL. When the parameter is a StatementContext, it may run a
 * count query to fill the page total. It then rebuilds the bound SQL through the database dialect
 * with a limit and offset, and runs the query with that SQL. Queries with other parameters go to
 * the Interceptors chain, which may replace the SQL text. Update calls proceed after an empty
 * hook. copyBoundSql is the shared step that swaps the SQL text and keeps the parameter bindings.
 */
package io.github.belrotra.smart.mybatis.support;

import io.github.belrotra.smart.data.dialect.Dialect;
import io.github.belrotra.smart.data.interceptor.Interceptors;
import io.github.belrotra.smart.data.interceptor.InvocationContext;
import io.github.belrotra.smart.data.stmt.Parameter;
import io.github.belrotra.smart.data.stmt.ParsedPageStatement;
import io.github.belrotra.smart.data.stmt.ParsedStatement;
import io.github.belrotra.smart.data.stmt.StatementContext;
import io.github.belrotra.smart.data.stmt.StatementType;
import io.github.belrotra.smart.data.utils.DataUtils;
import io.github.belrotra.smart.data.utils.QueryUtils;
import io.github.belrotra.smart.framework.orm.support.PageInfo;
import io.github.belrotra.smart.mybatis.utils.MybatisUtils;
import io.github.belrotra.smart.utils.BeanUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.ibatis.cache.CacheKey;
import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.ParameterMapping;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.reflection.property.PropertyTokenizer;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;
import org.springframework.util.StringUtils;

@Intercepts({
		@Signature(type = Executor.class, method = "query", args = { MappedStatement.class, Object.class,
				RowBounds.class, ResultHandler.class }),
		@Signature(type = Executor.class, method = "query", args = { MappedStatement.class, Object.class,
				RowBounds.class, ResultHandler.class, CacheKey.class, BoundSql.class }),
		@Signature(type = Executor.class, method = "update", args = { MappedStatement.class, Object.class }) })
public class MappedStatementInterceptor implements Interceptor {
	// Chain that may rewrite query SQL; while it is null, queries that are not paged run
	// unchanged.
	private Interceptors interceptors;

	@Override
	public Object intercept(Invocation invocation) throws Throwable {
		if ("update".equals(invocation.getMethod().getName())) {
			return interceptUpdate(invocation);
		}

		Object[] args = invocation.getArgs();
		final MappedStatement ms = (MappedStatement) args[0];
		Object parameter = args[1];
		// When BeanUtils.of gives no StatementContext for the parameter, the query takes the
		// Interceptors path instead of paging.
		final StatementContext sc = BeanUtils.of(parameter, StatementContext.class);
		if (sc == null) {
			return doSpecQueryStatementInterceptor(invocation);
		}
		PageInfo pi = sc.getPageInfo();

		final RowBounds rb = (RowBounds) args[2];
		// Only the StatementContext path can skip paging here; the query then runs untouched.
		if (skipPage(pi, rb)) {
			return invocation.proceed();
		}

		ResultHandler<?> resultHandler = (ResultHandler<?>) args[3];
		Executor executor = (Executor) invocation.getTarget();
		CacheKey cacheKey;
		BoundSql boundSql;
		// 由于MyBatis有分库分表时, 一次查询可能连接不同的数据库, 但在正常情况下(无分库分表),我们可以认为整个查询使用的是同一链接.
		// 由于数据库Dialect需要用 DatabaseMetaData 获取一些特定信息, 而链接由MyBatis提供, 如果我们重复调用, 可能会拿到一个无效链接.
		Configuration configuration = ms.getConfiguration();
		// Without a PageInfo, the transaction's connection is used directly; with one, the
		// connection is fetched through MybatisUtils together with the statement log.
		Connection connection = pi == null ? executor.getTransaction().getConnection()
				: MybatisUtils.getConnection(executor.getTransaction(), ms.getStatementLog());
		Dialect dialect = MybatisUtils.getDialect(configuration, connection);

		// The four-argument overload has no bound SQL or cache key yet, so both are built here and
		// the six-argument query is called directly; otherwise the bound SQL, row bounds and cache
		// key arguments are replaced in place. SQL paged by the dialect holds the limit and offset,
		// so MyBatis then gets the default row bounds and does not skip rows again, and the cache
		// key comes from the paged SQL, so each page is cached apart.
		if (args.length == 4) {
			boundSql = ms.getBoundSql(parameter);
			BoundSql bs = doPageBoundSql(dialect, configuration, sc, connection, boundSql, pi, rb);
			RowBounds pagedRb = bs.getSql().equals(boundSql.getSql()) ? rb : RowBounds.DEFAULT;
			cacheKey = executor.createCacheKey(ms, parameter, pagedRb, bs);
			return executor.query(ms, parameter, pagedRb, resultHandler, cacheKey, bs);
		} else {
			boundSql = (BoundSql) args[5];
			BoundSql bs = doPageBoundSql(dialect, configuration, sc, connection, boundSql, pi, rb);
			RowBounds pagedRb = bs.getSql().equals(boundSql.getSql()) ? rb : RowBounds.DEFAULT;
			args[2] = pagedRb;
			args[4] = executor.createCacheKey(ms, parameter, pagedRb, bs);
			args[5] = bs;
			return invocation.proceed();
		}
	}

	private BoundSql doPageBoundSql(Dialect dialect, Configuration configuration, final StatementContext sc,
			Connection connection, BoundSql bs, PageInfo pi, final RowBounds rb) throws Exception {
		if (DataUtils.canPage(pi)) {
			ParsedStatement ps = sc.getAttribute(ParsedStatement.class.getSimpleName(), ParsedStatement.class);
			int total;
			// Counting runs only when a parsed statement is stored in the context and the total is
			// not yet known. A total of 0 triggers the count query; a total of 57 skips it.
			if (ps != null && (total = pi.getTotalRows()) <= 0) {
				String countQuery;
				List<Parameter> countParams;
				ParsedPageStatement pps = BeanUtils.of(ps, ParsedPageStatement.class);
				// A ready-made count statement with its own parameters is used first; otherwise
				// the dialect builds count SQL from the parsed SQL and reuses that SQL's
				// parameters.
				if (pps != null && pps.getSelectCountStatement() != null) {
					ParsedStatement countPs = pps.getSelectCountStatement();
					countQuery = countPs.getSQL();
					countParams = countPs.getParameters();
				} else {
					countQuery = dialect.getPageHandler().getPageCountSQL(dialect, ps.getSQL()).toString();
					countParams = ps.getParameters();
				}

				// The count runs on the same connection as the paged query but outside MyBatis.
				// When no row comes back, the stored total stays unchanged.
				try (PreparedStatement stmt = connection.prepareStatement(countQuery);) {
					QueryUtils.prepareParameter(countParams, stmt);
					try (ResultSet rs = stmt.executeQuery();) {
						if (rs.next()) {
							total = rs.getInt(1);
							pi.setTotalRows(total);
						}
					}
				}
			}
			// A PageInfo that can page wins over RowBounds and pages by page size and current row.
			return doPageBoundSql(dialect, configuration, bs, pi.getPageSize(), pi.getCurrentRow());
		} else {
			// Without a PageInfo that can page, RowBounds supplies the window; new RowBounds(20,
			// 10) gives offset 20 and limit 10.
			return doPageBoundSql(dialect, configuration, bs, rb.getLimit(), rb.getOffset());
		}
	}

	private BoundSql doPageBoundSql(Dialect dialect, Configuration configuration, BoundSql bs, int limit, int offset) {
		String query = dialect.buildPageSQL(bs.getSql(), limit, offset).toString();
		// Only the SQL text changes; parameter mappings, the parameter object and the additional
		// parameters (<foreach>, <bind>) are kept, so the limit and offset must be part of the SQL.
		return copyBoundSql(configuration, bs, query);
	}

	private static BoundSql copyBoundSql(Configuration configuration, BoundSql bs, String sql) {
		BoundSql boundSql = new BoundSql(configuration, sql, bs.getParameterMappings(), bs.getParameterObject());
		// Null parameter mappings are treated as empty, so only the SQL text is copied.
		for (ParameterMapping pm : bs.getParameterMappings() == null ? Collections.<ParameterMapping>emptyList()
				: bs.getParameterMappings()) {
			// Only the first segment of the property path is looked up, so "list[0].name" copies
			// the whole additional parameter named "list".
			String name = new PropertyTokenizer(pm.getProperty()).getName();
			if (bs.hasAdditionalParameter(name)) {
				boundSql.setAdditionalParameter(name, bs.getAdditionalParameter(name));
			}
		}
		return boundSql;
	}

	// Paging is skipped when no PageInfo can page and the RowBounds are null, the default, or
	// unlimited, such as new RowBounds(0, RowBounds.NO_ROW_LIMIT).
	private static boolean skipPage(PageInfo pi, RowBounds rb) {
		if (DataUtils.canPage(pi)) {
			return false;
		}
		if (rb == null || RowBounds.DEFAULT.equals(rb) || rb.getLimit() == RowBounds.NO_ROW_LIMIT) {
			return true;
		}
		return false;
	}

	private Object interceptUpdate(Invocation invocation) throws Throwable {
		doUpdateStatementInterceptor(invocation);
		return invocation.proceed();
	}

	private void doUpdateStatementInterceptor(Invocation invocation) {
	}

	private Object doSpecQueryStatementInterceptor(Invocation invocation) throws Throwable {
		// With no Interceptors set, or none to run, the query passes through unchanged.
		if (interceptors == null || !interceptors.canIntercept()) {
			return invocation.proceed();
		}

		Object[] args = invocation.getArgs();
		final MappedStatement ms = (MappedStatement) args[0];
		Object parameter = args[1];
		final RowBounds rb = (RowBounds) args[2];
		ResultHandler<?> resultHandler = (ResultHandler<?>) args[3];
		Executor executor = (Executor) invocation.getTarget();
		CacheKey cacheKey;
		BoundSql boundSql;
		// Same split by overload as the paging path, but the row bounds are left unchanged, so
		// MyBatis still applies any offset and limit.
		if (args.length == 4) {
			boundSql = ms.getBoundSql(parameter);
			boundSql = interceptBoundSql(ms.getConfiguration(), boundSql, parameter);
			cacheKey = executor.createCacheKey(ms, parameter, rb, boundSql);
			return executor.query(ms, parameter, rb, resultHandler, cacheKey, boundSql);
		} else {
			boundSql = (BoundSql) args[5];
			boundSql = interceptBoundSql(ms.getConfiguration(), boundSql, parameter);
			args[5] = boundSql;
			return invocation.proceed();
		}
	}

	// The chain receives the parameter, the SELECT statement type and the current SQL. An empty
	// SQL after the chain keeps the original bound SQL.
	private BoundSql interceptBoundSql(Configuration configuration, BoundSql boundSql, Object parameter) {
		InvocationContext invo = new InvocationContext();
		invo.setParameter(parameter);
		invo.setStatementType(StatementType.SELECT);
		invo.setSql(boundSql.getSql());

		interceptors.invoke(invo);
		if (!StringUtils.isEmpty(invo.getSql())) {
			boundSql = copyBoundSql(configuration, boundSql, invo.getSql());
		}

		return boundSql;
	}

	@Override
	public Object plugin(Object target) {
		// Only executors are wrapped; any other target is returned as it is.
		if (target instanceof Executor) {
			return Plugin.wrap(target, this);
		}
		return target;
	}

	@Override
	public void setProperties(Properties properties) {
	}

	/**
	 * @param interceptors the interceptors to set
	 */
	public void setInterceptors(Interceptors interceptors) {
		this.interceptors = interceptors;
	}
}

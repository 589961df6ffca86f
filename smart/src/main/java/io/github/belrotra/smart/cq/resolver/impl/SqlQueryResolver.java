/*
 * Runs the query type as raw SQL when it contains "select ". Named parameters found in that SQL
 * are seeded with null, and the query fields are turned into an extra condition for the current
 * dialect. Any order-by is appended, then the statement is run through sqlDao with the request's
 * paging. Any other query type yields null.
 */
package io.github.belrotra.smart.cq.resolver.impl;

import io.github.belrotra.smart.cq.QueryResultData;
import io.github.belrotra.smart.cq.resolver.AbstractDaoQueryResolver;
import io.github.belrotra.smart.cq.utils.CommonQueryUtils;
import io.github.belrotra.smart.cq.utils.ConditionBuilder;
import io.github.belrotra.smart.data.utils.QueryUtils;
import io.github.belrotra.smart.framework.service.support.QueryInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.util.StringUtils;

public class SqlQueryResolver extends AbstractDaoQueryResolver {

	@SuppressWarnings("unchecked")
	@Override
	public QueryResultData resolve(QueryInfo queryInfo) throws Exception {
		String query = queryInfo.getQueryType();
		// The check is case-insensitive but needs the trailing space, so "userList" or a blank
		// type returns null.
		if (StringUtils.isEmpty(query) || !query.toLowerCase().contains("select ")) {
			return null;
		}

		StringBuilder sql = new StringBuilder(query);
		Set<String> paramNames = CommonQueryUtils.getSqlNamedParameters(query);
		// Every named parameter starts as null so each name has a binding entry; the same map then
		// goes to the builder, the converter and querySQL.
		Map<String, Object> parameters = new HashMap<>(5);
		for (String name : paramNames) {
			parameters.put(name, null);
		}

		ConditionBuilder builder = CommonQueryUtils.build(
			getNativeSessionContext().getCurrentDialect(), null, parameters,
			queryInfo.getQueryFields());

		if (builder.sql().length() > 0) {
			String condition = CommonQueryUtils.convertToNamedQueryFromParameter(
				builder.sql(), builder.getParameter(), parameters);
			sql = QueryUtils.addExtraConditions(sql, condition);
		} else {
			sql = QueryUtils.addExtraConditions(sql, null);
		}

		if (!StringUtils.isEmpty(queryInfo.getOrderBy())) {
			sql = QueryUtils.addOrderBy(sql, QueryUtils.convertToSqlOrderBy(queryInfo.getOrderBy(), false));
		}

		List<?> dataList = sqlDao.querySQL(sql.toString(), parameters,
			queryInfo.getPageInfo());
		QueryResultData queryData = new QueryResultData();
		queryData.setDataList(dataList);
		// The request's paging object is both passed to querySQL and returned on the result.
		queryData.setPageInfo(queryInfo.getPageInfo());
		return queryData;
	}

}

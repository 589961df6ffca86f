/*
 * Resolves a query by looking up, through BeanUtils.detectBean keyed by the query type, a
 * QueryDataProvider bean and handing it the query fields, order, paging and field code types;
 * returns null when no provider is obtained.
 */
package io.github.belrotra.smart.cq.resolver.impl;

import io.github.belrotra.smart.cq.QueryDataProvider;
import io.github.belrotra.smart.cq.QueryResultData;
import io.github.belrotra.smart.cq.resolver.AbstractQueryResolver;
import io.github.belrotra.smart.framework.service.support.QueryInfo;
import io.github.belrotra.smart.utils.BeanUtils;

public class QueryDataProviderResolver extends AbstractQueryResolver {

	@Override
	public QueryResultData resolve(QueryInfo queryInfo) {
		QueryDataProvider provider = null;
		// Lookup failures are swallowed, so a missing or broken provider yields null instead of an
		// exception.
		try {
			provider = BeanUtils.detectBean(applicationContext, queryInfo.getQueryType(),
				QueryDataProvider.class, true);
		} catch (Exception e) {
			// ignore
		}
		if (provider == null) {
			return null;
		}
		return provider.getData(queryInfo.getQueryFields(), queryInfo.getOrderBy(),
			queryInfo.getPageInfo(), queryInfo.getFieldCodeTypes());
	}

}

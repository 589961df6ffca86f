/*
 * Handles query types ending in "QueryCondition" by finding that class under the "query"
 * sub-package and instantiating it as the condition object. Query fields become SQL for the
 * current dialect, QueryUtils derives the row class from the condition, and the native SQL DAO
 * runs it with ordering and paging.
 */
package io.github.belrotra.smart.cq.resolver.impl;

import io.github.belrotra.smart.cq.QueryResultData;
import io.github.belrotra.smart.cq.resolver.AbstractDaoQueryResolver;
import io.github.belrotra.smart.cq.utils.CommonQueryUtils;
import io.github.belrotra.smart.cq.utils.ConditionBuilder;
import io.github.belrotra.smart.data.utils.QueryUtils;
import io.github.belrotra.smart.framework.service.support.QueryInfo;

import java.util.List;

import org.springframework.beans.BeanUtils;
import org.springframework.util.StringUtils;

/**
 * 基于QueryCondition Sql命名查询
 */
public class QueryConditionResolver extends AbstractDaoQueryResolver {

	@Override
	public QueryResultData resolve(QueryInfo queryInfo) {
		String queryType = queryInfo.getQueryType();
		if(StringUtils.isEmpty(queryType)) {
			return null;
		}
		// 简单定义为 QueryCondition结尾的
		if(!queryType.endsWith("QueryCondition")) {
			return null;
		}
		Object condition = null;
		// A failed lookup or instantiation returns null so other resolvers can try. Errors after
		// this block propagate to the caller.
		try {
			Class<?> clazz = super.tryGetClass(queryType, "query");
			if(clazz == null){
				return null;
			}
			condition = BeanUtils.instantiateClass(clazz);
		}catch(Exception ex) {
			return null;
		}
		ConditionBuilder builder = CommonQueryUtils.buildByExample(getNativeSessionContext().getCurrentDialect(), condition, queryInfo.getQueryFields());
		Class<?> itemClass =QueryUtils.getQueryItemClass(condition);
		String orderBy = QueryUtils.convertToSqlOrderBy(queryInfo.getOrderBy(), false);
		List<?> items = sqlDao.query(condition,itemClass,builder.sql(), builder.getParameter(), orderBy,queryInfo.getPageInfo());
		QueryResultData data = new QueryResultData();
		data.setDataList(items);
		data.setPageInfo(queryInfo.getPageInfo());
		return data;
	}

}

/*
 * Handles query types that name a query held by QueryLoader. The name must end with "Query",
 * contain no space or dot, and exist in the loader, or null is returned so another resolver can
 * try. The definition supplies the SQL and optional condition and item class names. Query fields
 * are turned into extra conditions, and the native SQL DAO runs the named query with ordering and
 * paging, typed by the item class when one is given.
 */
package io.github.belrotra.smart.cq.resolver.impl;

import io.github.belrotra.smart.cq.QueryResultData;
import io.github.belrotra.smart.cq.resolver.AbstractDaoQueryResolver;
import io.github.belrotra.smart.cq.utils.CommonQueryUtils;
import io.github.belrotra.smart.cq.utils.ConditionBuilder;
import io.github.belrotra.smart.data.query.QueryDefinition;
import io.github.belrotra.smart.data.query.QueryLoader;
import io.github.belrotra.smart.data.utils.QueryUtils;
import io.github.belrotra.smart.framework.service.support.QueryInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.util.StringUtils;

/**
 * 命名方式查询，使用QueryLoader中定义的名称
 */
public class NamedQueryResolver extends AbstractDaoQueryResolver {

	private QueryLoader queryLoader;

	@Override
	public QueryResultData resolve(QueryInfo queryInfo) throws Exception {
		String queryName = queryInfo.getQueryType();
		if(StringUtils.isEmpty(queryName)){
			return null;
		}
		// 简单定义为 Query结尾的
		if(!queryName.endsWith("Query")){
			return null;
		}
		// For example, "x.UserQuery" or "User Query" is left to other resolvers.
		if(queryName.indexOf(' ')>-1){
			return null;
		}
		if(queryName.indexOf('.')>-1){
			return null;
		}
		if(!queryLoader.exists(queryName)){
			return null;
		}
		QueryDefinition qd = queryLoader.getRawQuery(queryName);
		String sql =qd.getQuery();
		// Unlike the class lookups in the other resolvers, a Class.forName failure here is not
		// caught and propagates to the caller.
		Class<?> conditionClass = !StringUtils.isEmpty(qd.getConditionClass())?
				Class.forName(qd.getConditionClass()):null;
		Map<String,Object> queryParam = new HashMap<>(1);
		// Without a condition class, each named parameter found in the SQL gets a null entry, so
		// the map holds a key for every one of them. With a condition class the map stays empty.
		if(conditionClass==null){
			Set<String> paramNames = CommonQueryUtils.getSqlNamedParameters(sql);
			for(String name : paramNames){
				queryParam.put(name,null);
			}
		}
		Class<?> resultClass = !StringUtils.isEmpty(qd.getItemClass())?Class.forName(qd.getItemClass()):null;
		ConditionBuilder builder = CommonQueryUtils.build(getNativeSessionContext().getCurrentDialect(),conditionClass,queryParam, queryInfo.getQueryFields());

		String orderBy = QueryUtils.convertToSqlOrderBy(queryInfo.getOrderBy(), false);
		List<?> items = null;
		// With an item class the rows come back as that type; otherwise the DAO's untyped query
		// overload is used.
		if(resultClass!=null){
			items = sqlDao.query(queryName,resultClass, queryParam, builder.sql(), builder.getParameter(), orderBy,queryInfo.getPageInfo());
		}else{
			items = sqlDao.query(queryName, queryParam, builder.sql(), builder.getParameter(), orderBy,queryInfo.getPageInfo());
		}

		QueryResultData data = new QueryResultData();
		data.setDataList(items);
		data.setPageInfo( queryInfo.getPageInfo());
		return data;
	}

	@Autowired
	@Qualifier("cloudsmart-data.queryLoader")
	public void setQueryLoader(QueryLoader queryLoader) {
		this.queryLoader = queryLoader;
	}

}

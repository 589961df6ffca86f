/*
 * Handles query types ending in "Model" by instantiating the named entity class as an example
 * object. Query fields become an SQL condition for the current dialect, and the universal DAO's
 * findByExample runs it with ordering and paging.
 */
package io.github.belrotra.smart.cq.resolver.impl;

import io.github.belrotra.smart.cq.QueryResultData;
import io.github.belrotra.smart.cq.resolver.AbstractDaoQueryResolver;
import io.github.belrotra.smart.cq.utils.CommonQueryUtils;
import io.github.belrotra.smart.cq.utils.ConditionBuilder;
import io.github.belrotra.smart.data.utils.QueryUtils;
import io.github.belrotra.smart.framework.orm.model.BaseModel;
import io.github.belrotra.smart.framework.service.support.QueryInfo;

import java.util.List;

import javax.persistence.Table;

import org.springframework.beans.BeanUtils;
import org.springframework.util.StringUtils;

/**
 * 实体Model查询
 */
public class EntityModelQueryResolver extends AbstractDaoQueryResolver {
	

	private BaseModel tryGetModelInstance(QueryInfo queryInfo) {
		final  String queryType = queryInfo.getQueryType();
		if(StringUtils.isEmpty(queryType)) {
			return null;
		}
		// 简单定义为 Model结尾的
		if(!queryType.endsWith("Model")) {
			return null;
		}
		try {
			Class<?> clazz = super.tryGetClass(queryType,"model");
			if(clazz==null){
				return null;
			}
			if(clazz.getAnnotation(Table.class)==null) {
				Class<?> t = clazz;
				while(true){
					if(t.equals(Object.class)){
						return null;
					}
					// 父类
					t=t.getSuperclass();
					if(t.getAnnotation(Table.class)!=null) {
						return io.github.belrotra.smart.utils.BeanUtils.of(BeanUtils.instantiateClass(t),BaseModel.class);
					}
				}
			}
			return io.github.belrotra.smart.utils.BeanUtils.of(BeanUtils.instantiateClass(clazz), BaseModel.class);
		}catch(Exception e) {
			// 任何异常当没有好了
		}
		return null;
	}
	@Override
	public QueryResultData resolve(QueryInfo queryInfo) {
		BaseModel example=tryGetModelInstance(queryInfo);
		if( example==null) {
			return null;
		}
		ConditionBuilder builder = CommonQueryUtils.buildByExample(getNativeSessionContext().getCurrentDialect(), example, queryInfo.getQueryFields());
		String orderBy = QueryUtils.convertToSqlOrderBy(queryInfo.getOrderBy(), false);
		// The same page info goes to the DAO and is copied into the result unchanged.
		List<?> items = dao.findByExample(example, builder.sql(), builder.getParameter(), orderBy,queryInfo.getPageInfo());
		QueryResultData data = new QueryResultData();
		data.setDataList(items);
		data.setPageInfo( queryInfo.getPageInfo());
		return data;
	}

}

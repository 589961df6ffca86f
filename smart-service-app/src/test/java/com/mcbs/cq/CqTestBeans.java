/*
 * Backs two query types with a Spring bean: a QueryDataProvider whose answer echoes its inputs,
 * and a plain method reached by bean and method name.
 */
package com.mcbs.cq;

import io.github.belrotra.smart.cq.QueryDataProvider;
import io.github.belrotra.smart.cq.QueryResultData;
import io.github.belrotra.smart.framework.orm.support.PageInfo;
import io.github.belrotra.smart.framework.service.support.QueryField;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * A QueryDataProvider (queryType "cqTestBeans") and a bean method (queryType
 * "bean:cqTestBeans#twice") of the common query.
 */
@Component
public class CqTestBeans implements QueryDataProvider {

	@Override
	public QueryResultData getData(List<QueryField> list, String orderBy, PageInfo pageInfo, Map<String, String> extMap) {
		QueryResultData data = new QueryResultData();
		// Field n with orderBy id gives the single row "n id". An empty field list throws
		// IndexOutOfBoundsException.
		data.setDataList(Collections.singletonList(list.get(0).getFieldName() + " " + orderBy));
		return data;
	}

	public List<Object> twice(List<QueryField> fields, PageInfo pageInfo) {
		Object value = fields.get(0).getFieldValue();
		// pageInfo is ignored, so no paging applies.
		return Arrays.asList(value, value);
	}
}

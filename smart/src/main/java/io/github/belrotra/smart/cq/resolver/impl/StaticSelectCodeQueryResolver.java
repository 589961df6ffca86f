/*
 * Serves a query from an in-memory static select code: the QueryInfo is viewed as a
 * StaticCodeQueryInfo via BeanUtils.of, and its code data list is taken. When query fields are
 * given, each item is turned into a map and kept only if every field matches. Matching supports
 * membership (scalar, array or collection values) and a case-insensitive substring "like"; other
 * operators reject the item. The resolver reports order 0 through Ordered.
 */
package io.github.belrotra.smart.cq.resolver.impl;

import io.github.belrotra.smart.cq.QueryResultData;
import io.github.belrotra.smart.cq.resolver.QueryResolver;
import io.github.belrotra.smart.cq.selectcode.StaticCodeQueryInfo;
import io.github.belrotra.smart.cq.selectcode.StaticSelectCode;
import io.github.belrotra.smart.framework.service.support.QueryField;
import io.github.belrotra.smart.framework.service.support.QueryInfo;
import io.github.belrotra.smart.utils.BeanUtils;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.springframework.core.Ordered;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

public class StaticSelectCodeQueryResolver implements QueryResolver, Ordered {

	@SuppressWarnings("unchecked")
	@Override
	public QueryResultData resolve(QueryInfo queryInfo) throws Exception {
		StaticCodeQueryInfo qi = BeanUtils.of(queryInfo, StaticCodeQueryInfo.class);
		// Null means this is not a static code query, so null is returned; a static query without
		// a select code gets an empty result instead.
		if (qi == null) {
			return null;
		}
		StaticSelectCode selectCode = qi.getStaticSelectCode();
		if (selectCode == null) {
			return new QueryResultData();
		}
		List<?> dataList = selectCode.getCodeData();
		QueryResultData queryData = new QueryResultData();

		// With no fields the code data list itself is set on the result, unfiltered.
		if (CollectionUtils.isEmpty(queryInfo.getQueryFields())) {
			queryData.setDataList(dataList);
		} else {
			List<Object> data = new ArrayList<>();
			for (Object item : dataList) {
				Map<String, Object> map = BeanUtils.toMap(item);
				if (checkQueryFields(queryInfo.getQueryFields(), map)) {
					data.add(item);
				}
			}
			queryData.setDataList(data);
		}
		return queryData;
	}

	/**
	 * Fields combine with AND: the first failing field rejects the item, and an empty list accepts
	 * it.
	 */
	private boolean checkQueryFields(List<QueryField> queryFields,
	                                 Map<String, Object> item) {
		for (QueryField queryField : queryFields) {
			if (!checkQueryField(queryField, item)) {
				return false;
			}
		}
		return true;
	}

	private boolean checkQueryField(QueryField queryField, Map<String, Object> item) {
		Object val = item.get(queryField.getFieldName());
		Object fieldVal = queryField.getFieldValue();
		String operator = queryField.getOperator();
		// A blank operator, "=" or "in" (any case) all mean membership, e.g. field value ["A","B"]
		// with item value "B" matches.
		if (StringUtils.isEmpty(operator) || "=".equals(operator)
			|| "in".equalsIgnoreCase(operator)) {
			return contains(fieldVal, val);
		}

		// Any operator containing lowercase "like" matches when the lowercased item value contains
		// the lowercased field value, nulls read as ""; e.g. "Abc" with "b" matches, and a null
		// field value matches every item.
		if (operator.contains("like")) {
			String strVal = BeanUtils.ifnull(val, "").toString().toLowerCase();
			String strFieldVal = BeanUtils.ifnull(fieldVal, "").toString().toLowerCase();
			return strVal.contains(strFieldVal);
		}

		return false;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private boolean contains(Object fieldVal, Object val) {
		// An empty field value (null or "") only matches an empty item value.
		if (StringUtils.isEmpty(fieldVal)) {
			return StringUtils.isEmpty(val);
		}

		if (fieldVal.equals(val)) {
			return true;
		}

		// Array elements are checked recursively, so each element gets the same equality,
		// empty-value and nested-array rules.
		if (fieldVal.getClass().isArray()) {
			int len = Array.getLength(fieldVal);
			for (int i = 0; i < len; i++) {
				if (contains(Array.get(fieldVal, i), val)) {
					return true;
				}
			}
			return false;
		}

		// Collections use their own contains, without the empty-value rule or recursion applied to
		// arrays.
		if (fieldVal instanceof Collection) {
			Collection<?> colls = (Collection) fieldVal;
			return colls.contains(val);
		}

		return false;
	}

	@Override
	public int getOrder() {
		return 0;
	}

}

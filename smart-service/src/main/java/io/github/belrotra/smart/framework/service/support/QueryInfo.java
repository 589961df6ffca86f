/*
 * The mutable request that the query manager reads. Every field starts null, and the tests also
 * pass a null orderBy and pageInfo.
 */
package io.github.belrotra.smart.framework.service.support;

import io.github.belrotra.smart.framework.orm.support.PageInfo;

import java.util.List;
import java.util.Map;

/**
 * 查询请求：查询类型（*Model、*Query、*Sql等）、条件字段、排序（java属性名）、分页，
 * 以及需要取代码标签的字段与其代码类型
 */
public class QueryInfo {

	private String queryType;

	/**
	 * Conditions are applied through this list. Each condition either fills a placeholder or
	 * filters.
	 */
	private List<QueryField> queryFields;

	/**
	 * A direction may follow the property, as in "userName desc".
	 */
	private String orderBy;

	private PageInfo pageInfo;

	/**
	 * Maps a property name to a code type, for example status to userStatus.
	 */
	private Map<String, String> fieldCodeTypes;

	public String getQueryType() {
		return queryType;
	}

	public void setQueryType(String queryType) {
		this.queryType = queryType;
	}

	public List<QueryField> getQueryFields() {
		return queryFields;
	}

	public void setQueryFields(List<QueryField> queryFields) {
		this.queryFields = queryFields;
	}

	public String getOrderBy() {
		return orderBy;
	}

	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}

	public PageInfo getPageInfo() {
		return pageInfo;
	}

	public void setPageInfo(PageInfo pageInfo) {
		this.pageInfo = pageInfo;
	}

	public Map<String, String> getFieldCodeTypes() {
		return fieldCodeTypes;
	}

	public void setFieldCodeTypes(Map<String, String> fieldCodeTypes) {
		this.fieldCodeTypes = fieldCodeTypes;
	}

}

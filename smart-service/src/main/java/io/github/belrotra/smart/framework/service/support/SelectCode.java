/*
 * Holds the settings of one code list as plain mutable properties, with no logic, checks or
 * defaults, so every field stays null until its setter runs and callers must handle that.
 */
package io.github.belrotra.smart.framework.service.support;

import java.util.List;
import java.util.Map;

/**
 * 代码定义：按查询类型与条件取代码数据，keyFieldName为代码值字段，labelFieldName为标签字段。
 * 定义为名为"selectCode.代码类型"的bean
 */
public class SelectCode {

	private String queryType;

	/**
	 * The list is stored as passed, not copied, so later changes the caller makes to it show
	 * through the getter.
	 */
	private List<QueryField> queryFields;

	private String keyFieldName;

	private String labelFieldName;

	/**
	 * Held as raw text; nothing here parses or checks it.
	 */
	private String orderBy;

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

	public String getKeyFieldName() {
		return keyFieldName;
	}

	public void setKeyFieldName(String keyFieldName) {
		this.keyFieldName = keyFieldName;
	}

	public String getLabelFieldName() {
		return labelFieldName;
	}

	public void setLabelFieldName(String labelFieldName) {
		this.labelFieldName = labelFieldName;
	}

	public String getOrderBy() {
		return orderBy;
	}

	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}

	public Map<String, String> getFieldCodeTypes() {
		return fieldCodeTypes;
	}

	public void setFieldCodeTypes(Map<String, String> fieldCodeTypes) {
		this.fieldCodeTypes = fieldCodeTypes;
	}

}

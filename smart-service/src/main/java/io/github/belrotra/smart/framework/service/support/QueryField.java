/*
 * One condition of a query request. It only stores values and converts nothing, so
 * fieldStringValue and fieldType are kept for whatever code parses them.
 */
package io.github.belrotra.smart.framework.service.support;

/**
 * 查询条件字段：字段名、操作符和值；值也可以以字符串给出，按字段类型（fieldType）解析
 */
public class QueryField {

	private String fieldName;

	/**
	 * The tests use "=", "<>" and "likeAnywhere".
	 */
	private String operator;

	private Object fieldValue;

	/**
	 * The value in string form, left for parsing according to fieldType.
	 */
	private String fieldStringValue;

	private String fieldType;

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	public Object getFieldValue() {
		return fieldValue;
	}

	public void setFieldValue(Object fieldValue) {
		this.fieldValue = fieldValue;
	}

	public String getFieldStringValue() {
		return fieldStringValue;
	}

	public void setFieldStringValue(String fieldStringValue) {
		this.fieldStringValue = fieldStringValue;
	}

	public String getFieldType() {
		return fieldType;
	}

	public void setFieldType(String fieldType) {
		this.fieldType = fieldType;
	}

}

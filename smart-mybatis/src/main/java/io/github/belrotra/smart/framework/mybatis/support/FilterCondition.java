package io.github.belrotra.smart.framework.mybatis.support;

/**
 * One filter of a query: a field, an operator and the value compared. The field is a Java property
 * name, "[a,b]" for an OR over several fields, or, once turned into column names for a mapped
 * statement, an array of columns.
 */
public class FilterCondition {

	/**
	 * Holds a String as callers build the filter. Preparing a mapped statement replaces it with an
	 * array of column names.
	 */
	private Object fieldName;

	private Object fieldValue;

	private String operator;

	public FilterCondition(Object fieldName, Object fieldValue, String operator) {
		this.fieldName = fieldName;
		this.fieldValue = fieldValue;
		this.operator = operator;
	}

	/**
	 * Typed at the call site: providers read a String, mapped statements may get an array.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getFieldName() {
		// This cast is unchecked, so a wrong type fails at the caller's assignment, not here.
		return (T) fieldName;
	}

	public void setFieldName(Object fieldName) {
		this.fieldName = fieldName;
	}

	public Object getFieldValue() {
		return fieldValue;
	}

	public void setFieldValue(Object fieldValue) {
		this.fieldValue = fieldValue;
	}

	public String getOperator() {
		return operator;
	}

}

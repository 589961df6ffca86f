package io.github.belrotra.smart.framework.mybatis.support;

/**
 * A data authorization rule: a WHERE fragment with "?" markers and the values bound to them. An
 * array value stands for one "?" that is widened to one marker per element.
 */
public class DataAuthorization {

	private String sql;

	/**
	 * One value per "?" in sql, in order. An Object[] element fills a single "?" that becomes one
	 * marker per element.
	 */
	private Object[] parameterValues;

	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	public Object[] getParameterValues() {
		return parameterValues;
	}

	public void setParameterValues(Object[] parameterValues) {
		this.parameterValues = parameterValues;
	}

}

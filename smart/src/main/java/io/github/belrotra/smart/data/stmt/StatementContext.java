/*
 * Carries what a statement builder needs for one call: the session context that supplies the
 * dialect, the statement type, paging, ordering and condition inputs, parameters, per-call timeout
 * and fetch size, and free-form attributes. StatementBuilderImplementor itself reads only the
 * session context, statement type, timeout and fetch size. It passes the whole context to the
 * dialect, which produces the Statement.
 */
package io.github.belrotra.smart.data.stmt;

import io.github.belrotra.smart.data.support.NativeSessionContext;
import io.github.belrotra.smart.framework.orm.support.PageInfo;
import io.github.belrotra.smart.utils.BeanUtils;

import java.util.HashMap;
import java.util.Map;

public class StatementContext {

	private Object[] parameter;

	private PageInfo pageInfo;

	private String orderBy;

	private String condition;

	private Object conditionParameter;

	private NativeSessionContext<?,?> nativeSessionContext;
	
	private StatementType statementType;

	/**
	 * -1 means unset. The builder applies a context timeout only when it is above -1, so 0 is
	 * passed through.
	 */
	private int timeout = -1;
	
	/**
	 * 0 means unset. The builder applies a context fetch size only when it is positive.
	 */
	private int fetchSize;
	
	private String countQuery;
	
	private Map<String, Object> attribute = new HashMap<>();
	
	public Object[] getParameter() {
		return parameter;
	}
	/**
	 * Varargs: a single Object[] argument becomes the stored array itself, and a call with no
	 * arguments stores an empty array.
	 */
	public void setParameter(Object... parameter) {
		this.parameter = parameter;
	}
	public PageInfo getPageInfo() {
		return pageInfo;
	}
	public void setPageInfo(PageInfo pageInfo) {
		this.pageInfo = pageInfo;
	}
	public String getCondition() {
		return condition;
	}
	public void setCondition(String condition) {
		this.condition = condition;
	}
	public Object getConditionParameter() {
		return conditionParameter;
	}
	public void setConditionParameter(Object conditionParameter) {
		this.conditionParameter = conditionParameter;
	}
	public String getOrderBy() {
		return orderBy;
	}
	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}
	public NativeSessionContext<?,?> getNativeSessionContext() {
		return nativeSessionContext;
	}
	public void setNativeSessionContext(NativeSessionContext<?,?> nativeSessionContext) {
		this.nativeSessionContext = nativeSessionContext;
	}
	public StatementType getStatementType() {
		return statementType;
	}
	public void setStatementType(StatementType statementType) {
		this.statementType = statementType;
	}
	
	public int getTimeout() {
		return timeout;
	}
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
	public int getFetchSize() {
		return fetchSize;
	}
	public void setFetchSize(int fetchSize) {
		this.fetchSize = fetchSize;
	}
	public String getCountQuery() {
		return countQuery;
	}
	public void setCountQuery(String countQuery) {
		this.countQuery = countQuery;
	}
	
	public Object getAttribute(String key ) {
		return this.attribute.get(key);
	}
	
	public <T> T getAttribute(String key, Class<T> clazz ) {
		return BeanUtils.of(getAttribute(key), clazz);
	}
	
	public void setAttribute(String key, Object value ) {
		this.attribute.put(key, value);
	}
	
	/**
	 * Uses containsKey, so a key stored with a null value counts as present even though
	 * getAttribute returns null for it.
	 */
	public boolean hasAttribute(String key) {
		return this.attribute.containsKey(key);
	}
	
}

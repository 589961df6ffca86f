/*
 * A plain mutable holder that the query manager fills and callers read. Until a setter runs, code
 * is 0, which means success, and every other field is null.
 */
package io.github.belrotra.smart.framework.service.support;

import io.github.belrotra.smart.framework.orm.support.PageInfo;

import java.util.List;
import java.util.Map;

/**
 * 查询结果：code为0表示成功、-1表示失败（message说明原因），数据、分页，
 * 以及按代码类型归类的代码值到标签的映射
 */
public class QueryData {

	private int code;

	private String message;

	/**
	 * The element type depends on the query: model objects for a model query, maps for statement
	 * and SQL queries, as the tests show.
	 */
	private List<?> data;

	private PageInfo pageInfo;

	/**
	 * The outer key is a code type such as userStatus, and the inner map goes from code value to
	 * label, for example {A=Active, B=Blocked}.
	 */
	private Map<String, Map<Object, String>> selectCodeValues;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public List<?> getData() {
		return data;
	}

	public void setData(List<?> data) {
		this.data = data;
	}

	public PageInfo getPageInfo() {
		return pageInfo;
	}

	public void setPageInfo(PageInfo pageInfo) {
		this.pageInfo = pageInfo;
	}

	public Map<String, Map<Object, String>> getSelectCodeValues() {
		return selectCodeValues;
	}

	public void setSelectCodeValues(Map<String, Map<Object, String>> selectCodeValues) {
		this.selectCodeValues = selectCodeValues;
	}

}

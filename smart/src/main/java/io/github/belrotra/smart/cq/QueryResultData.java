/*
 * Result holder of a general query; every field is a plain property with no checks, so any of them
 * may be null.
 */
package io.github.belrotra.smart.cq;

import io.github.belrotra.smart.framework.orm.support.PageInfo;

import java.util.List;
import java.util.Map;

/**
 * 通用查询结果：数据列表、分页信息及字段对应的码表值（key为码表类型）
 */
public class QueryResultData {

	private List<?> dataList;
	private PageInfo pageInfo;
	/**
	 * The outer key is the code type; each inner map pairs a code value with its label.
	 */
	private Map<String, Map<Object, String>> selectCodeValues;

	public List<?> getDataList() {
		return dataList;
	}

	public void setDataList(List<?> dataList) {
		this.dataList = dataList;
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

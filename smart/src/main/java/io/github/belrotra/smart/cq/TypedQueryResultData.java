/*
 * Same three fields as QueryResultData with the list typed as T; neither class extends the other,
 * so one cannot stand in for the other.
 */
package io.github.belrotra.smart.cq;

import io.github.belrotra.smart.framework.orm.support.PageInfo;

import java.util.List;
import java.util.Map;

/**
 * 指定数据类型的通用查询结果
 */
public class TypedQueryResultData<T> {

	/**
	 * The list is kept as given, not copied.
	 */
	private List<T> dataList;
	private PageInfo pageInfo;
	private Map<String, Map<Object, String>> selectCodeValues;

	public List<T> getDataList() {
		return dataList;
	}

	public void setDataList(List<T> dataList) {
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

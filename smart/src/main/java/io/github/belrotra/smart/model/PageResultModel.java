/*
 * Pairs one page of rows with its PageInfo, either of which may be null after the shorter
 * constructors. The list is kept by reference. Serialization succeeds only if the list, its rows
 * and the PageInfo are serializable too.
 */
package io.github.belrotra.smart.model;

import io.github.belrotra.smart.framework.orm.support.PageInfo;

import java.io.Serializable;
import java.util.List;

/**
 * Paged result: the rows of one page and the paging information (total rows and so on).
 */
public class PageResultModel<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<T> dataList;

	private PageInfo pageInfo;

	public PageResultModel() {
	}

	public PageResultModel(List<T> dataList) {
		this.dataList = dataList;
	}

	public PageResultModel(List<T> dataList, PageInfo pageInfo) {
		this.dataList = dataList;
		this.pageInfo = pageInfo;
	}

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
}

package io.github.belrotra.smart.framework.orm.support;

import java.io.Serializable;

/**
 * Paging of a query: the page asked for (from 1) and its size going in, the total rows and pages
 * coming back.
 */
public class PageInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Counted from 1. The no-arg constructor leaves 0, which getCurrentRow treats as the first
	 * page.
	 */
	private int currentPage;

	private int pageSize;

	private int totalRows;

	private int totalPages;

	public PageInfo() {
	}

	public PageInfo(int currentPage, int pageSize) {
		this.currentPage = currentPage;
		this.pageSize = pageSize;
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public int getTotalRows() {
		return totalRows;
	}

	public void setTotalRows(int totalRows) {
		this.totalRows = totalRows;
	}

	public int getTotalPages() {
		return totalPages;
	}

	public void setTotalPages(int totalPages) {
		this.totalPages = totalPages;
	}

	/**
	 * Rows before the current page: the offset of its first row.
	 */
	public int getCurrentRow() {
		// Page 3 at size 10 starts at row 20, and a page below 1 starts at 0. The int product
		// wraps for very large values.
		return currentPage > 0 ? (currentPage - 1) * pageSize : 0;
	}

	/**
	 * Rows up to and including the last row of the current page.
	 */
	public int getPageLastRow() {
		// Page 3 at size 10 gives 30.
		return getCurrentRow() + pageSize;
	}

}

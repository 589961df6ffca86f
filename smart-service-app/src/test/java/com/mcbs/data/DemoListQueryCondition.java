package com.mcbs.data;

/**
 * Condition of the named query DemoListQuery (DemoListQuery.xml).
 */
public class DemoListQueryCondition {

	/**
	 * Set to 2 by the test, which expects two rows.
	 */
	private Integer minId;

	public Integer getMinId() {
		return minId;
	}

	public void setMinId(Integer minId) {
		this.minId = minId;
	}
}

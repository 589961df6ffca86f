package com.mcbs.cq.query;

/**
 * Condition of the named query CqUserQuery (CqUserQuery.sql).
 */
public class CqUserQueryCondition {

	/**
	 * Set to 40 by the tests, giving u3 and u4.
	 */
	private Integer minAge;

	public Integer getMinAge() {
		return minAge;
	}

	public void setMinAge(Integer minAge) {
		this.minAge = minAge;
	}
}

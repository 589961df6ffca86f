/*
 * Maps t_cq_dept rows, keyed by dept_code, for model queries and the dept select code.
 */
package com.mcbs.cq.model;

import io.github.belrotra.smart.framework.orm.model.BaseModel;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Table;

@Table(name = "t_cq_dept")
public class CqDeptModel extends BaseModel {

	private static final long serialVersionUID = 1L;

	private String deptCode;
	private String deptName;

	@Id
	@Column(name = "dept_code")
	public String getDeptCode() {
		return deptCode;
	}

	/**
	 * Each setter records its field, so an update writes only the fields that were set.
	 */
	public void setDeptCode(String deptCode) {
		this.deptCode = deptCode;
		addValidField("deptCode");
	}

	@Column(name = "dept_name")
	public String getDeptName() {
		return deptName;
	}

	public void setDeptName(String deptName) {
		this.deptName = deptName;
		addValidField("deptName");
	}
}

/*
 * Persistent model of an office order mapped to t_office_order, with its column mappings on the
 * getters and the id getter as key. The four-argument constructor goes through the setters, so a
 * model built that way counts all four fields as set.
 */
package com.mcbs.data;

import io.github.belrotra.smart.framework.orm.model.BaseModel;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Table;

@Table(name = "t_office_order")
public class DemoOrder extends BaseModel {

	private static final long serialVersionUID = 1L;

	private Long id;
	private String officeCode;
	private String title;
	private Integer amount;

	public DemoOrder() {
	}

	public DemoOrder(Long id, String officeCode, String title, Integer amount) {
		setId(id);
		setOfficeCode(officeCode);
		setTitle(title);
		setAmount(amount);
	}

	@Id
	@Column(name = "id")
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
		// Each setter passes addValidField the property name, not the column name, e.g.
		// "officeCode" rather than "office_code".
		addValidField("id");
	}

	@Column(name = "office_code")
	public String getOfficeCode() {
		return officeCode;
	}

	public void setOfficeCode(String officeCode) {
		this.officeCode = officeCode;
		addValidField("officeCode");
	}

	@Column(name = "title")
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
		addValidField("title");
	}

	@Column(name = "amount")
	public Integer getAmount() {
		return amount;
	}

	public void setAmount(Integer amount) {
		this.amount = amount;
		addValidField("amount");
	}
}

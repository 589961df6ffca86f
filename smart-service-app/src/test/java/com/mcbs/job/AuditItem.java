/*
 * Model of an audited item mapped to t_audit_item that implements OperationLog, carrying creator,
 * modifier and their times beside its own title. The audit test saves one under one user and again
 * under another, then expects creator kept and modifier replaced, without ever setting those two
 * fields itself.
 */
package com.mcbs.job;

import io.github.belrotra.smart.framework.orm.model.BaseModel;
import io.github.belrotra.smart.framework.orm.model.OperationLog;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Table;

@Table(name = "t_audit_item")
public class AuditItem extends BaseModel implements OperationLog {

	private static final long serialVersionUID = 1L;

	private Long id;
	private String title;
	private String creator;
	private String modifier;
	/**
	 * Both times are java.util.Date values, stored by the audit test's table in timestamp columns.
	 */
	private Date createTime;
	private Date modifyTime;

	@Id
	@Column(name = "id")
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
		addValidField("id");
	}

	@Column(name = "title")
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
		addValidField("title");
	}

	@Column(name = "creator")
	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
		addValidField("creator");
	}

	@Column(name = "modifier")
	public String getModifier() {
		return modifier;
	}

	public void setModifier(String modifier) {
		this.modifier = modifier;
		addValidField("modifier");
	}

	@Column(name = "create_time")
	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
		addValidField("createTime");
	}

	@Column(name = "modify_time")
	public Date getModifyTime() {
		return modifyTime;
	}

	public void setModifyTime(Date modifyTime) {
		this.modifyTime = modifyTime;
		addValidField("modifyTime");
	}
}

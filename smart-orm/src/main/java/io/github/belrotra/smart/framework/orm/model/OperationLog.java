/*
 * Contract for entities that carry who created and who last modified a record and when, through
 * getters and setters for those four audit values.
 */
package io.github.belrotra.smart.framework.orm.model;

import java.util.Date;

/**
 * 表结构中有对应字段的实体，需要实现该接口，以便于数据库操作的日志记录
 */
public interface OperationLog {

	public String getCreator();

	public void setCreator(String creator);

	public Date getCreateTime();

	public void setCreateTime(Date createTime);

	public String getModifier();

	public void setModifier(String modifier);

	public Date getModifyTime();

	public void setModifyTime(Date modifyTime);

}

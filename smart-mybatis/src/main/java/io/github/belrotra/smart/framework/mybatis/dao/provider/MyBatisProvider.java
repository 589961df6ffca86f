/*
 * Lists the SQL-building operations that BaseMapperProvider delegates to, through the one
 * implementation it picks by database id. Each method returns SQL text. Every method except add,
 * getSequenceValue and getSysDate reads its input from a Map keyed by the @Param names of the
 * BaseMapper method with the same name.
 */
package io.github.belrotra.smart.framework.mybatis.dao.provider;

import io.github.belrotra.smart.framework.orm.model.BaseModel;

import java.util.Map;

public interface MyBatisProvider {

	public <MODEL extends BaseModel> String delete(Map<String, Object> para);
	
	public <MODEL extends BaseModel> String deleteByMap(Map<String, Object> para);
	
	public String updateByMap(Map<String, Object> para);
	
	public <MODEL extends BaseModel> String update(Map<String, Object> para);

	public String findByMap(Map<String, Object> para);
	
	public <MODEL extends BaseModel> String findByModel(Map<String, Object> para);
	
	public String queryCountBySql(Map<String, Object> para);
	
	public String queryBySql(Map<String, Object> para);
	
	public <MODEL extends BaseModel> String getRowCountByModel(Map<String, Object> para);

	/**
	 * Receives the model object itself rather than a parameter map.
	 */
	public <MODEL extends BaseModel> String add(MODEL model);
	
	public String addByMap(Map<String, Object> para);
	
	public String batchUpdate(Map<String, Object> para);
	
	public String getSequenceValue(String sequenceName);
	
	public String getSysDate();
	
	public <MODEL extends BaseModel> String addByMysqlSequence(Map<String, Object> para);

}

/*
 * Declares the generic data-access API in two families. One works on BaseModel subclasses,
 * identified by their Class object or by a model instance. The other works on a table given by
 * name, with rows as Map<String, Object>. Filtering is passed as a List of FilterCondition, paging
 * as PageInfo and ordering as a sort or orderBy string. Beyond insert, update, delete and lookup,
 * it offers free SQL queries with a matching count, the database's current time, the raw MyBatis
 * SqlSession and Spring StoredProcedure objects looked up by procedure name.
 */
package io.github.belrotra.smart.framework.mybatis.dao;

import io.github.belrotra.smart.framework.mybatis.support.FilterCondition;
import io.github.belrotra.smart.framework.orm.model.BaseModel;
import io.github.belrotra.smart.framework.orm.support.PageInfo;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.SqlSession;
import org.springframework.jdbc.object.StoredProcedure;

/**
 * 提供通用增删改查基础方法
 *
 */
public interface MyBatisDao {

	/**
	 * Exposes the MyBatis session behind this API, for callers that need a statement this
	 * interface does not declare.
	 */
	public SqlSession getSqlSession();
	
	// select ========================================

	public <MODEL extends BaseModel> MODEL get(Class<MODEL> modelClass, Serializable pk);
	
	/**
	 * 根据条件查询模型
	 * */
	public <MODEL extends BaseModel> MODEL get(Class<MODEL> modelClass, List<FilterCondition> filterCond);

	/** 动态条件查询实体对象集合 */
	public <MODEL extends BaseModel> List<MODEL> findByCondition(Class<MODEL> modelClass,
			String orderBy, PageInfo pageInfo, List<FilterCondition> filterCond);

	/** 获取实体对象的副本 */
	public <MODEL extends BaseModel> MODEL copy(MODEL model);

	/**
	 * 动态动态条件查询获取数据行数
	 */
	public <MODEL extends BaseModel> int getRowCountByCondition(Class<MODEL> modelClass, List<FilterCondition> filterCond);

	/**
	 * 根据实体查询对象，判断是否存在相同数据
	 * @return true表示存在记录，false表示不存在记录
	 * */
	public <MODEL extends BaseModel> boolean existsByCondition(Class<MODEL> modelClass, List<FilterCondition> filterCond);

	// insert ========================================

	public <MODEL extends BaseModel> MODEL add(MODEL model);
	
	/**
	 * Takes the same input as add but returns an int instead of the model. The same pairing of a
	 * model-returning method and an int-returning do-prefixed method recurs for update and
	 * doUpdate below.
	 */
	public <MODEL extends BaseModel> int doAdd(MODEL model);
	
	// update ========================================

	/** 更新实体对象(会更新实体对象对应数据库表的所有数据列) */
	public <MODEL extends BaseModel> int doUpdate(MODEL model);
	
	/** 更新实体对象(会更新实体对象对应数据库表的所有数据列) */
	public <MODEL extends BaseModel> int doUpdate(MODEL model, List<FilterCondition> filterCond);

	/** 更新实体对象，返回最新的更新实体 */
	public <MODEL extends BaseModel> MODEL update(MODEL model);

	/**
	 * Model-returning form of doUpdate(model, filterCond): the arguments are the same, but the
	 * result is a MODEL rather than an int.
	 */
	public <MODEL extends BaseModel> MODEL update(MODEL model, List<FilterCondition> filterCond);

	/** 动态条件批量更新实体对象 */
	public <MODEL extends BaseModel> int batchUpdate(Class<MODEL> modelClass, 
													Map<String, Object> target,
													List<FilterCondition>  filterCond);

	// delete ========================================

	public <MODEL extends BaseModel> int delete(MODEL model);
	
	/**
	 * Takes the key as Serializable, so any key type fits; deleteByPks below takes a collection of
	 * such keys.
	 */
	public <MODEL extends BaseModel> int deleteByPk(Class<MODEL> modelClass, Serializable pk);

	/**
	 * Selects the rows to delete by filter conditions instead of keys; its table-name counterpart
	 * is batchDelete(String, List) further down.
	 */
	public <MODEL extends BaseModel> int batchDelete(Class<MODEL> modelClass, List<FilterCondition> filterCond);
	
	/** 批量删除实体对象集合(根据实体对象集合中的对象主键批量删除) */
	public <MODEL extends BaseModel> int deleteByPks(Class<MODEL> modelClass, Collection<? extends Serializable> pks);
	
	// insert or update ========================================

	public <MODEL extends BaseModel> MODEL save(MODEL model);

	/** 保存实体对象集合(根据实体对象的主键进行修改或保存) */
	public <MODEL extends BaseModel> List<MODEL> saveAll(List<MODEL> models);	
	
	/** 获取数据库系统当前时间 */
	public Date getSysDate();

	// queryBySql ========================================
	
	/** 动态条件查询，获取返回数据行数 */
	public int getQueryCountByCondition(String sql,
			Map<String, Object> param, List<FilterCondition> filterCond);
	
	/** 动态条件查询，SQL语句中需包含pageinfo占位符. */
	public List<Map<String, Object>> queryDbByCondition(String sql, Map<String, Object> param, String sort, 
			PageInfo pageInfo, List<FilterCondition> filterCond);
	
	/** 动态条件查询，SQL语句中需包含pageinfo占位符. */
	public List<Map<String, Object>> queryByCondition(String sql, Map<String, Object> param, String sort,
			PageInfo pageInfo, List<FilterCondition> filterCond);

	/** 直接查询 */
	public List<Map<String, Object>> queryBySql(String sql, Map<String, Object> param, String sort, 
			PageInfo pageInfo, List<FilterCondition> filterCond);

	/**
	 * 执行动态条件查询，获取返回数据行数
	 * @param filterCond 动态条件
	 * @param sql 动态条件查询的sql语句
	 */
	public int queryCountBySql(String sql, Map<String, Object> param, List<FilterCondition> filterCond);

	// find ========================================
	
	/** 动态条件查询实体对象集合 */
	public List<Map<String, Object>> findByCondition(String tableName, 
			String orderBy, PageInfo pageInfo, List<FilterCondition> filterCond);

	// get ========================================

	/** 根据主键获取对应的实体 */
	public Map<String, Object> get(String tableName, String pkName, Long val);

	// add ========================================

	/** 新增实体 */	
	public int doAdd(String tableName, String pkName, Map<String, Object> model);
	
	/** 使用序列新增实体 */	
	public int doAdd(String tableName, String pkName, String sequenceName, Map<String, Object> model);

	// update ========================================

	public int doUpdate(String tableName, String pkName, Map<String, Object> model);
	
	/** 批量更新实体对象，按条件更新实体 */
	public int doUpdate(String tableName, Map<String, Object> target, List<FilterCondition> filterCond);

	// delete ========================================

	public int batchDelete(String tableName, List<FilterCondition> filterCond);
	
	/**
	 * Accepts any Serializable key value, whereas get(String, String, Long) only takes a Long key.
	 */
	public int deleteByPk(String tableName, String pkName, Serializable val);

	// storedProcedure ========================================

	public StoredProcedure storedProcedure(String procedureName);

}

/*
 * Declares a MyBatis mapper whose statements carry no fixed SQL: each annotation names a
 * BaseMapperProvider method, and MyBatis calls that method to get the SQL at run time. The @Param
 * names on each method become the keys of the Map that the provider method receives, so renaming
 * one here also means changing the provider code that reads that key. Every select sets flushCache
 * to TRUE, so MyBatis clears its caches before running it rather than returning cached rows.
 */
package io.github.belrotra.smart.framework.mybatis.dao.mapper;

import io.github.belrotra.smart.framework.mybatis.dao.BaseMapperProvider;
import io.github.belrotra.smart.framework.mybatis.support.FilterCondition;
import io.github.belrotra.smart.framework.orm.model.BaseModel;
import io.github.belrotra.smart.framework.orm.support.PageInfo;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.DeleteProvider;
import org.apache.ibatis.annotations.InsertProvider;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.SelectProvider;
import org.apache.ibatis.annotations.UpdateProvider;

/**
 * Every statement takes its SQL from BaseMapperProvider, which depends on the database id resolved
 * when the provider is built.
 */
@Mapper
public interface BaseMapper {

	// find ========================================

	@SelectProvider(type = BaseMapperProvider.class, method = "findByModel")
	@Options(flushCache = Options.FlushCachePolicy.TRUE)
	public <MODEL extends BaseModel> List<Map<String, Object>> findByModel(@Param("modelClass") Class<? extends BaseModel> modelClass,
								@Param("orderBy") String orderBy,
								@Param("pageInfo") PageInfo pageInfo,
								@Param("filterCond") List<FilterCondition> filterCond,
								@Param("extraSql") String extraSql,
								@Param("parameterValues") Object[]parameterValues);

	/**
	 * Table-name counterpart of findByModel: the provider reads tableName where findByModel
	 * supplies modelClass, and the other five keys are the same.
	 */
	@SelectProvider(type = BaseMapperProvider.class, method = "findByMap")
	@Options(flushCache = Options.FlushCachePolicy.TRUE)
	public <MODEL extends BaseModel> List<Map<String, Object>>findByMap(@Param("tableName") String tableName,
								@Param("orderBy") String orderBy,
								@Param("pageInfo") PageInfo pageInfo,
								@Param("filterCond") List<FilterCondition> filterCond,
								@Param("extraSql") String extraSql,
								@Param("parameterValues") Object[]parameterValues);


	/** 直接使用SQL语句进行动态查询，查询条件以Map的方式映射到SQL语句中的占位符，支持两种格式，如下： ${variable} #{variable} */
	@SelectProvider(type = BaseMapperProvider.class, method = "queryBySql")
	@Options(flushCache = Options.FlushCachePolicy.TRUE)
	public List<Map<String, Object>> queryBySql(
			@Param("sql") String sql, 
			@Param("orderBy") String orderBy,
			@Param("pageInfo") PageInfo pageInfo,
			@Param("sqlCond") Map<String, Object> sqlCond,
			@Param("filterCond") List<FilterCondition> filterCond);
	
	/**
	 * Takes the same sql, sqlCond and filterCond keys as queryBySql but has no orderBy or
	 * pageInfo, so a count can be run for the query that queryBySql pages.
	 */
	@SelectProvider(type = BaseMapperProvider.class, method = "queryCountBySql")
	@Options(flushCache = Options.FlushCachePolicy.TRUE)
	public int queryCountBySql(@Param("sql") String sql,
			@Param("sqlCond") Map<String, Object> sqlCond,
			@Param("filterCond") List<FilterCondition> filterCond);

	/** 根据给定的实体对象和动态参数信息查询对应的数据行数 */
	@SelectProvider(type = BaseMapperProvider.class, method = "getRowCountByModel")
	@Options(flushCache = Options.FlushCachePolicy.TRUE)
	public <MODEL extends BaseModel> int getRowCountByModel(@Param("modelClass") Class<? extends BaseModel> modelClass,
			@Param("filterCond") List<FilterCondition> filterCond,
			@Param("extraSql") String extraSql,
			@Param("parameterValues") Object[] parameterValues);
	
	// insert ========================================

	@InsertProvider(type = BaseMapperProvider.class, method = "add")	
	public <MODEL extends BaseModel> int add(MODEL model);
	
	/**
	 * The provider receives the keys tableName and model, with model being the row as a Map rather
	 * than a BaseModel.
	 */
	@InsertProvider(type = BaseMapperProvider.class, method = "addByMap")	
	public <MODEL extends BaseModel> int addByMap(@Param("tableName") String tableName, 
			@Param("model") Map<String, Object> model );

	// update ========================================	

	@UpdateProvider(type = BaseMapperProvider.class, method = "update")
	public <MODEL extends BaseModel> int update(
			@Param("model") MODEL model, 
			@Param("filterCond") List<FilterCondition> filterCond);
	
	/**
	 * Adds filterCond to the keys of addByMap. The int result is the row count that MyBatis
	 * reports for the update.
	 */
	@UpdateProvider(type = BaseMapperProvider.class, method = "updateByMap")
	public int updateByMap(@Param("tableName") String tableName, 
			@Param("model") Map<String, Object> model,
			@Param("filterCond") List<FilterCondition> filterCond);
	
	/**
	 * Gives the provider modelClass, target and filterCond, which match the arguments of
	 * MyBatisDao.batchUpdate.
	 */
	@UpdateProvider(type = BaseMapperProvider.class, method = "batchUpdate")
	public <MODEL extends BaseModel> int batchUpdate(@Param("modelClass") Class<? extends BaseModel> modelClass, 
			@Param("target") Map<String, Object> target,
			@Param("filterCond") List<FilterCondition> filterCond);
	
	// delete ========================================

	@DeleteProvider(type = BaseMapperProvider.class, method = "delete")	
	public <MODEL extends BaseModel> int delete(@Param("modelClass") Class<? extends BaseModel> modelClass,
			@Param("filterCond") List<FilterCondition> filterCond);

	/**
	 * Table-name counterpart of delete, with tableName in place of modelClass.
	 */
	@DeleteProvider(type = BaseMapperProvider.class, method = "deleteByMap")	
	public <MODEL extends BaseModel> int deleteByMap(@Param("tableName") String tableName,
			@Param("filterCond") List<FilterCondition> filterCond);

	@SelectProvider(type = BaseMapperProvider.class, method = "getSequenceValue")	
	@Options(flushCache = Options.FlushCachePolicy.TRUE)
	public Long getSequenceValue(String sequenceName);

	/**
	 * Takes no arguments, so MyBatis calls the provider's no-argument getSysDate.
	 */
	@SelectProvider(type = BaseMapperProvider.class, method = "getSysDate")
	@Options(flushCache = Options.FlushCachePolicy.TRUE)
	public <MODEL extends BaseModel> Date getSysDate();	

	/**
	 * With useGeneratedKeys and keyProperty map.id, MyBatis writes the key generated by the
	 * database into the id entry of the map argument. The caller therefore reads the new id from
	 * that map after the insert.
	 */
	@InsertProvider(type = BaseMapperProvider.class, method = "addByMysqlSequence")	
	@Options(useGeneratedKeys = true, keyProperty = "map.id")
    public <MODEL extends BaseModel> int addByMysqlSequence(@Param("map") Map<String, Object> map, 
    		@Param("model") MODEL model);
	
	
}

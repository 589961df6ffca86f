/*
 * Chooses one SQL builder for the current database and gives MyBatis the SQL text for each
 * BaseMapper statement. The constructor reads the database id through the Spring beans named
 * dataSource and databaseIdProvider, then stores the matching MyBatisProvider in a field. Every
 * public method passes its argument unchanged to that object and returns its string. These methods
 * must keep the names that BaseMapper gives in its provider annotations, because MyBatis looks
 * them up by name.
 */
package io.github.belrotra.smart.framework.mybatis.dao;

import io.github.belrotra.smart.framework.core.util.ContextUtils;
import io.github.belrotra.smart.framework.mybatis.dao.provider.MyBatisProvider;
import io.github.belrotra.smart.framework.mybatis.dao.provider.impl.MsSqlMyBatisProviderImpl;
import io.github.belrotra.smart.framework.mybatis.dao.provider.impl.MySQLMyBatisProviderImpl;
import io.github.belrotra.smart.framework.mybatis.dao.provider.impl.OracleMyBatisProviderImpl;
import io.github.belrotra.smart.framework.mybatis.dao.provider.impl.PostgreSQLMyBatisProviderImpl;
import io.github.belrotra.smart.framework.orm.model.BaseModel;

import java.sql.SQLException;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.ibatis.mapping.DatabaseIdProvider;

public class BaseMapperProvider {

	private MyBatisProvider myBatisProvider;

	/**
	 * Both beans are looked up by name, so the Spring context must already hold them when MyBatis
	 * builds this class. If getDatabaseId throws SQLException, the stack trace is printed and
	 * databaseId keeps its empty default, so construction still completes.
	 */
	public BaseMapperProvider() {
		DataSource dataSource = (DataSource) ContextUtils.getBean("dataSource");
		DatabaseIdProvider databaseIdProvider = (DatabaseIdProvider) ContextUtils.getBean("databaseIdProvider");
		String databaseId = "";
		try {
			databaseId = databaseIdProvider.getDatabaseId(dataSource);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// The ids are those of MybatisConfig's databaseIdProvider; for any other id the field stays
		// null and every delegating method below throws NullPointerException.
		if ("mysql".equalsIgnoreCase(databaseId)) {
			myBatisProvider = new MySQLMyBatisProviderImpl();		
		} else if ("oracle".equalsIgnoreCase(databaseId)) {
			myBatisProvider = new OracleMyBatisProviderImpl();
		} else if ("postgresql".equalsIgnoreCase(databaseId)) {
			myBatisProvider = new PostgreSQLMyBatisProviderImpl();
		} else if ("sqlserver".equalsIgnoreCase(databaseId)) {
			myBatisProvider = new MsSqlMyBatisProviderImpl();
		}
	}
	
	public <MODEL extends BaseModel> String delete(Map<String, Object> parameter) {
		return myBatisProvider.delete(parameter);
	}
	
	public <MODEL extends BaseModel> String deleteByMap(Map<String, Object> parameter) {
		return myBatisProvider.deleteByMap(parameter);
	}
	
	public String findByMap(Map<String, Object> parameter){
		return myBatisProvider.findByMap(parameter);
	}
	
	public <MODEL extends BaseModel> String findByModel(Map<String, Object> parameter) {
		return myBatisProvider.findByModel(parameter);
	}
	
	public String queryCountBySql(Map<String, Object> parameter) {
		return myBatisProvider.queryCountBySql(parameter);
	}
	
	public String queryBySql(Map<String, Object> parameter){
		return myBatisProvider.queryBySql(parameter);
	}

	public <MODEL extends BaseModel> String getRowCountByModel(Map<String, Object> parameter) {
		return myBatisProvider.getRowCountByModel(parameter);
	}
	
	/**
	 * Takes the model itself rather than a map, because BaseMapper.add declares one unannotated
	 * parameter, which MyBatis hands to the provider as it is.
	 */
	public <MODEL extends BaseModel> String add(MODEL model){
		return myBatisProvider.add(model);
	}
	
	public String addByMap(Map<String, Object> parameter){
		return myBatisProvider.addByMap(parameter);
	}
	
	public String updateByMap(Map<String, Object> parameter) {
		return myBatisProvider.updateByMap(parameter);
	}
	
	public <MODEL extends BaseModel> String update(Map<String, Object> parameter) {
		return myBatisProvider.update(parameter);
	}
	
	public String batchUpdate(Map<String, Object> parameter) {
		return myBatisProvider.batchUpdate(parameter);
	}
	
	public String getSequenceValue(String sequenceName) {
		return myBatisProvider.getSequenceValue(sequenceName);
	}
	
	public String getSysDate() {
		return myBatisProvider.getSysDate();
	}
	
	public <MODEL extends BaseModel> String addByMysqlSequence(Map<String, Object> parameter){
		return myBatisProvider.addByMysqlSequence(parameter);
	}
	
}

/*
 * Builds MyBatis SQL strings for generic insert, update, delete, select and count operations from
 * a parameter map, emitting #{...} placeholders that MyBatis binds against that same map.
 * Model-based methods take table and column names from EntityUtils and the @Column annotations on
 * getters, while map-based methods convert keys with SqlUtils.javaNameToDbName. Each statement is
 * assembled through MyBatis's static SqlBuilder, whose per-thread state is reset by BEGIN and read
 * by SQL, so all clauses must be added between those two calls on one thread. Filter fragments,
 * paging, sequence and date queries and the rec_ver increment are dialect-specific and left to
 * subclasses.
 */
package io.github.belrotra.smart.framework.mybatis.dao.provider.impl;

import io.github.belrotra.smart.framework.core.support.CustomBeanWrapper;
import io.github.belrotra.smart.framework.mybatis.dao.provider.MyBatisProvider;
import io.github.belrotra.smart.framework.mybatis.support.FilterCondition;
import io.github.belrotra.smart.framework.mybatis.util.EntityUtils;
import io.github.belrotra.smart.framework.mybatis.util.SqlUtils;
import io.github.belrotra.smart.framework.orm.model.BaseModel;
import io.github.belrotra.smart.framework.orm.support.PageInfo;

import java.beans.PropertyDescriptor;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.Column;

import org.apache.ibatis.jdbc.SqlBuilder;

public abstract class BaseMyBatisProviderImpl implements MyBatisProvider {
	
	/**
	 * Quoted literals and "::" are listed before ":(\w+)", so a colon inside them is consumed by
	 * those alternatives and group 1 stays null; only a bare ":name" fills group 1. Example: in "a
	 * = ':x' and b = :y", ':x' matches with group 1 null and :y matches with group 1 "y".
	 */
	private static Pattern DYNAMIC_CONDITION_PATTERN = Pattern.compile("'[^']*'|\"[^\"]*\"|::|:(\\w+)");

	@Override
	@SuppressWarnings("unchecked")
	public <MODEL extends BaseModel> String delete(Map<String, Object> para) {
		Class<MODEL> clazz = (Class<MODEL>) para.get("modelClass");
		List<FilterCondition> filterCond = (List<FilterCondition>) para.get("filterCond");

		SqlBuilder.BEGIN();

		SqlBuilder.DELETE_FROM(EntityUtils.getTableName(clazz));

		CustomBeanWrapper beanWrapper = new CustomBeanWrapper(clazz);

		// 构建where过滤条件
		StringBuilder whereSql = getFilterWhere(beanWrapper, filterCond);

		// 如果whereSql的字符串长度为0,表示删除动作因为没有过滤条件的限制,将导致整表删除,为了安全,拼装一个"1=2"的过滤条件;
		// 如果whereSql的字符串长度不为0,插入"1=1" 的过滤条件
		if (whereSql.length() == 0) {
			whereSql.append("1=2");
		} else {
			whereSql.insert(0, "1=1");
		}

		SqlBuilder.WHERE(whereSql.toString());

		return SqlBuilder.SQL();
	}

	/**
	 * Works like delete, but the table name is given directly and condition field names are
	 * converted by name through the model-less getFilterWhere.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public <MODEL extends BaseModel> String deleteByMap(Map<String, Object> para) {
		String tableName = (String) para.get("tableName");
		List<FilterCondition> filterCond = (List<FilterCondition>) para.get("filterCond");

		SqlBuilder.BEGIN();

		SqlBuilder.DELETE_FROM(tableName);

		// 构建where过滤条件
		StringBuilder whereSql = getFilterWhere(filterCond);

		// 如果whereSql的字符串长度为0,表示删除动作因为没有过滤条件的限制,将导致整表删除,为了安全,拼装一个"1=2"的过滤条件;
		// 如果whereSql的字符串长度不为0,插入"1=1" 的过滤条件
		if (whereSql.length() == 0) {
			whereSql.append("1=2");
		} else {
			whereSql.insert(0, "1=1");
		}

		SqlBuilder.WHERE(whereSql.toString());

		return SqlBuilder.SQL();
	}

	/**
	 * Every key of the "model" map becomes a SET column bound as #{model.key}, including keys
	 * whose value is null. The map must hold at least one key, because substring(1) relies on the
	 * leading comma.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public String updateByMap(Map<String, Object> para) {
		String tableName = (String) para.get("tableName");
		Map<String, Object> model = ((Map<String, Object>) para.get("model"));
		List<FilterCondition> filterCond = (List<FilterCondition>) para.get("filterCond");

		SqlBuilder.BEGIN();

		SqlBuilder.UPDATE(tableName);

		// ---------- SET 段
		StringBuilder setSql = new StringBuilder();

		for (String key : model.keySet()) {
			String dbName = SqlUtils.javaNameToDbName(key);
			setSql.append("," + dbName + "=");
			setSql.append("#{model.");
			setSql.append(key);
			setSql.append("}");
		}

		SqlBuilder.SET(setSql.substring(1));

		// ---------- 构建where过滤条件
		StringBuilder whereSql = new StringBuilder();

		whereSql.append(getFilterWhere(filterCond));

		// 如果whereSql的字符串长度为0,表示更新动作因为没有过滤条件的限制,将导致整表更新,为了安全,拼装一个"1=2"的过滤条件;
		// 如果whereSql的字符串长度不为0,插入"1=1" 的过滤条件
		if (whereSql.length() == 0) {
			whereSql.append("1=2");
		} else {
			whereSql.insert(0, "1=1");
		}

		SqlBuilder.WHERE(whereSql.toString());

		return SqlBuilder.SQL();
	}

	@Override
	@SuppressWarnings("unchecked")
	public <MODEL extends BaseModel> String update(Map<String, Object> para) {
		MODEL baseModel = (MODEL) para.get("model");
		List<FilterCondition> filterCond = (List<FilterCondition>) para.get("filterCond");

		SqlBuilder.BEGIN();

		SqlBuilder.UPDATE(EntityUtils.getTableName(baseModel.getClass()));

		// ---------- SET 段
		StringBuilder setSql = new StringBuilder();

		CustomBeanWrapper beanWrapper = new CustomBeanWrapper(baseModel.getClass());
		for (String fieldName : baseModel.validFields()) {
			// Each field named by validFields() needs a readable property whose getter carries
			// @Column; the descriptor is looked up again on the next line to read the column name.
			if (beanWrapper.getPropertyDescriptor(fieldName).getReadMethod().getAnnotation(Column.class).updatable()) {
				setSql.append(',');
				setSql.append(beanWrapper.getPropertyDescriptor(fieldName).getReadMethod().getAnnotation(Column.class).name() + "=#{model.");
				setSql.append(fieldName);
				setSql.append('}');

				// For recVer the SET entry becomes "rec_ver=#{model.recVer}+1", so the stored
				// version is the version the caller read, plus one.
				if ("recVer".equals(fieldName)) {
					// 每次更新对版本号进行累加
					setSql.append("+1");
				}
			}
		}

		SqlBuilder.SET(setSql.substring(1));

		// ---------- 构建主键的过滤条件
		StringBuilder whereSql = new StringBuilder();
		// Example: with id column "id" and id field "id" this yields "id=#{model.id}", bound from
		// the model in the parameter map.
		whereSql.append(EntityUtils.getIdColumnName(baseModel.getClass()));
		whereSql.append("=#{model.");
		whereSql.append(EntityUtils.getIdFieldName(baseModel.getClass()));
		whereSql.append("}");

		// ---------- 构建rec_ver的过滤条件
		if (beanWrapper.isWritableProperty("recVer")) {
			whereSql.append(" and rec_ver=#{model.recVer}");
		}

		// 拼装filterCond的过滤条件
		whereSql.append(getFilterWhere(beanWrapper, filterCond));

		SqlBuilder.WHERE(whereSql.toString());

		return SqlBuilder.SQL();
	}

	/**
	 * The WHERE starts from " 1=1 " so that filter fragments and extraSql can each be appended
	 * with a leading "and".
	 */
	@Override
	@SuppressWarnings("unchecked")
	public String findByMap(Map<String, Object> para) {

		String tableName = (String) para.get("tableName");
		String orderBy = (String) para.get("orderBy");
		PageInfo pageInfo = (PageInfo) para.get("pageInfo");
		List<FilterCondition> filterCond = (List<FilterCondition>) para.get("filterCond");
		String extraSql = (String) para.get("extraSql");
		Object[] parameterValues = (Object[]) para.get("parameterValues");

		StringBuilder whereSql = new StringBuilder(" 1=1 ");

		// 拼装filterCond对loc或表的过滤条件
		whereSql.append(this.getFilterWhere(filterCond));

		// 拼装extraSql
		if (extraSql != null && !"".equals(extraSql)) {
			// Each "?" is replaced left to right by the next index. Example: "a=? or b=?" with two
			// values becomes "a=#{parameterValues[0]} or b=#{parameterValues[1]}". extraSql must
			// hold at least as many "?" as parameterValues has entries.
			StringBuilder sb = new StringBuilder(extraSql);
			for (int i = 0; i < parameterValues.length; i++) {
				int start = sb.indexOf("?");
				sb.delete(start, start + 1);
				sb.insert(start, "#{parameterValues[" + i + "]}");
			}
			whereSql.append(" and (").append(sb.toString()).append(")");
		}
		SqlBuilder.BEGIN();
		SqlBuilder.SELECT("*");
		SqlBuilder.FROM(tableName);
		SqlBuilder.WHERE(whereSql.toString());

		if (orderBy != null) {
			SqlBuilder.ORDER_BY(SqlUtils.parseOrderByToSqlStyle(orderBy));
		}

		// With pageInfo present, the finished SQL is handed to the dialect's getLimitString with
		// the offset enabled. The paging placeholders refer to pageInfo in the same parameter map.
		if (pageInfo != null) {
			return this.getLimitString(SqlBuilder.SQL(), true);
		} else {
			return SqlBuilder.SQL();
		}
	}

	/**
	 * Same assembly as findByMap, except that the table and column names come from the model
	 * class.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public <MODEL extends BaseModel> String findByModel(Map<String, Object> para) {
		Class<MODEL> clazz = (Class<MODEL>) para.get("modelClass");
		String orderBy = (String) para.get("orderBy");
		PageInfo pageInfo = (PageInfo) para.get("pageInfo");
		List<FilterCondition> filterCond = (List<FilterCondition>) para.get("filterCond");
		String extraSql = (String) para.get("extraSql");
		Object[] parameterValues = (Object[]) para.get("parameterValues");

		CustomBeanWrapper beanWrapper = new CustomBeanWrapper(clazz);

		StringBuilder whereSql = new StringBuilder(" 1=1 ");

		// 拼装filterCond对loc或表的过滤条件
		whereSql.append(this.getFilterWhere(beanWrapper, filterCond));

		// 拼装extraSql
		if (extraSql != null && !"".equals(extraSql)) {
			StringBuilder sb = new StringBuilder(extraSql);
			for (int i = 0; i < parameterValues.length; i++) {
				int start = sb.indexOf("?");
				sb.delete(start, start + 1);
				sb.insert(start, "#{parameterValues[" + i + "]}");
			}
			whereSql.append(" and (").append(sb.toString()).append(")");
		}
		SqlBuilder.BEGIN();
		SqlBuilder.SELECT("*");
		SqlBuilder.FROM(EntityUtils.getTableName(clazz));
		SqlBuilder.WHERE(whereSql.toString());

		if (orderBy != null) {
			SqlBuilder.ORDER_BY(SqlUtils.parseOrderByToSqlStyle(orderBy));
		}

		if (pageInfo != null) {
			return this.getLimitString(SqlBuilder.SQL(), true);
		} else {
			return SqlBuilder.SQL();
		}
	}

	/**
	 * When sqlCond is non-empty, every ":name" is first rewritten to "#{sqlCond.name}". Next, the
	 * "##FILTERCOND##" marker is replaced by " 1=1 " plus the filter fragment. The result is
	 * wrapped as derived table t for counting. Example: "select * from u where ##FILTERCOND## and
	 * age > :age" becomes "select count(1) as count from (select * from u where  1=1  and age >
	 * #{sqlCond.age}) t" when there are no filters.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public String queryCountBySql(Map<String, Object> para) {
		List<FilterCondition> filterCond = (List<FilterCondition>) para.get("filterCond");

		String sql = (String) para.get("sql");
		Map<String, Object> sqlCond = null;
		if (para.get("sqlCond") != null) {
			sqlCond = (Map<String, Object>) para.get("sqlCond");
		}

		StringBuilder sb = new StringBuilder();

		// 将":name"形式的动态条件替换为"#{sqlCond.name}"，引号中的文字和"::"类型转换保持不变
		int i = 0;
		if (sqlCond != null && sqlCond.size() > 0) {
			Matcher dynamicConditionMatcher = DYNAMIC_CONDITION_PATTERN.matcher(sql);
			while (dynamicConditionMatcher.find()) {
				// i is not advanced for quoted or "::" matches, so their text is copied unchanged
				// along with the next segment.
				if (dynamicConditionMatcher.group(1) == null) {
					continue;
				}

				String dynamicCondition = dynamicConditionMatcher.group();

				int start = dynamicConditionMatcher.start();
				int end = dynamicConditionMatcher.end();

				sb.append(sql.substring(i, start));
				sb.append("#{sqlCond.");
				// substring(1) drops the leading colon, so ":age" becomes "age".
				sb.append(dynamicCondition.substring(1));
				sb.append("}");
				i = end;
			}

		}
		// Copies the text after the last replaced name, or the whole SQL when nothing was
		// replaced.
		sb.append(sql.substring(i));

		sql = sb.toString();

		// 拼装filterCond对loc或表的过滤条件
		StringBuilder extraWhere = getFilterWhere(filterCond);

		sql = sql.replace("##FILTERCOND##", " 1=1 " + extraWhere.toString());

		StringBuilder result = new StringBuilder();

		result.append("select count(1) as count from (");
		result.append(sql);
		result.append(") t");

		return result.toString();
	}
	
	@Override
	public abstract String queryBySql(Map<String, Object> para);

	/**
	 * Uses the same WHERE assembly as findByModel but selects count(*) and applies no ordering or
	 * paging.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public <MODEL extends BaseModel> String getRowCountByModel(Map<String, Object> para) {
		Class<MODEL> clazz = (Class<MODEL>) para.get("modelClass");
		List<FilterCondition> filterCond = (List<FilterCondition>) para.get("filterCond");
		String extraSql = (String) para.get("extraSql");
		Object[] parameterValues = (Object[]) para.get("parameterValues");

		CustomBeanWrapper beanWrapper = new CustomBeanWrapper(clazz);

		StringBuilder whereSql = new StringBuilder(" 1=1 ");

		// 拼装filterCond对loc或表的过滤条件
		whereSql.append(this.getFilterWhere(beanWrapper, filterCond));

		// 拼装extraSql
		if (extraSql != null && !"".equals(extraSql)) {
			StringBuilder sb = new StringBuilder(extraSql);
			for (int i = 0; i < parameterValues.length; i++) {
				int start = sb.indexOf("?");
				sb.delete(start, start + 1);
				sb.insert(start, "#{parameterValues[" + i + "]}");
			}
			whereSql.append(" and (").append(sb.toString()).append(")");
		}
		SqlBuilder.BEGIN();
		SqlBuilder.SELECT("count(*)");
		SqlBuilder.FROM(EntityUtils.getTableName(clazz));
		SqlBuilder.WHERE(whereSql.toString());

		return SqlBuilder.SQL();
	}

	@Override
	public <MODEL extends BaseModel> String add(MODEL model) {

		SqlBuilder.BEGIN();
		// insert 到哪个表
		SqlBuilder.INSERT_INTO(EntityUtils.getTableName(model.getClass()));

		StringBuilder columnNameStr = new StringBuilder();
		StringBuilder valueStr = new StringBuilder();

		CustomBeanWrapper bean = new CustomBeanWrapper(model);

		CustomBeanWrapper beanWrapper = new CustomBeanWrapper(model.getClass());
		for (PropertyDescriptor propertyDescriptor : beanWrapper.getPropertyDescriptorsInDeclaringOrder()) {
			if (beanWrapper.isReadableProperty(propertyDescriptor.getName()) && propertyDescriptor.getReadMethod().isAnnotationPresent(Column.class)
					&& bean.getPropertyValue(propertyDescriptor.getName()) != null) {
				Column column = propertyDescriptor.getReadMethod().getAnnotation(Column.class);
				if (!column.insertable()) {
					continue;
				}

				columnNameStr.append("," + column.name());
				valueStr.append(",#{");
				valueStr.append(propertyDescriptor.getName());
				valueStr.append("}");
			}
		}

		// At least one column must qualify, since substring(1) relies on the leading comma.
		SqlBuilder.VALUES(columnNameStr.substring(1), valueStr.substring(1));

		return SqlBuilder.SQL();
	}

	/**
	 * Unlike add, every key becomes a column whether or not its value is null.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public String addByMap(Map<String, Object> para) {
		String tableName = (String) para.get("tableName");
		Map<String, Object> model = (Map<String, Object>) para.get("model");

		SqlBuilder.BEGIN();
		// insert 到哪个表
		SqlBuilder.INSERT_INTO(tableName);

		StringBuilder columnNameStr = new StringBuilder();
		StringBuilder valueStr = new StringBuilder();

		for (String key : model.keySet()) {
			String dbName = SqlUtils.javaNameToDbName(key);

			columnNameStr.append("," + dbName);
			valueStr.append(",#{model.");
			valueStr.append(key);
			valueStr.append("}");
		}

		SqlBuilder.VALUES(columnNameStr.substring(1), valueStr.substring(1));

		return SqlBuilder.SQL();
	}

	@Override
	@SuppressWarnings("unchecked")
	public String batchUpdate(Map<String, Object> para) {
		Class<? extends BaseModel> clazz = (Class<? extends BaseModel>) para.get("modelClass");
		Map<String, Object> target = (Map<String, Object>) para.get("target");
		List<FilterCondition> filterCond = (List<FilterCondition>) para.get("filterCond");

		SqlBuilder.BEGIN();
		SqlBuilder.UPDATE(EntityUtils.getTableName(clazz));

		// ---------- SET 段
		StringBuilder setSql = new StringBuilder();

		CustomBeanWrapper beanWrapper = new CustomBeanWrapper(clazz);
		for (String fieldName : target.keySet()) {
			if (beanWrapper.getPropertyDescriptor(fieldName).getReadMethod().getAnnotation(Column.class).updatable()) {
				setSql.append(',');
				setSql.append(beanWrapper.getPropertyDescriptor(fieldName).getReadMethod().getAnnotation(Column.class).name() + "=#{");
				setSql.append("target." + fieldName);
				setSql.append('}');

			}
		}

		if (beanWrapper.isWritableProperty("recVer")) {
			// 每次更新对版本号进行累加
			setSql.append(",rec_ver = " + this.recVer());
		}

		SqlBuilder.SET(setSql.substring(1));

		// 去掉过滤条件开头的" and"
		SqlBuilder.WHERE(getFilterWhere(beanWrapper, filterCond).substring(4));

		return SqlBuilder.SQL();
	}
	
	/**
	 * 获取序列值
	 * @param seqName
	 * @return
	 */
	@Override
	public abstract String getSequenceValue(String seqName);

	/**
	 * 获取系统时间
	 * @return
	 */
	@Override
	public abstract String getSysDate();

	/**
	 * Works like add, but the model is read from the map under "model", so each placeholder
	 * carries the "model." prefix.
	 */
	@Override
	public <MODEL extends BaseModel> String addByMysqlSequence(Map<String, Object> para) {
		BaseModel baseModel = (BaseModel) para.get("model");
		SqlBuilder.BEGIN();
		// insert 到哪个表
		SqlBuilder.INSERT_INTO(EntityUtils.getTableName(baseModel.getClass()));

		StringBuilder columnNameStr = new StringBuilder();
		StringBuilder valueStr = new StringBuilder();

		CustomBeanWrapper bean = new CustomBeanWrapper(baseModel);

		CustomBeanWrapper beanWrapper = new CustomBeanWrapper(baseModel.getClass());
		for (PropertyDescriptor propertyDescriptor : beanWrapper.getPropertyDescriptorsInDeclaringOrder()) {
			if (beanWrapper.isReadableProperty(propertyDescriptor.getName()) && propertyDescriptor.getReadMethod().isAnnotationPresent(Column.class)
					&& bean.getPropertyValue(propertyDescriptor.getName()) != null) {
				Column column = propertyDescriptor.getReadMethod().getAnnotation(Column.class);
				if (!column.insertable()) {
					continue;
				}

				columnNameStr.append("," + column.name());
				valueStr.append(",#{");
				valueStr.append("model." + propertyDescriptor.getName());
				valueStr.append("}");
			}
		}

		SqlBuilder.VALUES(columnNameStr.substring(1), valueStr.substring(1));

		return SqlBuilder.SQL();
	}
	
	/**
	 * 各个数据库中rec_ver字段累加的写法
	 * 
	 * @return
	 */
	protected abstract String recVer();
	
	/**
	 * Callers append the result directly after "1=1" or after the id condition, so every condition
	 * in the returned fragment must begin with " and "; an empty builder means no conditions.
	 */
	protected abstract StringBuilder getFilterWhere(CustomBeanWrapper beanWrapper, List<FilterCondition> filterCond);

	/**
	 * Receives a fully built SELECT and returns it with paging added; placeholders in the result
	 * are bound from pageInfo in the caller's parameter map.
	 */
	protected abstract String getLimitString(String sql, boolean hasOffset);
	
	/**
	 * 当不知道model时,根据filterCond生成筛选条件
	 * @param filterCond
	 * @return
	 */
	protected abstract StringBuilder getFilterWhere(List<FilterCondition> filterCond);
	
	/**
	 * 处理通用字段
	 * 如：rec_ver生产具体whereSql
	 * @param whereSql
	 * @param fieldDbName
	 * @param operator 操作符
	 * @param i
	 */
	protected abstract void handleUniversalColumnWhereSql(StringBuilder whereSql, String fieldDbName, String operator, int i);
	
	/**
	 * 处理具体情况
	 * @param whereSql
	 * @param fieldDbName
	 * @param con
	 * @param i
	 */
	protected abstract void handleColumnWhereSql(StringBuilder whereSql, String fieldDbName, FilterCondition con, int i);
	
}

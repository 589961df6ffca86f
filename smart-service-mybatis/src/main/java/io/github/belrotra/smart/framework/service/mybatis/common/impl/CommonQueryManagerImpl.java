/*
 * Runs a generic query whose branch is chosen by the suffix of the query type. A name ending in
 * Model reads a model class found on the classpath at startup, one ending in Query runs a named
 * query, and one ending in Sql runs SQL text from an optional SqlProvider. init must run first,
 * because it fills the class map that the Model branch reads. Each branch splits the request
 * fields into named parameters and filter conditions, then fetches the rows and, when paging is
 * requested, a total count. The rows then go to SelectCodeManager for code labels, and everything
 * is returned in a QueryData with code 0.
 */
package io.github.belrotra.smart.framework.service.mybatis.common.impl;

import io.github.belrotra.smart.framework.mybatis.support.FilterCondition;
import io.github.belrotra.smart.framework.orm.model.BaseModel;
import io.github.belrotra.smart.framework.orm.support.PageInfo;
import io.github.belrotra.smart.framework.service.base.SqlProvider;
import io.github.belrotra.smart.framework.service.mybatis.base.impl.MybatisManagerImpl;
import io.github.belrotra.smart.framework.service.mybatis.common.CommonQueryManager;
import io.github.belrotra.smart.framework.service.mybatis.common.SelectCodeManager;
import io.github.belrotra.smart.framework.service.mybatis.support.ServiceMbConfig;
import io.github.belrotra.smart.framework.service.support.QueryData;
import io.github.belrotra.smart.framework.service.support.QueryField;
import io.github.belrotra.smart.framework.service.support.QueryInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.type.classreading.CachingMetadataReaderFactory;
import org.springframework.core.type.classreading.MetadataReader;
import org.springframework.stereotype.Service;
import org.springframework.util.ClassUtils;
import org.springframework.util.StringUtils;

/**
 * CommonQueryManager的实现类<br/>
 * 【功能说明】实现通用的查询功能。
 * 
 *
 */
@Service
public class CommonQueryManagerImpl extends MybatisManagerImpl implements CommonQueryManager {
	/**
	 * Keyed by simple class name, e.g. UserModel, so if two scanned model classes share a simple
	 * name, the one put last wins.
	 */
	private Map<String, Class<?>> modelClasses = new HashMap<String, Class<?>>();
	@Autowired
	private SelectCodeManager selectCodeManager;
	/**
	 * Optional, so a context with no SqlProvider still starts; Sql queries then get an error
	 * result with code -1.
	 */
	@Autowired(required = false)
	private SqlProvider sqlProvider;

	/**
	 * 初始化对象<br/>
	 * 
	 * @throws Exception
	 */
	@PostConstruct
	public void init() throws Exception {
		// May hold several comma-separated package names, which are split below.
		String root = ServiceMbConfig.MODEL_PACKAGE;

		PathMatchingResourcePatternResolver pathMatchingResourcePatternResolver = new PathMatchingResourcePatternResolver();

		// Reads the class name from the class file without loading it; Class.forName loads the
		// class afterwards.
		CachingMetadataReaderFactory cachingMetadataReaderFactory = new CachingMetadataReaderFactory(
				pathMatchingResourcePatternResolver);
		// scanning the basePackage and its subpackages
		String[] basePackages = StringUtils.commaDelimitedListToStringArray(root);
		for (String basePackage : basePackages) {
			String searchPath = "classpath*:" + ClassUtils.convertClassNameToResourcePath(basePackage)
					+ "/**/*Model.class";
			Resource[] resources = pathMatchingResourcePatternResolver.getResources(searchPath);
			for (Resource resource : resources) {

				MetadataReader metadataReader = cachingMetadataReaderFactory.getMetadataReader(resource);
				String className = metadataReader.getClassMetadata().getClassName();
				// A class that cannot be loaded throws out of init, and the exception ends
				// creation of this bean.
				Class<?> clazz = Class.forName(className);
				// Classes whose names end in Model but that do not extend BaseModel are skipped.
				if (BaseModel.class.isAssignableFrom(clazz)) {
					log.debug("Found model:" + clazz.getName());
					modelClasses.put(clazz.getSimpleName(), clazz);
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see io.github.belrotra.smart.framework.service.mybatis.common.CommonQueryManager#query(io.github.belrotra.smart.framework.service.support.QueryInfo)
	 */
	@Override
	public QueryData query(QueryInfo queryInfo) {
		String queryType = queryInfo.getQueryType();
		PageInfo pageInfo = queryInfo.getPageInfo();
		String orderBy = queryInfo.getOrderBy();
		List<QueryField> queryFields = queryInfo.getQueryFields();
		// A request with no fields is treated as an empty list, so the loops below need no null
		// checks.
		if (queryFields == null) {
			queryFields = new ArrayList<QueryField>();
		}

		List<?> dataList = null;
		QueryData result = new QueryData();
		List<FilterCondition> filterCond = new ArrayList<FilterCondition>();
		// The suffix check is case sensitive: listModel and listQuery take different branches,
		// while listmodel matches none and gets code -1.
		if (queryType.endsWith("Model")) {
			for (QueryField qf : queryFields) {
				FilterCondition filter = new FilterCondition(qf.getFieldName(), qf.getFieldValue(), qf.getOperator());
				filterCond.add(filter);
			}
			@SuppressWarnings("unchecked")
			Class<BaseModel> modelClass = (Class<BaseModel>) modelClasses.get(queryType);
			dataList = myBatisDao.findByCondition(modelClass, orderBy, pageInfo, filterCond);
			// Without paging info no count query runs, and the result carries a null PageInfo.
			if (pageInfo != null) {
				int count = myBatisDao.getRowCountByCondition(modelClass, filterCond);
				pageInfo.setTotalRows(count);
			}
		} else if (queryType.endsWith("Query")) {
			Map<String, Object> sqlCond = new HashMap<String, Object>();
			for (QueryField qf : queryFields) {
				// Fields prefixed CDT_ become parameters of the mapped query with the prefix
				// removed, e.g. CDT_status with value 1 gives parameter status=1. Every other
				// field becomes a filter condition.
				if (qf.getFieldName().startsWith("CDT_")) {
					sqlCond.put(qf.getFieldName().substring(4), qf.getFieldValue());
				} else {
					FilterCondition filter = new FilterCondition(qf.getFieldName(), qf.getFieldValue(),
							qf.getOperator());
					filterCond.add(filter);
				}
			}
			dataList = myBatisDao.queryByCondition(queryType, sqlCond, orderBy, pageInfo, filterCond);
			if (pageInfo != null) {
				int count = myBatisDao.getQueryCountByCondition(queryType, sqlCond, filterCond);
				pageInfo.setTotalRows(count);
			}
		} else if (queryType.endsWith("Sql")) {
			if (sqlProvider == null) {
				result.setCode(-1);
				result.setMessage("获取数据失败");
				result.setData(null);
				return result;
			}
			String sql = sqlProvider.fetchSql(queryType);
			log.debug("Fetched SQL:" + sql);
			Map<String, Object> sqlCond = new HashMap<String, Object>();
			for (QueryField qf : queryFields) {
				// 字段在SQL中以 :字段名 形式出现(其后不接字母、数字或下划线)且为等值条件时，作为SQL参数传入
				if (Pattern.compile(":" + Pattern.quote(qf.getFieldName()) + "(?!\\w)").matcher(sql).find()
						&& "=".equals(qf.getOperator())) {
					// E.g. for SQL containing where id = :id, field id with operator = binds as
					// parameter id. The same field with operator > becomes a filter condition, and
					// so does field id when the SQL contains only :idx.
					sqlCond.put(qf.getFieldName(), qf.getFieldValue());
				} else {
					FilterCondition filter = new FilterCondition(qf.getFieldName(), qf.getFieldValue(),
							qf.getOperator());
					filterCond.add(filter);
				}
			}
			// The count below uses the same parameters and filters as this query, so the total
			// matches the rows that can be paged through.
			dataList = myBatisDao.queryBySql(sql, sqlCond, orderBy, pageInfo, filterCond);
			if (pageInfo != null) {
				int count = myBatisDao.queryCountBySql(sql, sqlCond, filterCond);
				pageInfo.setTotalRows(count);
			}
		} else {
			// 返回异常
			result.setCode(-1);
			result.setMessage("查询类型有误");
			result.setData(null);
			return result;
		}

		// 循环取数据
		result.setSelectCodeValues(selectCodeManager.getSelectCodeValues(dataList, queryInfo.getFieldCodeTypes()));
		result.setCode(0);
		result.setData(dataList);
		result.setMessage("");
		// Returns the same PageInfo that was passed in, now holding the total row count.
		result.setPageInfo(pageInfo);

		return result;
	}
}

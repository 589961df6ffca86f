/*
 * Implements generic create, read, update and delete access over MyBatis, both for BaseModel
 * entity classes and for raw tables addressed by name with column maps. Entity reads go through
 * findByCondition, which builds a data-authorization clause, asks the shared BaseMapper for a row
 * count and a row page, fills the caller's PageInfo and converts each row map into a model
 * instance. Writes stamp the recVer field and the audit fields of OperationLog models. Inserts
 * then pick an id from the class's GeneratedValue and SequenceGenerator annotations and the
 * database id reported by the Spring-registered DatabaseIdProvider, and hand the model to the
 * mapper. Named queries run through the inherited SqlSession with a parameter map assembled by
 * prepareQueryParams.
 */
package io.github.belrotra.smart.framework.mybatis.dao.impl;

import io.github.belrotra.smart.framework.core.exception.ApplicationException;
import io.github.belrotra.smart.framework.core.support.CustomBeanWrapper;
import io.github.belrotra.smart.framework.core.support.OperatorService;
import io.github.belrotra.smart.framework.core.support.SnowflakeId;
import io.github.belrotra.smart.framework.core.util.ContextUtils;
import io.github.belrotra.smart.framework.mybatis.dao.MyBatisDao;
import io.github.belrotra.smart.framework.mybatis.dao.mapper.BaseMapper;
import io.github.belrotra.smart.framework.mybatis.support.DataAuthorization;
import io.github.belrotra.smart.framework.mybatis.support.DataAuthorizationFilter;
import io.github.belrotra.smart.framework.mybatis.support.FilterCondition;
import io.github.belrotra.smart.framework.mybatis.util.EntityUtils;
import io.github.belrotra.smart.framework.mybatis.util.SqlUtils;
import io.github.belrotra.smart.framework.orm.model.BaseModel;
import io.github.belrotra.smart.framework.orm.model.OperationLog;
import io.github.belrotra.smart.framework.orm.support.PageInfo;

import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.OptimisticLockException;
import javax.persistence.SequenceGenerator;
import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.ibatis.mapping.DatabaseIdProvider;
import org.mybatis.spring.SqlSessionTemplate;
import org.mybatis.spring.support.SqlSessionDaoSupport;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.object.StoredProcedure;
import org.springframework.stereotype.Repository;

/**
 * 基本数据库操作（增删改查）方法的实现。
 */
@Repository
public class MyBatisDaoImpl extends SqlSessionDaoSupport implements MyBatisDao {

	/**
	 * Mapper that every entity and table operation in this class delegates to; unlike the optional
	 * collaborators below, it must be present.
	 */
	@Autowired
	private BaseMapper baseMapper;

	/**
	 * 操作人服务，用来获取当前操作人编码
	 */
	@Autowired(required=false)
	private OperatorService operatorService;
	
	/**
	 * Optional id source, used only when an id's GeneratedValue generator is "snowflakeId";
	 * addAndReturnId calls it directly, so entities using that generator require a SnowflakeId
	 * bean.
	 */
	@Autowired(required=false)
	private SnowflakeId snowflake;
	
	/**
	 * 数据权限过滤器
	 */
	@Autowired(required=false)
	private DataAuthorizationFilter dataAuthorizationFilter;

	/**
	 * Overridden to inject the bean named sqlSessionTemplate; getSqlSession(), used by the
	 * named-query methods and storedProcedure, depends on this having been set.
	 */
	@Override
	@Autowired
	@Qualifier("sqlSessionTemplate")
	public void setSqlSessionTemplate(SqlSessionTemplate sqlSessionTemplate) {
		super.setSqlSessionTemplate(sqlSessionTemplate);
	}
	
    /**
     * 该框架使用的日志记录工具，默认使用apache commons logging。
     */
    protected final Log log = LogFactory.getLog(getClass());

	/**
	 * Builds one equality condition on the entity's id field and returns the first row of an
	 * unordered, unpaged search, or null. The authorization clause added by findByCondition still
	 * applies, so a row hidden by it reads as absent.
	 */
	@Override
	public <MODEL extends BaseModel> MODEL get(Class<MODEL> modelClass, Serializable id) {
		String idField = EntityUtils.getIdFieldName(modelClass);
		List<FilterCondition> filterCond = new ArrayList<FilterCondition>();
		filterCond.add(new FilterCondition(idField, id, "="));
		List<MODEL> result = findByCondition(modelClass, null, null, filterCond);
		if (result.size() > 0) {
			return result.get(0);
		} else {
			return null;
		}
	}
	
	/**
	 * When several rows match the caller's conditions, the first in database order is returned and
	 * the rest are discarded.
	 */
	@Override
	public <MODEL extends BaseModel> MODEL get(Class<MODEL> modelClass, List<FilterCondition> filterCond) {
		List<MODEL> result = findByCondition(modelClass, null, null, filterCond);
		if (result.size() > 0) {
			return result.get(0);
		} else {
			return null;
		}
	}
	
	/**
	 * Runs two mapper calls with the same conditions and authorization clause: a count of all
	 * matches and the possibly paged row fetch. The count feeds resetPageInfo, e.g. 23 matches
	 * with page size 10 give totalRows 23 and totalPages 3; the count query runs even when
	 * pageInfo is null.
	 */
	@Override
	public <MODEL extends BaseModel> List<MODEL> findByCondition(Class<MODEL> modelClass, String orderBy, PageInfo pageInfo,
			List<FilterCondition> filterCond) {
		// The authorization lookup is keyed by the entity's simple class name, not by its table
		// name.
		DataAuthorization da = handleDataAuthorization(modelClass.getSimpleName());
		int totalSize = baseMapper.getRowCountByModel(modelClass, filterCond, da.getSql(), da.getParameterValues());
		List<Map<String, Object>> result = baseMapper.findByModel(modelClass, orderBy, pageInfo, filterCond, da.getSql(),
				da.getParameterValues());
		resetPageInfo(totalSize, result, pageInfo);
		return convertList(modelClass, result);
	}
	
	/**
	 * Creates a new instance of the model's runtime class and copies each readable property. It
	 * then clears the id, recVer and audit fields and marks the copy "Added", so saving it inserts
	 * a new row. Any reflection failure is logged and yields null rather than an exception.
	 */
	@Override
	public <MODEL extends BaseModel> MODEL copy(MODEL model) {
		if (model == null) {
			return null;
		} else {
			try {
				// Requires an accessible no-argument constructor on the model's runtime class.
				BaseModel baseModel = model.getClass().newInstance();
				CustomBeanWrapper beanWrapper = new CustomBeanWrapper(model);
				CustomBeanWrapper copyWrapper = new CustomBeanWrapper(baseModel);
				for (PropertyDescriptor pd : beanWrapper.getPropertyDescriptorsInDeclaringOrder()) {
					if (beanWrapper.isReadableProperty(pd.getName())) {
						copyWrapper.setPropertyValue(pd.getName(), beanWrapper.getPropertyValue(pd.getName()));
					}
				}

				// Clearing the id lets addAndReturnId generate a fresh key when the copy is
				// inserted instead of reusing the source row's key.
				String idField = EntityUtils.getIdFieldName(model.getClass());
				copyWrapper.setPropertyValue(idField, null);
				if (copyWrapper.isWritableProperty("recVer")) {
					copyWrapper.setPropertyValue("recVer", null);
				}
				if (model instanceof OperationLog) {
					OperationLog ol = (OperationLog) baseModel;
					ol.setCreateTime(null);
					ol.setCreator(null);
					ol.setModifier(null);
					ol.setModifyTime(null);
				}
				baseModel.setRowState("Added");
				baseModel.clearValidFields();
				return (MODEL) baseModel;
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				return null;
			}
		}
	}
	
	/**
	 * Counts under the same authorization clause as findByCondition, so the figure matches what a
	 * find over these conditions returns.
	 */
	@Override
    public <MODEL extends BaseModel> int getRowCountByCondition(Class<MODEL> modelClass, List<FilterCondition> filterCond) {
        DataAuthorization da = handleDataAuthorization(modelClass.getSimpleName());
        return baseMapper.getRowCountByModel(modelClass, filterCond, da.getSql(), da.getParameterValues());
    }

    /**
     * Uses a full count rather than a limited query; any positive count means true.
     */
    @Override
    public <MODEL extends BaseModel> boolean existsByCondition(Class<MODEL> modelClass, List<FilterCondition> filterCond) {
        DataAuthorization da = handleDataAuthorization(modelClass.getSimpleName());
        int count = baseMapper.getRowCountByModel(modelClass, filterCond, da.getSql(), da.getParameterValues());
        if (count > 0) {
            return true;
        } else {
            return false;
        }
    }
	
	/**
	 * Inserts through addAndReturnId, then re-reads the row by the returned id. For String id
	 * fields the id is converted by concatenation, so a generated 42 is looked up as "42". Returns
	 * null when no id came back, which covers failed inserts and classes with neither a generator
	 * nor a preset id.
	 */
	@Override
	public <MODEL extends BaseModel> MODEL add(MODEL model) {
		Object id = addAndReturnId(model);
		if (id != null) {
			Class<?> type = EntityUtils.getIdFieldType(model.getClass());
			if("java.lang.String".equals(type.getName())){
				return (MODEL) get(model.getClass(), id + "");
			} else {
				return (MODEL) get(model.getClass(), (Serializable) id);
			}
		} else {
			return null;
		}
	}

	/**
	 * Reports 1 when addAndReturnId produced an id and 0 otherwise; the row is not re-read.
	 */
	@Override
	public <MODEL extends BaseModel> int doAdd(MODEL model) {
		Object id = addAndReturnId(model);
		if (id == null) {
			return 0;
		} else {
			return 1;
		}
	}
	
	/**
	 * Turns a zero update count into an OptimisticLockException when the class has a writable
	 * recVer property, since for such classes a miss is treated as a concurrent change; classes
	 * without recVer just return 0.
	 */
	@Override
	public <MODEL extends BaseModel> int doUpdate(MODEL model) {
		int i = doUpdate(model,null);
		// The wrapper is built from the class only to check whether recVer exists.
		CustomBeanWrapper beanWrapper = new CustomBeanWrapper(model.getClass());
		if (beanWrapper.isWritableProperty("recVer") && i == 0) {
			throw new OptimisticLockException("Row was updated or deleted by another "
				    + "transaction (or unsaved-value mapping was incorrect)");
		}
		return i;
	}
	
	/**
	 * A null model yields 0 and a model without id is rejected with ApplicationException;
	 * otherwise updateDB stamps audit fields and passes the optional extra conditions to the
	 * mapper with the model.
	 */
	@Override
	public <MODEL extends BaseModel> int doUpdate(MODEL model, List<FilterCondition> filterCond) {
		if (model == null) {
			return 0;
		}
		if (EntityUtils.getId(model) == null) {
			throw new ApplicationException("Can not update model with null id");
		}
		return updateDB(model, filterCond);
	}
	
	@Override
	public <MODEL extends BaseModel> MODEL update(MODEL model) {
		return update(model, null);
	}

	/**
	 * Returns the row re-read by id after a successful update, or null when nothing changed;
	 * unlike the one-argument doUpdate, this path raises no OptimisticLockException.
	 */
	@Override
	public <MODEL extends BaseModel> MODEL update(MODEL model, List<FilterCondition> filterCond) {
		int i = doUpdate(model, filterCond);
		if (i > 0) {
			return (MODEL) get(model.getClass(), EntityUtils.getId(model));
		} else {
			return null;
		}
	}

	/**
	 * Applies a map of property values to every row matching the conditions. The caller's map is
	 * edited in place: recVer, the id, and for OperationLog classes creator and createTime are
	 * removed, so a bulk change cannot overwrite them. modifier and modifyTime are put in, and the
	 * caller sees all these changes afterwards.
	 */
	@Override
	public <MODEL extends BaseModel> int batchUpdate(Class<MODEL> modelClass, Map<String, Object> target, List<FilterCondition> filterCond) {
		CustomBeanWrapper beanWrapper = new CustomBeanWrapper(modelClass);
		if (target.containsKey("recVer") && beanWrapper.isWritableProperty("recVer")) {
			target.remove("recVer");
		}
		if(OperationLog.class.isAssignableFrom(modelClass)){
			if (target.containsKey("creator")) {
				target.remove("creator");
			}
			if (target.containsKey("createTime")) {
				target.remove("createTime");
			}
		}
		String idField = EntityUtils.getIdFieldName(modelClass);
		if (target.containsKey(idField) && beanWrapper.isWritableProperty(idField)) {
			target.remove(idField);
		}
		if (OperationLog.class.isAssignableFrom(modelClass)) {
			// modifier is written even without an operator service, in which case it is set to
			// null.
			String userID = operatorService == null ? null : operatorService.getOperatorCode();
			target.put("modifier", userID);
			// Same timestamp source as inserts and single-row updates.
			Date sysdate = getSysDate();
			target.put("modifyTime", sysdate);
		}
		return baseMapper.batchUpdate(modelClass, target, filterCond);
	}

	/**
	 * Reads the id through the bean wrapper and deletes by it; unlike deleteByPk, a null id is not
	 * short-circuited but passed to the mapper as the condition value.
	 */
	@Override
	public <MODEL extends BaseModel> int delete(MODEL model) {
		if (model == null) {
			return 0;
		}
		String idField = EntityUtils.getIdFieldName(model.getClass());
		CustomBeanWrapper beanWrapper = new CustomBeanWrapper(model);
		List<FilterCondition> filterCond = new ArrayList<FilterCondition>();
		filterCond.add(new FilterCondition(idField, beanWrapper.getPropertyValue(idField), "="));
		return batchDelete(model.getClass(), filterCond);
	}

	/**
	 * A null id returns 0 without touching the database.
	 */
	@Override
	public <MODEL extends BaseModel> int deleteByPk(Class<MODEL> modelClass, Serializable id) {
		if (id == null) {
			return 0;
		}
		String idField = EntityUtils.getIdFieldName(modelClass);
		List<FilterCondition> filterCond = new ArrayList<FilterCondition>();
		filterCond.add(new FilterCondition(idField, id, "="));
		return batchDelete(modelClass, filterCond);
	}
	
	/**
	 * Deletes every row matching the conditions; no data-authorization clause is added to deletes.
	 */
	@Override
	public <MODEL extends BaseModel> int batchDelete(Class<MODEL> modelClass, List<FilterCondition> filterCond) {
		return baseMapper.delete(modelClass, filterCond);
	}

	@Override
	public <MODEL extends BaseModel> int deleteByPks(Class<MODEL> modelClass, Collection<? extends Serializable> ids) {
		// Only a null collection is short-circuited here. An empty one is passed through as an
		// "in" list that matches no row.
		if (ids == null) {
			return 0;
		}
		String idField = EntityUtils.getIdFieldName(modelClass);
		List<FilterCondition> filterCond = new ArrayList<FilterCondition>();
		// All ids go into one condition whose value is an array under the "in" operator, e.g. ids
		// {3, 7} become a single condition with value [3, 7].
		filterCond.add(new FilterCondition(idField, ids.toArray(), "in"));
		return batchDelete(modelClass, filterCond);
	}

	/**
	 * Dispatches on rowState and the id. A "Deleted" model is deleted and null is returned.
	 * Otherwise the model is inserted when lookup by its id finds no row or the id is blank, and
	 * updated when the row exists.
	 */
	@Override
	public <MODEL extends BaseModel> MODEL save(MODEL model) {
		if (model == null) {
			return null;
		}
		if ("Deleted".equals(model.getRowState())) {
			delete(model);
			return null;
		} else if (get(model.getClass(), EntityUtils.getId(model)) == null || "".equals(EntityUtils.getId(model).toString().trim())) {
			return add(model);
		} else {
			// Reached only after the earlier lookup found a row, so the repeated get normally
			// finds it again and the model is updated. The insert applies only if the row
			// disappeared in between and the class has no GeneratedValue.
			if(EntityUtils.getIdGenerator(model.getClass()) == null && get(model.getClass(), EntityUtils.getId(model)) == null){
				return add(model);
			} else {
				return update(model);
			}
		}
	}
	
	/**
	 * Saves each model in list order and keeps only non-null results, so deleted rows and failed
	 * inserts are dropped and the result can be shorter than the input.
	 */
	@Override
	public <MODEL extends BaseModel> List<MODEL> saveAll(List<MODEL> models) {
		List<MODEL> result = new ArrayList<MODEL>();
		for (BaseModel baseModel : models) {
			@SuppressWarnings("unchecked")
			MODEL row = (MODEL) save(baseModel);
			if (row != null) {
				result.add(row);
			}
		}
		return result;
	}

	/**
	 * Supplies the timestamp for every audit field written in this class.
	 */
	@Override
	public Date getSysDate() {
		return baseMapper.getSysDate();
	}
	
	/**
	 * Runs the named statement with rowCount set to "yes" in its parameters, so the statement can
	 * return a count row instead of data. The count column is read as "count" on PostgreSQL and
	 * "COUNT" elsewhere, because the label's case differs by database. An empty first row map
	 * yields 0.
	 */
	@Override
    public int getQueryCountByCondition(String queryName, Map<String, Object> sqlCond, List<FilterCondition> filterCond) {
	    Map<String, Object> parameter = new HashMap<String, Object>();
	    prepareQueryParams(parameter, queryName, sqlCond, filterCond);
        parameter.put("rowCount", "yes");
        List<Map<String, Object>> result = getSqlSession().selectList(queryName, parameter);
        if (result != null) {
            Map<String, Object> resultMap = result.get(0);
            if (resultMap != null && resultMap.size() > 0) {
            	 if ("postgresql".equalsIgnoreCase(getDatabaseId())) {
                     return Integer.parseInt(resultMap.get("count").toString());
                 } else {
                     return Integer.parseInt(resultMap.get("COUNT").toString());
                 }
            } else {
                return 0;
            }
        } else {
            return 0;
        }
	}
	
	/**
	 * Executes the named statement with conditions, page info and an order-by converted to SQL
	 * column style; rows keep their database column keys.
	 */
	@Override
	public List<Map<String, Object>> queryDbByCondition(String queryName, Map<String, Object> sqlCond, String orderBy,
	        PageInfo pageInfo, List<FilterCondition> filterCond) {
	    Map<String, Object> parameter = new HashMap<String, Object>();
	    prepareQueryParams(parameter, queryName, sqlCond, filterCond);
	    parameter.put("pageInfo", pageInfo);
	    parameter.put("orderBy", SqlUtils.parseOrderByToSqlStyle(orderBy));
		return getSqlSession().selectList(queryName, parameter);
	}

	/**
	 * Same rows as queryDbByCondition, but each row is copied into a new HashMap whose keys are
	 * converted by dbNameToJavaName, so the source maps' key order is not kept.
	 */
	@Override
	public List<Map<String, Object>> queryByCondition(String queryName, Map<String, Object> sqlCond, String orderBy,
	        PageInfo pageInfo, List<FilterCondition> filterCond) {
	    List<Map<String, Object>> dbRows = queryDbByCondition(queryName, sqlCond, orderBy, pageInfo, filterCond);
		List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> row : dbRows) {
			Map<String, Object> bean = new HashMap<String, Object>();
			for (String key : row.keySet()) {
				String javaKey = SqlUtils.dbNameToJavaName(key, false);
				bean.put(javaKey, row.get(key));
			}
			results.add(bean);
		}
		return results;
	}

    /**
     * Runs caller-supplied SQL through the mapper and renames keys the same way as
     * queryByCondition; no data-authorization clause is added for raw SQL.
     */
    @Override
    public List<Map<String, Object>> queryBySql(String sql, Map<String, Object> sqlCond, String orderBy, PageInfo pageInfo,
            List<FilterCondition> filterCond) {
        List<Map<String, Object>> dbRows = baseMapper.queryBySql(sql, orderBy, pageInfo, sqlCond, filterCond);
        List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> row : dbRows) {
            Map<String, Object> bean = new HashMap<String, Object>();
            for (String key : row.keySet()) {
                String javaKey = SqlUtils.dbNameToJavaName(key, false);
                bean.put(javaKey, row.get(key));
            }
            results.add(bean);
        }
        return results;
    }

    /**
     * Counts through the mapper with the same SQL conditions and filters that queryBySql accepts.
     */
    @Override
    public int queryCountBySql(String sql, Map<String, Object> sqlCond, List<FilterCondition> filterCond) {
        return baseMapper.queryCountBySql(sql, sqlCond, filterCond);
    }
	
    /**
     * Table-name variant: authorization is keyed by the table name. The total comes from fetching
     * every matching row without paging and taking the list size, not from a count query, so its
     * cost grows with the full result.
     */
    @Override
	public List<Map<String, Object>> findByCondition(String tableName, String orderBy, PageInfo pageInfo, 
	        List<FilterCondition> filterCond) {
	    DataAuthorization da = handleDataAuthorization(tableName);
	    List<Map<String, Object>> result = baseMapper.findByMap(tableName, orderBy, pageInfo, filterCond, da.getSql(),
                da.getParameterValues());
	    // The order-by is passed to the unpaged fetch as well, though only the size of that result
	    // is used.
	    List<Map<String, Object>> totalResult = baseMapper.findByMap(tableName, orderBy, null, filterCond, da.getSql(),
                da.getParameterValues());
	    resetPageInfo(totalResult == null ? 0 : totalResult.size(), result, pageInfo);
	    return convertList(result);
	}

    /**
     * Looks up by a numeric key column and returns the first matching row with Java-style keys, or
     * null.
     */
    @Override
    public Map<String, Object> get(String tableName, String pkFieldName, Long id) {
        List<FilterCondition> filterCond = new ArrayList<FilterCondition>();
        filterCond.add(new FilterCondition(pkFieldName, id, "="));
        List<Map<String, Object>> result = findByCondition(tableName, null, null, filterCond);
        if (result.size() > 0) {
            return result.get(0);
        } else {
            return null;
        }
    }

    @Override
    public int doAdd(String tableName, String pkFieldName, Map<String, Object> model) {
        return doAdd(tableName, pkFieldName, null, model);
    }

    /**
     * On Oracle and PostgreSQL the key comes from the named sequence, or from SEQ_ plus the table
     * name when none is given (table ORDERS uses SEQ_ORDERS). That value overwrites any key
     * already in the caller's map. Other databases insert the map as given.
     */
    @Override
    public int doAdd(String tableName, String pkFieldName, String sequenceName, Map<String, Object> model) {
        if (model == null) {
            return 0;
        }
        // getDatabaseId resolves its beans afresh on each call, here up to twice.
        if ("oracle".equalsIgnoreCase(getDatabaseId()) || "postgresql".equalsIgnoreCase(getDatabaseId())) {
            Long idValue = getSequenceValue(StringUtils.isNotBlank(sequenceName) ? sequenceName : "SEQ_" + tableName);
            model.put(pkFieldName, idValue);
        }
        return baseMapper.addByMap(tableName, model);
    }

    /**
     * Builds an equality condition from the map's own key value; a missing or empty-string key
     * returns 0 without a query, and the key stays in the map handed to the mapper.
     */
    @Override
    public int doUpdate(String tableName, String pkFieldName, Map<String, Object> model) {
        if (model == null) {
            return 0;
        }
        Object key = model.get(pkFieldName);
        if (key == null || "".equals(key)) {
            return 0;
        }
        List<FilterCondition> filterCond = new ArrayList<FilterCondition>();
        filterCond.add(new FilterCondition(pkFieldName, key, "="));
        return doUpdate(tableName, model, filterCond);
    }

    /**
     * Refuses to run without at least one condition, so this method never updates a whole table.
     */
    @Override
    public int doUpdate(String tableName, Map<String, Object> model, List<FilterCondition> filterCond) {
        if (model == null || filterCond == null || filterCond.size() == 0) {
            return 0;
        }
        return baseMapper.updateByMap(tableName, model, filterCond);
    }

    /**
     * Unlike doUpdate, a null or empty condition list is passed straight to the mapper.
     */
    @Override
    public int batchDelete(String tableName, List<FilterCondition> filterCond) {
        return baseMapper.deleteByMap(tableName, filterCond);
    }

    /**
     * A null id returns 0 without a query.
     */
    @Override
    public int deleteByPk(String tableName, String pkFieldName, Serializable id) {
        if (id == null) {
            return 0;
        }
        List<FilterCondition> filterCond = new ArrayList<FilterCondition>();
        filterCond.add(new FilterCondition(pkFieldName, id, "="));
        return batchDelete(tableName, filterCond);
    }

	/**
	 * Wraps the data source of the current MyBatis configuration in the framework's
	 * StoredProcedure subclass for the given procedure name.
	 */
	@Override
	public StoredProcedure storedProcedure(String name) {
		return new io.github.belrotra.smart.framework.orm.support.StoredProcedure(getSqlSession().getConfiguration().getEnvironment().getDataSource(),name);
	}
	
	/**
	 * Expands array parameters of the filter's clause into one placeholder per element, rewriting
	 * the returned DataAuthorization through its setters. For each parameter in order it finds the
	 * next ? after the previous one. An array keeps its first element at that ?, and ",?" is
	 * inserted after it for each further element. Example: "a in (?) and b = ?" with [[1,2,3], 5]
	 * becomes "a in (?,?,?) and b = ?" with [1,2,3,5]. With no filter or no clause, an empty
	 * DataAuthorization is returned.
	 */
	private DataAuthorization handleDataAuthorization(String sourceName) {
	    if (dataAuthorizationFilter != null) {
	        DataAuthorization da = dataAuthorizationFilter.getDataAuthorization(sourceName);
	        if (da != null) {
	            StringBuilder sb = new StringBuilder(da.getSql());
	            int searchFrom = 0;
	            List<Object> finalParams = new ArrayList<Object>();
	            Object[] originalParam = da.getParameterValues();
	            for (int i = 0; i < originalParam.length; i++) {
	                int start = sb.indexOf("?", searchFrom);
	                searchFrom = start + 1;
	                // Each array parameter needs at least one element, since its first element is
	                // read unconditionally.
	                if (originalParam[i] instanceof Object[]) {
	                    finalParams.add(((Object[]) originalParam[i])[0]);
	                    for (int j = 1; j < ((Object[]) originalParam[i]).length; j++) {
	                        sb.insert(start + 1, ",?");
	                        // Each insertion adds two characters, so the search start moves by two
	                        // and stays past the placeholders just inserted.
	                        searchFrom += 2;
	                        finalParams.add(((Object[]) originalParam[i])[j]);
	                    }
	                } else {
	                    finalParams.add(originalParam[i]);
	                }
	            }
	            da.setSql(sb.toString());
	            da.setParameterValues(finalParams.toArray());
	            return da;
	        }
	    }
	    // Returning an object rather than null lets callers read getSql and getParameterValues
	    // directly; prepareQueryParams adds a clause only when getSql is non-null.
	    return new DataAuthorization();
	}
	
	/**
	 * Totals are set only when rows came back and a PageInfo was given, so an empty page, e.g.
	 * page 4 of a 23-row result with size 10, leaves the PageInfo's previous totals untouched.
	 */
	private void resetPageInfo(int totalSize, List<Map<String, Object>> result, PageInfo pageInfo) {
	    if (result != null && result.size() > 0 && pageInfo != null) {
            pageInfo.setTotalRows(totalSize);
            pageInfo.setTotalPages((int) Math.ceil(totalSize * 1.0 / pageInfo.getPageSize()));
        }
	}
	
	/**
	 * Column names are mapped to Java property names, and columns with no writable property are
	 * skipped. A row that cannot be converted fails the whole call with an ApplicationException.
	 */
	private <MODEL extends BaseModel> List<MODEL> convertList(Class<MODEL> modelClass, List<Map<String, Object>> list) {
	    List<MODEL> result = new ArrayList<MODEL>();
	    try {
	        for (Map<String, Object> map : list) {
	            // Each row gets a fresh instance through the class's no-argument constructor.
	            BaseModel baseModel = modelClass.newInstance();
	            String javaName = "";
	            CustomBeanWrapper wrapper = new CustomBeanWrapper(baseModel);
	            for (Entry<String, Object> entry : map.entrySet()) {
	                javaName = SqlUtils.dbNameToJavaName(entry.getKey(), false);
                    if (wrapper.isWritableProperty(javaName)) {
                        wrapper.setPropertyValue(javaName, entry.getValue());
                    }
                }
	            baseModel.clearValidFields();
	            result.add((MODEL) baseModel);
	        }
	    } catch (Exception e) {
	        // Exceptions are logged and rethrown wrapped, so a partially converted list is never
	        // returned.
	        log.error(e.getMessage(), e);
	        throw new ApplicationException(e.getMessage(), e);
	    }
	    return result;
	}
	
	/**
	 * 新增记录，并返回新id
	 */
	private <MODEL extends BaseModel> Object addAndReturnId(MODEL model) {
		if (model == null) {
			return null;
		}
		CustomBeanWrapper wrapper = new CustomBeanWrapper(model);
		// 初始化recVer字段
		if (wrapper.isWritableProperty("recVer")) {
			wrapper.setPropertyValue("recVer", 0L);
		}
		// 设置创建时间、创建人、更新时间、更新人信息
		if (model instanceof OperationLog) {
			String userID = operatorService == null ? null : operatorService.getOperatorCode();
			OperationLog ol = (OperationLog) model;
			if (userID != null) {
				ol.setCreator(userID);
				ol.setModifier(userID);
			}
			// A new row gets the same instant as its creation and modification time.
			Date sysdate = getSysDate();
			ol.setCreateTime(sysdate);
			ol.setModifyTime(sysdate);
		}
		// Id handling is chosen in this order: generator name UUIDGenerator or snowflakeId, then
		// an AUTO or SEQUENCE strategy by database, then an id already on the model. Any other
		// case, such as no generator and no id, returns null without inserting.
		GeneratedValue gv = EntityUtils.getIdGenerator(model.getClass());
		SequenceGenerator sg = EntityUtils.getSeqGenerator(model.getClass());
		String idField = EntityUtils.getIdFieldName(model.getClass());
		if (gv != null && "UUIDGenerator".equals(gv.generator())) {
			// The random UUID string overwrites any id already on the model.
			String uuid = UUID.randomUUID().toString();
			wrapper.setPropertyValue(idField, uuid);
			if (baseMapper.add(model) > 0) {
				return uuid;
			} else {
				return null;
			}
		} else if (gv != null && "snowflakeId".equals(gv.generator())) {
			Long snowflakeId = snowflake.nextId();
			wrapper.setPropertyValue(idField, snowflakeId);
			if (baseMapper.add(model) > 0) {
				return snowflakeId;
			} else {
				return null;
			}	
		} else if (gv != null && (gv.strategy().equals(GenerationType.AUTO) || gv.strategy().equals(GenerationType.SEQUENCE))) {
			// On Oracle, PostgreSQL and SQL Server the id is fetched from a sequence before the
			// insert: the SequenceGenerator's sequenceName, else its name, else SEQ_ plus the
			// table name.
			if ("oracle".equalsIgnoreCase(getDatabaseId()) || "postgresql".equalsIgnoreCase(getDatabaseId())
					|| "sqlserver".equalsIgnoreCase(getDatabaseId())) {
			    long id;
			    if (sg != null && StringUtils.isNotBlank(sg.name())) {
	                id = getSequenceValue(StringUtils.isNotBlank(sg.sequenceName()) ? sg.sequenceName() : sg.name());
	            } else {
	                id = getSequenceValue("SEQ_" + EntityUtils.getTableName(model.getClass()));
	            }
				wrapper.setPropertyValue(idField, id);
				if (baseMapper.add(model) > 0) {
					return id;
				} else {
					return null;
				}
			} else if ("mysql".equalsIgnoreCase(getDatabaseId())) {
				Map<String, Object> map = new HashMap<String, Object>();
				if (baseMapper.addByMysqlSequence(map, model) > 0) {
					return map.get("id");
				} else {
					return null;
				}
			} else {
				// Any other database id, including the empty string returned on lookup failure, is
				// rejected before anything is inserted.
				throw new ApplicationException("Id generation " + gv.strategy() + " is not supported on database " + getDatabaseId());
			}
		} else if (EntityUtils.getId(model) != null && StringUtils.isNotBlank(String.valueOf(EntityUtils.getId(model)))) {
			if (baseMapper.add(model) > 0) {
				//新增成功
				return EntityUtils.getId(model);
			}
			return null;
		}
		return null;
	}
	
	/**
	 * 获取数据库类型
	 * @return 数据库标识，获取失败时返回空字符串
	 */
	private String getDatabaseId() {
		// Beans named dataSource and databaseIdProvider are looked up from the context on every
		// call and must exist; the result is not cached.
		DataSource dataSource = (DataSource) ContextUtils.getBean("dataSource");
		DatabaseIdProvider databaseIdProvider = (DatabaseIdProvider) ContextUtils.getBean("databaseIdProvider");
		String databaseId = ""; 
		try {
			databaseId = databaseIdProvider.getDatabaseId(dataSource);
		} catch (SQLException e) {
			// Callers compare against fixed database names, so a failed lookup makes
			// addAndReturnId throw for AUTO or SEQUENCE ids and makes table inserts skip sequence
			// assignment.
			log.error(e.getMessage());
		}
		return databaseId;
	}
	
	/**
	 * 获取序列值
	 * 
	 * @param sequenceName 序列名称
	 */
	private Long getSequenceValue(String sequenceName) {
		return baseMapper.getSequenceValue(sequenceName);
	}

	/**
	 * 更新记录，并返回更新的行数。
	 * 
	 * @param filterCond 过滤条件
	 */
	private <MODEL extends BaseModel> int updateDB(MODEL model, List<FilterCondition> filterCond) {
		// Unlike inserts, a null operator code leaves the existing modifier untouched, while
		// modifyTime is always refreshed and creator fields are never changed.
		if (model instanceof OperationLog) {
			String userID = operatorService == null ? null : operatorService.getOperatorCode();
			OperationLog ol = (OperationLog) model;
			if (userID != null) {
				ol.setModifier(userID);
			}
			Date sysdate = getSysDate();
			ol.setModifyTime(sysdate);
		}
		return baseMapper.update(model, filterCond);
	}
	
	/**
	 * Fills the parameter map used by the named-query methods. Conditions are copied before their
	 * field names are converted from Java to column names, so the caller's list is left unchanged.
	 * A bracketed name such as [name,code] becomes an array of column names, one per
	 * comma-separated field. The authorization clause is split at its ? marks for the statement to
	 * interleave with parameterValues.
	 */
	private void prepareQueryParams(Map<String, Object> parameter, String queryName, Map<String, Object> sqlCond,
	        List<FilterCondition> filterCond) {
	    parameter.put("sqlCond", sqlCond);
        // With a null list, no filterCond entry is added at all.
        if (filterCond != null) {
            List<FilterCondition> newConditions = new ArrayList<FilterCondition>();
            for (FilterCondition filter : filterCond) {
                newConditions.add(new FilterCondition(filter.getFieldName(), filter.getFieldValue(), filter.getOperator()));
            }
            for (FilterCondition filter : newConditions) {
                String originalField = filter.getFieldName();
                if (originalField.startsWith("[") && originalField.endsWith("]")) {
                    List<String> columnNames = new ArrayList<String>();
                    String[] orFields = originalField.substring(1, originalField.length() - 1).split(",");
                    for (String orField : orFields) {
                        columnNames.add(SqlUtils.javaNameToDbName(orField));
                    }
                    filter.setFieldName(columnNames.toArray());
                } else {
                    filter.setFieldName(SqlUtils.javaNameToDbName(originalField));
                }
            }
            parameter.put("filterCond", newConditions);
        }
        
        // 设置数据权限参数
        DataAuthorization da = handleDataAuthorization(queryName);
        if (da.getSql() != null) {
            // The appended space guarantees a tail after the last ?: "a = ? and b = ?" gives
            // authSql ["a = ", " and b = "] and authTail " ". With no ?, last is -1, authSql is
            // [""] and the whole clause becomes the tail.
            String authWhere = da.getSql() + " ";
            int last = authWhere.lastIndexOf("?");
            String[] authParts = authWhere.substring(0, last + 1).split("\\?");
            parameter.put("authSql", authParts);
            parameter.put("authTail", authWhere.substring(last + 1));
            parameter.put("parameterValues", da.getParameterValues());
        }
	}
	
	/**
	 * Copies each row into a new map keyed by Java property names; if two columns convert to the
	 * same name, the later entry in iteration order wins.
	 */
	private List<Map<String, Object>> convertList(List<Map<String, Object>> list) {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> map : list) {
            Map<String, Object> row = new HashMap<String, Object>();
            String javaName = "";
            for (Entry<String, Object> entry : map.entrySet()) {
                javaName = SqlUtils.dbNameToJavaName(entry.getKey(), false);
                row.put(javaName, entry.getValue());
            }
            result.add(row);
        }
        return result;
    }

}

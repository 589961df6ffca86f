/*
 * Declares model-level data access for BaseModel subtypes, on top of the JDBC access from JdbcDao
 * and the operations inherited from MyBatisDao. Lookups come in families: by id, by SQL condition,
 * by example model and by listing all. Most of these families add overloads with an order-by
 * string and a PageInfo, and each has a matching row-count method. Writes cover saving a single
 * model or a list, and deleting a collection.
 */
package io.github.belrotra.smart.data.dao;

import io.github.belrotra.smart.framework.mybatis.dao.MyBatisDao;
import io.github.belrotra.smart.framework.orm.model.BaseModel;
import io.github.belrotra.smart.framework.orm.support.PageInfo;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * 注意：原生 sql 操作请使用 {@linkplain NativeSqlDao} 实现<br/>
 * */
public interface UniversalDao extends JdbcDao, MyBatisDao {

	public <MODEL extends BaseModel> MODEL get(Class<MODEL> modelType, Serializable id);
	
	public <MODEL extends BaseModel> MODEL getForUpdate(Class<MODEL> modelType, Serializable id);

	public <MODEL extends BaseModel> boolean exists(Class<MODEL> modelType, Serializable id);
	
	/**
	 * The condition takes positional values as varargs here; the next overload takes named values
	 * from a map.
	 */
	public <MODEL extends BaseModel> MODEL getOne(Class<MODEL> modelType, String condition, Object... params);
	
	public <MODEL extends BaseModel> MODEL getOne(Class<MODEL> modelType, String condition, Map<String, Object> params);

	public <MODEL extends BaseModel> List<MODEL> getAll(Class<MODEL> modelType);

	public <MODEL extends BaseModel> List<MODEL> getAll(Class<MODEL> modelType, String orderBy);

	/**
	 * The orderBy string and the PageInfo are layered onto the plain listing above.
	 */
	public <MODEL extends BaseModel> List<MODEL> getAll(Class<MODEL> modelType, String orderBy, PageInfo pageInfo);

	public <MODEL extends BaseModel> int getRowCount(Class<MODEL> modelType);

	/**
	 * The condition is an SQL fragment, and its positional values are passed as an array.
	 */
	public <MODEL extends BaseModel> List<MODEL> findBySqlCondition(Class<MODEL> modelType, String condition, Object[] params);
	
	public <MODEL extends BaseModel> List<MODEL> findBySqlCondition(Class<MODEL> modelType, String condition, Object[] params,
		String orderBy);
	
	public <MODEL extends BaseModel> List<MODEL> findBySqlCondition(Class<MODEL> modelType, String condition, Object[] params,
		String orderBy, PageInfo pageInfo);

	public <MODEL extends BaseModel> int getRowCountBySqlCondition(Class<MODEL> modelType, String condition, Object[] params);

	public <MODEL extends BaseModel> List<MODEL> findByExample(MODEL modelExample);

	public <MODEL extends BaseModel> List<MODEL> findByExample(MODEL modelExample, String orderBy);

	public <MODEL extends BaseModel> List<MODEL> findByExample(MODEL modelExample, String orderBy, PageInfo pageInfo);

	/**
	 * This overload combines an example model with an extra SQL condition, ordering and paging.
	 */
	public <MODEL extends BaseModel> List<MODEL> findByExample(MODEL modelExample, String condition, Object[] params,
			String orderBy, PageInfo pageInfo);

	public <MODEL extends BaseModel> int getRowCountByExample(MODEL modelExample);

	/**
	 * Counts rows with the same example plus extra condition inputs that the finder above takes.
	 */
	public <MODEL extends BaseModel> int getRowCountByExample(MODEL modelExample, String condition, Object[] params);

	public <MODEL extends BaseModel> MODEL save(MODEL model);
	
	/**
	 * Unlike save, it returns nothing, so a caller that needs the stored model uses save.
	 */
	public <MODEL extends BaseModel> void doSave(MODEL model);

	public <MODEL extends BaseModel> List<MODEL> saveAll(List<MODEL> models);

	/**
	 * This is the list counterpart of doSave and returns nothing, while saveAll returns a list of
	 * models.
	 */
	public <MODEL extends BaseModel> void doSaveAll(List<MODEL> models);
	
	public <MODEL extends BaseModel> void deleteAll(Collection<MODEL> models);
	
}

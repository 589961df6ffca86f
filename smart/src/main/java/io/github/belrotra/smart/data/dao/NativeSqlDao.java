package io.github.belrotra.smart.data.dao;

import io.github.belrotra.smart.framework.orm.support.PageInfo;

import java.util.List;
import java.util.Map;

/**
 * 原生 SQL 操作 Dao
 * */
public interface NativeSqlDao extends JdbcDao {
	
	/**
	 * Runs a schema-changing statement; it takes no parameters and returns no count.
	 */
	public void executeDDL(String ddlSql);
	
	/**
	 * Each inner array holds the parameters for one execution of the same prepared statement; one
	 * count is returned per row.
	 */
	public int[] batchUpdate(String preparedSql, Object[][] valuesList);

	/**
	 * Positional form with ? placeholders, filled from args in order.
	 */
	public int bulkUpdate(String preparedSql, Object... args);
	
	/**
	 * Named form with :name placeholders, filled from the map keys.
	 */
	public int bulkUpdate(String namedSql, Map<String, Object> params);

	/**
	 * Expects a result of a single value; the caller chooses the type and it is not checked at
	 * compile time.
	 */
	public <TResult> TResult queryScalar(String preparedSql, Object... args);
	
	public <TResult> TResult queryScalar(String namedSql, Map<String, Object> params);
	
	public <TResult> List<TResult> queryScalarList(String preparedSql, Object... args);
	
	/**
	 * Named variant returning the first column of every row.
	 */
	public <TResult> List<TResult> queryScalarList(String namedSql, Map<String, Object> params);
	
	/**
	 * 当 pageInfo 不为 null 的情况，sql 的第一个参数一定要是 int 类型的,如下所示：</br>
	 * select SQL_CALC_FOUND_ROWS .......（查询并返回总数结果集）</br>
	 * select FOUND_ROWS()（只返回总结果数量）
	 * */
	public <TResult> List<TResult> queryScalarList(String preparedSql, PageInfo pageInfo, Object... args);
	
	/**
	 * Paged named variant; the requirements on the paging count follow the positional overload
	 * above.
	 */
	public <TResult> List<TResult> queryScalarList(String namedSql, PageInfo pageInfo, Map<String, Object> params);

	/**
	 * Maps every row onto resultType.
	 */
	public <TResult> List<TResult> querySQL(Class<TResult> resultType, String preparedSql, Object... args);
	
	public <TResult> List<TResult> querySQL(Class<TResult> resultType, String namedSql, Map<String, Object> params);
	
	/**
	 * 当 pageInfo 不为 null 的情况，sql 的第一个参数一定要是 int 类型的,如下所示：</br>
	 * select SQL_CALC_FOUND_ROWS .......（查询并返回总数结果集）</br>
	 * select FOUND_ROWS()（只返回总结果数量）
	 * */
	public <TResult> List<TResult> querySQL(Class<TResult> resultType, String preparedSql, PageInfo pageInfo, Object... args);
	
	/**
	 * Paged named variant of the typed query; the rules for pageInfo match the positional overload
	 * above.
	 */
	public <TResult> List<TResult> querySQL(Class<TResult> resultType, String namedSql, PageInfo pageInfo, Map<String, Object> params);
	
	/**
	 * Each row becomes a map from column name to value.
	 */
	public List<Map<String, Object>> querySQL(String namedSql, Map<String, Object> params);
	
	/**
	 * 请注意，当 pageInfo 不为 null 时，nameParams 中一定要包含名字为 _found_rows 的 int 变量<br/>
	 * 用来返回当前查询条件下的总记录数，比如：<br/>
	 * select count_rows() as _found_rows, u.* from users u where......
	 * */
	public List<Map<String, Object>> querySQL(String namedSql, Map<String, Object> params, PageInfo pageInfo);
	
	/**
	 * Positional variant; without paging, args are bound in order to the ? placeholders.
	 */
	public List<Map<String, Object>> querySQL(String preparedSql, Object... args);
	
	/**
	 * 请注意，当 pageInfo 不为 null 时，args 中一定要包含类型为 int 的第一个元素，<br/>
	 * 用来返回当前查询条件下的总记录数，比如：<br/>
	 * select count_rows() as _found_rows, u.* from users u where......
	 * */
	public List<Map<String, Object>> querySQL(String preparedSql, Object[] args, PageInfo pageInfo);
	
	/**
	 * 按条件统计总记录数
	 * 
	 * @param namedSql sql语句模板 请注意，select 子句一定不能用括号</br>
	 * 例如：select id, name from xx_table t where .....
	 * 如果要统计总记录数，必须在所有 select 子句外层加上括号，否则，必须有条件是除了聚合函数外，<br/>
	 * 就只能有一个字段是外层新加的括号所需要的子句，比如：<br/>
	 * !!!不能：select count(t.id) from (select id, name from xx_table t where .....) x<br/>
	 * 可以这样：select t.id from (select id, name from xx_table t where .....) x<br/>
	 * !!!不能：select t.id, t.name from (select id, name from xx_table t where .....) x<br/>
	 * 可以这样：select t.id, t.name from (select id, name, email from xx_table t where .....) x<br/>
	 * 尽量不要在最终的统计查询语句里面使用各种聚合函数，以及原生 sql 不支持的内置函数<br/>
	 * 间接表达式，例如：case 之类的语句以免影响最终结果<br/>
	 * 如果你需要使用聚合函数，可以这样：<br/>
	 * select sum(x.a) from (select t.a from table_name t) x<br/>
	 * 
	 * @param params sql语句参数
	 * @param condition 追加的条件子句,例如 x.id = 10 and x.state = 'fresh'
	 * @param conditionParams condition 的参数值
	 * @param distinct count 是否要加 distinct 关键字
	 * */
	public int queryRowCountBySql(String namedSql, Map<String, Object> params,
			String condition, Object[] conditionParams, boolean distinct);

	/**
	 * 统计查询语句的总结果数
	 * 该方法的要求和 queryRowCountBySql(String,Map<String,Object>,String,Object[],boolean)差不多
	 * 不同之处在于：
	 * 当 namedSql 中包含多个 select count(......) 导致 sql 结构复杂且不规范的情况下
	 * 请使用该方法以规避 SQL 查询解析错误
	 * 例如：
	 * select j.*, sum(i.amount), count(i.produce_id)
	 * 	from pa_order_detail i, pa_order j
	 * 	where i.order_id = j.id
	 * 		and j.orgid = :orgid and j.order_from = '销售' and j.create_time > :bt and j.create_time < :et
	 * 之后使用该方法进行统计应该改为如下 sql：
	 * select distinct j.id
	 * 	from pa_order_detail i, pa_order j
	 * 	where i.order_id = j.id
	 * 		and j.orgid = :orgid and j.order_from = '销售' and j.create_time > :bt and j.create_time < :et
	 * 
	 */
	public int querySQLRowCount(String namedSql, Map<String, Object> params);
	
	/**
	 * 统计查询语句的总结果数
	 * 该方法的要求和 queryRowCountBySql(String,Map<String,Object>,String,Object[],boolean)差不多
	 * 不同之处在于：
	 * 当 namedSql 中包含多个 select count(......) 导致 sql 结构复杂且不规范的情况下
	 * 请使用该方法以规避 SQL 查询解析错误
	 * 例如：
	 * select j.*, sum(i.amount), count(i.produce_id)
	 * 	from pa_order_detail i, pa_order j
	 * 	where i.order_id = j.id
	 * 		and j.orgid = ? and j.order_from = '销售' and j.create_time > ? and j.create_time < ?
	 * 之后使用该方法进行统计应该改为如下 sql：
	 * select distinct j.id
	 * 	from pa_order_detail i, pa_order j
	 * 	where i.order_id = j.id
	 * 		and j.orgid = ? and j.order_from = '销售' and j.create_time > ? and j.create_time < ?
	 * 
	 */
	public int querySQLRowCount(String preparedSql, Object[] args);

	/**
	 * 根据样本非空字段（非空字段视为查询条件）查找
	 * */
	public <ITEM> List<ITEM> query(Object modelExample, Class<ITEM> itemType);

	/**
	 * 根据样本非空字段（非空字段视为查询条件）查找，orderBy text:= column1 [desc], column2...
	 * */
	public <ITEM> List<ITEM> query(Object modelExample, Class<ITEM> itemType, String orderBy);

	/**
	 * 根据样本非空字段（非空字段视为查询条件）查找
	 * */
	public <ITEM> List<ITEM> query(Object modelExample, Class<ITEM> itemType, PageInfo pageInfo);
	
	/**
	 * 根据样本非空字段（非空字段视为查询条件）查找
	 * */
	public <ITEM> List<ITEM> query(Object modelExample, Class<ITEM> itemType, String orderBy, PageInfo pageInfo);
	
	/**
	 * 根据样本非空字段（非空字段视为查询条件）查找
	 * */
	public <ITEM> List<ITEM> query(Object modelExample, Class<ITEM> itemType, String condition, Object[] conditionParams, String orderBy, PageInfo pageInfo);

	/**
	 * 查找
	 * */
	public <ITEM> List<ITEM> query(String namedSql, Class<ITEM> itemType, Map<String, Object> params, String condition,
			Object[] conditionParams, String orderBy, PageInfo pageInfo);
	
	/**
	 * 查询总记录数
	 * @see #queryRowCountBySql(String, Map, String, Object[], boolean)
	 * */
	public int queryRowCount(Object modelExample, String condition, Object[] conditionParams);
	
	/**
	 * Named query without an example object or paging; rows come back as maps.
	 */
	public List<Map<String, Object>> query(String namedSql, Map<String, Object> params);

	public List<Map<String, Object>> query(String namedSql, Map<String, Object> params, String orderBy);

	public List<Map<String, Object>> query(String namedSql, Map<String, Object> params, PageInfo pageInfo);
	
	/**
	 * orderBy uses the same "column1 [desc], column2" text as the example-based queries.
	 */
	public List<Map<String, Object>> query(String namedSql, Map<String, Object> params, String orderBy, PageInfo pageInfo);
	
	/**
	 * condition is appended to the named SQL with its own positional parameters, as in
	 * queryRowCountBySql.
	 */
	public List<Map<String, Object>> query(String namedSql, Map<String, Object> params, String condition, Object[] conditionParams, String orderBy, PageInfo pageInfo);
	
	/**
	 * Counts the rows matched by namedSql plus the appended condition, under the same SQL form
	 * rules as queryRowCountBySql.
	 */
	public int queryRowCount(String namedSql, Map<String, Object> params, String condition, Object[] conditionParams);

	/**
	 * Writes the example object back; the return value is the affected row count.
	 */
	public int update(Object modelExample);
	
	public int update(String namedSql, Map<String, Object> params);
	
	/**
	 * 执行存储过程
	 * @param procedureName 存储过程名
	 * @param inParams 输入参数
	 * @return 输出参数列表
	 * */
	public List<Object> executeStoredProcedure(String procedureName, Map<String, Object> inParams);
	
}

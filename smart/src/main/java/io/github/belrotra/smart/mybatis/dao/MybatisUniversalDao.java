/*
 * Generic MyBatis data access for entity classes. Each call resolves the entity's persister
 * metadata, gets an entity-specific SELECT, UPDATE or DELETE mapped statement from the current
 * session's Configuration (registering it on first use), and runs it with a statement context that
 * carries the parameters, condition, ordering and paging. Existence and count queries skip mapped
 * statements and run hand-built or builder-produced SQL over JDBC on the session's connection. The
 * save paths choose between insert, insert with a caller-supplied id, change-only update and full
 * update, and fill officeCode first. nativeSessionContext must be set before any data call,
 * because every session and connection lookup goes through it.
 */
package io.github.belrotra.smart.mybatis.dao;

import io.github.belrotra.smart.data.dao.UniversalDao;
import io.github.belrotra.smart.data.dialect.Dialect;
import io.github.belrotra.smart.data.object.Holders;
import io.github.belrotra.smart.data.object.ModelWrapper;
import io.github.belrotra.smart.data.object.PersisterClass;
import io.github.belrotra.smart.data.object.PropertyColumn;
import io.github.belrotra.smart.data.officecode.OfficeCodeInjectionInterceptor;
import io.github.belrotra.smart.data.stmt.Parameter;
import io.github.belrotra.smart.data.stmt.ParsedStatement;
import io.github.belrotra.smart.data.stmt.PersisterClassStatementContext;
import io.github.belrotra.smart.data.stmt.SingleTableStatementContext;
import io.github.belrotra.smart.data.stmt.StatementBuilder;
import io.github.belrotra.smart.data.stmt.StatementType;
import io.github.belrotra.smart.data.support.NativeSessionContext;
import io.github.belrotra.smart.data.utils.DataUtils;
import io.github.belrotra.smart.data.utils.QueryUtils;
import io.github.belrotra.smart.data.utils.TypeUtils;
import io.github.belrotra.smart.framework.core.support.CustomBeanWrapper;
import io.github.belrotra.smart.framework.core.support.OperatorService;
import io.github.belrotra.smart.framework.mybatis.dao.impl.MyBatisDaoImpl;
import io.github.belrotra.smart.framework.mybatis.dao.mapper.BaseMapper;
import io.github.belrotra.smart.framework.mybatis.support.FilterCondition;
import io.github.belrotra.smart.framework.mybatis.util.EntityUtils;
import io.github.belrotra.smart.framework.orm.model.BaseModel;
import io.github.belrotra.smart.framework.orm.model.OperationLog;
import io.github.belrotra.smart.framework.orm.support.PageInfo;
import io.github.belrotra.smart.mybatis.utils.MappingUtils;
import io.github.belrotra.smart.mybatis.utils.MybatisUtils;
import io.github.belrotra.smart.mybatis.utils.StatementAction;
import io.github.belrotra.smart.mybatis.utils.StatementFunction;
import io.github.belrotra.smart.utils.BeanUtils;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.persistence.GeneratedValue;

import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cglib.beans.BeanMap;
import org.springframework.util.Assert;
import org.springframework.util.ClassUtils;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * mybatis 通用数据访问接口实现
 *
 */
public class MybatisUniversalDao extends MyBatisDaoImpl implements UniversalDao {

  /**
   * Source of the current connection, dialect and MyBatis session. The setter rejects null, but
   * the field starts as null, so it must be injected before any query runs.
   */
  protected NativeSessionContext<?, ?> nativeSessionContext;
  /**
   * Used to build the count SQL and handed to MappingUtils when a mapped statement is first
   * registered. It is not null-checked here.
   */
  protected StatementBuilder statementBuilder;

  /**
   * Optional. When no operator service is present, addWithExistsId leaves creator and modifier
   * unset but still stamps the timestamps.
   */
  @Autowired(required = false)
  private OperatorService operatorService;
  
  /**
   * Used only by addWithExistsId, for the insert that keeps an id the caller already set.
   */
  @Autowired
  private BaseMapper baseMapper;

  @Override
  public Connection getCurrentConnection() {
    return nativeSessionContext.getCurrentConnection();
  }

  @Override
  public Connection openConnection() throws SQLException {
    return nativeSessionContext.openConnection();
  }

  @Override
  public Dialect getCurrentDialect() {
    return nativeSessionContext.getCurrentDialect();
  }

  /**
   * 获取当前本地框架会话上下文
   */
  @Override
  @SuppressWarnings("unchecked")
  public <TFactory, TSession> NativeSessionContext<TFactory, TSession> getNativeSessionContext() {
    // Unchecked cast whose type arguments are picked by the caller. getCurrentSession relies on
    // the context actually holding a SqlSessionFactory and SqlSession; any other type would fail
    // with a ClassCastException where the session is used.
    return (NativeSessionContext<TFactory, TSession>) nativeSessionContext;
  }

  public void setNativeSessionContext(NativeSessionContext<?, ?> nativeSessionContext) {
    Assert.notNull(nativeSessionContext, "Native sessionContext can't be null");
    this.nativeSessionContext = nativeSessionContext;
  }

  @Override
  public StatementBuilder getStatementBuilder() {
    return statementBuilder;
  }

  public void setStatementBuilder(StatementBuilder statementBuilder) {
    this.statementBuilder = statementBuilder;
  }

  protected SqlSession getCurrentSession() {
    // Type arguments are inferred from the assignment, so this call is where the context is
    // treated as MyBatis-typed.
    NativeSessionContext<SqlSessionFactory, SqlSession> ctx = getNativeSessionContext();
    return ctx.getCurrentNativeSession();
  }

  /**
   * Maps the model class to its entity class through DataUtils and then looks up the persister
   * metadata. Every entity-based method starts here, so a non-entity class fails fast with
   * IllegalStateException.
   */
  protected <T> PersisterClass<T> getEntityPersisterClass(Class<T> modelClass) {
    Class<T> entityClass = DataUtils.getEntityClass(modelClass);
    if (entityClass == null) {
      throw new IllegalStateException(modelClass + " not a entity class!");
    }
    return Holders.getPersisterClass(entityClass);
  }

  /**
   * Derives the statement id from the entity type and statement kind, and builds and registers the
   * statement only if the Configuration lacks it. Later calls for the same entity and kind reuse
   * it. Any kind other than DELETE or UPDATE, INSERT included, resolves to the select statement.
   * The false argument asks MyBatis not to validate incomplete statements during the lookup.
   */
  protected String getMappedStatement(
      PersisterClass<?> persisterClass, StatementType st, Configuration configuration) {
    String id = null;
    if (StatementType.DELETE.equals(st)) {
      id = MappingUtils.getDeleteMapId(persisterClass.getType());
      if (!configuration.hasStatement(id, false)) {
        MappingUtils.buildDeleteStatement(persisterClass, id, getStatementBuilder(), configuration);
      }
    } else if (StatementType.UPDATE.equals(st)) {
      id = MappingUtils.getUpdateMapId(persisterClass.getType());
      if (!configuration.hasStatement(id, false)) {
        MappingUtils.buildUpdateStatement(persisterClass, id, getStatementBuilder(), configuration);
      }
    } else {
      id = MappingUtils.getSelectMapId(persisterClass.getType());
      if (!configuration.hasStatement(id, false)) {
        MappingUtils.buildSelectStatement(persisterClass, id, getStatementBuilder(), configuration);
      }
    }
    return id;
  }

  /**
   * The session is fetched first so the id is resolved against that same session's Configuration;
   * the lambda then receives both as (session, stmtId).
   */
  protected <T> T applyCall(
      PersisterClass<?> persisterClass, StatementType st, StatementFunction<T> work) {
    SqlSession session = getCurrentSession();
    String id = getMappedStatement(persisterClass, st, session.getConfiguration());
    return work.apply(session, id);
  }

  /**
   * Overload for work with no result. A lambda whose body returns a value fits both overloads, so
   * callers such as updateChanges cast to StatementAction to choose this one.
   */
  protected void applyCall(PersisterClass<?> persisterClass, StatementType st, StatementAction work) {
    SqlSession session = getCurrentSession();
    String id = getMappedStatement(persisterClass, st, session.getConfiguration());
    work.apply(session, id);
  }

  /**
   * Packs all query inputs into one context object that the mapped statements receive as their
   * parameter; callers pass null for unused inputs.
   */
  private PersisterClassStatementContext createStatementContext(
      PersisterClass<?> pc,
      StatementType st,
      Object parameter,
      String condition,
      Object[] conditionParameter,
      String orderBy,
      PageInfo pageInfo) {
    PersisterClassStatementContext sc = new PersisterClassStatementContext();
    sc.setNativeSessionContext(nativeSessionContext);
    sc.setPersisterClass(pc);
    sc.setParameter(parameter);
    sc.setConditionParameter(conditionParameter);
    sc.setStatementType(st);
    sc.setOrderBy(orderBy);
    sc.setCondition(condition);
    sc.setPageInfo(pageInfo);
    return sc;
  }

  /**
   * A bean argument is passed through as is, for composite or example keys. A scalar is wrapped in
   * a one-entry map under the first primary key's property; for example, key property id and value
   * 42 give {id=42}. Only the first key is used, so other key columns of a composite key are not
   * filled from a scalar.
   */
  private Object byPrimaryKey(PersisterClass<?> pc, Object param) {
    if (TypeUtils.isBean(param)) {
      return param;
    }
    List<PropertyColumn> keys = pc.getPrimaryKeys();
    if (keys.isEmpty()) {
      throw new IllegalStateException(pc.getType() + " no primary keys!");
    }
    PropertyColumn col = keys.get(0);
    Map<String, Object> map = new HashMap<>(1);
    map.put(col.getProperty(), param);
    return map;
  }

  /**
   * Acts only when OfficeCodeInjectionInterceptor reports a non-empty office code, and it never
   * overwrites an existing non-empty value. When modelClass is null it is derived from the model's
   * runtime class; the save paths pass null, while batchUpdate passes the target map with an
   * explicit class.
   */
  private void setUpdateInfo(Object model, Class<?> modelClass) {
    String officeCode = OfficeCodeInjectionInterceptor.getOfficeCode();
    if (!StringUtils.isEmpty(officeCode)) {
      if (modelClass == null) {
        modelClass = DataUtils.getEntityClass(model.getClass());
      }
      @SuppressWarnings("unchecked")
      Map<String, Object> map = (model instanceof Map ? (Map<String, Object>) model : null);
      // For a Map model the BeanMap gets no bean and serves only to check that the entity type
      // declares officeCode; the value is then written into the map itself.
      BeanMap bm = TypeUtils.createBeanMap(map == null ? model : null, modelClass);

      // Entities with no officeCode property are left untouched, even when an office code is
      // active.
      if (bm.getPropertyType("officeCode") != null) {
        if (map != null) {
          if (StringUtils.isEmpty(map.get("officeCode"))) {
            map.put("officeCode", officeCode);
          }
        } else if (model != null) {
          if (StringUtils.isEmpty(bm.get(model, "officeCode"))) {
            bm.put(model, "officeCode", officeCode);
          }
        }
      }
    }
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////
  // findById
  ////////////////////////////////////////////////////////////////////////////////////////////////

  @Override
  public <MODEL extends BaseModel> MODEL get(Class<MODEL> modelClass, Serializable id) {
    // The id becomes a key map or bean via byPrimaryKey. MyBatis selectOne returns null for no row
    // and throws when more than one row matches; the result is converted to modelClass.
    PersisterClass<MODEL> pc = getEntityPersisterClass(modelClass);
    PersisterClassStatementContext ctx =
        createStatementContext(pc, StatementType.SELECT, byPrimaryKey(pc, id), null, null, null, null);
    return applyCall(
        pc,
        StatementType.SELECT,
        (session, stmtId) -> {
          MODEL item = session.selectOne(stmtId, ctx);
          return DataUtils.convertEntityType(item, modelClass);
        });
  }

  @Override
  public <MODEL extends BaseModel> MODEL getForUpdate(Class<MODEL> modelClass, Serializable id) {
    PersisterClass<MODEL> pc = getEntityPersisterClass(modelClass);
    PersisterClassStatementContext ctx =
        createStatementContext(pc, StatementType.SELECT, byPrimaryKey(pc, id), null, null, null, null);
    // The only difference from get is this flag, which the mapped select reads from the context.
    ctx.setForUpdate(true);
    return applyCall(
        pc,
        StatementType.SELECT,
        (session, stmtId) -> {
          MODEL item = session.selectOne(stmtId, ctx);
          return DataUtils.convertEntityType(item, modelClass);
        });
  }

  @Override
  public <MODEL extends BaseModel> boolean exists(Class<MODEL> modelClass, Serializable id) {
    // Unlike get, a null id is rejected up front because the SQL below is built by hand.
    Assert.notNull(id, "Id can't be null!");

    PersisterClass<MODEL> pc = getEntityPersisterClass(modelClass);
    String mappingName = pc.getMappingName();
    Assert.hasText(mappingName, "mappingName can't be null");

    // Built by hand without the statement builder. With key columns a and b this yields SELECT
    // COUNT(*) FROM T WHERE (a=?)AND(b=?); the parentheses keep the AND readable as SQL without
    // spaces.
    StringBuilder builder = new StringBuilder("SELECT COUNT(*) FROM ").append(pc.getMappingName());
    builder.append(" WHERE ");
    List<Parameter> parameters = new ArrayList<>();
    Iterator<PropertyColumn> it = pc.getPrimaryKeys().iterator();
    // A bean id supplies every primary key from its property map, and a missing key value raises
    // IllegalArgumentException.
    if (TypeUtils.isBean(id)) {
      Map<String, Object> map = BeanUtils.toMap(id);
      while (it.hasNext()) {
        PropertyColumn col = it.next();
        Object value = map.get(col.getProperty());
        if (value == null) {
          throw new IllegalArgumentException(col.getProperty() + "'s value can't be null");
        }
        parameters.add(Parameter.New.param(value));
        builder.append('(').append(col.getColumn()).append("=?)");
        if (it.hasNext()) {
          builder.append("AND");
        }
      }
    } else {
      // A scalar id binds only the first key column. If the entity has no primary keys, it.next()
      // throws NoSuchElementException.
      PropertyColumn col = it.next();
      builder.append('(').append(col.getColumn()).append("=?)");
      parameters.add(Parameter.New.param(id));
    }

    SqlSession session = getCurrentSession();
    boolean exists = false;
    try {
      // The connection comes from MybatisUtils for the session's connection and the model class
      // name. Only the statement and result set are closed by try-with-resources; the connection
      // stays open for the session.
      try (PreparedStatement stmt = MybatisUtils.getConnection(session.getConnection(), modelClass.getName()).prepareStatement(builder.toString())) {
        QueryUtils.prepareParameter(parameters, stmt);
        try (ResultSet rs = stmt.executeQuery()) {
          if (rs.next()) {
            // Any positive count means the row exists; no row returned leaves false.
            exists = rs.getInt(1) > 0;
          }
        }
      }

    } catch (SQLException ex) {
      // SQLException is rethrown unchecked so the interface methods need no throws clause.
      throw new IllegalStateException(ex);
    }
    return exists;
  }

  @Override
  public <MODEL extends BaseModel> MODEL getOne(
      Class<MODEL> clazz, String condition, Object... paramValue) {
    // Fetches every matching row with no limit and returns the first, or null for none. Unlike the
    // Map overload, it never throws on multiple matches.
    List<MODEL> result = findBySqlCondition(clazz, condition, paramValue);
    return CollectionUtils.isEmpty(result) ? null : result.get(0);
  }

  @Override
  public <MODEL extends BaseModel> MODEL getOne(
      Class<MODEL> modelClass, String condition, Map<String, Object> parameter) {
    // The named-parameter map is the context parameter and the condition text is the filter.
    // selectOne throws when more than one row matches.
    PersisterClass<MODEL> pc = getEntityPersisterClass(modelClass);
    PersisterClassStatementContext sc =
        createStatementContext(
            pc, StatementType.SELECT, parameter, condition, null, null, null);
    return applyCall(
        pc,
        StatementType.SELECT,
        (session, stmtId) -> {
          MODEL item = session.selectOne(stmtId, sc);
          return DataUtils.convertEntityType(item, modelClass);
        });
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////
  //
  // findAll/getRowCount
  //
  ////////////////////////////////////////////////////////////////////////////////////////////////
  @Override
  public <MODEL extends BaseModel> List<MODEL> getAll(Class<MODEL> modelClass) {
    // Delegates with no ordering.
    return getAll(modelClass, null);
  }

  @Override
  public <MODEL extends BaseModel> List<MODEL> getAll(Class<MODEL> modelClass, String orderBy) {
    // Delegates with no paging.
    return getAll(modelClass, orderBy, null);
  }

  @Override
  public <MODEL extends BaseModel> List<MODEL> getAll(
      Class<MODEL> modelClass, String orderBy, PageInfo pageInfo) {
    PersisterClass<MODEL> pc = getEntityPersisterClass(modelClass);

    // No parameter or condition, so the select covers the whole table, limited only by orderBy and
    // pageInfo when given.
    PersisterClassStatementContext ctx =
        createStatementContext(pc, StatementType.SELECT, null, null, null, orderBy, pageInfo);
    return applyCall(
        pc,
        StatementType.SELECT,
        (session, id) -> {
          List<?> list = session.selectList(id, ctx);
          return DataUtils.convertEntityType(list, modelClass);
        });
  }

  @Override
  public <MODEL extends BaseModel> int getRowCount(Class<MODEL> modelClass) {
    PersisterClass<MODEL> pc = getEntityPersisterClass(modelClass);
    String mappingName = pc.getMappingName();
    Assert.hasText(mappingName, "mappingName can't be null");

    // Counts the whole table with no parameters. An empty result set leaves the count at 0.
    StringBuilder builder = new StringBuilder("SELECT COUNT(*) FROM ").append(pc.getMappingName());

    SqlSession session = getCurrentSession();
    int count = 0;
    try {
      try (PreparedStatement stmt = MybatisUtils.getConnection(session.getConnection(), modelClass.getName()).prepareStatement(builder.toString())) {
        try (ResultSet rs = stmt.executeQuery()) {
          if (rs.next()) {
            count = rs.getInt(1);
          }
        }
      }
    } catch (SQLException ex) {
      throw new IllegalStateException(ex);
    }
    return count;
  }

  //////////////////////////////////////////////////////////////////////////////////////////////////////////////
  // query method
  //////////////////////////////////////////////////////////////////////////////////////////////////////////////

  @Override
  public <MODEL extends BaseModel> List<MODEL> findBySqlCondition(
      Class<MODEL> modelClass, String sqlCondition, Object[] parameterValues) {
    // Delegates with no ordering.
    return findBySqlCondition(modelClass, sqlCondition, parameterValues, null);
  }

  @Override
  public <MODEL extends BaseModel> List<MODEL> findBySqlCondition(
      Class<MODEL> modelClass, String sqlCondition, Object[] parameterValues, String orderBy) {
    // Delegates with no paging.
    return findBySqlCondition(modelClass, sqlCondition, parameterValues, orderBy, null);
  }

  @Override
  public <MODEL extends BaseModel> List<MODEL> findBySqlCondition(
      Class<MODEL> modelClass,
      String sqlCondition,
      Object[] parameterValues,
      String orderBy,
      PageInfo pageInfo) {
    PersisterClass<MODEL> pc = getEntityPersisterClass(modelClass);
    // Positional values go in as condition parameters, and the entity parameter stays null, so
    // only the SQL condition filters.
    PersisterClassStatementContext sc =
        createStatementContext(pc, StatementType.SELECT, null, sqlCondition, parameterValues, orderBy, pageInfo);
    return applyCall(
        pc,
        StatementType.SELECT,
        (session, id) -> {
          List<?> list = session.selectList(id, sc);
          return DataUtils.convertEntityType(list, modelClass);
        });
  }

  @Override
  public <MODEL extends BaseModel> int getRowCountBySqlCondition(
      Class<MODEL> modelClass, String sqlCondition, Object[] parameterValues) {
    PersisterClass<MODEL> pc = getEntityPersisterClass(modelClass);

    // A single-table COUNT(*) context is built directly rather than using the entity select, so no
    // mapping or entity conversion is involved; the builder returns the SQL and the ordered
    // parameters bound below.
    SingleTableStatementContext sc = new SingleTableStatementContext();
    sc.setStatementType(StatementType.SELECT);
    sc.setTableName(pc.getMappingName());
    sc.setColumns(Arrays.asList("COUNT(*)"));
    sc.setCondition(sqlCondition);
    sc.setConditionParameter(parameterValues);
    sc.setNativeSessionContext(nativeSessionContext);
    ParsedStatement ps = statementBuilder.build(sc);
    SqlSession session = getCurrentSession();
    int count = 0;
    try {
      try (PreparedStatement stmt = MybatisUtils.getConnection(session.getConnection(), modelClass.getName()).prepareStatement(ps.getSQL())) {
        QueryUtils.prepareParameter(ps.getParameters(), stmt);
        try (ResultSet rs = stmt.executeQuery()) {
          if (rs.next()) {
            count = rs.getInt(1);
          }
        }
      }
    } catch (SQLException ex) {
      throw new IllegalStateException(ex);
    }
    return count;
  }

  @Override
  public <MODEL extends BaseModel> List<MODEL> findByExample(MODEL example) {
    // Delegates with no ordering.
    return findByExample(example, null);
  }

  @Override
  public <MODEL extends BaseModel> List<MODEL> findByExample(MODEL example, String orderBy) {
    // Delegates with no paging.
    return findByExample(example, orderBy, null);
  }

  @Override
  public <MODEL extends BaseModel> List<MODEL> findByExample(
      MODEL example, String orderBy, PageInfo pageInfo) {
    // Delegates with no extra SQL condition.
    return findByExample(example, null, null, orderBy, pageInfo);
  }

  @Override
  public <MODEL extends BaseModel> List<MODEL> findByExample(
      MODEL example, String sqlCondition, Object[] parameterValues, String orderBy, PageInfo pageInfo) {
    Assert.notNull(example, "example can't be null");
    // The runtime class of the example picks the entity, so a subclass or proxy instance must
    // still resolve through DataUtils.getEntityClass.
    @SuppressWarnings("unchecked")
    Class<MODEL> modelClass = (Class<MODEL>) example.getClass();
    PersisterClass<MODEL> pc = getEntityPersisterClass(modelClass);
    // The example is the parameter and may be combined with an extra SQL condition and its
    // positional values.
    PersisterClassStatementContext sc =
        createStatementContext(
            pc, StatementType.SELECT, example, sqlCondition, parameterValues, orderBy, pageInfo);
    return applyCall(
        pc,
        StatementType.SELECT,
        (session, stmtId) -> {
          return DataUtils.convertEntityType(session.selectList(stmtId, sc), modelClass);
        });
  }

  @Override
  public <MODEL extends BaseModel> int getRowCountByExample(MODEL example) {
    // Delegates with no extra SQL condition.
    return getRowCountByExample(example, null, null);
  }

  @Override
  public <MODEL extends BaseModel> int getRowCountByExample(
      MODEL example, String sqlCondition, Object[] parameterValues) {
    Assert.notNull(example, "example can't be null");
    @SuppressWarnings("unchecked")
    Class<MODEL> modelClass = (Class<MODEL>) example.getClass();
    PersisterClass<MODEL> pc = getEntityPersisterClass(modelClass);

    SingleTableStatementContext sc = new SingleTableStatementContext();
    sc.setStatementType(StatementType.SELECT);
    sc.setTableName(pc.getMappingName());
    sc.setColumns(Arrays.asList("COUNT(*)"));
    // Same as getRowCountBySqlCondition except that the example is also set as the parameter, so
    // the builder can add filters from it.
    sc.setParameter(example);
    sc.setCondition(sqlCondition);
    sc.setConditionParameter(parameterValues);
    sc.setNativeSessionContext(nativeSessionContext);
    ParsedStatement ps = statementBuilder.build(sc);
    SqlSession session = getCurrentSession();
    int count = 0;
    try {
      try (PreparedStatement stmt = MybatisUtils.getConnection(session.getConnection(), modelClass.getName()).prepareStatement(ps.getSQL())) {
        QueryUtils.prepareParameter(ps.getParameters(), stmt);
        try (ResultSet rs = stmt.executeQuery()) {
          if (rs.next()) {
            count = rs.getInt(1);
          }
        }
      }
    } catch (SQLException ex) {
      throw new IllegalStateException(ex);
    }
    return count;
  }

  @Override
  @SuppressWarnings("unchecked")
  public <MODEL extends BaseModel> void deleteAll(Collection<MODEL> models) {
    Assert.notNull(models, "models can't be null!");
    // Null models and models with a null id are skipped. The class comes from the first non-null
    // model even if its id is null, and all collected ids are deleted against that one class.
    // Nothing is deleted when no ids were collected.
    List<Serializable> ids = new ArrayList<>(models.size());
    Class<BaseModel> clazz = null;
    for (MODEL model : models) {
      if (model != null) {
        Serializable id = EntityUtils.getId(model);
        if (id != null) {
          ids.add(id);
        }
        if (clazz == null) {
          clazz = (Class<BaseModel>) model.getClass();
        }
      }
    }
    if (!ids.isEmpty()) {
      super.deleteByPks(clazz, ids);
    }
  }

  @Override
  public <MODEL extends BaseModel> int batchUpdate(Class<MODEL> modelClass, Map<String, Object> target, List<FilterCondition> filterCond) {
    // officeCode is written into the target map before the parent builds the batch update.
    setUpdateInfo(target, modelClass);
    return super.batchUpdate(modelClass, target, filterCond);
  }

  @Override
  @SuppressWarnings("unchecked")
  public <MODEL extends BaseModel> MODEL save(MODEL model) {
    if (model == null) {
      return null;
    }
    // A model whose row state is Deleted is removed instead of saved, and null is returned.
    if ("Deleted".equals(model.getRowState())) {
      delete(model);
      return null;
    }
    Serializable id = DataUtils.getId(model);
    // officeCode is filled before choosing insert or update, so both paths carry it.
    setUpdateInfo(model, null);
    // StringUtils.isEmpty is true for null or an empty string, so either case means a new row with
    // the parent's normal add.
    if (StringUtils.isEmpty(id)) {
      return super.add(model);
    }
    // A ModelWrapper's class is its proxy class; the entity's annotations are on the user class.
    Class<? extends BaseModel> clazz = (Class<? extends BaseModel>) ClassUtils.getUserClass(model);
    // Without a GeneratedValue generator, a set id may belong to a row that does not exist yet.
    // For example, id A1 with no matching row goes to addWithExistsId. With a generator, existence
    // is not checked and the model is updated.
    GeneratedValue gv = EntityUtils.getIdGenerator(clazz);
    if (gv == null) {
      if (!exists(clazz, id)) {
        return addWithExistsId(model, id);
      }
    }
    // A ModelWrapper sends only its tracked changes; any other model gets the parent's update.
    return model instanceof ModelWrapper ? updateChanges(model) : super.update(model);
  }

  /**
   * A ModelWrapper is updated by the entity's mapped UPDATE statement, which sets only the fields
   * changed through the wrapper.
   */
  private <MODEL extends BaseModel> MODEL updateChanges(MODEL model) {
    // After the mapped UPDATE runs, the tracked changes are cleared so the next save does not
    // resend them. If the update throws, the changes stay in place.
    PersisterClass<?> pc = getEntityPersisterClass(model.getClass());
    PersisterClassStatementContext sc =
        createStatementContext(pc, StatementType.UPDATE, model, null, null, null, null);
    // The cast picks the void applyCall overload, since session.update returns an int and the
    // lambda would otherwise fit both.
    applyCall(pc, StatementType.UPDATE, (StatementAction) (session, stmtId) -> session.update(stmtId, sc));
    ((ModelWrapper) model).clearChanges();
    return model;
  }
  
  private <MODEL extends BaseModel> MODEL addWithExistsId(MODEL model, Serializable id) {
    CustomBeanWrapper wrapper = new CustomBeanWrapper(model);
    // The version is reset to 0 for a first insert whenever the model exposes a writable recVer.
    if (wrapper.isWritableProperty("recVer")) {
      wrapper.setPropertyValue("recVer", 0L);
    }
    if (model instanceof OperationLog) {
      String userID = (operatorService == null ? null : operatorService.getOperatorCode());
      OperationLog ol = (OperationLog) model;
      if (userID != null) {
        ol.setCreator(userID);
        ol.setModifier(userID);
      }
      // Create and modify times share one getSysDate value, so a new row shows equal timestamps.
      Date sysdate = getSysDate();
      ol.setCreateTime(sysdate);
      ol.setModifyTime(sysdate);
    }
    // Returns the model only when the mapper reports at least one inserted row, otherwise null.
    if (baseMapper.add(model) > 0) {
      return model;
    }
    return null;
  }

  @Override
  public <MODEL extends BaseModel> void doSave(MODEL model) {
    // Same decision path as save, with no return value; an empty id goes to the parent's doAdd and
    // an existing one to doUpdate.
    if (model == null) {
      return;
    }
    if ("Deleted".equals(model.getRowState())) {
      delete(model);
      return;
    }
    Serializable id = DataUtils.getId(model);
    setUpdateInfo(model, null);
    if (StringUtils.isEmpty(id)) {
      doAdd(model);
    } else {
      @SuppressWarnings("unchecked")
      Class<? extends BaseModel> clazz = (Class<? extends BaseModel>) ClassUtils.getUserClass(model);
      GeneratedValue gv = EntityUtils.getIdGenerator(clazz);
      // The existence check runs only when the id has no generator; with a generator the model
      // goes straight to update.
      if (gv == null) {
        if (!exists(clazz, id)) {
          addWithExistsId(model, id);
        } else if (model instanceof ModelWrapper) {
          updateChanges(model);
        } else {
          super.doUpdate(model);
        }
      } else if (model instanceof ModelWrapper) {
        updateChanges(model);
      } else {
        super.doUpdate(model);
      }
    }
  }

  @Override
  public <MODEL extends BaseModel> void doSaveAll(List<MODEL> models) {
    // A null or empty list does nothing. Models are saved one by one in list order, and an
    // exception stops the loop after the earlier models were already saved.
    if (!CollectionUtils.isEmpty(models)) {
      for (MODEL model : models) {
        doSave(model);
      }
    }
  }

}

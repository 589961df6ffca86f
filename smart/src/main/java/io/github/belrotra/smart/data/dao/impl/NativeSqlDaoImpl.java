package io.github.belrotra.smart.data.dao.impl;

import io.github.belrotra.smart.data.dao.NativeSqlDao;
import io.github.belrotra.smart.data.dialect.Dialect;
import io.github.belrotra.smart.data.exception.QueryException;
import io.github.belrotra.smart.data.query.QueryDefinition;
import io.github.belrotra.smart.data.query.QueryLoader;
import io.github.belrotra.smart.data.stmt.Parameter;
import io.github.belrotra.smart.data.stmt.ParsedPageStatement;
import io.github.belrotra.smart.data.stmt.ParsedStatement;
import io.github.belrotra.smart.data.stmt.SQLStatementContext;
import io.github.belrotra.smart.data.stmt.StatementContext;
import io.github.belrotra.smart.data.stmt.StatementType;
import io.github.belrotra.smart.data.support.ResultsetTransformer;
import io.github.belrotra.smart.data.support.ResultsetTransformerImplementor;
import io.github.belrotra.smart.data.utils.DataUtils;
import io.github.belrotra.smart.data.utils.QueryUtils;
import io.github.belrotra.smart.data.utils.TypeUtils;
import io.github.belrotra.smart.framework.orm.support.PageInfo;
import io.github.belrotra.smart.utils.BeanUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * The default implementation of {@link NativeSqlDao}
 */
public class NativeSqlDaoImpl extends AbstractJdbcDaoImpl implements NativeSqlDao {

    private ResultsetTransformer resultsetTransformer = new ResultsetTransformerImplementor();

    private QueryLoader queryLoader;

    public ResultsetTransformer getResultsetTransformer() {
        return resultsetTransformer;
    }

    public void setResultsetTransformer(ResultsetTransformer resultsetTransformer) {
        this.resultsetTransformer = resultsetTransformer;
    }

    public QueryLoader getQueryLoader() {
        return queryLoader;
    }

    public void setQueryLoader(QueryLoader queryLoader) {
        this.queryLoader = queryLoader;
    }

    /**
     * prepared statement from parsed statement
     *
     * @param connection
     * @param ps
     * @return
     * @throws SQLException
     */
    private PreparedStatement prepareStatement(Connection connection, ParsedStatement ps) throws SQLException {
        PreparedStatement preparedStmt = connection.prepareStatement(ps.getSQL());
        try {
            QueryUtils.prepareParameter(ps.getParameters(), preparedStmt);
        } catch (SQLException | RuntimeException ex) {
            // Not yet in the caller's try-with-resources, so it is closed here.
            preparedStmt.close();
            throw ex;
        }
        return preparedStmt;
    }

    /**
     * prepare statement from  StatementContext
     *
     * @param connection
     * @param sc
     * @return
     * @throws SQLException
     */
    private PreparedStatement prepareStatement(Connection connection, StatementContext sc) throws SQLException {
        ParsedStatement ps = buildStatement(sc);
        PageInfo pi = sc.getPageInfo();
        // Paging applies only to SELECT statements whose PageInfo passes DataUtils.canPage.
        // Updates and unpaged selects fall through and run the SQL exactly as built.
        if (StatementType.SELECT.equals(sc.getStatementType()) && DataUtils.canPage(pi)) {
            Dialect dialect = getCurrentDialect();
            int total = pi.getTotalRows();
            // A positive total stored in PageInfo skips the count query. Once the first page has
            // set it, later pages that reuse the same PageInfo run only the page query. Set it to
            // zero or less to force a recount.
            if (total <= 0) {
                String countQuery;
                List<Parameter> countParams;
                ParsedPageStatement pps = BeanUtils.of(ps, ParsedPageStatement.class);
                // A count statement supplied by the parser takes priority, because it already has
                // its own SQL and parameter list. Otherwise the dialect wraps the main SQL, and
                // that wrapped form binds the main query's parameters in the same order.
                if (pps != null && pps.getSelectCountStatement() != null) {
                    ParsedStatement countPs = pps.getSelectCountStatement();
                    countQuery = countPs.getSQL();
                    countParams = countPs.getParameters();
                } else {
                    countQuery = dialect.getPageHandler().getPageCountSQL(dialect, ps.getSQL()).toString();
                    countParams = ps.getParameters();
                }
                try (PreparedStatement stmt = connection.prepareStatement(countQuery)) {
                    QueryUtils.prepareParameter(countParams, stmt);
                    try (ResultSet rs = stmt.executeQuery()) {
                        // If the count query returns no row, the total is left unchanged and
                        // PageInfo is not updated.
                        if (rs.next()) {
                            total = rs.getInt(1);
                            pi.setTotalRows(total);
                        }
                    }
                }
            }
            // The page SQL reuses the main query's parameter list without adding entries. Page
            // size and current row must therefore end up in the SQL the dialect builds, not in
            // bound parameters.
            String query = dialect.buildPageSQL(ps.getSQL(), pi.getPageSize(), pi.getCurrentRow()).toString();
            ps = ParsedStatement.create(query, ps.getParameters());
        }
        // Binding happens only here, after any paging rewrite, so the parameters always match the
        // final SQL text.
        return prepareStatement(connection, ps);
    }

    /**
     * query total row for a query definition
     *
     * @param qd
     * @param parameters
     * @param extraSqlCondition
     * @param parameterValues
     * @return
     */
    private int queryRowCount(QueryDefinition qd, Map<String, Object> parameters, String extraSqlCondition, Object[] parameterValues) {
        String query;
        // A non-empty count query from the definition is treated as already counting (counted =
        // true). Otherwise the plain query is passed and the dialect wraps it into a count.
        if (!StringUtils.isEmpty(query = qd.getCountQuery())) {
            return queryRowCountBySql(query, parameters, extraSqlCondition, parameterValues, true);
        } else {
            return queryRowCountBySql(qd.getQuery(), parameters, extraSqlCondition, parameterValues, false);
        }
    }

    /**
     * build update statement for sql
     *
     * @param sql
     * @param parameters
     * @return
     */
    public StatementContext getUpdateStatementContext(String sql, Map<String, Object> parameters) {
        Assert.hasLength(sql, "sql statement can't be null");
        SQLStatementContext sc = new SQLStatementContext();
        // Every context built here carries this DAO's native session context so the statement
        // builder can use it. The array overload below stores values as condition parameters,
        // while this map overload stores them as named parameters.
        sc.setNativeSessionContext(nativeSessionContext);
        sc.setStatementType(StatementType.UPDATE);
        sc.setSQL(sql);
        sc.setParameter(parameters);
        return sc;
    }

    /**
     * build update statement for sql
     *
     * @param sql
     * @param parameters
     * @return
     */
    public StatementContext getUpdateStatementContext(String sql, Object[] parameters) {
        Assert.hasLength(sql, "sql statement can't be null");
        SQLStatementContext sc = new SQLStatementContext();
        sc.setNativeSessionContext(nativeSessionContext);
        sc.setStatementType(StatementType.UPDATE);
        sc.setSQL(sql);
        sc.setConditionParameter(parameters);
        return sc;
    }

    /**
     * build select statement for sql
     *
     * @param sql
     * @return
     */
    public SQLStatementContext getSelectStatementContext(String sql) {
        Assert.hasLength(sql, "sql statement can't be null");
        SQLStatementContext sc = new SQLStatementContext();
        sc.setNativeSessionContext(nativeSessionContext);
        sc.setStatementType(StatementType.SELECT);
        sc.setSQL(sql);
        return sc;
    }

    /**
     * build select statement for sql
     *
     * @param sql
     * @param parameters
     * @param extraSqlCondition
     * @param parameterValues
     * @param pageInfo
     * @param orderBy
     * @return
     */
    public StatementContext createSelectStatementContext(String sql, Map<String, Object> parameters, String extraSqlCondition, Object[] parameterValues,
                                                         PageInfo pageInfo, String orderBy) {
        Assert.hasLength(sql, "sql statement can't be null");
        // Extra conditions are appended before ORDER BY, so a filter lands ahead of the ordering
        // clause and never after it. Swapping these two calls would put the condition after ORDER
        // BY.
        StringBuilder builder = new StringBuilder(sql);
        QueryUtils.addExtraConditions(builder, extraSqlCondition);
        QueryUtils.addOrderBy(builder, orderBy);
        SQLStatementContext sc = new SQLStatementContext();
        sc.setNativeSessionContext(nativeSessionContext);
        sc.setStatementType(StatementType.SELECT);
        sc.setSQL(builder.toString());
        sc.setParameter(parameters);
        sc.setConditionParameter(parameterValues);
        // A null pageInfo means the full result set is returned with no count query.
        sc.setPageInfo(pageInfo);
        return sc;
    }

    /**
     * query data for the prepared statement context
     *
     * @param clazz
     * @param sc
     * @param <T>
     * @return
     */
    public <T> List<T> querySelectStatement(Class<T> clazz, StatementContext sc) {
        // Any exception raised while preparing, executing or transforming is wrapped in a
        // QueryException, including failures from the ResultsetTransformer. Statement and result
        // set are closed by try-with-resources before the exception leaves the lambda.
        return nativeSessionContext.doWorkInNativeSession(conn -> {
            try (PreparedStatement stmt = prepareStatement(conn, sc)) {
                try (ResultSet rs = stmt.executeQuery()) {
                    // Mapping rows to clazz is delegated entirely to the configured
                    // ResultsetTransformer, so a replacement transformer changes the row mapping
                    // of every select here.
                    return resultsetTransformer.transform(rs, clazz);
                }
            } catch (Exception ex) {
                throw new QueryException(ex);
            }
        });
    }

    /**
     * query scalar value of statement context.
     * The first column of result only be used.
     *
     * @param sc
     * @param <T>
     * @return
     */
    public <T> T queryScalarStatement(StatementContext sc) {
        return nativeSessionContext.doWorkInNativeSession(conn -> {
            try (PreparedStatement ps = prepareStatement(conn, sc)) {
                Object result = null;
                try (ResultSet rs = ps.executeQuery()) {
                    // Only the first column of the first row is read; further rows are ignored.
                    // With no rows the result is null. The cast to T is unchecked, so a mismatched
                    // target type fails at the caller.
                    if (rs.next()) {
                        result = TypeUtils.getResultSetValue(rs, 1);
                    }
                }
                return (T) result;
            } catch (SQLException ex) {
                throw new QueryException(ex);
            }
        });
    }

    /**
     * query scalar values of statement context.
     * The first column of result only be used.
     *
     * @param sc
     * @param <T>
     * @return
     */
    public <T> List<T> queryScalarListStatement(StatementContext sc) {
        // The worker is a Consumer and cannot return a value, so rows are gathered into this list
        // outside the lambda. The list is returned only after doWorkInNativeSession has run the
        // worker.
        List<T> result = new ArrayList<>();

        Consumer<Connection> worker = (connection) -> {
            try (PreparedStatement stmt = prepareStatement(connection, sc)) {
                try (ResultSet rs = stmt.executeQuery()) {
                    // Only column 1 of each row is kept. A paged query yields just the rows of the
                    // requested page.
                    while (rs.next()) {
                        result.add((T) TypeUtils.getResultSetValue(rs, 1));
                    }
                }
            } catch (SQLException ex) {
                throw new QueryException(ex);
            }
        };

        nativeSessionContext.doWorkInNativeSession(worker);
        return result;
    }

    /**
     * build parsed statement from statement context
     *
     * @param sc
     * @return
     */
    public ParsedStatement buildStatement(StatementContext sc) {
        // Named and positional parameters are resolved into a ParsedStatement here, and paging is
        // applied afterwards on its SQL.
        return statementBuilder.build(sc);
    }

    /**
     * query row count of specified sql query
     *
     * @param sql
     * @param parameters
     * @param extraSqlCondition
     * @param parameterValues
     * @param counted
     * @return
     */
    @Override
    public int queryRowCountBySql(String sql, Map<String, Object> parameters, String extraSqlCondition, Object[] parameterValues, boolean counted) {
        StringBuilder query = new StringBuilder(sql);
        // The extra condition is appended before count wrapping, so the total reflects the same
        // filter as the data query.
        if (!StringUtils.isEmpty(extraSqlCondition)) {
            QueryUtils.addExtraConditions(query, extraSqlCondition);
        }
        // counted = true means sql already returns a count and is run as given. Otherwise the
        // dialect wraps it. For example, an unpaged select with an extra condition becomes a count
        // over the filtered query.
        if (!counted) {
            Dialect dialect = super.getCurrentDialect();
            query = dialect.getPageHandler().getPageCountSQL(dialect, query.toString());
        }
        // Page info is passed as null so the count query itself is never paged and cannot trigger
        // a nested count. The extra condition is null here because it has already been appended
        // above.
        StatementContext sc = createSelectStatementContext(query.toString(), parameters, null, parameterValues, null, null);
        return nativeSessionContext.doWorkInNativeSession(connection -> {
            try (PreparedStatement ps = prepareStatement(connection, sc)) {
                try (ResultSet rs = ps.executeQuery()) {
                    int result = 0;
                    // With no rows the count is 0. Only column 1 of the first row is read, as an
                    // int.
                    if (rs.next()) {
                        result = rs.getInt(1);
                    }
                    return result;
                }
            } catch (SQLException ex) {
                throw new QueryException(ex);
            }
        });

    }

    /**
     * execute sql statement
     *
     * @param sql
     */
    @Override
    public void executeDDL(String sql) {
        // DDL and other raw text run through a plain Statement with no parameter binding, so
        // values must already be part of sql.
        Assert.hasLength(sql, "sql statement can't be null");
        nativeSessionContext.doWorkInNativeSession(connection -> {
            try (Statement stmt = connection.createStatement()) {
                stmt.execute(sql);
            } catch (SQLException ex) {
                throw new QueryException(ex);
            }
        });

    }

    /**
     * update by batch, two dimension array is arguments
     *
     * @param sql
     * @param parameters
     * @return
     */
    @Override
    public int[] batchUpdate(String sql, Object[][] parameters) {
        Assert.hasLength(sql, "sql statement can't be null");
        return nativeSessionContext.doWorkInNativeSession(connection -> {
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                // Each inner array is one batch entry, and its values bind to placeholders 1..n in
                // order. Rows may differ in length; a shorter row binds fewer placeholders. An
                // empty outer array adds no entries and executes an empty batch.
                for (int i = 0; i < parameters.length; i++) {
                    for (int j = 0; j < parameters[i].length; j++) {
                        ps.setObject(j + 1, parameters[i][j]);
                    }
                    ps.addBatch();
                }
                // The returned array holds one update count per row, in the order rows were added.
                return ps.executeBatch();
            } catch (SQLException ex) {
                throw new QueryException(ex);
            }
        });

    }

    /**
     * update with arguments
     *
     * @param sql
     * @param parameters
     * @return
     */
    @Override
    public int bulkUpdate(String sql, Object... parameters) {
        // Positional values go in as condition parameters of an UPDATE context, so the paging
        // branch never applies. An empty sql is rejected by the Assert in
        // getUpdateStatementContext.
        StatementContext sc = getUpdateStatementContext(sql, parameters);
        return nativeSessionContext.doWorkInNativeSession(connection -> {
            try (PreparedStatement ps = prepareStatement(connection, sc)) {
                // Returns the affected row count reported by the driver.
                return ps.executeUpdate();
            } catch (SQLException ex) {
                throw new QueryException(ex);
            }
        });
    }

    /**
     * update by parameters
     *
     * @param sql
     * @param parameters
     * @return
     */
    @Override
    public int bulkUpdate(String sql, Map<String, Object> parameters) {
        StatementContext sc = getUpdateStatementContext(sql, parameters);
        return nativeSessionContext.doWorkInNativeSession(connection -> {
            try (PreparedStatement ps = prepareStatement(connection, sc)) {
                return ps.executeUpdate();
            } catch (SQLException ex) {
                throw new QueryException(ex);
            }
        });
    }

    /**
     * query scalar value from specified sql statement
     *
     * @param sql
     * @param args
     * @param <TResult>
     * @return
     */
    @Override
    public <TResult> TResult queryScalar(String sql, Object... args) {
        // No Assert on sql here, unlike the context builders. The values are passed through
        // setParameter, whereas querySQL routes positional values through setConditionParameter.
        SQLStatementContext sc = new SQLStatementContext();
        sc.setNativeSessionContext(nativeSessionContext);
        sc.setStatementType(StatementType.SELECT);
        sc.setSQL(sql);
        sc.setParameter(args);
        return queryScalarStatement(sc);
    }

    /**
     * query scalar value from specified sql statement
     *
     * @param sql
     * @param args
     * @param <TResult>
     * @return
     */
    @Override
    public <TResult> TResult queryScalar(String sql, Map<String, Object> args) {
        SQLStatementContext sc = new SQLStatementContext();
        sc.setNativeSessionContext(nativeSessionContext);
        sc.setStatementType(StatementType.SELECT);
        sc.setSQL(sql);
        sc.setParameter(args);
        return queryScalarStatement(sc);
    }

    /**
     * query scalar value of list from specified sql statement
     *
     * @param sql
     * @param args
     * @param <TResult>
     * @return
     */
    @Override
    public <TResult> List<TResult> queryScalarList(String sql, Object... args) {
        // The null fills the PageInfo slot of the paged overload, so the query runs unpaged.
        return queryScalarList(sql, null, args);
    }

    /**
     * query scalar value of list from specified sql statement
     *
     * @param sql
     * @param args
     * @param <TResult>
     * @return
     */
    @Override
    public <TResult> List<TResult> queryScalarList(String sql, Map<String, Object> args) {
        // The null is the PageInfo, so all rows are read and no count query runs.
        return queryScalarList(sql, null, args);

    }

    /**
     * query scalar values of list with page parameter
     *
     * @param sql
     * @param pageInfo
     * @param parameters
     * @param <TResult>
     * @return
     */
    @Override
    public <TResult> List<TResult> queryScalarList(String sql, PageInfo pageInfo, Object... parameters) {
        SQLStatementContext sc = new SQLStatementContext();
        sc.setNativeSessionContext(nativeSessionContext);
        sc.setStatementType(StatementType.SELECT);
        sc.setSQL(sql);
        sc.setParameter(parameters);
        // With a pageable PageInfo, the total is counted first when it is not yet known, and only
        // the requested page's first-column values are returned.
        sc.setPageInfo(pageInfo);
        return queryScalarListStatement(sc);
    }

    /**
     * query scalar values of list with page parameter
     *
     * @param sql
     * @param pageInfo
     * @param parameters
     * @param <TResult>
     * @return
     */
    @Override
    public <TResult> List<TResult> queryScalarList(String sql, PageInfo pageInfo, Map<String, Object> parameters) {
        SQLStatementContext sc = new SQLStatementContext();
        sc.setNativeSessionContext(nativeSessionContext);
        sc.setStatementType(StatementType.SELECT);
        sc.setSQL(sql);
        sc.setParameter(parameters);
        sc.setPageInfo(pageInfo);
        return queryScalarListStatement(sc);


    }

    /**
     * query data for specified sql statement
     *
     * @param model
     * @param sql
     * @param parameters
     * @param <TResult>
     * @return
     */
    @Override
    public <TResult> List<TResult> querySQL(Class<TResult> model, String sql, Object... parameters) {
        // The null is PageInfo, so the result is unpaged.
        return querySQL(model, sql, null, parameters);
    }

    /**
     * query data for specified sql statement
     *
     * @param model
     * @param sql
     * @param parameters
     * @param <TResult>
     * @return
     */
    @Override
    public <TResult> List<TResult> querySQL(Class<TResult> model, String sql, Map<String, Object> parameters) {
        return querySQL(model, sql, null, parameters);
    }

    /**
     * query data for specified sql statement, and support pagination
     *
     * @param model
     * @param sql
     * @param pageInfo
     * @param parameters
     * @param <TResult>
     * @return
     */
    @Override
    public <TResult> List<TResult> querySQL(Class<TResult> model, String sql, PageInfo pageInfo, Object... parameters) {
        // Positional values are stored as condition parameters and named parameters are null; the
        // map overload below does the reverse.
        StatementContext sc = createSelectStatementContext(sql, null, null, parameters, pageInfo, null);
        return querySelectStatement(model, sc);
    }

    /**
     * query data for specified sql statement, and support pagination
     *
     * @param model
     * @param sql
     * @param pageInfo
     * @param parameters
     * @param <TResult>
     * @return
     */
    @Override
    public <TResult> List<TResult> querySQL(Class<TResult> model, String sql, PageInfo pageInfo, Map<String, Object> parameters) {
        StatementContext sc = createSelectStatementContext(sql, parameters, null, null, pageInfo, null);
        return querySelectStatement(model, sc);
    }

    /**
     * query data for specified sql statement
     *
     * @param sql
     * @param parameters
     * @return
     */
    @Override
    public List<Map<String, Object>> querySQL(String sql, Map<String, Object> parameters) {
        return querySQL(sql, parameters, null);
    }

    /**
     * query data for specified sql statement, support pagination
     *
     * @param sql
     * @param parameters
     * @param pageInfo
     * @return
     */
    @Override
    public List<Map<String, Object>> querySQL(String sql, Map<String, Object> parameters, PageInfo pageInfo) {
        // Rows are mapped with the raw Map type; the cast to List<Map<String, Object>> is
        // unchecked.
        List<?> result = querySQL(Map.class, sql, pageInfo, parameters);
        return (List<Map<String, Object>>) result;
    }

    /**
     * query data for specified sql statement
     *
     * @param sql
     * @param parameters
     * @return
     */
    @Override
    public List<Map<String, Object>> querySQL(String sql, Object... parameters) {
        // The varargs array is passed as Object[] with a null PageInfo, so this resolves to the
        // array-and-page overload, not back to itself.
        return querySQL(sql, parameters, null);
    }

    /**
     * query data for specified sql statement, support pagination
     *
     * @param sql
     * @param parameters
     * @param pageInfo
     * @return
     */
    @Override
    public List<Map<String, Object>> querySQL(String sql, Object[] parameters, PageInfo pageInfo) {
        List<?> result = querySQL(Map.class, sql, pageInfo, parameters);
        return (List<Map<String, Object>>) result;
    }

    /**
     * query total rows for specified sql statement
     *
     * @param sql
     * @param parameters
     * @return
     */
    @Override
    public int querySQLRowCount(String sql, Map<String, Object> parameters) {
        // The SQL is passed as a plain query (counted = false), so the dialect always wraps it in
        // a count.
        return queryRowCountBySql(sql, parameters, null, null, false);
    }

    /**
     * query total rows for specified sql statement
     *
     * @param sql
     * @param parameters
     * @return
     */
    @Override
    public int querySQLRowCount(String sql, Object[] parameters) {
        return queryRowCountBySql(sql, null, null, parameters, false);
    }

    /**
     * query data form condition
     *
     * @param condition  the query condition
     * @param itemClass The entity class of query data
     * @param <ITEM>
     * @return
     */
    @Override
    public <ITEM> List<ITEM> query(Object condition, Class<ITEM> itemClass) {
        // The two nulls are orderBy and pageInfo: no ordering and no paging.
        return query(condition, itemClass, null, null);
    }

    /**
     * query data from condition, ordered by orderBy
     *
     * @param condition The query condition
     * @param itemClass The entity class of query data
     * @param orderBy
     * @param <ITEM>
     * @return
     */
    @Override
    public <ITEM> List<ITEM> query(Object condition, Class<ITEM> itemClass, String orderBy) {
        return query(condition, itemClass, orderBy, null);
    }

    /**
     * query data form condition, support pagination
     *
     * @param condition The query condition
     * @param itemClass The entity class of query data
     * @param pageInfo
     * @param <ITEM>
     * @return
     */
    @Override
    public <ITEM> List<ITEM> query(Object condition, Class<ITEM> itemClass, PageInfo pageInfo) {
        return query(condition, itemClass, null, pageInfo);
    }

    /**
     * query data from condition, support pagination
     *
     * @param condition The query condition
     * @param itemClass The entity class of query data
     * @param orderBy
     * @param pageInfo
     * @param <ITEM>
     * @return
     */
    @Override
    public <ITEM> List<ITEM> query(Object condition, Class<ITEM> itemClass, String orderBy, PageInfo pageInfo) {
        // The two nulls are extraSqlCondition and parameterValues, so only the condition's own
        // properties filter the query.
        return query(condition, itemClass, null, null, orderBy, pageInfo);
    }

    /**
     * query data form condition, support custom sql statement and pagination
     *
     * @param condition         The query condition
     * @param itemClass         The entity class of query data
     * @param extraSqlCondition Customize sql statement, support dynamic parameter, different from the parameterValues
     * @param parameterValues   Dynamic parameters for extraSqlCondition
     * @param orderBy
     * @param pageInfo
     * @param <ITEM>
     * @return
     */
    @Override
    public <ITEM> List<ITEM> query(Object condition, Class<ITEM> itemClass, String extraSqlCondition, Object[] parameterValues, String orderBy, PageInfo pageInfo) {
        // The query definition is looked up by the condition's class. Its bean properties,
        // converted to a map, become the named parameters, so property names must match the
        // parameter names the query uses.
        Assert.notNull(condition, "Query condition can't be null");
        String queryName = queryLoader.getQueryName(condition.getClass());
        return query(queryName, itemClass, BeanUtils.toMap(condition), extraSqlCondition, parameterValues, orderBy, pageInfo);
    }

    /**
     * query data from condition.
     *
     * @param queryName         The query condition name
     * @param itemClass         The entity class of query data
     * @param parameters        The query conditions
     * @param extraSqlCondition Customize sql statement, support dynamic parameter, different from the parameterValues
     * @param parameterValues   Dynamic parameters for extraSqlCondition
     * @param orderBy
     * @param pageInfo
     * @return
     */
    @Override
    public <ITEM> List<ITEM> query(String queryName, Class<ITEM> itemClass, Map<String, Object> parameters, String extraSqlCondition, Object[] parameterValues, String orderBy, PageInfo pageInfo) {
        // The loader receives the parameters as well as the name, so the returned SQL may depend
        // on which parameters are present.
        QueryDefinition qd = queryLoader.getQuery(queryName, parameters);
        String query = qd.getQuery();
        StatementContext sc = createSelectStatementContext(query, parameters, extraSqlCondition, parameterValues, pageInfo, orderBy);
        // The definition's count query is attached only when paging was requested. Without a
        // PageInfo no count runs, so it would not be used.
        if (pageInfo != null) {
            sc.setCountQuery(qd.getCountQuery());
        }
        return querySelectStatement(itemClass, sc);
    }

    /**
     * query row count from condition.
     *
     * @param condition
     * @param extraSqlCondition Customize sql statement, support dynamic parameter, different from the parameterValues
     * @param parameterValues   Dynamic parameters for extraSqlCondition
     * @return
     */
    @Override
    public int queryRowCount(Object condition, String extraSqlCondition, Object[] parameterValues) {
        Assert.notNull(condition, "Query condition can't be null");
        String queryName = queryLoader.getQueryName(condition.getClass());
        // This counts the same definition that query(condition, ...) selects from, using the same
        // extra condition and values, so a total and its page stay consistent.
        return queryRowCount(queryName, BeanUtils.toMap(condition), extraSqlCondition, parameterValues);
    }

    /**
     * query data from condition.
     *
     * @param queryName  The query condition name
     * @param parameters The query conditions
     * @return
     */
    @Override
    public List<Map<String, Object>> query(String queryName, Map<String, Object> parameters) {
        // The cast picks the orderBy overload over the PageInfo one, which would otherwise be
        // ambiguous for a bare null.
        return query(queryName, parameters, (String) null);
    }

    /**
     * query data from condition, ordered by orderBy
     *
     * @param queryName  The query condition name
     * @param parameters The query conditions
     * @param orderBy
     * @return
     */
    @Override
    public List<Map<String, Object>> query(String queryName, Map<String, Object> parameters, String orderBy) {
        return query(queryName, parameters, orderBy, null);
    }

    /**
     * query data from condition, support pagination
     *
     * @param queryName  The query condition name
     * @param parameters The query conditions
     * @param pageInfo
     * @return
     */
    @Override
    public List<Map<String, Object>> query(String queryName, Map<String, Object> parameters, PageInfo pageInfo) {
        return query(queryName, parameters, null, pageInfo);
    }

    /**
     * query data from condition, support ordering and pagination
     *
     * @param queryName  The query condition name
     * @param parameters The query conditions
     * @param orderBy
     * @param pageInfo
     * @return
     */
    @Override
    public List<Map<String, Object>> query(String queryName, Map<String, Object> parameters, String orderBy, PageInfo pageInfo) {
        // The two nulls are the extra condition and its parameter values.
        return query(queryName, parameters, null, null, orderBy, pageInfo);

    }

    /**
     * query data from condition.
     *
     * @param queryName         The query condition name
     * @param parameters        The query conditions
     * @param extraSqlCondition Customize sql statement, support dynamic parameter, different from the parameterValues
     * @param parameterValues   Dynamic parameters for extraSqlCondition
     * @param orderBy
     * @param pageInfo
     * @return
     */
    @Override
    public List<Map<String, Object>> query(String queryName, Map<String, Object> parameters, String extraSqlCondition, Object[] parameterValues, String orderBy, PageInfo pageInfo) {
        // Rows are mapped with the raw Map type; the cast to List<Map<String, Object>> is
        // unchecked.
        List<?> result = query(queryName, Map.class, parameters, extraSqlCondition, parameterValues, orderBy, pageInfo);
        return (List<Map<String, Object>>) result;
    }

    /**
     * query row count from condition.
     *
     * @param queryName         The query condition name
     * @param parameters        The query conditions
     * @param extraSqlCondition Customize sql statement, support dynamic parameter, different from the parameterValues
     * @param parameterValues   Dynamic parameters for extraSqlCondition
     * @return
     */
    @Override
    public int queryRowCount(String queryName, Map<String, Object> parameters, String extraSqlCondition, Object[] parameterValues) {
        // The count goes through queryRowCount(QueryDefinition, ...), which prefers the
        // definition's own count query when it is not empty.
        QueryDefinition qd = queryLoader.getQuery(queryName, parameters);
        return queryRowCount(qd, parameters, extraSqlCondition, parameterValues);
    }

    /**
     * stored procedures are not supported; always throws IllegalStateException
     *
     * @param spName     - store procedure name
     * @param parameters - execute parameters
     * @return
     */
    @Override
    public List<Object> executeStoredProcedure(String spName, Map<String, Object> parameters) {
        // This method always throws, whatever the arguments are.
        throw new IllegalStateException("No implemente for executeStoredProcedure");
    }

    /**
     * update data from condition.
     *
     * @param condition the update condition
     * @return
     */
    @Override
    public int update(Object condition) {
        Assert.notNull(condition, "Update condition can't be null");
        // Updates are looked up through the same loader as queries, keyed by the condition's
        // class. The definition's query text is then executed as an UPDATE.
        String updateName = queryLoader.getQueryName(condition.getClass());
        return update(updateName, BeanUtils.toMap(condition));
    }

    /**
     * update data from condition.
     *
     * @param updateName name of the update condition
     * @param parameters the update condition
     * @return
     */
    @Override
    public int update(String updateName, Map<String, Object> parameters) {
        QueryDefinition qd = queryLoader.getQuery(updateName, parameters);
        // The definition's SQL is run through bulkUpdate with named parameters, so paging never
        // applies and the affected row count is returned.
        return bulkUpdate(qd.getQuery(), parameters);
    }

}

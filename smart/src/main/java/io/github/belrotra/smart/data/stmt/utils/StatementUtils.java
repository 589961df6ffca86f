/*
 * Turns a StatementContext into a Statement. It first picks the statement kind, then the kind of
 * context. Raw SQL contexts pass their text through. Persister-class and single-table contexts
 * fill a BaseSqlBuilder from the first call parameter (bean, change-tracking wrapper or positional
 * values). The generated SQL is wrapped in the matching Statement. For paged selects a count query
 * is attached. Finally every non-null call parameter and the condition parameter are attached to
 * the Statement in order.
 */
package io.github.belrotra.smart.data.stmt.utils;

import io.github.belrotra.smart.data.dialect.Dialect;
import io.github.belrotra.smart.data.object.Holders;
import io.github.belrotra.smart.data.object.ModelWrapper;
import io.github.belrotra.smart.data.object.PersisterClass;
import io.github.belrotra.smart.data.object.PropertyColumn;
import io.github.belrotra.smart.data.stmt.PersisterClassStatementContext;
import io.github.belrotra.smart.data.stmt.SQLStatementContext;
import io.github.belrotra.smart.data.stmt.SingleTableStatementContext;
import io.github.belrotra.smart.data.stmt.Statement;
import io.github.belrotra.smart.data.stmt.StatementContext;
import io.github.belrotra.smart.data.stmt.StatementType;
import io.github.belrotra.smart.data.utils.DataUtils;
import io.github.belrotra.smart.data.utils.TypeUtils;
import io.github.belrotra.smart.utils.BeanUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.cglib.beans.BeanMap;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Stateless holder of static helpers; the public entry point is buildStatement.
 */
public final class StatementUtils
{
    /**
     * Only DDL and EXEC are read from a SQLStatementContext here; every other type goes to a build
     * method that checks the context kind itself.
     */
    public static Statement buildStatement(Dialect dialect,StatementContext sc)
    {
        Statement statement  = null;
        StatementType statementType = sc.getStatementType();
        if (StatementType.DDL.equals(statementType) || StatementType.EXEC.equals(statementType)) 
        {
            // The assertion rejects a null result, so a DDL or EXEC context of another kind fails
            // here with "Unsupport sc".
            SQLStatementContext ctx = BeanUtils.of(sc, SQLStatementContext.class);
            Assert.notNull(ctx, "Unsupport sc");
            statement = StatementType.DDL.equals(statementType) ? 
                    Statement.New.ddl(ctx.getSQL()) : Statement.New.exec(ctx.getSQL());
        }
        else if (StatementType.UPDATE.equals(statementType)) 
        {
            statement = buildUpdate(dialect, sc);
        }
        else if (StatementType.DELETE.equals(statementType)) 
        {
            statement = buildDelete(dialect, sc);
        }
        else if (StatementType.INSERT.equals(statementType)) 
        {
            statement = buildInsert(dialect, sc);
        }
        else 
        {
            // SELECT and any type not matched above, including a null type, end up as a select.
            statement = buildSelect(dialect, sc);
        }
        
        // Parameters are attached after the SQL is built, in the same order for all statement
        // types.
        return addStatementParameters(statement, sc);
    }
    
    /**
     * Context kinds are tested in this order: persister class, single table, raw SQL. A context
     * matching more than one kind takes the first branch.
     */
    private static Statement buildInsert(Dialect dialect,StatementContext sc)
    {
        Statement statement = null;
        if (sc instanceof PersisterClassStatementContext) 
        {
            PersisterClass<?> persisterClass = ((PersisterClassStatementContext) sc).getPersisterClass();
            
            Assert.notNull(persisterClass, "persisterClass can't be null");
            BaseSqlBuilder.Insert insert = BaseSqlBuilder.insert(
                    dialect, persisterClass.getMappingName());
            addParameters(insert, 
                    persisterClass.getPropertyColumns(),
                    persisterClass.getPrimaryKeys(),
                    sc.getParameter());
            
            // The condition is stored on the builder, but Insert.build does not write WHERE or
            // condition text.
            insert.condition(sc.getCondition());
            statement = Statement.New.insert(insert.build());
        }
        else if (sc instanceof SingleTableStatementContext) 
        {
            SingleTableStatementContext ctx =  (SingleTableStatementContext)sc;
            
            BaseSqlBuilder.Insert insert = BaseSqlBuilder.insert(
                    dialect, ctx.getTableName());
            addSingleTableParameters(insert,ctx.getColumns(),sc.getParameter());
            insert.condition(sc.getCondition());
            statement = Statement.New.insert(insert.build());
        }
        else if (sc instanceof SQLStatementContext) 
        {
            statement = Statement.New.insert(((SQLStatementContext)sc).getSQL());
        }
        else 
        {
            // Any other context kind is rejected with its class in the message.
            throw new IllegalArgumentException("Unsupport sc:" + sc.getClass());
        }
        
        return statement;
    }
    
    /**
     * Same three-way dispatch as buildInsert. Here the parameters become WHERE clauses, so a
     * delete with no usable parameter and no condition has no WHERE part.
     */
    private static Statement buildDelete(Dialect dialect,StatementContext sc)
    {
        Statement statement = null;
        if (sc instanceof PersisterClassStatementContext) 
        {
            PersisterClass<?> persisterClass = ((PersisterClassStatementContext) sc).getPersisterClass();
            
            Assert.notNull(persisterClass, "persisterClass can't be null");
            BaseSqlBuilder.Delete delete = BaseSqlBuilder.delete(
                    dialect, persisterClass.getMappingName());
            addParameters(delete, 
                    persisterClass.getPropertyColumns(),
                    persisterClass.getPrimaryKeys(),
                    sc.getParameter()); 
            delete.condition(sc.getCondition());
            statement = Statement.New.delete(delete.build());
        }
        else if (sc instanceof SingleTableStatementContext) 
        {
            SingleTableStatementContext ctx =  (SingleTableStatementContext)sc;
            
            BaseSqlBuilder.Delete delete = BaseSqlBuilder.delete(
                    dialect, ctx.getTableName());
            addSingleTableParameters(delete,ctx.getColumns(),sc.getParameter()); 
            delete.condition(sc.getCondition());
            statement = Statement.New.delete(delete.build());
        }
        else if (sc instanceof SQLStatementContext) 
        {
            statement = Statement.New.delete(((SQLStatementContext)sc).getSQL());
        }
        else 
        {
            throw new IllegalArgumentException("Unsupport sc:" + sc.getClass());
        }
        
        return statement;
    }
    
    /**
     * Same dispatch as buildInsert. Update.autoAdd routes key columns to WHERE and the rest to
     * SET, so the parameter source decides both lists.
     */
    private static Statement buildUpdate(Dialect dialect,StatementContext sc)
    {
        Statement statement  = null;
        if (sc instanceof PersisterClassStatementContext) 
        {
            PersisterClass<?> persisterClass = ((PersisterClassStatementContext) sc).getPersisterClass();
            
            Assert.notNull(persisterClass, "persisterClass can't be null");
            BaseSqlBuilder.Update update = BaseSqlBuilder.update(dialect, persisterClass.getMappingName());
            addParameters(update, 
                    persisterClass.getPropertyColumns(),
                    persisterClass.getPrimaryKeys(),
                    sc.getParameter());
            update.condition(sc.getCondition());
            statement = Statement.New.update(update.build());
        }
        else if (sc instanceof SingleTableStatementContext) 
        {
            SingleTableStatementContext ctx =  (SingleTableStatementContext)sc;
            
            BaseSqlBuilder.Update update = BaseSqlBuilder.update(dialect, ctx.getTableName());
            addSingleTableParameters(update,ctx.getColumns(),sc.getParameter());
            update.condition(sc.getCondition());
            statement = Statement.New.update(update.build());
        }
        else if (sc instanceof SQLStatementContext) 
        {
            statement = Statement.New.update(((SQLStatementContext)sc).getSQL());
        }
        else 
        {
            throw new IllegalArgumentException("Unsupport sc:" + sc.getClass());
        }
        
        return statement;
    }
    
    /**
     * Builds the query and, for paged contexts, the matching count query from the same builder, so
     * both share the table, joins and WHERE part.
     */
    private static Statement buildSelect(Dialect dialect,StatementContext sc)
    {
        Statement statement = null;
        if (sc instanceof PersisterClassStatementContext) 
        {
            PersisterClassStatementContext pcsc = (PersisterClassStatementContext) sc;
            PersisterClass<?> persisterClass = pcsc.getPersisterClass();
            
            Assert.notNull(persisterClass, "persisterClass can't be null");
            // The forUpdate flag comes from the context only on this path; single-table selects
            // never add FOR UPDATE.
            BaseSqlBuilder.Select select = BaseSqlBuilder.select(
                    dialect, persisterClass.getMappingName(), pcsc.isForUpdate());
            
            List<PropertyColumn> list = persisterClass.getPropertyColumns();
            // Every mapped column is selected; empty column names are dropped by Select.column.
            for(PropertyColumn pc : list) {
                select.column(pc.getColumn());
            }
            
            addParameters(select,list,persisterClass.getPrimaryKeys(),sc.getParameter());
            select.condition(sc.getCondition());
            select.orderBy(sc.getOrderBy());
            
            String sql = select.build(); 
            statement = Statement.New.select(sql);
            appendSelectCount(statement,select,sc);
        }
        else if (sc instanceof SingleTableStatementContext) 
        {
            SingleTableStatementContext ctx =  (SingleTableStatementContext)sc;
            BaseSqlBuilder.Select select = BaseSqlBuilder.select(
                    dialect, ctx.getTableName());
            
            List<String> columns = ctx.getColumns();
            // A null column list is accepted and leads to SELECT *.
            select.column(columns);
            
            addSingleTableParameters(select,columns,sc.getParameter());
            select.condition(sc.getCondition());
            select.orderBy(sc.getOrderBy());
            
            String sql = select.build(); 
            statement = Statement.New.select(sql);
            appendSelectCount(statement,select,sc);
        }
        else if (sc instanceof SQLStatementContext) 
        {
            statement = Statement.New.select(((SQLStatementContext)sc).getSQL());
            // With no builder, a paged raw SQL select can only use the count query the context
            // supplies.
            appendSelectCount(statement,null,sc);
        } 
        else 
        {
            throw new IllegalArgumentException("Unsupport sc:" + sc.getClass());
        }
        
        return statement;
    }
    
    /**
     * Does nothing unless the context carries page info. A derived COUNT(*) is used only when a
     * builder exists and the context gives no count query. Otherwise the context's value is used
     * as is, even when empty.
     */
    private static void appendSelectCount(Statement statement,BaseSqlBuilder.Select select,StatementContext sc) 
    {
        if (sc.getPageInfo() != null) 
        {
            String countQuery = sc.getCountQuery();
            if (select != null && StringUtils.isEmpty(countQuery)) {
                statement.setCountQuery(select.buildSelectCount());
            } 
            else 
            {
                statement.setCountQuery(countQuery);
            }
        }
    }

    /**
     * Every non-null call argument is attached in order, including a bean argument itself. The
     * condition parameter goes last, so it follows the builder-derived placeholders' source.
     */
    private static Statement addStatementParameters(Statement statement,StatementContext sc) 
    {
        Object[] params;
        if ((params = sc.getParameter()) != null) 
        {
            for (Object param : params) 
            {
                if (param != null) {
                    statement.setParameter(param);
                }
            }
        }

        final Object conditionParameter = sc.getConditionParameter();
        if (conditionParameter != null) 
        {
            statement.setParameter(conditionParameter);
        }

        return statement;
    }

    /**
     * Insert and Update are the builders that write SET or VALUES from changed properties of a
     * ModelWrapper.
     */
    private static boolean isInsertOrUpdate(BaseSqlBuilder<?> builder) {
        return builder instanceof BaseSqlBuilder.Insert || builder instanceof BaseSqlBuilder.Update;
    }

    /**
     * Fills a builder from the first parameter when it is a bean, or otherwise treats the
     * parameters as positional primary-key values.
     */
    private static void addParameters(BaseSqlBuilder<?> builder, List<PropertyColumn> columns,
            List<PropertyColumn> keys, Object[] params) {

        // Nothing is added when there are no parameters or no mapped columns, or when the first
        // parameter is null.
        if (params == null || params.length == 0  || columns == null || columns.isEmpty()) {
            return;
        }

        final Object obj = params[0];
        if (obj == null) {
            return;
        }

        if (TypeUtils.isBean(obj)) 
        {
            // For a change-tracking wrapper, only changed properties with a mapped column are
            // added, with focus true so a property changed to null is still written.
            if (isInsertOrUpdate(builder) && obj instanceof ModelWrapper) 
            {
                ModelWrapper modelWrapper = (ModelWrapper) obj;
                Map<String, Object> changes = modelWrapper.changeValues();
                for (Map.Entry<String, Object> entry : changes.entrySet()) 
                {
                    for (PropertyColumn pc : columns) 
                    {
                        if (entry.getKey().equals(pc.getProperty()) 
                                && !StringUtils.isEmpty(pc.getColumn())) 
                        {
                            builder.autoAdd(pc, entry.getValue(), true);
                        }
                    }
                }

                // Update then adds each primary key's current value; Update.autoAdd sends keys to
                // WHERE, so the update targets that row.
                if (builder instanceof BaseSqlBuilder.Update) {
                    for (PropertyColumn pc : keys) {
                        builder.autoAdd(pc, modelWrapper.value(pc.getProperty()), true);
                    }
                }
            } 
            else 
            {
                // Plain beans and wrappers used for select or delete are read as a property map.
                // Focus is false, so values TypeUtils rejects are skipped.
                Map<String, Object> propertyMap = BeanUtils.toMap(obj);
                for (PropertyColumn pc : columns) 
                {
                    String column = pc.getColumn();
                    if (StringUtils.isEmpty(column)) {
                        continue;
                    }
                    String property = pc.getProperty();
                    if (propertyMap.containsKey(property)) 
                    {
                        builder.autoAdd(pc, propertyMap.get(property), false);
                    }
                }
            }
        }
        else 
        {
            // Positional mode pairs each non-null parameter with the next primary key. With keys
            // [id] and params [null, 5], the null is skipped and 5 gives "id"=:id. A second
            // parameter after the keys run out ends the loop.
            Iterator<PropertyColumn> it = keys.iterator();
            for (Object param : params) 
            {
                if (param == null) {
                    continue;
                }
               
                PropertyColumn pc = null;
                if (it.hasNext()) {
                    pc = it.next();
                }
                if (pc != null) {
                    builder.autoAdd(pc, param, false);
                } else if (!it.hasNext()) {
                    break;
                }
            }
        }
    }

    /**
     * Like addParameters but driven by a table name and column list instead of a persister class.
     * Column names for bean properties are derived with DataUtils.toColumnName.
     */
    private static void addSingleTableParameters(BaseSqlBuilder<?> builder, List<String> columns,
            Object[] params) {

        if (params == null || params.length == 0) {
            return;
        }

        final Object param = params[0];
        if (param == null) {
            return;
        }

        if (TypeUtils.isBean(param)) 
        {
            // For Insert and Update with a wrapper, only changed properties whose derived column
            // appears in the context's column list are added, with focus true.
            if (isInsertOrUpdate(builder) && param instanceof ModelWrapper) 
            {
                ModelWrapper modelWrapper = (ModelWrapper) param;
                Map<String, Object> changes = modelWrapper.changeValues();
                for (Map.Entry<String, Object> entry : changes.entrySet()) 
                {
                    String column = DataUtils.toColumnName(entry.getKey());
                    if (columns.contains(column)) {
                        builder.autoAdd(column, entry.getKey(), entry.getValue(), true);
                    }
                }
            } 
            else 
            {
                // The context's column list does not filter this branch or the plain-map branch:
                // every non-null property with a mapping is added.
                Class<?> entityClass = DataUtils.getEntityClass(param.getClass());
                if (entityClass != null) 
                {
                    BeanMap beanMap = TypeUtils.createBeanMap(param, entityClass);
                    PersisterClass<?> pc = Holders.getPersisterClass(entityClass);
                    List<PropertyColumn> propertyColumns = pc.getPropertyColumns();
                    Object value;
                    for (PropertyColumn col : propertyColumns) {
                        value = beanMap.get(param, col.getProperty());
                        // Only non-null values are passed on, and they still have to pass the
                        // builder's own validity check.
                        if (value != null) {
                            builder.autoAdd(col, value, false);
                        }
                    }
                } 
                else 
                {
                    // No entity mapping is found, so each non-null bean property becomes a column
                    // named by DataUtils.toColumnName.
                    Map<String, Object> propertyMap = BeanUtils.toMap(param);
                    Object value;
                    for (Map.Entry<String, Object> entry : propertyMap.entrySet()) {
                        if ((value = entry.getValue()) != null) {
                            String column = DataUtils.toColumnName(entry.getKey());
                            builder.autoAdd(column, entry.getKey(), value, false);
                        }
                    }
                }
            }
        }
        else 
        {
            // Non-bean parameters are matched to the column list by position with a "?"
            // placeholder. With columns [age, name] and params [30, "x"] on a select, this gives
            // ("age"=?) AND ("name"=?) with double-quote dialect quotes.
            if (!CollectionUtils.isEmpty(columns)) 
            {
                Iterator<String> it = columns.iterator();
                for (Object value : params) 
                {
                    if (!it.hasNext()) {
                        break;
                    }
                    // Extra parameters beyond the column count are dropped by the hasNext check
                    // above.
                    builder.autoAdd(it.next(), "?", value, false);
                }
            }
        }
    }
}

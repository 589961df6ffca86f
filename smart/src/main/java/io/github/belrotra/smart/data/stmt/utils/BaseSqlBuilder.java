/*
 * Builds SQL text for SELECT, INSERT, UPDATE and DELETE from a table name, column names and bean
 * property names, quoting identifiers with the Dialect's quote characters. Values are written as
 * named placeholders such as :name. Property names that already contain ':' or '?' are written
 * unchanged. Callers create a builder through a static factory, add WHERE clauses, columns or
 * SET/VALUES pairs through the fluent methods or autoAdd, then call build. Each subclass's build
 * assembles the final string from the table, the shared WHERE buffer and the raw condition. The
 * autoAdd overrides decide whether a value feeds WHERE, SET or VALUES.
 */
package io.github.belrotra.smart.data.stmt.utils;

import io.github.belrotra.smart.data.dialect.Dialect;
import io.github.belrotra.smart.data.object.PropertyColumn;
import io.github.belrotra.smart.data.utils.TypeUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * T is the concrete builder type, so the fluent methods declared here return the subclass through
 * self() and chains can keep calling subclass methods.
 */
abstract class BaseSqlBuilder<T>
{
    private static final char SPACE = 0x20;
    
    protected Dialect dialect;
    /**
     * Cached from the dialect at construction; skipQuote uses it to spot names that are already
     * quoted, and Select.build writes it directly instead of asking the dialect again.
     */
    protected char openQuote;
    protected String table;
    /**
     * Holds every WHERE clause added so far, each wrapped in parentheses; appendWhere adds the
     * WHERE keyword only when this or condition is non-empty.
     */
    protected StringBuilder where = new StringBuilder();
    /**
     * Raw SQL fragment ANDed after the built clauses; it is never quoted or parameterised.
     */
    protected String condition;
    
    public BaseSqlBuilder(Dialect dialect)
    {
        this.dialect = dialect;
        this.openQuote = dialect.openQuote(); 
    }
    
    /**
     * Appends the name unchanged when skipQuote finds an expression character, otherwise wraps it
     * in the dialect's open and close quotes, and returns the same builder for chaining.
     */
    private StringBuilder quote(StringBuilder builder,String name)
    {
        if (skipQuote(name)) {
            builder.append(name);
        } else {
            builder.append(dialect.openQuote()).append(name).append(dialect.closeQuote());
        }
        return builder;
    }
    
    /**
     * A name counts as an expression if any character is '*', the open quote, '(', ':', '?', '='
     * or '-'. For example, "count(*)" and a name already starting with the open quote are left as
     * they are, while "user_name" gets quoted.
     */
    private boolean skipQuote(String name) {
        boolean skip = false;
        int len = name.length();
        for (int i = 0;i < len ; i++) {
            char ch = name.charAt(i);
            if ('*' == ch || openQuote == ch || '(' == ch || ':' == ch ||'?' == ch 
                    || '=' == ch|| '-' == ch) {
                skip = true;
                break;
            } 
        }
        return skip;
    }
    
    /**
     * True when the property already carries a placeholder marker, ':' or '?', so it must not be
     * prefixed again.
     */
    private boolean skipProperty(String property) {
        boolean skip = false;
        int len = property.length();
        for (int i = 0;i < len ; i++) {
            char ch = property.charAt(i);
            if (':' == ch ||'?' == ch) {
                skip = true;
                break;
            } 
        }
        return skip;
    }
    
    /**
     * Writes the quoted column followed directly by the operator and the placeholder, with no
     * spaces added. With double-quote dialect quotes, ("age", "=", "age") gives "age"=:age.
     */
    private StringBuilder property(StringBuilder builder,String column,String oper,String property)
    {
        Assert.hasText(column,"where column can't be null");
        Assert.hasText(oper,"where oper can't be null");
        
        quote(builder,column).append(oper);
        // Only the operator text "in" in any case gets parentheses: ("id", "IN", "ids") gives
        // "id"IN(:ids), so a collection parameter can be expanded inside them.
        if ("in".equalsIgnoreCase(oper)) 
        {
            builder.append('(');
            property(builder, property);
            builder.append(')');
        }
        else 
        {
            property(builder, property);
        }
        return builder;
    }
    
    /**
     * A bare property becomes a named placeholder, so "name" gives :name, while "?" or ":x" pass
     * through unchanged.
     */
    private StringBuilder property(StringBuilder builder,String property)
    {
        Assert.hasText(property,"where property can't be null");
        if (skipProperty(property)) {
            builder.append(property);
        } else {
            builder.append(':').append(property);
        }
        return builder;
    }
    
    public T table(String table)
    {
        this.table =  table;
        return self();
    }
    
    /**
     * The first clause gets no connector; later ones get a space and the constraint word before
     * the parenthesised expression.
     */
    private T whereInternal(String constraint,String expression)
    {
        Assert.hasText(constraint,"where constraint can't be null");
        Assert.hasText(expression,"where expression can't be null");
        if (this.where.length() > 0) {
            this.where.append(SPACE).append(constraint);
        }
        this.where.append('(').append(expression).append(')');
        return self();
    }
    
    /**
     * Adds a free-form expression ANDed with the existing clauses; the expression text is written
     * as given.
     */
    public T where(String expression) {
        return whereInternal("AND", expression);
    }
    
    public T where(String column,String property) {
        return where(column, "=", property);
    }
    
    /**
     * Appends " AND " only after the first clause, so two calls give (a) AND (b) inside the shared
     * where buffer.
     */
    public T where(String column,String oper,String property) 
    {
        if (this.where.length() > 0) {
            this.where.append(" AND ");
        }
        
        this.where.append('(');
        property(this.where, column, oper, property);
        this.where.append(')');
        
        return self();
    }
    
    /**
     * Writes nothing when both the built clauses and condition are empty. With only a condition it
     * gives " WHERE (cond)". With both it gives " WHERE (a) AND (cond)".
     */
    protected void appendWhere(StringBuilder builder) {
        if (this.where.length() > 0 ||  !StringUtils.isEmpty(condition))
        {
            builder.append(SPACE);
            builder.append("WHERE ").append(this.where);
            
            if (!StringUtils.isEmpty(condition)) {
                if (this.where.length() > 0) {
                    builder.append(" AND ");
                }
                builder.append('(').append(this.condition).append(')');
            }
        }
    }
    
    /**
     * Replaces any earlier condition; passing null or "" removes it from the output.
     */
    public T condition(String condition) 
    {
        this.condition = condition;
        return self();
    }
    
    /**
     * Virtual dispatch sends this to the subclass's four-argument autoAdd when that is overridden.
     */
    public void autoAdd(PropertyColumn pc,Object value, boolean focus) {
        autoAdd(pc.getColumn(), pc.getProperty(),value,focus);
    }
    
    /**
     * Adds a WHERE clause when focus is set or TypeUtils accepts the value. A Collection or array
     * value gives an IN clause against the property placeholder, anything else gives column =
     * :property.
     */
    public void autoAdd(String column,String property,Object value,boolean focus) {
        
        if (focus || TypeUtils.isParamValid(value)) 
        {
            // With focus true a null value gets an equality clause.
            if (value instanceof Collection || (value != null && value.getClass().isArray())) {
                where(column, "IN", property);
            } else {
                where(column, property);
            }
        }
    }
    
    public abstract String build();
    
    /**
     * Lets the shared fluent methods in this class return the subclass instance without a cast.
     */
    protected abstract T self();
    
    /**
     * Delegates to build, so it fails the same way build does when no table has been set.
     */
    @Override
    public String toString() {
        return build();
    }
    
    /**
     * Each factory creates a builder and sets its table in one step.
     */
    public static Select select(Dialect dialect, String table) {
        return new Select(dialect).table(table);
    }
    
    public static Select select(Dialect dialect, String table, boolean forUpdate) {
        return new Select(dialect).table(table).forUpdate(forUpdate);
    }
    
    public static Update update(Dialect dialect, String table) {
        return new Update(dialect).table(table);
    }
    
    public static Insert insert(Dialect dialect, String table) {
        return new Insert(dialect).table(table);
    }
    
    public static Delete delete(Dialect dialect, String table) {
        return new Delete(dialect).table(table);
    }
    

    /**
     * Assembles SELECT and its COUNT(*) form from the shared table and WHERE state plus its own
     * alias, column list, joins, ordering, DISTINCT and FOR UPDATE flags.
     */
    public static class Select extends BaseSqlBuilder<Select> 
    {
        private String alias;
        /**
         * Insertion order is kept and duplicates are rejected by column(String), so the select
         * list follows the order in which columns were first added.
         */
        private List<String> columns = new ArrayList<String>();
        private StringBuilder join = new StringBuilder();
        private String orderBy;
        private boolean distinct;
        private boolean forUpdate;
        
        public Select(Dialect dialect)
        {
            super(dialect);
        }
        
        public Select alias(String alias)
        {
            this.alias= alias;
            return  this;
        }
        
        public Select forUpdate(boolean forUpdate) {
            this.forUpdate = forUpdate;
            return  this;
        }
        
        public Select distinct(boolean distinct) {
            this.distinct = distinct;
            return this;
        }
        
        /**
         * Ignores null, empty and already-added names, so adding the same column twice from
         * several sources is harmless.
         */
        public Select column(String column) 
        {
            if (!StringUtils.isEmpty(column) && !this.columns.contains(column)) {
                this.columns.add(column);
            }
            return this;
        }
        
        public Select column(String... array)
        {
            if (array != null) {
                for (String column : array) {
                    column(column);
                }
            }
            return this;
        }
        
        public Select column(Collection<String> collection)
        {
            if (collection != null) {
                for (String column : collection) {
                    column(column);
                }
            }
            return this;
        }
        
        /**
         * Each call appends "joinCase sql" separated from earlier joins by a space; for example
         * ("LEFT JOIN", "b ON a.id=b.aid") is written verbatim after the table and alias.
         */
        public Select join(String joinCase, String sql)
        {
            Assert.hasText(joinCase, "joinCase can't be null");
            Assert.hasText(sql, "join sql can't be null");
            if (this.join.length() > 0) {
                this.join.append(SPACE);
            }
            
            this.join.append(joinCase).append(SPACE).append(sql);
            return this;
        }
        
        /**
         * Written as given after ORDER BY; it is not quoted.
         */
        public Select orderBy(String orderBy)
        {
            this.orderBy = orderBy;
            return this;
        }
        
        /**
         * COUNT(*) query over the same table, alias, joins and WHERE.
         */
        public String buildSelectCount()
        {
            // Unlike build, it leaves out the column list, DISTINCT, ORDER BY and FOR UPDATE, so
            // paging counts see the same rows without ordering cost.
            Assert.hasText(table, "table name can't null");
            
            StringBuilder builder = new StringBuilder("SELECT COUNT(*) FROM ").append(SPACE);
            super.quote(builder, this.table);
            if (!StringUtils.isEmpty(this.alias)) {
                builder.append(SPACE).append(this.alias);
            }
            
            if (join.length() > 0) 
            {
                builder.append(SPACE);
                builder.append(join);
            }
            
            super.appendWhere(builder);
            return builder.toString();
        }
        
        /**
         * Order of parts: SELECT, optional DISTINCT, columns or *, FROM with quoted table and
         * alias, joins, WHERE, ORDER BY, then FOR UPDATE. Extra spaces between parts do not change
         * the SQL's meaning.
         */
        @Override
        public String build()
        {
            Assert.hasText(table, "table name can't null");
            StringBuilder builder = new StringBuilder("SELECT ").append(SPACE);
            
            if (distinct) {
                builder.append("DISTINCT ").append(SPACE);
            }
            
            boolean hasAlias = !StringUtils.isEmpty(this.alias);
            // No columns registered selects every column.
            if (this.columns.isEmpty()) 
            {
                builder.append("* ");
            } 
            else 
            {
                Iterator<String> it = this.columns.iterator();
                while (it.hasNext()) 
                {
                    String column = it.next();
                    // Expression columns such as "count(*)" or "a.x" containing '-' are written
                    // raw and never get the alias prefix.
                    if (super.skipQuote(column)) {
                        builder.append(column);
                    } else {
                        if (hasAlias) {
                            builder.append(alias).append('.');
                        }
                        // Plain columns are prefixed with the alias when one is set, so alias "t"
                        // and column "id" give t."id" with double-quote dialect quotes.
                        builder.append(openQuote).append(column).append(dialect.closeQuote());
                    }
                    if (it.hasNext()) {
                        builder.append(',').append(SPACE);
                    }
                    builder.append(SPACE);
                }
            }
            // A separator space is already present at this point, because every column, or the "*
            // " form, ends with one.
            builder.append("FROM ");
            super.quote(builder, this.table);
            if (hasAlias) {
                builder.append(SPACE).append(this.alias);
            }
            
            if (join.length() > 0) 
            {
                builder.append(SPACE);
                builder.append(join);
            }
            
            // The WHERE part comes before ORDER BY and FOR UPDATE, as SQL requires.
            super.appendWhere(builder);
            if (!StringUtils.isEmpty(this.orderBy))
            {
                builder.append(SPACE).append("ORDER BY ").append(this.orderBy);
            }
            
            if (forUpdate) {
                builder.append(" FOR UPDATE");
            }
            
            return builder.toString();
        }

        @Override
        protected Select self() {
            return this;
        }
    }
    
    /**
     * Produces DELETE FROM with the quoted table and the shared WHERE clauses and condition.
     */
    public static class Delete extends BaseSqlBuilder<Delete>
    {
        public Delete(Dialect dialect) {
            super(dialect);
        }
        
        /**
         * Sets the same table field as table(String).
         */
        public Delete delete(String table) 
        {
            this.table = table;
            return  this;
        }
        
        @Override
        public String build() 
        {
            Assert.hasText(table, "table name can't null");
            StringBuilder builder = new StringBuilder("DELETE FROM ");
            // The trailing space plus the one appendWhere adds gives two spaces before WHERE,
            // which SQL ignores.
            super.quote(builder, this.table).append(SPACE);
            
            super.appendWhere(builder);
            return builder.toString();
        }

        @Override
        protected Delete self() {
            return this;
        }
    }
    
    /**
     * Produces UPDATE with a SET list from set calls and a WHERE part from primary-key columns,
     * explicit where calls and the condition.
     */
    public static class Update extends BaseSqlBuilder<Update>
    {
        /**
         * Comma-separated column=:property assignments in the order set was called.
         */
        private StringBuilder setExpr = new StringBuilder();
        
        public Update(Dialect dialect) {
            super(dialect);
        }
        
        /**
         * Each assignment goes through property with "=", so ("name", "name") adds "name"=:name.
         */
        public Update set(String column,String property)
        {
            if (setExpr.length() > 0) {
                setExpr.append(',').append(SPACE);
            }
            super.property(setExpr, column, "=", property);
            return this;
        }
        
        @Override
        public String build()
        {
            Assert.hasText(table, "table name can't null");
            StringBuilder builder = new StringBuilder("UPDATE ");
            super.quote(builder, this.table).append(SPACE);
            builder.append("SET ").append(setExpr);
            
            super.appendWhere(builder);
            return builder.toString();
        }

        @Override
        protected Update self() {
            return this;
        }
        
        /**
         * Reaches the base autoAdd so a key column becomes a WHERE clause; this class's own
         * four-argument override would send it to SET instead.
         */
        private void pAutoAdd(String column, String property, Object value,boolean focus) 
        {
            super.autoAdd(column, property, value, focus);
        }
        
        /**
         * Splits the columns: primary keys become WHERE equality or IN clauses, and all other
         * columns become SET assignments. Values that fail TypeUtils.isParamValid are dropped
         * unless focus is set.
         */
        @Override
        public void autoAdd(PropertyColumn pc, Object value, boolean focus) 
        {
            if (focus || TypeUtils.isParamValid(value)) 
            {
                if (pc.isPrimaryKey()) {
                    pAutoAdd(pc.getColumn(), pc.getProperty(),value,focus);
                } else {
                    set(pc.getColumn(), pc.getProperty());
                }
            }
        }
        
        /**
         * Has no primary-key information, so every accepted value becomes a SET assignment and
         * never a WHERE clause.
         */
        @Override
        public void autoAdd(String column, String property, Object value, boolean focus) {
            if (focus || TypeUtils.isParamValid(value)) {
                set(column, property);
            }
        }
    }
    
    /**
     * Produces INSERT INTO table (columns) VALUES (placeholders). The WHERE buffer and condition
     * inherited from the base class are not used by build.
     */
    public static class Insert extends BaseSqlBuilder<Insert>
    {
        /**
         * columns and values grow in step, one entry each per value call, so the nth column lines
         * up with the nth placeholder.
         */
        private StringBuilder columns = new StringBuilder();
        private StringBuilder values = new StringBuilder();
        
        public Insert(Dialect dialect) {
            super(dialect);
        }
        
        /**
         * Uses hasLength rather than hasText, so a column of only spaces is accepted here and then
         * quoted.
         */
        public Insert value(String column,String property) 
        {
            Assert.hasLength(column, "column can't be null");
            if  (columns.length() > 0) 
            {
                columns.append(',').append(SPACE);
                values.append(',').append(SPACE);
            }
            super.quote(columns, column);
            super.property(values,  property);
            
            return this;
        }

        @Override
        public String build() 
        {
            Assert.hasText(table, "table name can't null");
            StringBuilder builder = new StringBuilder("INSERT INTO ");
            super.quote(builder, this.table).append(SPACE);
            
            builder.append('(');
            builder.append(this.columns);
            builder.append(')');
            
            builder.append(" VALUES ");
            builder.append('(');
            builder.append(this.values);
            builder.append(')');
            
            return builder.toString();
        }

        @Override
        protected Insert self() {
            return this;
        }
        
        @Override
        public void autoAdd(PropertyColumn pc, Object value, boolean focus) 
        {
            autoAdd(pc.getColumn(), pc.getProperty(),value,focus);
        }
        
        /**
         * Every value that passes the focus or validity check becomes a column and placeholder
         * pair; no WHERE output is possible.
         */
        @Override
        public void autoAdd(String column, String property,Object value,boolean focus) 
        {
            if (focus || TypeUtils.isParamValid(value)) 
            {
                value(column, property);
            }
        }
    }
}

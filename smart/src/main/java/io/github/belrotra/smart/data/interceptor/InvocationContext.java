package io.github.belrotra.smart.data.interceptor;

import io.github.belrotra.smart.data.stmt.StatementContext;
import io.github.belrotra.smart.data.stmt.StatementType;

/**
 * What a StatementInterceptor sees and may change: the SQL, its parameter (a parameter list, or
 * the MyBatis parameter object) and the statement context, which is null for MyBatis mapper SQL.
 */
public class InvocationContext {

    /**
     * Plain mutable holder with no checks: every setter accepts null, and each getter returns
     * whatever was last set.
     */
    private String sql;
    private Object parameter;
    private StatementType statementType;
    private StatementContext statementContext;

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public Object getParameter() {
        return parameter;
    }

    public void setParameter(Object parameter) {
        this.parameter = parameter;
    }

    public StatementType getStatementType() {
        return statementType;
    }

    public void setStatementType(StatementType statementType) {
        this.statementType = statementType;
    }

    public StatementContext getStatementContext() {
        return statementContext;
    }

    /**
     * Null is expected here for MyBatis mapper SQL, so readers must check before using the
     * context.
     */
    public void setStatementContext(StatementContext statementContext) {
        this.statementContext = statementContext;
    }

}

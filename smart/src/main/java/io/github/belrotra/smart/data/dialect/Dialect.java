/*
 * Interface for the database-specific pieces of SQL generation: identifier quote characters,
 * templates for sequence and identity queries, and paging, which goes through a swappable
 * PageHandler. buildStatement passes this dialect to StatementUtils.
 */
package io.github.belrotra.smart.data.dialect;

import io.github.belrotra.smart.data.stmt.Statement;
import io.github.belrotra.smart.data.stmt.StatementContext;
import io.github.belrotra.smart.data.stmt.utils.StatementUtils;

public interface Dialect {

    String getDbType();

    default Statement buildStatement(StatementContext context) {
        return StatementUtils.buildStatement(this, context);
    }

    char closeQuote();

    char openQuote();

    String getSequenceNextValString(String sequenceName);

    String getIdentitySelectString(String table, String column, int type);

    StringBuilder buildPageSQL(String query, int limit, int offset);

    void setPageHandler(PageHandler pageHandler);

    PageHandler getPageHandler();

    /**
     * The lower case function for the database.
     */
    default String getLowercaseFunction() {
        String dbType = getDbType();
        // This is an exact case-insensitive match, so a type string such as "db2v9" still gets
        // "lower".
        if ("db2".equalsIgnoreCase(dbType)) {
            return "lcase";
        }
        return "lower";
    }
}

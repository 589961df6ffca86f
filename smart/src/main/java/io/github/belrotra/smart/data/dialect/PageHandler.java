/*
 * Strategy that rewrites a query into its paged form for a dialect. Counting falls back to
 * QueryUtils.getSimplePageCountSQL.
 */
package io.github.belrotra.smart.data.dialect;

import io.github.belrotra.smart.data.utils.QueryUtils;

public interface PageHandler {

    StringBuilder getPageSQL(Dialect dialect, String query, int limit, int offset);

    default StringBuilder getPageCountSQL(Dialect dialect, String query) {
        return QueryUtils.getSimplePageCountSQL(dialect, query);
    }
}

package io.github.belrotra.smart.framework.mybatis.support;

/**
 * Looks up the data authorization rule for one queried source.
 */
public interface DataAuthorizationFilter {
    /**
     * The source is a model's simple class name, a table name or a query name; null means no rule.
     */
    DataAuthorization getDataAuthorization(String sourceName);
}

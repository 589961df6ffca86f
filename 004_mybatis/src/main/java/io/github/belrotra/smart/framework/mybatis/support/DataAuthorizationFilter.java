package io.github.belrotra.smart.framework.mybatis.support;

/**
 * Looks up the data authorization rule for one mapper statement.
 */
public interface DataAuthorizationFilter {
    /**
     * The argument is a mapper id; return type semantics aren't shown.
     */
    DataAuthorization getDataAuthorization(String mapperId);
}

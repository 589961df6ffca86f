package io.github.belrotra.smart.data.query;

import java.util.Map;

/**
 * Looks up named SQL definitions and renders them with condition values.
 */
public interface QueryLoader {

    /**
     * 判断指定 SQL 是否存在
     *
     * @param queryName SQL语句ID
     * @return true SQL 存在, false SQL 不存在
     */
    boolean exists(String queryName);

    /**
     * 根据 SQL 的 id 获取原始 SQL
     *
     * @param queryName SQL的id
     * @return SQL
     * @throws IllegalArgumentException 如果该 id 对应的 sql 不存在，则抛出该异常
     */
    QueryDefinition getRawQuery(String queryName);

    /**
     * 根据查询条件获取 SQL, SQL id 由 condition 的类决定
     *
     * @param condition    查询条件, 不能为空, 必须是一个 POJO
     * @return 经过处理的 SQL
     * @throws IllegalArgumentException 如果查询条件为空或该类对应的 SQL id 不存在时, 抛出该异常
     */
    QueryDefinition getQuery(Object condition);

    /**
     * 根据 SQL id 和查询条件获取 SQL
     *
     * @param queryName SQL 的 id, 不能为空
     * @param conditionMap 查询条件, 可以为空
     * @return 经过处理的 SQL
     * @throws IllegalArgumentException 如果该 id 对应的 SQL 不存在时, 抛出该异常
     */
    QueryDefinition getQuery(String queryName, Map<String, Object> conditionMap);

    /**
     * 根据 condition 获取 SQL id
     *
     * @param conditionClass    查询条件, 不能为空, 必须是一个 POJO
     * @return SQL 对应的 id
     */
    String getQueryName(Class<?> conditionClass);


}

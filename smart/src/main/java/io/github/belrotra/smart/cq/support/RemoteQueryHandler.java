package io.github.belrotra.smart.cq.support;

import io.github.belrotra.smart.cq.QueryResultData;
import io.github.belrotra.smart.cq.TypedQueryResultData;
import io.github.belrotra.smart.framework.service.support.QueryInfo;

/**
 * 远程查询接口<br/>
 */
public interface RemoteQueryHandler {

    /**
     * 远程服务查询
     * @param queryInfo 查询信息
     * @return 查询结果
     */
    QueryResultData queryRemote(QueryInfo queryInfo);

    /**
     * 远程服务查询,返回类型化查询结果
     * @param queryInfo 查询信息
     * @param clazz 类型
     * @param <T> 类型
     * @return 查询结果
     */
    <T> TypedQueryResultData<T> queryRemoteWithTyped(QueryInfo queryInfo, Class<T> clazz);
}

package io.github.belrotra.smart.cq.support;

import io.github.belrotra.smart.framework.service.support.QueryInfo;

/**
 * 解析RestRemoteQueryInfo 信息<br/>
 *     {@code io.github.belrotra.smart.cq.support.SlashDelimiterRestRemoteQueryResolver} 根据queryType约定的规则识别
 * <p></p>
 */
public interface RestRemoteQueryResolver {

    /**
     * 解析RestRemoteQueryInfo 信息<br/>
     * 高优先级(Ordered 分值小)的先进行解析
     * @param queryInfo 输入信息
     * @return null 或者一个RestRemoteQueryInfo实例
     */
    RestRemoteQueryInfo resolve(QueryInfo queryInfo);
}

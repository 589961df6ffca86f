package io.github.belrotra.smart.cq.support;

import io.github.belrotra.smart.framework.service.support.QueryInfo;

/**
 * 远程查询信息
 */
public abstract class BaseRemoteQueryInfo extends QueryInfo {
}

/*
 * CommonQuerySource gathers every implementation from the Spring context and sorts them by their
 * Ordered value.
 */
package io.github.belrotra.smart.cq.resolver;

import io.github.belrotra.smart.cq.QueryResultData;
import io.github.belrotra.smart.framework.service.support.QueryInfo;

/**
 * 查询解析器,根据参数解析查询,不能识别时返回null
 *
 */
public interface QueryResolver {

	QueryResultData resolve(QueryInfo queryInfo) throws Exception;
}

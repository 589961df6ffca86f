/*
 * Contract for a source that returns query results from field conditions, an order-by string,
 * paging and extra options.
 */
package io.github.belrotra.smart.cq;

import io.github.belrotra.smart.framework.orm.support.PageInfo;
import io.github.belrotra.smart.framework.service.support.QueryField;

import java.util.List;
import java.util.Map;

public interface QueryDataProvider {

	QueryResultData getData(List<QueryField> list, String orderBy, PageInfo pageInfo, Map<String, String> extMap);

}

/*
 * Splits a queryType at its last slash into a service part and a query-type part, then builds a
 * RestRemoteQueryInfo from them. It has a default order of 10 among the resolvers. It returns null
 * when the query type is empty, has no slash, or ends with a slash.
 */
package io.github.belrotra.smart.cq.support;

import io.github.belrotra.smart.framework.service.support.QueryInfo;

import org.springframework.core.Ordered;
import org.springframework.util.StringUtils;

/**
 * /分割解析器<br/>
 * 模式: service/queryType,其中queryType为非空且不以/结尾<br/>
 * service规则如下:<br/>
 * 1个/分隔: 如cq/JP_SIZE_SELECT,则service为http://CQ/cq<br/>
 * n个/分隔: 如http://127.0.0.1:3000/cq/JP_SIZE_SELECT,则service为http://127.0.0.1:3000/cq<br/>
 *
 */
public class SlashDelimiterRestRemoteQueryResolver implements RestRemoteQueryResolver, Ordered {

    private int order = 10;

    /**
     * 设置优先级
     * @param order 优先级
     */
    public void setOrder(int order) {
        this.order = order;
    }

    @Override
    public int getOrder() {
        return order;
    }

    /**
     * QueryInfo 转化为RestRemoteQueryInfo 作为查询条件
     */
    @Override
    public RestRemoteQueryInfo resolve(QueryInfo queryInfo) {
        String queryType = queryInfo.getQueryType();
        if (!StringUtils.isEmpty(queryType)) {
            int idx = queryType.lastIndexOf('/');
            //最后不能有/分隔
            if (idx != -1 && queryType.charAt(queryType.length() - 1) != '/') {
                String service = queryType.substring(0, idx);
                if (service.indexOf('/') == -1) {//没有其它/分隔,直接/分隔时
                    StringBuilder serviceBuilder = new StringBuilder();
                    serviceBuilder.append(service.toUpperCase()).append('/').append(service);
                    if (!service.startsWith("http")) {
                        serviceBuilder.insert(0, "http://");
                    }
                    service = serviceBuilder.toString();
                }

                // Only the text after the last slash is sent as the query type, for example
                // "JP_SIZE_SELECT".
                queryType = queryType.substring(idx + 1);

                return toRestRemoteQueryInfo(service, queryType, queryInfo);
            }
        }
        return null;
    }

    /**
     * 复制QueryInfo,并设置查询实体类型
     * @param service   服务名称或者服务URI,不含queryType
     * @param queryType 查询类型
     * @param queryInfo 查询信息
     * @return RestRemoteQueryInfo
     */
    private RestRemoteQueryInfo toRestRemoteQueryInfo(String service, String queryType, QueryInfo queryInfo) {
        RestRemoteQueryInfo roi = new RestRemoteQueryInfo();

        // Only these four fields are copied from queryInfo; the query type and service are set
        // from the split values.
        roi.setFieldCodeTypes(queryInfo.getFieldCodeTypes());
        roi.setOrderBy(queryInfo.getOrderBy());
        roi.setPageInfo(queryInfo.getPageInfo());
        roi.setQueryFields(queryInfo.getQueryFields());

        roi.setQueryType(queryType);
        roi.setService(service);
        return roi;
    }

}

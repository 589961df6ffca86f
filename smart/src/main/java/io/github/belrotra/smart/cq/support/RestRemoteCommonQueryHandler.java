/*
 * Sends common queries and select-code lookups to remote services over REST, keeping one client
 * proxy per service string. Both query methods first turn the incoming QueryInfo into a
 * RestRemoteQueryInfo, either by using it as is or by asking the resolvers in order, and return
 * null when nothing matches. The resulting service string selects a cached CommonQueryRest proxy,
 * or builds a new one, and the call is delegated to it. The select-code methods cast the select
 * code to RestRemoteSelectCode and use its service and code type. The injected adapter must be set
 * before the first proxy is built, because the wrapper constructor reads it.
 */
package io.github.belrotra.smart.cq.support;

import io.github.belrotra.smart.cq.QueryResultData;
import io.github.belrotra.smart.cq.TypedQueryResultData;
import io.github.belrotra.smart.cq.rest.CommonQueryRest;
import io.github.belrotra.smart.cq.selectcode.SelectCodeData;
import io.github.belrotra.smart.cq.selectcode.support.BaseRemoteSelectCode;
import io.github.belrotra.smart.cq.selectcode.support.RemoteSelectCodeHandler;
import io.github.belrotra.smart.cq.selectcode.support.RestRemoteSelectCode;
import io.github.belrotra.smart.framework.service.support.QueryInfo;
import io.github.belrotra.smart.web.client.ClientInvocationContext;
import io.github.belrotra.smart.web.client.HttpClientAdapter;
import io.github.belrotra.smart.web.client.HttpClientUtils;
import io.github.belrotra.smart.web.client.RemoteServiceResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.OrderComparator;
import org.springframework.web.client.RestTemplate;

public class RestRemoteCommonQueryHandler implements RemoteSelectCodeHandler, RemoteQueryHandler,
                                                        ApplicationContextAware {
    private HttpClientAdapter httpClientAdapter;

    /**
     * Proxy cache keyed by the service string; entries are added lazily by getService and never
     * removed.
     */
    private Map<String, CommonQueryRest> services = new ConcurrentHashMap<>(5);

    /**
     * Stays empty until setApplicationContext runs; until then only inputs that are already
     * RestRemoteQueryInfo can be resolved.
     */
    private List<RestRemoteQueryResolver> remoteQueryResolvers = Collections.emptyList();

    private CommonQueryRest getService(String service) {
        CommonQueryRest queryRest = services.get(service);
        if (queryRest == null) {
            queryRest = HttpClientUtils.createRestClientProxy(CommonQueryRest.class,
                    new HttpClientAdapterWrapper(service), "commonQueryRest");
            services.put(service, queryRest);
        }
        return queryRest;
    }

    /**
     * QueryInfo 转化为RestRemoteQueryInfo 作为查询条件
     */
    private RestRemoteQueryInfo resolveRemoteQueryInfo(QueryInfo queryInfo) {
        if (queryInfo instanceof RestRemoteQueryInfo) {
            return (RestRemoteQueryInfo) queryInfo;
        }

        RestRemoteQueryInfo rqi = null;
        // The first non-null result wins, so resolver order decides the service: for example, a
        // resolver with order 0 is asked before the slash resolver with its default order of 10.
        for (RestRemoteQueryResolver resolver : remoteQueryResolvers) {
            rqi = resolver.resolve(queryInfo);
            if (rqi != null) {
                break;
            }
        }

        return rqi;
    }

    @Override
    public QueryResultData queryRemote(QueryInfo queryInfo) {
        RestRemoteQueryInfo remoteQueryInfo = resolveRemoteQueryInfo(queryInfo);
        // A null result means the query could not be mapped to a remote service, and callers get
        // null rather than an exception.
        if (remoteQueryInfo == null) {
            return null;
        }
        CommonQueryRest rest = getService(remoteQueryInfo.getService());
        return rest.query(remoteQueryInfo);
    }

    @Override
    public <T> TypedQueryResultData<T> queryRemoteWithTyped(QueryInfo queryInfo, Class<T> clazz) {
        RestRemoteQueryInfo remoteQueryInfo = resolveRemoteQueryInfo(queryInfo);
        if (remoteQueryInfo == null) {
            return null;
        }
        CommonQueryRest rest = getService(remoteQueryInfo.getService());
        return rest.queryWithTyped(remoteQueryInfo, clazz);
    }


    @Override
    public boolean supports(BaseRemoteSelectCode selectCode) {
        return selectCode instanceof RestRemoteSelectCode;
    }

    @Override
    public SelectCodeData querySelectCodeData(BaseRemoteSelectCode selectCode, QueryInfo queryInfo) {
        // Callers must check supports first, because any other select code type fails this cast
        // with a ClassCastException.
        RestRemoteSelectCode sc = (RestRemoteSelectCode) selectCode;
        CommonQueryRest rest = getService(sc.getService());
        //当前构造的queryInfo(QueryInfo queryInfo)
        //忽略queryType参数
        if (!Objects.equals(queryInfo.getQueryType(), sc.getCodeType())) {
            queryInfo.setQueryType(sc.getCodeType());
        }
        return rest.querySelectCodeData(queryInfo);
    }

    @Override
    public Map<Object, String> getSelectCodeValueByKey(BaseRemoteSelectCode selectCode, Object keyValue) {
        RestRemoteSelectCode sc = (RestRemoteSelectCode) selectCode;
        CommonQueryRest rest = getService(sc.getService());
        return rest.getSelectCodeValueByKey(sc.getCodeType(), keyValue);
    }

    @Override
    public List<Object> getSelectCodeKeysByValue(BaseRemoteSelectCode selectCode, String codeValue) {
        RestRemoteSelectCode sc = (RestRemoteSelectCode) selectCode;
        CommonQueryRest rest = getService(sc.getService());
        return rest.getSelectCodeKeysByValue(sc.getCodeType(), codeValue);
    }

    @Override
    public Map<String, Object> getSelectCodeOpt(BaseRemoteSelectCode selectCode) {
        RestRemoteSelectCode sc = (RestRemoteSelectCode) selectCode;
        CommonQueryRest rest = getService(sc.getService());
        return rest.getSelectCodeOpt(sc.getCodeType());
    }

    // --- setters ---
    @Autowired
    @Qualifier("cloudsmart-web-client.httpClientAdapter")
    public void setHttpClientAdapter(HttpClientAdapter httpClientAdapter) {
        this.httpClientAdapter = httpClientAdapter;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // Gathers every RestRemoteQueryResolver bean; OrderComparator puts smaller Ordered values
        // first and places beans that do not implement Ordered last.
        Collection<RestRemoteQueryResolver> colls = applicationContext.getBeansOfType(RestRemoteQueryResolver.class).values();
        this.remoteQueryResolvers = new ArrayList<>(colls);
        OrderComparator.sort(this.remoteQueryResolvers);
    }


    /**
     * Per-service adapter that reuses the shared adapter's settings but always targets one fixed
     * service.
     */
    private class HttpClientAdapterWrapper extends HttpClientAdapter implements RemoteServiceResolver{

        private String service;

        public HttpClientAdapterWrapper(String service) {
            this.service = service;
            // Because it is its own only resolver, every invocation made through this adapter
            // resolves to the same service.
            setResolvers(Arrays.asList(new RemoteServiceResolver[]{this}));
            setBaseUrl(httpClientAdapter.getBaseUrl());

            // The config prefix is cleared rather than copied, unlike the prefix and suffix copied
            // just below.
            setRestUrlConfigPrefix(null);
            setRestUrlPrefix(httpClientAdapter.getRestUrlPrefix());
            setRestUrlSuffix(httpClientAdapter.getRestUrlSuffix());
        }

        @Override
        public RestTemplate getRestTemplate() {
            // Shares the injected adapter's RestTemplate instead of creating one for each service.
            return httpClientAdapter.getRestTemplate();
        }

        public int getOrder() {
            return 0;
        }

        @Override
        public String resolve(ClientInvocationContext context) {
            return service;
        }
    }

}

/*
 * Supplies a RestTemplate and builds request URLs from one fixed base address, given either as a
 * service name or base URL, or as a full URL. For rest calls on a non-full-URL adapter the URL is
 * the base plus rest/<bean name>/<method name>; full-URL adapters always use their URL unchanged.
 */
package io.github.belrotra.smart.web.client;

import org.springframework.util.Assert;
import org.springframework.web.client.RestTemplate;

/**
 * 本地或部署到注册中心的Rest Server的适配器。
 * 对于本地，必须调用forFullUrl方法创建，比如 FixedRestClientAdapter.forFullUrl("http://localhost:8080");
 * 对于注册中心，必须调用forService方法创建，比如 FixedRestClientAdapter.forService("serviceName");
 * 当然还可以自己写ClientAdapter接口的实现。
 */
public class FixedRestClientAdapter implements ClientAdapter {

    private String baseUrl;
    private RestTemplate restTemplate;
    /**
     * Set only by forFullUrl; it stops the rest path from being appended.
     */
    private boolean isFullUrl;

    private FixedRestClientAdapter() {
    }

    private FixedRestClientAdapter(String serviceOrBaseUrl, RestTemplate restTemplate) {
        this.restTemplate = restTemplate;
        Assert.hasLength(serviceOrBaseUrl, "serviceOrBaseUrl can't be null");
        StringBuilder builder = new StringBuilder();
        if (serviceOrBaseUrl.indexOf('/') == -1) { // serviceName
            builder.append("http://").append(serviceOrBaseUrl.toUpperCase()).append('/').append(serviceOrBaseUrl.toLowerCase()).append('/');
        } else {
            builder.append(serviceOrBaseUrl);
        }
        if (builder.length() < 4 || !"http".equals(builder.subSequence(0, 4))) {
            builder.insert(0, "http://");
        }
        this.baseUrl = builder.toString();
    }

    @Override
    public RestTemplate getRestTemplate() {
        return restTemplate;
    }

    @Override
    public RequestMappingInfo getRequestMappingInfo(ClientInvocationContext context) {
        RequestMappingInfo mi = new RequestMappingInfo();
        StringBuilder builder = new StringBuilder(this.baseUrl);
        if (!this.isFullUrl && context.isRest()) {
            builder.append("rest")
                    .append('/').append(context.getRestBeanName())
                    .append('/').append(context.getRestMethod().getName());
        }
        mi.url(builder.toString());
        return mi;
    }

    public static ClientAdapter forService(String service, RestTemplate restTemplate) {
        return new FixedRestClientAdapter(service, restTemplate);
    }

    /**
     * Stores the URL exactly as given, with no scheme or service-name handling.
     */
    public static ClientAdapter forFullUrl(String fullUrl, RestTemplate restTemplate) {
        FixedRestClientAdapter adapter = new FixedRestClientAdapter();
        adapter.baseUrl = fullUrl;
        adapter.isFullUrl = true;
        adapter.restTemplate = restTemplate;
        return adapter;
    }

}

/*
 * Invokes a remote endpoint by POST through a RestTemplate, sending the arguments through
 * HttpClientInvocationHandler.RestRequestCallbackV2 and reading the reply with a
 * GenericResultExtractor for the requested type. The target is either a full http(s) URL or a
 * service-qualified path that buildUrl turns into one.
 */
package io.github.belrotra.smart.web.client;

import io.github.belrotra.smart.web.rest.RestClient;

import java.lang.reflect.Type;

import org.springframework.http.HttpMethod;
import org.springframework.util.Assert;
import org.springframework.web.client.RequestCallback;
import org.springframework.web.client.RestTemplate;

public class SimpleRestClient implements RestClient {
    /**
     * Stays null after the no-argument constructor until setRestTemplate is called.
     */
    private RestTemplate restTemplate;

    public SimpleRestClient() {
    }

    public SimpleRestClient(RestTemplate restTemplate) {
        this.restTemplate = restTemplate;
    }

    public <T> T invoke(String restServiceOrUrl, Type resultType, Object[] args) {
        Assert.hasLength(restServiceOrUrl, "restServiceOrUrl is required!");
        Assert.notNull(resultType, "resultType is required!");
        // Always POST, with no method mapping (null) given to the callback.
        RequestCallback requestCallback = new HttpClientInvocationHandler.RestRequestCallbackV2(null, HttpMethod.POST, args);
        GenericResultExtractor extractor = new GenericResultExtractor(resultType, args, true);
        String url = buildUrl(restServiceOrUrl);
        return (T) this.restTemplate.execute(url, HttpMethod.POST, requestCallback, extractor);
    }

    public void setRestTemplate(RestTemplate restTemplate) {
        this.restTemplate = restTemplate;
    }

    private String buildUrl(String restServiceOrUrl) {
        if (restServiceOrUrl.startsWith("http:") || restServiceOrUrl.startsWith("https:")) {
            return restServiceOrUrl;
        }

        StringBuilder builder = new StringBuilder();
        if (restServiceOrUrl.charAt(0) != '/') {
            int idx = restServiceOrUrl.indexOf('/');
            if (idx == -1) {
                return restServiceOrUrl;
            }
            String service = restServiceOrUrl.substring(0, idx);
            builder.append("http://").append(service.toUpperCase()).append('/').append(restServiceOrUrl);
        } else {
            int idx = restServiceOrUrl.indexOf('/', 1);
            if (idx == -1) {
                return restServiceOrUrl;
            }
            String service =  restServiceOrUrl.substring(1, idx);
            builder.append("http://").append(service.toUpperCase()).append(restServiceOrUrl);
        }
        return builder.toString();
    }
}

/*
 * Fluent holder for a client call's HTTP method, URL and header strings. Each setter returns this,
 * and each no-argument accessor of the same name reads the value back.
 */
package io.github.belrotra.smart.web.client;

import java.io.Serializable;

import org.springframework.http.HttpMethod;
import org.springframework.web.bind.annotation.RequestMethod;

public class RequestMappingInfo implements Serializable {
    /**
     * POST is the default until a non-null method is set.
     */
    private HttpMethod method = HttpMethod.POST;
    private String url;
    private String[] headers;

    /**
     * Converts by enum constant name, for example RequestMethod.GET to HttpMethod.GET; a null
     * argument leaves the current method unchanged.
     */
    public RequestMappingInfo method(RequestMethod method) {
        if (method != null) {
            return method(HttpMethod.valueOf(method.name()));
        }
        return this;
    }

    public RequestMappingInfo method(HttpMethod method) {
        if (method != null) {
            this.method = method;
        }
        return this;
    }

    public HttpMethod method() {
        return this.method;
    }

    public RequestMappingInfo url(String url) {
        this.url = url;
        return this;
    }

    public String url() {
        return this.url;
    }

    /**
     * Stores the array reference as given.
     */
    public RequestMappingInfo headers(String[] headers) {
        this.headers = headers;
        return this;
    }

    public String[] headers() {
        return this.headers;
    }
}

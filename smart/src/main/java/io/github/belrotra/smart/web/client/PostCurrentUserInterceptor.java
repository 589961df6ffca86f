/*
 * A client request interceptor that forwards the caller's identity and application headers onto
 * outgoing calls. Inside a servlet request with a delegate present, it copies the first non-empty
 * header among x-request-token, the delegate's username header and the delegate's user-JSON
 * header. If none is found, it sends the current user from Context as Base64 of its JSON under
 * x-client-request-user, except on paths containing /oauthorizeRest/authToken. It then copies
 * x-app-id and x-app-secret from the incoming request, or, with no request, sets x-app-id from a
 * delegate's system code.
 */
package io.github.belrotra.smart.web.client;

import io.github.belrotra.smart.context.Context;
import io.github.belrotra.smart.json.JSON;
import io.github.belrotra.smart.web.RequestContextCurrentUserDelegate;
import io.github.belrotra.smart.web.utils.HttpUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.util.Base64Utils;
import org.springframework.util.StringUtils;

/**
 * 请求拦截器, 传递当前用户及应用标识请求头
 */
public class PostCurrentUserInterceptor implements ClientRequestInterceptor {
    public static final String HEADER_KEY = "x-client-request-user";
    private RequestContextCurrentUserDelegate requestContextCurrentUserDelegate;

    @Override
    public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException {
        // The value can be read while key stays null, for example from an empty header; a header
        // is only set when both are non-empty.
        String key = null, value = null;

        HttpServletRequest req = HttpUtils.getRequest();
        if (requestContextCurrentUserDelegate != null && req != null) {
            // 先取 X-Request-Token
            value = req.getHeader("x-request-token");
            if (!StringUtils.isEmpty(value)) {
                key = "x-request-token";
            }
            // Fallback headers are tried in order, and each is read only if no key was chosen yet.
            if (StringUtils.isEmpty(key)) {
                String temp = requestContextCurrentUserDelegate.getRequserHeaderKeyForUsername();
                if (!StringUtils.isEmpty(temp)) {
                    value = req.getHeader(temp);
                    if (!StringUtils.isEmpty(value)) {
                        key = temp;
                    }
                }
            }
            if (StringUtils.isEmpty(key)) {
                String temp = requestContextCurrentUserDelegate.getRequserHeaderKeyForUserJson();
                if (!StringUtils.isEmpty(temp)) {
                    value = req.getHeader(temp);
                    if (!StringUtils.isEmpty(value)) {
                        key = temp;
                    }
                }
            }
        }
        if (StringUtils.isEmpty(key)) {
            // 获取当前用户
            String path = request.getURI().getPath();
            // The token endpoint path never carries the serialized user.
            if (path != null && !path.contains("/oauthorizeRest/authToken")) {
                Object user = Context.getCurrentUser();
                if (user != null) {
                    String temp = JSON.serialize(user); // 用户信息
                    // The user JSON is UTF-8 encoded and then Base64 encoded, so it can travel
                    // safely as a header value.
                    value = new String(Base64Utils.encode(temp.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
                    key = HEADER_KEY;
                }
            }
        }

        HttpHeaders headers = request.getHeaders();
        if (!StringUtils.isEmpty(key) && !StringUtils.isEmpty(value)) {
            headers.set(key, value);
        }
        // With no current servlet request there is nothing to copy, so only x-app-id is set, from
        // the injected delegate or else from Context.currentUserDelegate().
        if (req != null) {
            setCommonHeaders(req, headers, "x-app-id");
            setCommonHeaders(req, headers, "x-app-secret");
        } else {
            if (requestContextCurrentUserDelegate != null) {
                headers.set("x-app-id", requestContextCurrentUserDelegate.getSystemCode());
            } else {
                headers.set("x-app-id", Context.currentUserDelegate().getSystemCode());
            }
        }
        return execution.execute(request, body);
    }

    private void setCommonHeaders(HttpServletRequest request, HttpHeaders headers, String key) {
        String temp = request.getHeader(key);
        if (!StringUtils.isEmpty(temp)) {
            headers.set(key, temp);
        }
    }

    /**
     * The injection is optional; when the delegate is null, the incoming header lookup is skipped
     * and only the current-user path can set an identity.
     */
    @Autowired(required = false)
    public void setRequestContextCurrentUserDelegate(RequestContextCurrentUserDelegate requestContextCurrentUserDelegate) {
        this.requestContextCurrentUserDelegate = requestContextCurrentUserDelegate;
    }
}

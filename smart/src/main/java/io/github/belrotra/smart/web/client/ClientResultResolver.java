/*
 * Turns a raw client response into a method's custom return value.
 */
package io.github.belrotra.smart.web.client;

import org.springframework.http.client.ClientHttpResponse;

/**
 * 自定义结果解释器接口
 */
public interface ClientResultResolver {

    Object resolve(ClientHttpResponse response);

}

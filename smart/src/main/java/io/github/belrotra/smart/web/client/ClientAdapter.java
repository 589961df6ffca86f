/*
 * Supplies the RestTemplate for client calls and maps each ClientInvocationContext to a
 * RequestMappingInfo.
 */
package io.github.belrotra.smart.web.client;

import org.springframework.web.client.RestTemplate;

public interface ClientAdapter {

	public RestTemplate getRestTemplate();

	public RequestMappingInfo getRequestMappingInfo(ClientInvocationContext context);
}

/*
 * Marker type: ClientConfiguration prepends every bean of it to each RestTemplate's interceptors.
 */
package io.github.belrotra.smart.web.client;

import org.springframework.http.client.ClientHttpRequestInterceptor;

public interface ClientRequestInterceptor extends ClientHttpRequestInterceptor {

}

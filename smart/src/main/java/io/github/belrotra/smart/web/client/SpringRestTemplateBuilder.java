/*
 * Setter-style wrapper around Spring Boot's RestTemplateBuilder. Each method replaces the held
 * builder with the one returned by the matching call, so settings accumulate in call order. Each
 * build call creates a new RestTemplate from all the settings made so far.
 */
package io.github.belrotra.smart.web.client;

import java.time.Duration;
import java.util.Collection;

import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriTemplateHandler;

/**
 * 可变的RestTemplate构建器, 每次设置都累加到Spring Boot的RestTemplateBuilder上;
 * 默认按类路径探测请求工厂(Apache HttpClient、OkHttp3, 否则JDK)
 */
public class SpringRestTemplateBuilder {

	/**
	 * RestTemplateBuilder is immutable and every method returns a new builder, so each call must
	 * reassign this field or the setting is lost.
	 */
	private RestTemplateBuilder builder = new RestTemplateBuilder();

	public void detectRequestFactory(boolean detect) {
		builder = builder.detectRequestFactory(detect);
	}

	public void setConnectTimeout(int millis) {
		// Both timeouts take milliseconds, e.g. 5000 becomes Duration.ofMillis(5000).
		builder = builder.setConnectTimeout(Duration.ofMillis(millis));
	}

	public void setReadTimeout(int millis) {
		builder = builder.setReadTimeout(Duration.ofMillis(millis));
	}

	public void uriTemplateHandler(UriTemplateHandler handler) {
		builder = builder.uriTemplateHandler(handler);
	}

	/**
	 * 追加拦截器, null忽略
	 */
	public void interceptors(Collection<? extends ClientHttpRequestInterceptor> interceptors) {
		if (interceptors != null) {
			// Appends to any interceptors added earlier instead of replacing them.
			builder = builder.additionalInterceptors(interceptors);
		}
	}

	public RestTemplate build() {
		return builder.build();
	}
}

/*
 * Wires the REST client layer. It is off when cloudsmart-web-client.disable is 'true' and needs
 * RestTemplate on the classpath. It registers the @Client processor, a load-balanced RestTemplate,
 * and the default HttpClientAdapter built on that template. It also registers a load-balancer
 * client, an optional pattern-based service resolver and an optional current-user interceptor.
 * After all singletons exist, a callback prepends every ClientRequestInterceptor bean to every
 * RestTemplate bean.
 */
package io.github.belrotra.smart.web.client;

import io.github.belrotra.smart.cloud.DiscoveryLoadBalancerClient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cloud.client.loadbalancer.LoadBalanced;
import org.springframework.cloud.client.loadbalancer.LoadBalancerClient;
import org.springframework.cloud.netflix.ribbon.SpringClientFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.web.client.RestTemplate;

@Configuration("cloudsmartClientConfiguration")
@ConditionalOnExpression("!'${cloudsmart-web-client.disable:false}'.equals('true')")
@ConditionalOnClass(value = RestTemplate.class)
public class ClientConfiguration {

	@Bean(name = "cloudsmart-web-client.clientAnnotationProcessor")
	public ClientAnnotationProcessor clientAnnotationProcessor() {
		return new ClientAnnotationProcessor();
	}

	@Bean(name = "cloudsmart-web-client.httpClientAdapter")
	public HttpClientAdapter httpClientAdapter(@Autowired(required = false) List<RemoteServiceResolver> lookups, @Autowired @Qualifier("cloudsmart-web-client.restTemplate") RestTemplate restTemplate,
			@Value("${cloudsmart-web-client.httpClientAdapter.baseUrl:}") String baseUrl) {
		// Resolvers are optional (required=false), and baseUrl defaults to an empty string.
		HttpClientAdapter adapter = new HttpClientAdapter();
		adapter.setRestTemplate(restTemplate);
		adapter.setBaseUrl(baseUrl);
		adapter.setResolvers(lookups);

		return adapter;
	}

	@Bean(name = "cloudsmart-web-client.postCurrentUserInterceptor")
	@ConditionalOnClass(name = "javax.servlet.http.HttpServletRequest")
	public PostCurrentUserInterceptor postCurrentUserInterceptor() {
		// Created only when the servlet API is on the classpath.
		return new PostCurrentUserInterceptor();
	}

	@LoadBalanced
	@Bean(name = "cloudsmart-web-client.restTemplate")
	public RestTemplate restTemplate( //
			@Value("${cloudsmart-web-client.restTemplate.connectTimeout:20000}") int connectTimeout, //
			@Value("${cloudsmart-web-client.restTemplate.readTimeout:240000}") int readTimeout//
	) {
		// @LoadBalanced lets Spring Cloud resolve service names in URLs. The default adapter and
		// service-only clients without a named template use this template.
		SpringRestTemplateBuilder builder = new SpringRestTemplateBuilder();
		builder.detectRequestFactory(true);
		// Connect and read timeouts default to 20000 and 240000 unless the properties set them.
		builder.setConnectTimeout(connectTimeout);
		builder.setReadTimeout(readTimeout);

		return builder.build();
	}

	/**
	 * Load-balancing client: a configured remote service (remote.pub) first, then the service registry;
	 * with neither, the request goes to the original address (such as localhost).
	 */
	@Bean
	public LoadBalancerClient loadBalancerClient(SpringClientFactory springClientFactory) {
		return new DiscoveryLoadBalancerClient(springClientFactory);
	}

	@Bean(name = "cloudsmart-web-client.patternMatcherRemoteServiceResolver")
	@ConditionalOnProperty(name = "cloudsmart-web-client.servicePatterns")
	public RemoteServiceResolver patternMatcherRemoteServiceResolver( //
			@Value("${cloudsmart-web-client.servicePatterns}") String patterns, //
			@Value("${cloudsmart-web-client.serviceIgnorePatterns:}") String ignorePatterns//
	) {
		// Registered only when cloudsmart-web-client.servicePatterns is set; ignore patterns
		// default to empty.
		PatternMatcherRemoteServiceResolver resolver = new PatternMatcherRemoteServiceResolver();
		resolver.setPatternConfigString(patterns);
		resolver.setIgnorePatterns(ignorePatterns);

		return resolver;
	}

	@Bean
	public SmartInitializingSingleton smartInitializingSingletonRestTemplate(ApplicationContext applicationContext) {
		// Runs once after all singletons are created, so RestTemplates from every configuration
		// get the interceptors.
		return () -> {
			Collection<ClientRequestInterceptor> interceptors = applicationContext.getBeansOfType(ClientRequestInterceptor.class).values();
			if (!interceptors.isEmpty()) {
				Collection<RestTemplate> restTemplates = applicationContext.getBeansOfType(RestTemplate.class).values();
				for (RestTemplate restTemplate : restTemplates) {
					// ClientRequestInterceptor beans go first, ahead of the template's own
					// interceptors; with no such beans, every template is left untouched.
					List<ClientHttpRequestInterceptor> list = new ArrayList<>(interceptors);
					list.addAll(restTemplate.getInterceptors());
					restTemplate.setInterceptors(list);
				}
			}
		};
	}
}

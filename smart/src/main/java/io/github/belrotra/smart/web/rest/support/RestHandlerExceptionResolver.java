/*
 * Turns exceptions from rest handlers, or from requests that the HTTP client argument resolver
 * marks as rest client requests, into a JSON body built from RestResult.error. Its highest
 * precedence places it ahead of Spring MVC's resolvers, and for other requests it returns null,
 * which hands them on to those resolvers.
 */
package io.github.belrotra.smart.web.rest.support;

import io.github.belrotra.smart.web.client.HttpClientArgumentResolver;
import io.github.belrotra.smart.web.view.JsonView;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.Ordered;
import org.springframework.web.servlet.HandlerExceptionResolver;
import org.springframework.web.servlet.ModelAndView;

/**
 * rest请求(rest服务或HTTP客户端发起的请求)的异常处理: 输出RestResult.error的JSON, 并加响应头rest-errors,
 * 状态码不变; 其他请求返回null, 交由Spring MVC默认的异常处理
 */
public class RestHandlerExceptionResolver implements HandlerExceptionResolver, Ordered {

	private static final Logger LOG = LoggerFactory.getLogger(RestHandlerExceptionResolver.class);

	@Override
	public ModelAndView resolveException(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
		if (!RestServiceRegistration.isRestHandler(handler) && !HttpClientArgumentResolver.isRestClientRequest(request)) {
			return null;
		}
		// Logged here because an exception resolved into a view is not passed on to later
		// resolvers.
		LOG.error(ex.getMessage(), ex);
		// Set before rendering, while headers can still be changed; it marks the JSON body as an
		// error result.
		response.setHeader("rest-errors", "1");
		return new ModelAndView(new JsonView(RestResult.error(ex)));
	}

	@Override
	public int getOrder() {
		return Ordered.HIGHEST_PRECEDENCE;
	}
}

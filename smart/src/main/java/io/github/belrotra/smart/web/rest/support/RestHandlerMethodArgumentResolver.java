/*
 * Resolves every controller method argument in a fixed order. Servlet request, session and
 * response types come straight from the native request or response. Rest-client requests, as
 * judged by HttpClientArgumentResolver, are handed to it. @JsonParam parameters are parsed as JSON
 * from a request parameter, and @HeaderParam parameters with a name are converted from a header.
 * Everything else goes to the composite of the adapter's original resolvers, which starts empty
 * and must be filled by addArgumentResolvers before use.
 */
package io.github.belrotra.smart.web.rest.support;

import io.github.belrotra.smart.json.JSON;
import io.github.belrotra.smart.utils.BeanUtils;
import io.github.belrotra.smart.web.client.HttpClientArgumentResolver;

import java.util.List;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.core.MethodParameter;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.HandlerMethodArgumentResolverComposite;
import org.springframework.web.method.support.ModelAndViewContainer;

/**
 * 输入参数解析器<br>
 * 处理@JsonParam、@HeaderParam标注的参数，其余参数交由原有的解析器链处理
 * 
 *
 */
public class RestHandlerMethodArgumentResolver implements HandlerMethodArgumentResolver {
	
	/**
	 * Holds the original resolver chain used as the fallback; it is empty until
	 * addArgumentResolvers fills it.
	 */
	private HandlerMethodArgumentResolverComposite argumentResolvers = new HandlerMethodArgumentResolverComposite();
	
	@Override
	public boolean supportsParameter(MethodParameter parameter) {
		// Claims every parameter so this can be the adapter's only resolver; cases it does not
		// handle itself fall through to the delegate chain.
		return true;
	}

	@Override
	public Object resolveArgument(MethodParameter parameter, ModelAndViewContainer mavContainer, NativeWebRequest webRequest, WebDataBinderFactory binderFactory) throws Exception {
		HttpServletRequest request = webRequest.getNativeRequest(HttpServletRequest.class);
		
		Class<?> clazz = parameter.getParameterType();
		if(ServletRequest.class.isAssignableFrom(clazz)) {
			return request;
		}else if(HttpSession.class.isAssignableFrom(clazz)) {
			// Passing false returns null when no session exists instead of creating one.
			return request.getSession(false);
		}else if(ServletResponse.class.isAssignableFrom(clazz)) {
			return webRequest.getNativeResponse(ServletResponse.class);
		}
		
		if(HttpClientArgumentResolver.isRestClientRequest(request)) {
			return HttpClientArgumentResolver.resolveArgument(parameter, mavContainer, request);
		}
		
		JsonParam jsonParam = parameter.getParameterAnnotation(JsonParam.class);
		if(jsonParam != null){//比较直观的标注为JsonParam
			String paramName = jsonParam.value();
			// An empty annotation value falls back to the parameter's own name, e.g. @JsonParam on
			// a parameter named user reads request parameter user.
			if(StringUtils.isEmpty(paramName)) {
				paramName = parameter.getParameterName();
			}
			String paramVal = request.getParameter(paramName);
			// A missing or empty parameter resolves to null without parsing; the generic type is
			// used so element types such as those of a List are kept.
			if(!StringUtils.isEmpty(paramVal)) {
				return JSON.deSerialize(parameter.getGenericParameterType(), paramVal);
			}
			return null;
		}
		//如果参数标记为headerParam则获取header的内容
		HeaderParam headerParam = parameter.getParameterAnnotation(HeaderParam.class);
		// A @HeaderParam without a value is not handled here and falls through to the delegate
		// chain.
		if(headerParam != null && !StringUtils.isEmpty(headerParam.value())) {
			String value = request.getHeader(headerParam.value());
			return BeanUtils.convert(value, parameter.getParameterType());
		}
		
		return argumentResolvers.resolveArgument(parameter, mavContainer, webRequest, binderFactory);
	}
	
	public void addArgumentResolvers(List<HandlerMethodArgumentResolver> argumentResolvers) {
		// Clearing first makes a repeated call replace the delegate list rather than append to it.
		this.argumentResolvers.clear();
		this.argumentResolvers.addResolvers(argumentResolvers);
	}
}

package io.github.belrotra.smart.web.mvc;

import org.springframework.web.servlet.HandlerInterceptor;

/**
 * 标记接口: 此类型的bean由{@link RequestMappingHandlerMappingBeanPostProcessor}加入到RequestMappingHandlerMapping的拦截器中
 */
public interface MvcHandlerInterceptor extends HandlerInterceptor {

}

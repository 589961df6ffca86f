/*
 * Configures every RequestMappingHandlerMapping bean at two points of its creation. Right after
 * instantiation it receives every MvcHandlerInterceptor bean in the context as interceptors.
 * Before initialization it gets the two path-matching flags held here, which default to false. The
 * context must be set before any mapping bean is created, because the interceptor lookup reads it.
 */
package io.github.belrotra.smart.web.mvc;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.InstantiationAwareBeanPostProcessor;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * 设置RequestMappingHandlerMapping的路径匹配选项, 并把所有{@link MvcHandlerInterceptor} bean加入其拦截器
 */
public class RequestMappingHandlerMappingBeanPostProcessor implements InstantiationAwareBeanPostProcessor, ApplicationContextAware {

	private ApplicationContext applicationContext;
	private boolean alwaysUseFullPath;
	private boolean detectHandlerMethodsInAncestorContexts;

	/**
	 * 拦截器须在映射初始化(ApplicationContextAware回调)之前加入, 之后加入的不再生效
	 */
	@Override
	public boolean postProcessAfterInstantiation(Object bean, String beanName) throws BeansException {
		// getBeansOfType creates every MvcHandlerInterceptor bean at this point; their order
		// follows the map the context returns.
		if (bean instanceof RequestMappingHandlerMapping) {
			((RequestMappingHandlerMapping) bean).setInterceptors(applicationContext.getBeansOfType(MvcHandlerInterceptor.class).values().toArray());
		}
		// Returning true lets the container go on to populate the mapping's properties.
		return true;
	}

	@Override
	public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
		if (bean instanceof RequestMappingHandlerMapping) {
			RequestMappingHandlerMapping mapping = (RequestMappingHandlerMapping) bean;
			// Set here, before the mapping's afterPropertiesSet scans for handler methods, so that
			// the ancestor-context flag affects that scan.
			mapping.setAlwaysUseFullPath(alwaysUseFullPath);
			mapping.setDetectHandlerMethodsInAncestorContexts(detectHandlerMethodsInAncestorContexts);
		}
		return bean;
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}

	public void setAlwaysUseFullPath(boolean alwaysUseFullPath) {
		this.alwaysUseFullPath = alwaysUseFullPath;
	}

	public void setDetectHandlerMethodsInAncestorContexts(boolean detectHandlerMethodsInAncestorContexts) {
		this.detectHandlerMethodsInAncestorContexts = detectHandlerMethodsInAncestorContexts;
	}
}

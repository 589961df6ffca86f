/*
 * Filters the container's post-processing calls down to RequestMappingHandlerAdapter beans and
 * forwards them to two empty hooks for subclasses to override, one before and one after the
 * adapter's own initialization. Beans of other types pass through untouched. The adapter itself is
 * always returned, never a replacement. The application context is stored so that subclasses can
 * use it in the hooks.
 */
package io.github.belrotra.smart.web.mvc;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter;

/**
 * RequestMappingHandlerAdapter的后处理基类, 子类覆盖初始化前后的两个方法
 */
public class RequestMappingHandlerAdapterBeanPostProcessor implements BeanPostProcessor, ApplicationContextAware {

	protected ApplicationContext applicationContext;

	@Override
	public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
		if (bean instanceof RequestMappingHandlerAdapter) {
			postProcessBeforeInitialization((RequestMappingHandlerAdapter) bean);
		}
		return bean;
	}

	@Override
	public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
		if (bean instanceof RequestMappingHandlerAdapter) {
			postProcessAfterInitialization((RequestMappingHandlerAdapter) bean);
		}
		return bean;
	}

	/**
	 * Runs before the adapter's afterPropertiesSet, so its default argument resolvers and return
	 * value handlers are not set up yet.
	 */
	protected void postProcessBeforeInitialization(RequestMappingHandlerAdapter adapter) {
	}

	/**
	 * Runs after afterPropertiesSet, when the adapter's resolver and handler lists are populated.
	 */
	protected void postProcessAfterInitialization(RequestMappingHandlerAdapter adapter) {
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}
}

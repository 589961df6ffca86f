/*
 * Singleton reached through INSTANCE: Config hands it the context's bean factory, after which
 * postProcessAfterInitialization delegates to that factory's chain of after-initialization
 * post-processors.
 */
package io.github.belrotra.smart.bean;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.config.BeanPostProcessor;

/**
 * 让容器之外自行创建的对象经过容器中BeanPostProcessor的后处理, 如同容器中的bean.
 * 由Config在启动时设置BeanFactory; 未设置时原样返回.
 */
public class UniversalBeanRegistration implements BeanPostProcessor, BeanFactoryAware {

	public static final UniversalBeanRegistration INSTANCE = new UniversalBeanRegistration();

	private AutowireCapableBeanFactory beanFactory;

	private UniversalBeanRegistration() {
	}

	@Override
	public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
		// The cast throws ClassCastException for a factory that is not autowire-capable.
		this.beanFactory = (AutowireCapableBeanFactory) beanFactory;
	}

	@Override
	public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
		// The factory's result replaces the object, so callers must keep the returned one, which
		// may be a different object.
		return beanFactory == null ? bean : beanFactory.applyBeanPostProcessorsAfterInitialization(bean, beanName);
	}
}

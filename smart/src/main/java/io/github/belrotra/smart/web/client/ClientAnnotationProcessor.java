/*
 * Injects REST client proxies into Spring beans. Before each bean is initialized, it scans the
 * bean's class and superclasses for @Client fields and one-argument methods whose type is an
 * interface. It obtains a proxy for that interface, then sets the field or calls the method with
 * it. The proxy's ClientAdapter comes from the annotation: a named adapter bean, the default
 * adapter, a fixed service adapter or a fresh HttpClientAdapter. Proxies from the last two paths
 * are registered as singletons under a name derived from the interface and annotation, so later
 * members with the same settings share them.
 */
package io.github.belrotra.smart.web.client;

import io.github.belrotra.smart.config.Config;
import io.github.belrotra.smart.utils.BeanUtils;

import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.springframework.aop.support.AopUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.core.PriorityOrdered;
import org.springframework.util.ReflectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;

public class ClientAnnotationProcessor implements BeanPostProcessor, PriorityOrdered, BeanFactoryAware {

	private ConfigurableBeanFactory beanFactory;

	@Override
	public int getOrder() {
		// Sits three steps ahead of the lowest precedence among priority-ordered processors.
		return PriorityOrdered.LOWEST_PRECEDENCE - 3;
	}

	@Override
	public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
		// Scans the class behind any AOP proxy, so annotations declared on it are found.
		Class<?> targetClass = AopUtils.getTargetClass(bean);

		do {
			// 添加字段相关处理逻辑
			ReflectionUtils.doWithLocalFields(targetClass, field -> process(bean, field, field.getType()));

			// 添加方法相关处理逻辑
			ReflectionUtils.doWithLocalMethods(targetClass, method -> {
				// Only single-parameter methods can receive the proxy; other methods are skipped.
				Class<?>[] types = method.getParameterTypes();
				if (types == null || types.length != 1) {
					return;
				}
				process(bean, method, types[0]);
			});

			// Superclass members are scanned too, stopping before Object.
			targetClass = targetClass.getSuperclass();
			
		} while (targetClass != null && targetClass != Object.class);

		return bean;
	}

	@Override
	public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
		return bean;
	}

	/**
	 * Non-interface types are skipped. Any failure while building or injecting is rethrown as
	 * IllegalStateException, which aborts the bean's creation.
	 */
	private void process(Object target, AnnotatedElement member, Class<?> clazz) {
		if ((clazz == null) || !clazz.isInterface()) {
			return;
		}

		Client client = member.getAnnotation(Client.class);
		if (client != null) {
			try {
				Object restObject = getRestClientBean(clazz, client);
				if (restObject != null) {
					if (member instanceof Field) {
						Field field = (Field) member;
						// setAccessible lets private fields and methods receive the proxy.
						field.setAccessible(true);
						field.set(target, restObject);
					} else if (member instanceof Method) {
						Method method = (Method) member;
						method.setAccessible(true);
						method.invoke(target, restObject);
					}
				}

			} catch (Exception ex) {
				throw new IllegalStateException(ex);
			}
		}

	}

	/**
	 * Builds the cache key: the HttpClientUtils name for the interface's simple name, '_', the
	 * service, then the hash of url, adapter and restTemplate, each followed by '_' when set. For
	 * an interface with service "orders" and a url, this gives name + "_orders" + url hash + "_".
	 * The service gets no trailing '_'.
	 */
	private String getBeanNameWithSuffix(Class<?> clazz, Client client) {
		String service = BeanUtils.ifnull(client.service(), client.value());

		String beanName = HttpClientUtils.genRestClientBeanName(clazz.getSimpleName());

		StringBuilder builder = new StringBuilder(beanName).append('_');
		if (!StringUtils.isEmpty(service)) {
			builder.append(service);
		}

		if (!StringUtils.isEmpty(client.url())) {
			builder.append(String.valueOf(client.url().hashCode())).append('_');
		}

		if (!StringUtils.isEmpty(client.adapter())) {
			builder.append(String.valueOf(client.adapter().hashCode())).append('_');
		}

		if (!StringUtils.isEmpty(client.restTemplate())) {
			builder.append(String.valueOf(client.restTemplate().hashCode())).append('_');
		}
		return builder.toString();
	}

	private Object getRestClientBean(Class<?> clazz, Client client) throws Exception {

		String beanName = getBeanNameWithSuffix(clazz, client);

		// 如果容器里存在，直接返回
		if (beanFactory.containsBean(beanName)) {
			return beanFactory.getBean(beanName);
		}

		// A named adapter takes precedence over every other attribute; this proxy is not
		// registered, so each such member gets a new one.
		String temp = client.adapter();
		if (!StringUtils.isEmpty(temp)) {
			HttpClientAdapter adapter = beanFactory.getBean(temp, HttpClientAdapter.class);
			return HttpClientUtils.createRestClientProxy(clazz, adapter);
		}

		String url = client.url();
		String service = BeanUtils.ifnull(client.service(), client.value());

		if (!StringUtils.isEmpty(url)) {
			// Placeholders in url are resolved through Config; an empty result keeps the raw url.
			temp = Config.replacePlaceholders(url);
			if (!StringUtils.isEmpty(temp)) {
				url = temp;
			}
		}

		temp = client.restTemplate();
		// 如果 url, restTemplate, service 都没有配置，获取系统默认的 HttpClientAdapter
		if (StringUtils.isEmpty(url) && StringUtils.isEmpty(temp) && StringUtils.isEmpty(service)) {
			// This proxy is not registered either.
			HttpClientAdapter adapter = beanFactory.getBean("cloudsmart-web-client.httpClientAdapter", HttpClientAdapter.class);
			return HttpClientUtils.createRestClientProxy(clazz, adapter);
		}

		ClientAdapter clientAdapter = null;
		// 如果只指定了服务名，而未指定url,则使用 FixedRestClientAdapter
		if (StringUtils.isEmpty(url) && !StringUtils.isEmpty(service)) {
			RestTemplate restTemplate = null;
			if (!StringUtils.isEmpty(temp)) {
				// A named RestTemplate replaces the default load-balanced one.
				restTemplate = beanFactory.getBean(temp, RestTemplate.class);
			} else {
				restTemplate = beanFactory.getBean("cloudsmart-web-client.restTemplate", RestTemplate.class);
			}
			
			clientAdapter = FixedRestClientAdapter.forService(service, restTemplate);
		} else {
			// Reached when a url is set, or when only restTemplate is named; in the latter case
			// the base url stays empty.
			HttpClientAdapter adapter = new HttpClientAdapter();
			adapter.setBeanFactory(beanFactory);
			adapter.setBaseUrl(url);

			// 设置指定的 restTemplate
			if (!StringUtils.isEmpty(temp)) {
				RestTemplate restTemplate = beanFactory.getBean(temp, RestTemplate.class);
				adapter.setRestTemplate(restTemplate);
			}
			
			clientAdapter = adapter;
		}

		Object proxyBean = HttpClientUtils.createRestClientProxy(clazz, clientAdapter);

		// Registering under beanName lets the containsBean check above return this proxy for later
		// members with identical settings.
		beanFactory.registerSingleton(beanName, proxyBean);

		return proxyBean;
	}

	@Override
	public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
		// The cast requires a ConfigurableBeanFactory, which registerSingleton needs.
		this.beanFactory = (ConfigurableBeanFactory) beanFactory;
	}

}

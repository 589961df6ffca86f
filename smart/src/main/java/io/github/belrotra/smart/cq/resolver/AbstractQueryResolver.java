/*
 * Base for resolvers: the container injects the application context, and subclasses look up what
 * they resolve and cache it in the shared map.
 */
package io.github.belrotra.smart.cq.resolver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * 查询解析器基类，cachedMap缓存按queryType解析出的类或bean方法
 */
public abstract class AbstractQueryResolver implements QueryResolver, ApplicationContextAware {

	protected ApplicationContext applicationContext;

	/**
	 * A ConcurrentHashMap allows concurrent lookups and puts; nothing here removes entries.
	 */
	protected Map<String, Object> cachedMap = new ConcurrentHashMap<>();

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}
}

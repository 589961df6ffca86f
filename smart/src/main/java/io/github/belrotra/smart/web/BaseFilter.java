/*
 * Abstract servlet filter that Spring can configure as a bean, with a bean name, an order and
 * access to the ApplicationContext. doFilter asks the subclass's process method whether the
 * request may go on. It runs process at most once per request by marking the request with an
 * attribute named after the bean. When process returns false the chain is not continued, so the
 * subclass must have written the response itself. A request that already carries the mark is
 * passed straight down the chain.
 */
package io.github.belrotra.smart.web;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.Ordered;

public abstract class BaseFilter implements Filter, DisposableBean, ApplicationContextAware, InitializingBean, Ordered, BeanNameAware {
	
	protected final Logger LOG = LoggerFactory.getLogger(getClass());
	
	protected ApplicationContext applicationContext;
	
	/**
	 * Defaults to the class name until Spring calls setBeanName. Two filters with the same name
	 * would share one request marker, so the second would skip its process step.
	 */
	private String beanName = getClass().getName();
	
	/**
	 * The default order is 100000, which sorts after any Ordered bean with a lower value.
	 */
	private int order = 100000;
	
	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
	}

	@Override
	public void destroy() {
	}

	@Override
	public void afterPropertiesSet() throws Exception {
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		if(request.getAttribute(beanName) != null){
			doFilterInternal(request, response, chain);
		}else{
			// Casting to the HTTP types means a non-HTTP request would fail with
			// ClassCastException here.
			if(process((HttpServletRequest) request, (HttpServletResponse) response)){
				// The mark is set only after process approves. A request that process rejects is
				// neither marked nor passed on.
				request.setAttribute(beanName, 1);
				doFilterInternal(request, response, chain);
			}
		}
	}

	private void doFilterInternal(ServletRequest request, ServletResponse response, FilterChain chain)	throws IOException, ServletException {
		chain.doFilter(request, response);
	}
	
	protected abstract boolean process(HttpServletRequest request, HttpServletResponse response) throws IOException;

	public void setBeanName(String name) {
		this.beanName = name;
	}

	@Override
	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	protected ApplicationContext getApplicationContext() {
		return applicationContext;
	}

}

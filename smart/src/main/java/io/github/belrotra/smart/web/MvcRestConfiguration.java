/*
 * Registers the web-layer beans after Spring Boot's MVC auto-configuration, and only when the
 * servlet API and Spring MVC are on the classpath. It picks a multipart resolver by classpath and
 * adds two post-processors that adjust request mapping and handler adaptation. It also adds CORS
 * support unless a property turns it off, plus REST service registration, a REST exception
 * resolver and the thread-bound current-user resolver. A forced request character encoding filter
 * completes the set, with property placeholders supplying the user session class and the encoding.
 */
package io.github.belrotra.smart.web;

import io.github.belrotra.smart.model.UserBaseModel;
import io.github.belrotra.smart.web.mvc.RequestMappingHandlerMappingBeanPostProcessor;
import io.github.belrotra.smart.web.rest.support.RestHandlerExceptionResolver;
import io.github.belrotra.smart.web.rest.support.RestRequestMappingHandlerAdapterBeanPostProcessor;
import io.github.belrotra.smart.web.rest.support.RestServiceRegistration;

import javax.servlet.Servlet;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.autoconfigure.web.servlet.WebMvcAutoConfiguration;
import org.springframework.boot.web.servlet.filter.OrderedCharacterEncodingFilter;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.ClassUtils;
import org.springframework.web.filter.CharacterEncodingFilter;
import org.springframework.web.multipart.MultipartResolver;
import org.springframework.web.multipart.commons.CommonsMultipartResolver;
import org.springframework.web.multipart.support.StandardServletMultipartResolver;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.servlet.HandlerExceptionResolver;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Web Mvc配置类
 * */
@Configuration("cloudsmartMvcRestConfiguration")
@AutoConfigureAfter({ WebMvcAutoConfiguration.class })
@ConditionalOnClass({ Servlet.class, DispatcherServlet.class, WebMvcConfigurer.class })
public class MvcRestConfiguration{
	
	/**
	 * Bean命名必须为multipartResolver，来自于{@link DispatcherServlet}的常量{@link DispatcherServlet#MULTIPART_RESOLVER_BEAN_NAME}
	 * 有commons-fileupload时使用{@link CommonsMultipartResolver}, 否则使用{@link StandardServletMultipartResolver}
	 * @see DispatcherServlet#MULTIPART_RESOLVER_BEAN_NAME
	 */
	@Bean(name="multipartResolver")
	public MultipartResolver createMultipartResolver(){
		// The check is by class name, so this configuration loads without commons-fileupload; it
		// uses only the default class loader, so a jar visible only to another loader is not
		// detected.
		if(ClassUtils.isPresent("org.apache.commons.fileupload.FileUpload", ClassUtils.getDefaultClassLoader())){
			return new CommonsMultipartResolver();
		}
		// This fallback depends on the servlet container's own multipart parsing, so multipart
		// must be enabled on the container side.
		return new StandardServletMultipartResolver();
	}
	
	/**
	 * 增加BeanPostProcessor
	 */
	@Bean
	public RequestMappingHandlerMappingBeanPostProcessor createRequestMappingHandlerMappingBeanPostProcessor(){
		RequestMappingHandlerMappingBeanPostProcessor rmmpp = new RequestMappingHandlerMappingBeanPostProcessor();
		// This post-processor is built here and then applied to mapping beans as they are created.
		rmmpp.setAlwaysUseFullPath(true); /*总是使用全路径进行匹配*/
		rmmpp.setDetectHandlerMethodsInAncestorContexts(true);
		return rmmpp;
	}
	
	/**
	 * 增加BeanPostProcessor
	 */
	@Bean
	public RestRequestMappingHandlerAdapterBeanPostProcessor createRestRequestMappingHandlerAdapterBeanPostProcessor(){
		return new RestRequestMappingHandlerAdapterBeanPostProcessor();
	}
	
	/**
	 * CORS跨域处理
	 */
	@Bean(name="cloudsmart-web.corsAccessSupport")
	@ConditionalOnExpression("!'true'.equals('${cloudsmart-web.cors.disable:}')") /*没有配置，或者配置不为true(区分大小写)*/
	public CorsAccessSupport createCorsAccessSupport(){
		// The shared singleton is returned, so the bean and any direct use of
		// CorsAccessSupport.INSTANCE are the same object.
		return CorsAccessSupport.INSTANCE;
	}
	
	/**
	 * Restful请求入口处理
	 */
	@Bean(name="cloudsmart-web.restServiceRegistration")
	public RestServiceRegistration createRestServiceRegistration(){
		return new RestServiceRegistration();
	}
	
	/**
	 * 不能使用Spring MVC自身的bean名称handlerExceptionResolver; 按Ordered排在Spring默认的异常处理之前, 只处理rest请求
	 */
	@Bean(name="cloudsmart-web.restHandlerExceptionResolver")
	public HandlerExceptionResolver createExceptionResolver(){
		return new RestHandlerExceptionResolver();
	}
	
	/**
	 * 解析当前登录用户
	 */
	@Bean(name="cloudsmart-web.requestContextCurrentUserDelegate")
	public RequestContextCurrentUserDelegate requestContextCurrentUserDelegate(@Value("${cloudsmart.userSessionClass:}") Class<? extends UserBaseModel> userEntityClass) {
		// The delegate's setUserEntityClass ignores null, so when no class is bound it keeps
		// UserSessionModel as the JSON target type.
		RequestContextCurrentUserDelegate rccud = new RequestContextCurrentUserDelegate();
		rccud.setUserEntityClass(userEntityClass);
		return rccud;
	}
	
	/**
	 * 字符编码过滤器, 强制请求使用配置的编码
	 */
	@Bean
	public CharacterEncodingFilter characterEncodingFilter(@Value("${cloudsmart-web.httpEncoding:UTF-8}") String encoding) {
		// The Ordered variant is what lets Spring Boot place this filter at its configured
		// precedence in the filter chain.
		CharacterEncodingFilter filter = new OrderedCharacterEncodingFilter();
		filter.setEncoding(encoding);
		// Only the request encoding is forced; the response encoding is left as the container or
		// handler sets it.
		filter.setForceRequestEncoding(true);
		return filter;
	}
}

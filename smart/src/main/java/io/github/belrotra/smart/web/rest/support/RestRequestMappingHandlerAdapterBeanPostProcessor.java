/*
 * Adjusts Spring MVC's RequestMappingHandlerAdapter for rest handling in two phases. Before
 * initialization it puts a JSON message converter for the configured JSON library at the head of
 * the converter list and installs a RestParameterNameDiscoverer. After initialization it places
 * RestReturnValueHandler ahead of the adapter's existing return value handlers and replaces all
 * argument resolvers with a single RestHandlerMethodArgumentResolver that wraps them. Each phase
 * then calls the superclass hook.
 */
package io.github.belrotra.smart.web.rest.support;

import com.alibaba.fastjson.support.spring.FastJsonHttpMessageConverter;

import io.github.belrotra.smart.json.FastJsonSupport;
import io.github.belrotra.smart.json.JSON;
import io.github.belrotra.smart.json.JacksonJsonSupport;
import io.github.belrotra.smart.json.JsonSupport;
import io.github.belrotra.smart.web.mvc.RequestMappingHandlerAdapterBeanPostProcessor;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.beans.BeanUtils;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.HandlerMethodReturnValueHandler;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter;

/**
 * rest请求时,增加对rest请求的特殊处理
 * @see #postProcessBeforeInitialization(RequestMappingHandlerAdapter)
 * @see #postProcessAfterInitialization(RequestMappingHandlerAdapter)
 * 
 *
 */
public class RestRequestMappingHandlerAdapterBeanPostProcessor extends RequestMappingHandlerAdapterBeanPostProcessor {

	@Override
	protected void postProcessBeforeInitialization(RequestMappingHandlerAdapter adapter) {
		initialJsonMessageConverter(adapter);
		// The discoverer is given the applicationContext field inherited from the superclass.
		RestParameterNameDiscoverer paramDiscoverer = new RestParameterNameDiscoverer();
		paramDiscoverer.setApplicationContext(applicationContext);
		adapter.setParameterNameDiscoverer(paramDiscoverer);
		super.postProcessBeforeInitialization(adapter);
	}

	@Override
	protected void postProcessAfterInitialization(RequestMappingHandlerAdapter adapter) {
		List<HandlerMethodReturnValueHandler> returnValueHandlers =new ArrayList<HandlerMethodReturnValueHandler>();
		// Added first so it is asked before the adapter's own handlers; a null handler list from
		// the adapter is tolerated below.
		returnValueHandlers.add(new RestReturnValueHandler());
		List<HandlerMethodReturnValueHandler> adapterReturnValueHandlers = adapter.getReturnValueHandlers();
		if(adapterReturnValueHandlers != null) {
			returnValueHandlers.addAll(adapterReturnValueHandlers);
		}
		adapter.setReturnValueHandlers(returnValueHandlers);
		
		// Read after initialization, so the list holds the resolvers the adapter has set up; the
		// wrapper falls back to them for parameters it does not handle itself.
		List<HandlerMethodArgumentResolver> argumentResolvers = adapter.getArgumentResolvers();
		RestHandlerMethodArgumentResolver resolver = new RestHandlerMethodArgumentResolver();
		resolver.addArgumentResolvers(argumentResolvers);
		// A one-element list makes every argument pass through the wrapper first.
		adapter.setArgumentResolvers(Arrays.asList(resolver));
		
		super.postProcessAfterInitialization(adapter);
	}
	
	
	private void initialJsonMessageConverter(RequestMappingHandlerAdapter adapter) {
		// JSON.json() picks which converter is added; a support type that is neither FastJson nor
		// Jackson adds none and leaves the converters unchanged.
		JsonSupport sup = JSON.json();
		List<HttpMessageConverter<?>> converters =adapter.getMessageConverters();
		if(sup instanceof FastJsonSupport) {
			FastJsonHttpMessageConverter converter = new FastJsonHttpMessageConverter();
			List<MediaType> mediaTypes = new ArrayList<MediaType>();
			mediaTypes.add(MediaType.APPLICATION_JSON_UTF8);
			mediaTypes.add(MediaType.APPLICATION_JSON);
			mediaTypes.add(MediaType.TEXT_HTML);
			mediaTypes.add(MediaType.TEXT_PLAIN);
			converter.setSupportedMediaTypes(mediaTypes);
			converter.setFastJsonConfig(((FastJsonSupport) sup).getConfig());
			// Index 0 gives this converter precedence over the existing ones for the listed media
			// types, including text/html and text/plain.
			converters.add(0, converter);
		} else if(sup instanceof JacksonJsonSupport) {
			try {
				// The ObjectMapper class is looked up by name and the constructor is called
				// reflectively; any failure, such as the class being absent, is rethrown as a
				// RuntimeException, which stops adapter setup.
				Constructor<MappingJackson2HttpMessageConverter> ctor = MappingJackson2HttpMessageConverter.class.getConstructor(Class.forName("com.fasterxml.jackson.databind.ObjectMapper"));
				// The cast passes the mapper as one vararg; uncast, the generic result is taken as the array.
				MappingJackson2HttpMessageConverter converter = BeanUtils.instantiateClass(ctor, (Object) sup.getNativeObject());
				converters.add(0, converter);
			} catch(Exception ex) {
				throw new RuntimeException(ex);
			}
		}
	}

}

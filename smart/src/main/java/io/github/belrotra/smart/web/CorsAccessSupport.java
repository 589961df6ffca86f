/*
 * Handles CORS for incoming requests through one shared instance, used either as an MVC
 * interceptor or through the static doProcessRequest. A request is checked at most once: a request
 * attribute records the first pass. The configuration is taken from the first
 * CorsConfigurationSource that returns one, or else from a default. afterSingletonsInstantiated
 * fills in any sources, processor or configuration not given through the setters, first from
 * context beans and then from built-in defaults. The defaults read cloudsmart-web.cors.*
 * properties. processRequest needs corsProcessor set first, so a CORS request arriving before that
 * setup would throw NullPointerException.
 */
package io.github.belrotra.smart.web;

import io.github.belrotra.smart.config.Config;
import io.github.belrotra.smart.utils.ResourceUtils;
import io.github.belrotra.smart.web.mvc.MvcHandlerInterceptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.util.StringUtils;
import org.springframework.web.cors.CorsConfiguration;
import org.springframework.web.cors.CorsConfigurationSource;
import org.springframework.web.cors.CorsProcessor;
import org.springframework.web.cors.CorsUtils;
import org.springframework.web.cors.DefaultCorsProcessor;
import org.springframework.web.servlet.ModelAndView;

/**
 * 跨域请求处理工具，每个请求只处理一次
 * 
 */
public class CorsAccessSupport implements SmartInitializingSingleton, ApplicationContextAware, MvcHandlerInterceptor {
	
	/**
	 * The constructor is private, so this is the only instance; doProcessRequest always goes
	 * through it.
	 */
	public static final CorsAccessSupport INSTANCE = new CorsAccessSupport();
	
	/**
	 * An empty list means every CORS request uses corsConfiguration.
	 */
	private List<CorsConfigurationSource> sources = Collections.emptyList();
	
	private CorsProcessor corsProcessor;
	
	private CorsConfiguration corsConfiguration;
	
	private ApplicationContext applicationContext;
	
	private CorsAccessSupport(){
	}
	
	public static void doProcessRequest(HttpServletRequest request, HttpServletResponse response) throws IOException{
		if(INSTANCE != null){
			INSTANCE.processRequest(request, response);
		}
	}
	
	/**
	 * Returns true for non-CORS requests and for requests already handled. Otherwise it returns
	 * the processor's verdict: Spring's DefaultCorsProcessor returns false after rejecting with
	 * status 403.
	 */
	public boolean processRequest(HttpServletRequest request, HttpServletResponse response) throws IOException{
		if (CorsUtils.isCorsRequest(request)) {
			if(!appliedCors(request)){
				CorsConfiguration config = null;
				if(!sources.isEmpty()){
					// Sources are asked in list order, and the first non-null configuration wins.
					for (CorsConfigurationSource source : sources) {
						config = source.getCorsConfiguration(request);
						if(config != null){
							break;
						}
					}
				}
				
				if(config == null){
					config = corsConfiguration;
				}
				return this.corsProcessor.processRequest(config, request, response);
			}
		}	
		return true;
	}
	
	private boolean appliedCors(HttpServletRequest request){
		// The first call on a request finds no marker, sets it and returns false. Every later call
		// returns true.
		boolean yes = request.getAttribute("$CorsApplied$") != null;
		if(!yes){
			request.setAttribute("$CorsApplied$","1");
		}
		return yes;
	}
	
	private String[] getConfig(String key){
		// Returns null when the property is absent or empty, so the default for that setting is
		// kept. "GET, POST" gives ["GET", "POST"].
		String temp = Config.getProperty(key);
		if(!StringUtils.isEmpty(temp)){
			return ResourceUtils.tokenizeToStringArray(temp);
		}
		return null;
	}
	
	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}
	
	public void setSources(List<CorsConfigurationSource> sources) {
		this.sources = sources;
	}
	
	public void setCorsProcessor(CorsProcessor corsProcessor) {
		this.corsProcessor = corsProcessor;
	}
	
	public void setCorsConfiguration(CorsConfiguration corsConfiguration) {
		this.corsConfiguration = corsConfiguration;
	}

	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
		return processRequest(request, response);
	}

	@Override
	public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler, ModelAndView modelAndView) throws Exception {
		
	}

	@Override
	public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) throws Exception {
	}
	
	@Override
	public void afterSingletonsInstantiated() {
		if(applicationContext != null){
			// Values supplied through the setters win; bean lookups only fill what is still unset.
			if(this.sources.isEmpty()){
				Collection<CorsConfigurationSource> sources = applicationContext.getBeansOfType(CorsConfigurationSource.class).values();
				if(!sources.isEmpty()){
					this.sources = new ArrayList<>(sources);
				}
			}
			
			if(this.corsProcessor == null){
				Collection<CorsProcessor> values = applicationContext.getBeansOfType(CorsProcessor.class).values();
				if(!values.isEmpty()){
					// When several beans exist, the first one in getBeansOfType's iteration order
					// is used.
					this.corsProcessor = values.iterator().next();
				}
			}
			
			if(this.corsConfiguration == null){
				Collection<CorsConfiguration> values = applicationContext.getBeansOfType(CorsConfiguration.class).values();
				if(!values.isEmpty()){
					this.corsConfiguration = values.iterator().next();
				}
			}
		}
		
		if(this.corsProcessor == null){
			this.corsProcessor =  new DefaultCorsProcessor();
		}
		
		if(this.corsConfiguration == null){
			this.corsConfiguration = new CorsConfiguration();
			// Spring's permit defaults allow any origin, any header and the methods GET, HEAD and
			// POST.
			this.corsConfiguration.applyPermitDefaultValues();
			
			String[] allowedHeaders = getConfig("cloudsmart-web.cors.allowedHeaders");
			if(allowedHeaders != null){
				// Clearing the list first makes the configured headers replace the permit defaults
				// rather than add to them. The same is done for origins and methods below.
				this.corsConfiguration.setAllowedHeaders(null);
				for(String temp : allowedHeaders){
					this.corsConfiguration.addAllowedHeader(temp);
				}
			}
			
			String[] allowedOrigins = getConfig("cloudsmart-web.cors.allowedOrigins");
			if(allowedOrigins != null){
				this.corsConfiguration.setAllowedOrigins(null);
				for(String temp : allowedOrigins){
					this.corsConfiguration.addAllowedOrigin(temp);
				}
			}
			
			String[] allowedMethods = getConfig("cloudsmart-web.cors.allowedMethods");
			if(allowedMethods != null){
				this.corsConfiguration.setAllowedMethods(null);
				for(String temp : allowedMethods){
					this.corsConfiguration.addAllowedMethod(temp);
				}
			}
			
			// Exposed headers are added to whatever the configuration already holds, without
			// clearing it first.
			String[] exposedHeaders = getConfig("cloudsmart-web.cors.exposedHeaders");
			if(exposedHeaders != null){
				for(String temp : exposedHeaders){
					this.corsConfiguration.addExposedHeader(temp);
				}
			}
			
			String allowCredentials = Config.getProperty("cloudsmart-web.cors.allowCredentials");
			if(allowCredentials != null){
				// Any value other than exactly "true" turns credentials off, so "TRUE" gives
				// false. An absent property leaves the setting untouched.
				this.corsConfiguration.setAllowCredentials("true".equals(allowCredentials));
			}
			
		}
	}
}

/*
 * Builds the service table from annotations on manager beans. For every RootManager bean it
 * unwraps any AOP proxy and walks the interfaces its implementation class directly implements.
 * Each interface method carrying @ServiceCode becomes a ServiceConfig keyed by its code, with any
 * @ServicePrefix of the interface prepended. The request field names for the arguments come from
 * @ServiceParameter.
 */
package io.github.belrotra.smart.framework.service.servicefacade;

import io.github.belrotra.smart.framework.core.util.ContextUtils;
import io.github.belrotra.smart.framework.service.base.RootManager;
import io.github.belrotra.smart.framework.service.servicefacade.annotation.ServiceCode;
import io.github.belrotra.smart.framework.service.servicefacade.annotation.ServiceParameter;
import io.github.belrotra.smart.framework.service.servicefacade.annotation.ServicePrefix;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.springframework.aop.support.AopUtils;
import org.springframework.stereotype.Component;

@Component
public class AnnotationServiceRegister implements Register {

	public Map<String, ServiceConfig> addService()
			throws ClassNotFoundException {
		Map<String, ServiceConfig> serviceMap = new HashMap<String, ServiceConfig>();
		// Only bean names are used from this map; each bean is fetched again by name so its target
		// class can be inspected.
		Map<String, ?> managerMap = ContextUtils.getBeansOfType(RootManager.class);
		for (String managerName : managerMap.keySet()) {
			// getTargetClass sees through a proxy to the implementation class, and getInterfaces
			// lists only the interfaces that class declares directly, not those of its
			// superclasses.
			for (Class<?> clazz : AopUtils.getTargetClass(ContextUtils.getBean(managerName))
					.getInterfaces()) {
				// getDeclaredMethods skips methods inherited from superinterfaces, so @ServiceCode
				// must sit on the interface the class implements directly.
				for (Method m : clazz.getDeclaredMethods()) {
					if (m.isAnnotationPresent(ServiceCode.class)) {
						String serviceName = m.getAnnotation(ServiceCode.class)
								.value();
						// Example: @ServicePrefix("user.") on the interface and
						// @ServiceCode("get") on the method register the service as "user.get".
						if (clazz.isAnnotationPresent(ServicePrefix.class)) {
							serviceName = clazz.getAnnotation(
									ServicePrefix.class).value()
									+ serviceName;
						}
						int paramsLength = m.getParameterTypes().length;
						String params[] = new String[paramsLength];
						Annotation[][] paramAnnotations = m.getParameterAnnotations();
						// A parameter without @ServiceParameter leaves its slot null, so params
						// always has one entry per method parameter.
						for (int i = 0; i < paramAnnotations.length; i++) {
							for (int j = 0; j < paramAnnotations[i].length; j++) {
								if (paramAnnotations[i][j].annotationType().equals(
										ServiceParameter.class)) {
									params[i] = ((ServiceParameter) paramAnnotations[i][j])
											.value();
								}
							}
						}
						if (m.getParameterTypes().length == paramsLength) {
							// Duplicate service names overwrite each other, and HashMap iteration
							// order decides which definition survives.
							serviceMap
									.put(serviceName, new ServiceConfig(
											serviceName, managerName, clazz, m,
											params));
						}
					}
				}
			}
		}
		return serviceMap;
	}
}

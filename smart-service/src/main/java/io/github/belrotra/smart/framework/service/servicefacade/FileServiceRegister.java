/*
 * Builds the service table from every properties file matched by the classpath pattern. Each entry
 * maps a service name to text of the form manager.method(p1,p2). The text is parsed into a bean
 * name, method name and request field names. The method is then resolved by name and argument
 * count on the bean's first interface that extends RootManager.
 */
package io.github.belrotra.smart.framework.service.servicefacade;

import io.github.belrotra.smart.framework.core.util.ContextUtils;
import io.github.belrotra.smart.framework.service.base.RootManager;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.springframework.aop.support.AopUtils;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.stereotype.Component;

@Component
public class FileServiceRegister implements Register {
	
	/**
	 * classpath*: searches every classpath root, so matching files from all jars are merged.
	 */
	private final static String CLOUD_SERVICES_PATH_MATCH = "classpath*:/properties/services/*.properties";


	public Map<String, ServiceConfig> addService() throws Exception {
		Map<String, ServiceConfig> serviceMap = new HashMap<String, ServiceConfig>();
		PathMatchingResourcePatternResolver patternResolver = new PathMatchingResourcePatternResolver();
		Resource[] resources = patternResolver.getResources(CLOUD_SERVICES_PATH_MATCH);
		for (Resource res : resources) {
			Properties serviceConfigProperties = PropertiesLoaderUtils
					.loadProperties(res);
			Iterator<Map.Entry<Object, Object>> i = serviceConfigProperties
					.entrySet().iterator();
			Map.Entry<Object, Object> e = null;
			String serviceName = null;
			String v = null;
			String managerName = null;
			String methodName = null;
			while (i.hasNext()) {
				e = i.next();
				serviceName = (String) e.getKey();
				v = (String) e.getValue();
				// 去掉空白
				v = v.replaceAll("\\s+", "");
				// Example: "userManager.find(id, name)" becomes "userManager.find(id,name)",
				// giving manager "userManager", method "find" and params ["id","name"]. A value
				// lacking '.', '(' or ')' makes substring throw, which aborts the whole scan.
				managerName = v.substring(0, v.indexOf("."));
				methodName = v.substring(v.indexOf(".") + 1, v.indexOf("("));
				String methodBody = v.substring(v.indexOf("(") + 1,
						v.indexOf(")"));
				String params[] = null;
				// Empty parentheses leave params null, which counts as zero arguments.
				if (methodBody.length() > 0) {
					params = methodBody.split(",");
				}
				int paramsLength = 0;
				if (params != null) {
					paramsLength = params.length;
				}
				// getBean fails if no bean has that name, which also aborts the scan.
				for (Class<?> c : AopUtils.getTargetClass(ContextUtils.getBean(managerName)).getInterfaces())
				{
					if (RootManager.class.isAssignableFrom(c)) {
						for (Method m : c.getMethods()) {
							// Overloads are told apart only by argument count; if several match,
							// the first in getMethods order wins, and getMethods includes
							// inherited interface methods.
							if (m.getName().equals(methodName) &&
									m.getParameterTypes().length==paramsLength)
							{
								// A service name repeated across files or keys keeps whichever
								// entry is read last.
								serviceMap.put(serviceName, new ServiceConfig(
										serviceName, managerName, c, m,
										params));
								break;
							}
						}
						// Only the first RootManager interface is searched; if it has no match,
						// the service is silently left out.
						break;
					}
				}
				
				
			}
		}
		return serviceMap;
	}
}

package io.github.belrotra.smart.framework.service.servicefacade;

import java.lang.reflect.Method;

/**
 * One registered service: the manager bean and interface method it calls, and the request keys
 * of the method's parameters in order.
 */
public class ServiceConfig {

	private final String serviceName;

	private final String managerName;

	private final Class<?> interfaceClass;

	private final Method method;

	/**
	 * This is null for a file entry with no parameters. Single slots are null when a parameter
	 * lacks ServiceParameter. The array is kept as given, not copied.
	 */
	private final String[] params;

	public ServiceConfig(String serviceName, String managerName, Class<?> interfaceClass, Method method, String[] params) {
		this.serviceName = serviceName;
		this.managerName = managerName;
		this.interfaceClass = interfaceClass;
		this.method = method;
		this.params = params;
	}

	public String getServiceName() {
		return serviceName;
	}

	public String getManagerName() {
		return managerName;
	}

	public Class<?> getInterfaceClass() {
		return interfaceClass;
	}

	public Method getMethod() {
		return method;
	}

	public String[] getParams() {
		return params;
	}

}

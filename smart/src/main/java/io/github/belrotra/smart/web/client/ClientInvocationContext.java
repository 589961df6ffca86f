/*
 * Holds one client call's interface, method, bean name and arguments, plus a rest flag, and is
 * what ClientAdapter.getRequestMappingInfo receives. It is a mutable holder with no checks; fields
 * start as null and false.
 */
package io.github.belrotra.smart.web.client;

import java.lang.reflect.Method;

public class ClientInvocationContext {

	private Class<?> restInterface;

	private Method restMethod;

	private String restBeanName;

	private Object[] arguments;

	private boolean rest;

	public Class<?> getRestInterface() {
		return restInterface;
	}

	public void setRestInterface(Class<?> restInterface) {
		this.restInterface = restInterface;
	}

	public Method getRestMethod() {
		return restMethod;
	}

	public void setRestMethod(Method restMethod) {
		this.restMethod = restMethod;
	}

	public String getRestBeanName() {
		return restBeanName;
	}

	public void setRestBeanName(String restBeanName) {
		this.restBeanName = restBeanName;
	}

	public Object[] getArguments() {
		return arguments;
	}

	public void setArguments(Object[] arguments) {
		// Keeps the array reference it is given.
		this.arguments = arguments;
	}

	public boolean isRest() {
		return rest;
	}

	public void setRest(boolean rest) {
		this.rest = rest;
	}
}

/*
 * Callback contract recording one service call: code, name, arguments, result and elapsed
 * milliseconds.
 */
package io.github.belrotra.smart.framework.service.support;

public interface ServiceAccessLogger {

	void logAccess(String serviceCode, String serviceName, Object[] args,
			Object result, int spentMilisecond);
}

/*
 * Single entry point that runs a registered service by name with arguments taken from a JSON
 * request.
 */
package io.github.belrotra.smart.framework.service.servicefacade.service;

import io.github.belrotra.smart.framework.service.base.RootManager;

public interface FacadeManager extends RootManager{
	
	public Object invokeService(String serviceName,String request)throws Throwable;

}

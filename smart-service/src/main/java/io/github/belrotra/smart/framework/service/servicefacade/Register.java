/*
 * Source of service definitions keyed by service name.
 */
package io.github.belrotra.smart.framework.service.servicefacade;

import java.util.Map;

public interface Register {

	Map<String, ServiceConfig> addService() throws Exception;
}

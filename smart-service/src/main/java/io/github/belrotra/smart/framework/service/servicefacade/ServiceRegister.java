/*
 * Merges the service tables of every Register bean into one map when the bean is initialised.
 * Later lookups read only this map.
 */
package io.github.belrotra.smart.framework.service.servicefacade;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ServiceRegister implements InitializingBean {

	/**
	 * Spring fills this map with every Register bean, keyed by bean name.
	 */
	@Autowired(required=false)
	protected Map<String,Register> multiServiceRegister;
	
	private Map<String, ServiceConfig> services = new HashMap<String, ServiceConfig>();
	
	public void afterPropertiesSet() throws Exception {
		for(Register r:multiServiceRegister.values())
		{
			// If two registers define the same name, the register visited later in the map's order
			// replaces the earlier entry.
			services.putAll(r.addService());
		}
	}

	/**
	 * Returns null for an unknown name.
	 */
	public ServiceConfig getService(String serviceName) {
		
		return services.get(serviceName);
	}

	public Map<String, ServiceConfig> getAllService() {
		// Returns a copy, so callers cannot add or remove registered services.
		Map<String, ServiceConfig> allService = new HashMap<String, ServiceConfig>();
		allService.putAll(services);
		return allService;
	}

}

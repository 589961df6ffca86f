/*
 * Test manager with two services under the prefix "demo.": one is registered through annotations
 * and one carries none, so the facade test covers both ways of registration.
 */
package io.github.belrotra.smart.framework.service.servicefacade;

import io.github.belrotra.smart.framework.service.base.RootManager;
import io.github.belrotra.smart.framework.service.servicefacade.annotation.ServiceCode;
import io.github.belrotra.smart.framework.service.servicefacade.annotation.ServiceParameter;
import io.github.belrotra.smart.framework.service.servicefacade.annotation.ServicePrefix;

import java.util.List;

@ServicePrefix("demo.")
public interface DemoManager extends RootManager {

	/**
	 * The test calls it as demo.greet with the JSON keys name and times.
	 */
	@ServiceCode("greet")
	String greet(@ServiceParameter("name") String name, @ServiceParameter("times") int times);

	/** Registered by properties/services/demo.properties. */
	List<String> repeat(String text, int times);
}

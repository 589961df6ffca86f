/*
 * Boots the test application and drives the facade by service code and JSON argument text,
 * checking both services of a class-proxied transactional manager and the failure on an unknown
 * code.
 */
package io.github.belrotra.smart.framework.service.servicefacade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.belrotra.smart.framework.core.exception.SystemException;
import io.github.belrotra.smart.framework.service.ServiceTestApplication;
import io.github.belrotra.smart.framework.service.servicefacade.service.FacadeManager;

import org.junit.jupiter.api.Test;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;

@SpringBootTest(classes = ServiceTestApplication.class)
class FacadeManagerTest {

	@Autowired
	FacadeManager facadeManager;

	@Autowired
	ApplicationContext context;

	@Test
	void invokesAnnotatedAndFileServicesOfATransactionalManager() throws Throwable {
		// The manager is a CGLIB class proxy, from proxyTargetClass in the test application, and
		// the calls below go through it.
		assertTrue(AopUtils.isCglibProxy(context.getBean("demoManager")));
		assertEquals("hi bob, hi bob", facadeManager.invokeService("demo.greet", "{\"name\":\"bob\",\"times\":2}"));
		// The JSON keys come in another order than the parameters, and the list result's toString
		// is compared with JSON array text.
		assertEquals("[\"x\",\"x\",\"x\"]", facadeManager.invokeService("demo.repeat", "{\"times\":3,\"text\":\"x\"}").toString());
		assertThrows(SystemException.class, () -> facadeManager.invokeService("demo.none", "{}"));
	}
}

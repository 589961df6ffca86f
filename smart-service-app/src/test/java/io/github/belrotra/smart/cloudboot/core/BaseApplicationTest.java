/*
 * Starts the application on a random port with default settings and checks that it answers HTTP,
 * how scanned beans are named, and that OAuth beans and routes are absent while its setting is
 * off.
 */
package io.github.belrotra.smart.cloudboot.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.context.ApplicationContext;
import org.springframework.http.ResponseEntity;

@SpringBootTest(classes = BaseApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class BaseApplicationTest {

	@LocalServerPort
	private int port;

	@Autowired
	private ApplicationContext context;

	@Test
	void startsAndAnswersHttp() {
		ResponseEntity<String> response = new TestRestTemplate().getForEntity("http://localhost:" + port + "/nothing", String.class);
		// A 404 for an unmapped path shows the server is up and routing.
		assertEquals(404, response.getStatusCodeValue());
	}

	@Test
	void scannedBeansDropImplAndKeepExplicitNames() {
		// Expects the Impl suffix dropped from a scanned class name, while an explicit name stays
		// as written.
		assertTrue(context.containsBean("demoService"));
		assertFalse(context.containsBean("demoServiceImpl"));
		assertTrue(context.containsBean("namedDemoImpl"));
	}

	@Test
	void oauthSettingOffMakesNeitherSide() {
		assertFalse(context.containsBean("oauthorizeRest") || context.containsBean("cloudsmart-oauth.cloudsmartUserInfoManager"));
		// The authToken route must also be unmapped, not only its beans absent.
		ResponseEntity<String> response = new TestRestTemplate().getForEntity("http://localhost:" + port + "/rest/oauthorizeRest/authToken?token=t", String.class);
		assertEquals(404, response.getStatusCodeValue());
	}
}

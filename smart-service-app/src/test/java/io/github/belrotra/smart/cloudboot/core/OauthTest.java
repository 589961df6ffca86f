/*
 * Runs the application as an OAuth token server with 30-minute tokens and 30-day refresh tokens
 * kept in Redis, and drives its oauthorizeRest endpoints over HTTP. Tests cover issuing, checking
 * and refreshing tokens against the Redis keys, retiring old ones on refresh, refusing bad logins
 * and unknown or expired tokens, and a second instance in client mode that resolves users by
 * asking this one. Users come from TestOauthUserManager and events are read from OauthEvents.
 */
package io.github.belrotra.smart.cloudboot.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mcbs.oauth.OauthTestConfig.OauthEvents;

import io.github.belrotra.smart.config.Config;
import io.github.belrotra.smart.context.Context;
import io.github.belrotra.smart.oauth.event.AuthenticatedEvent;
import io.github.belrotra.smart.oauth.event.TokenAuthedEvent;
import io.github.belrotra.smart.oauth.event.TokenRefreshedEvent;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

@SpringBootTest(classes = BaseApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
		"cloudsmart-oauth.enable=true", "cloudsmart-oauth.tokenExpiredInterval=30m", "cloudsmart-oauth.refreshTokenExpiredInterval=30d" })
class OauthTest {

	// Redis key prefixes for access and refresh tokens; the token string follows the prefix.
	private static final String TOKENS = "com:mcbs:pub:oauth:tokens:", REFRESH_TOKENS = "com:mcbs:pub:oauth:refreshtokens:";

	@LocalServerPort
	private int port;

	@Autowired
	private ConfigurableApplicationContext context;

	@Autowired
	private StringRedisTemplate redis;

	@Autowired
	private OauthEvents events;

	private final TestRestTemplate http = new TestRestTemplate();

	// Takes params as name and value pairs; names starting with x- go as headers, the rest as form
	// fields, so an odd count throws.
	private JsonNode call(int port, String path, String... params) throws Exception {
		MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
		HttpHeaders headers = new HttpHeaders();
		for (int i = 0; i < params.length; i += 2) {
			if (params[i].startsWith("x-")) {
				headers.set(params[i], params[i + 1]);
			} else {
				form.add(params[i], params[i + 1]);
			}
		}
		return new ObjectMapper().readTree(http.postForObject("http://localhost:" + port + path, new HttpEntity<>(form, headers), String.class));
	}

	private JsonNode oauth(String method, String... params) throws Exception {
		return call(port, "/rest/oauthorizeRest/" + method, params);
	}

	@Test
	void tokenServerIssuesChecksAndRefreshesTokensInRedis() throws Exception {
		// parameters is a JSON string; the event check below expects it parsed into a map.
		JsonNode auth = oauth("authenticate", "username", "alice", "password", "secret", "officeCode", "OF1", "parameters", "{\"device\":\"web\"}").get("data");
		String token = auth.get("oauthToken").asText(), refresh = auth.get("refreshToken").asText();
		assertEquals("OF1", auth.get("user").get("officeCode").asText());
		// 30m is 1800 seconds and 30d is 2592000, and the check allows ten seconds for the time
		// the calls take.
		long ttl = redis.getExpire(TOKENS + token, TimeUnit.SECONDS), refreshTtl = redis.getExpire(REFRESH_TOKENS + refresh, TimeUnit.SECONDS);
		assertTrue(ttl > 1790 && ttl <= 1800 && refreshTtl > 2591990 && refreshTtl <= 2592000, ttl + "/" + refreshTtl);

		assertEquals("ALICE", oauth("authToken", "token", token).get("data").get("user").get("userCode").asText());
		// A ticket with an office code is accepted in place of token.
		assertEquals("ALICE", oauth("authToken", "ticket", token, "officeCode", "OF1").get("data").get("user").get("userCode").asText());
		// This route reads the token from the x-request-token header, and the resource is
		// "/orders/" plus the user code from the user store.
		assertEquals("/orders/ALICE", oauth("getUserOauthResources", "x-request-token", token).get("data").get(0).asText());
		assertEquals("/crm/**", oauth("getSystemOauthResources", "x-app-id", "crm").get("data").get("safetyResources").get(0).asText());

		JsonNode renewed = oauth("refreshToken", "refreshToken", refresh).get("data");
		// mobile reloaded shows the refresh reloaded the user through loadUser.
		assertEquals("reloaded", renewed.get("user").get("mobile").asText());
		// After the refresh the old token and the old refresh token are both refused with code
		// -10, and their keys are gone.
		assertEquals(-10, oauth("authToken", "token", token).get("code").asInt());
		assertEquals(-10, oauth("refreshToken", "refreshToken", refresh).get("code").asInt());
		assertFalse(redis.hasKey(TOKENS + token) || redis.hasKey(REFRESH_TOKENS + refresh));
		// The new token is accepted with code 0.
		assertEquals(0, oauth("authToken", "token", renewed.get("oauthToken").asText()).get("code").asInt());

		// Each issued, checked or refreshed token must have raised its event, matched by its
		// parameters or token.
		assertTrue(events.events.stream().anyMatch(e -> e instanceof AuthenticatedEvent
				&& Collections.singletonMap("device", "web").equals(((AuthenticatedEvent) e).getParameters())));
		assertTrue(events.events.stream().anyMatch(e -> e instanceof TokenAuthedEvent && token.equals(((TokenAuthedEvent) e).getAuthTokenParam().getToken())));
		assertTrue(events.events.stream().anyMatch(e -> e instanceof TokenRefreshedEvent
				&& ((TokenRefreshedEvent) e).getRefreshedToken().getOauthToken().equals(renewed.get("oauthToken").asText())));
	}

	@Test
	void badCredentialsAndUnknownOrExpiredTokensAreRefused() throws Exception {
		JsonNode wrongPassword = oauth("authenticate", "username", "alice", "password", "wrong");
		assertEquals(-10, wrongPassword.get("code").asInt());
		// The wrong password is refused with code -10 and the error text shown; an unknown user
		// below gets the same code.
		assertEquals("用户名或密码错误", wrongPassword.get("errors").asText());
		assertEquals(-10, oauth("authenticate", "username", "nobody", "password", "x").get("code").asInt());

		assertEquals(-10, oauth("authToken", "token", "unknown").get("code").asInt());
		long now = System.currentTimeMillis();
		// Plants a record whose expiredOn is one second in the past while its Redis TTL is still
		// 60 seconds, so the key exists and the refusal must come from expiredOn.
		redis.opsForValue().set(TOKENS + "expired", "{\"createdOn\":" + (now - 600000) + ",\"expiredOn\":" + (now - 1000) + ",\"user\":{\"userCode\":\"OLD\"}}", 60, TimeUnit.SECONDS);
		assertEquals(-10, oauth("authToken", "token", "expired").get("code").asInt());
	}

	@Test
	void clientInstanceResolvesTheUserThroughTheTokenServer() throws Exception {
		String token = oauth("authenticate", "username", "alice", "password", "secret", "officeCode", "OF2").get("data").get("oauthToken").asText();
		// Starts a second instance on a free port in CLIENT mode, pointing at this server as its
		// OAuth service.
		ConfigurableApplicationContext client = new SpringApplicationBuilder(BaseApplication.class).run("--server.port=0", "--cloudsmart-oauth.enable=true",
				"--cloudsmart-oauth.mode=CLIENT", "--cloudsmart-oauth.oauthService=http://localhost:" + port + "/");
		try {
			// Clears any user delegate left in the static Context, so whoami reports the user from
			// the token.
			Context.setCurrentUserDelegate(null);
			// A client keeps no tokens of its own.
			assertFalse(client.containsBean("cloudsmart-oauth.oauthTokenPersister"));
			int clientPort = Integer.parseInt(client.getEnvironment().getProperty("local.server.port"));
			JsonNode user = call(clientPort, "/rest/webTestRest/whoami", "x-request-token", token).get("data");
			assertEquals("ALICE", user.get("userCode").asText());
			// The office code OF2 given at login comes back through the client.
			assertEquals("OF2", user.get("officeCode").asText());
			assertEquals(-10, call(clientPort, "/rest/webTestRest/whoami", "x-request-token", "unknown").get("code").asInt());
		} finally {
			client.close();
			// Config and Context are static: point them back at this test's context.
			new Config().initialize(context);
			Context.setCurrentUserDelegate(null);
		}
	}
}

/*
 * Test beans for the OAuth token server: a user store with a single account, and a listener that
 * keeps every OAuth event it receives, so OauthTest can check logins, reloads, resources and
 * events.
 */
package com.mcbs.oauth;

import io.github.belrotra.smart.model.UserSessionModel;
import io.github.belrotra.smart.oauth.entity.OauthResources;
import io.github.belrotra.smart.oauth.event.BaseOauthEvent;
import io.github.belrotra.smart.oauth.service.OauthUserManager;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

public class OauthTestConfig {

	/** The application's user store: alice/secret; a wrong password throws, an unknown name gives null. */
	@Component
	public static class TestOauthUserManager implements OauthUserManager {
		public UserSessionModel authUser(String username, String password, String officeCode, Map<String, String> parameters) {
			// The name is checked before the password, so an unknown user gets null even with a
			// wrong password, while alice with any password but "secret" throws.
			if (!"alice".equals(username)) {
				return null;
			}
			if (!"secret".equals(password)) {
				throw new IllegalArgumentException("bad password");
			}
			UserSessionModel user = new UserSessionModel();
			user.setUserId(7L);
			user.setUserCode("ALICE");
			// The office code is copied from the request, which lets a test see OF1 or OF2 come
			// back in the user.
			user.setOfficeCode(officeCode);
			return user;
		}

		public UserSessionModel loadUser(UserSessionModel user) {
			// Marks the user so a test can tell that a refresh reloaded it.
			user.setMobile("reloaded");
			return user;
		}

		public List<String> getOauthUserResources(UserSessionModel user) {
			return Arrays.asList("/orders/" + user.getUserCode());
		}

		public OauthResources getSystemOauthResources(String appId) {
			OauthResources resources = new OauthResources();
			resources.setSafetyResources(Arrays.asList("/" + appId + "/**"));
			return resources;
		}
	}

	@Component
	public static class OauthEvents implements ApplicationListener<BaseOauthEvent> {
		/**
		 * A thread-safe list, since events are added on server request threads while the test
		 * thread reads them.
		 */
		public final List<BaseOauthEvent> events = new CopyOnWriteArrayList<>();

		public void onApplicationEvent(BaseOauthEvent event) {
			events.add(event);
		}
	}
}

package com.mcbs.web;

import io.github.belrotra.smart.model.UserSessionModel;
import io.github.belrotra.smart.service.CloudsmartUserInfoManager;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * Holder only for the nested test beans.
 */
public class WebTestConfig {

	/** Loads the user named by a token; with OAuth on, OAuth's own user info manager does. */
	@Component
	@ConditionalOnProperty(name = "cloudsmart-oauth.enable", havingValue = "false")
	public static class TokenUserInfoManager implements CloudsmartUserInfoManager {
		/**
		 * Any token is accepted. The user code is "TOKEN-" plus the token, e.g. "TOKEN-t".
		 */
		@SuppressWarnings("unchecked")
		public <T extends io.github.belrotra.smart.model.UserBaseModel> T loadUserInfo(String token, java.util.Map<String, String> params) {
			UserSessionModel user = new UserSessionModel();
			user.setUserCode("TOKEN-" + token);
			return (T) user;
		}
	}

	/** A plain MVC controller, whose errors stay with Spring's own resolvers. */
	@RestController
	public static class PlainController {
		@GetMapping("/plain/fail")
		public String fail() {
			// Expected to reach the client as HTTP 409.
			throw new ResponseStatusException(HttpStatus.CONFLICT, "plain");
		}

		/**
		 * Target of WebTestPlain.touch. It takes a form parameter and returns no body.
		 */
		@PostMapping("/plain/touch")
		public void touch(String name) {
		}
	}
}

package com.mcbs.web;

import java.io.InputStream;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * A plain HTTP client (no BaseRest); hello is routed by the setting rest-url.webTestPlain.hello.
 */
public interface WebTestPlain {

	/**
	 * Returns the raw response stream, not a decoded value, and the caller has to close it.
	 */
	InputStream hello(String name);

	/**
	 * Mapped explicitly to PlainController's POST endpoint.
	 */
	@RequestMapping(path = "/plain/touch", method = RequestMethod.POST)
	void touch(String name);
}

package com.mcbs.web;

import io.github.belrotra.smart.web.client.Client;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Created after start-up, when the server port is known.
 */
@Lazy
@Component
public class WebTestClients {

	/**
	 * Points at this same server, so relayWhoami calls whoami over HTTP.
	 */
	@Client(url = "http://localhost:${local.server.port}")
	public WebTestRest byUrl;
}

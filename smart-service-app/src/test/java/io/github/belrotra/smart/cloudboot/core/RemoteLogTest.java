/*
 * Checks that logs from a full application run reach a remote HTTP collector as GELF JSON and
 * carry the current user. An in-process HttpServer stores each request body in a queue, the
 * application is started through BaseApplication.main pointing at that server, and a REST call
 * that fails produces the error log. The finally block detaches the "http" appender from the root
 * logger, closes the context and stops the collector, so that later tests in the same JVM do not
 * keep posting to a closed port.
 */
package io.github.belrotra.smart.cloudboot.core;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import io.github.belrotra.smart.context.Context;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

class RemoteLogTest {

	@Test
	void serviceLogsReachAnHttpCollectorAsGelfWithTheCurrentUser() throws Exception {
		BlockingQueue<String> received = new LinkedBlockingQueue<>();
		// Port 0 lets the system pick a free port, which is read back through
		// getAddress().getPort().
		HttpServer collector = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		collector.createContext("/", ex -> {
			received.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// 202 with length -1 sends no response body.
			ex.sendResponseHeaders(202, -1);
			ex.close();
		});
		collector.start();
		ConfigurableApplicationContext context = null;
		try {
			BaseApplication.main(new String[] { "--server.port=0", "--spring.application.name=log-test",
					"--LOGBACK_REMOTE_LOG_LEVEL=ERROR",
					"--LOGBACK_REMOTE_LOG_URL=http://localhost:" + collector.getAddress().getPort() + "/gelf" });
			// main does not return the context, so it is taken from the static Context holder.
			context = (ConfigurableApplicationContext) Context.getApplicationContext();
			HttpHeaders headers = new HttpHeaders();
			// The user header is Base64-encoded JSON, and its userCode is expected to appear as
			// the GELF _user field.
			headers.set("x-client-request-user", Base64.getEncoder().encodeToString("{\"userCode\":\"U9\"}".getBytes()));
			new TestRestTemplate().exchange("http://localhost:" + context.getEnvironment().getProperty("local.server.port")
					+ "/rest/webTestRest/fail?msg=remote", HttpMethod.GET, new HttpEntity<>(headers), String.class);
			String gelf = received.poll(10, TimeUnit.SECONDS);
			// Skips other log posts until the one for this request arrives. If a poll times out it
			// returns null, and contains throws, which fails the test.
			while (!gelf.contains("failed: remote")) {
				gelf = received.poll(10, TimeUnit.SECONDS);
			}
			// Level 3 is the syslog error level that GELF uses. The short message is expected to
			// hold the log text, a newline and then the exception class.
			assertTrue(gelf.contains("\"version\":\"1.1\"") && gelf.contains("\"level\":3") && gelf.contains("\"_service\":\"log-test\"")
					&& gelf.contains("\"_user\":\"U9\"") && gelf.contains("\"short_message\":\"failed: remote\\nio.github.belrotra.smart.exception.ErrorException"), gelf);
		} finally {
			((ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME)).detachAppender("http");
			if (context != null) {
				context.close();
			}
			collector.stop(0);
		}
	}
}

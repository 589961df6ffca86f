/*
 * Tests that LogbackInitializer.initialize reads remote-logging settings from a Spring environment
 * and attaches an appender to the root logger. A UDP URL gives a "logstash" appender that sends
 * JSON datagrams, an HTTP URL gives an "http" appender that posts GELF-style bodies, and a disable
 * flag or a missing URL adds neither. Each test receives on a local socket or server bound to a
 * free port. In finally it stops and detaches its appender, so later tests start from a root
 * logger without it.
 */
package io.github.belrotra.smart.logback;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.junit.jupiter.api.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.test.util.ReflectionTestUtils;

class LogbackInitializerTest {

	/**
	 * Cast to the logback class so the tests can look up, stop and detach appenders by name; all
	 * tests share it.
	 */
	private static final ch.qos.logback.classic.Logger ROOT = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);

	/**
	 * Settings are alternating key/value pairs, so an odd count throws
	 * ArrayIndexOutOfBoundsException on the last key; for example ("A","1","B","2") gives {A=1,
	 * B=2}. addFirst gives this map precedence over the context's other property sources.
	 */
	private static void initialize(String... settings) {
		Map<String, Object> map = new HashMap<>();
		for (int i = 0; i < settings.length; i += 2) {
			map.put(settings[i], settings[i + 1]);
		}
		GenericApplicationContext context = new GenericApplicationContext();
		context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", map));
		LogbackInitializer.initialize(context);
	}

	private static String receive(DatagramSocket socket) throws Exception {
		// 65536 bytes covers the largest UDP payload, so no message is cut; the string uses
		// getLength only, not the whole buffer.
		DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
		socket.receive(packet);
		return new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
	}

	@Test
	void otherSchemesSendJsonDatagramsAtOrAboveTheLevel() throws Exception {
		try (DatagramSocket socket = new DatagramSocket(0)) {
			// The timeout makes receive throw SocketTimeoutException instead of hanging if no
			// datagram arrives.
			socket.setSoTimeout(5000);
			// Level "warn" is the threshold: the info call must send nothing, so the first
			// datagram received is the warn event.
			initialize("LOGBACK_REMOTE_LOG_URL", "udp://localhost:" + socket.getLocalPort(), "LOGBACK_REMOTE_LOG_FORMAT", "JSON",
					"LOGBACK_REMOTE_LOG_LEVEL", "warn", "spring.application.name", "udp-test");
			Logger log = LoggerFactory.getLogger("udp.test");
			log.info("not sent");
			log.warn("sent", new IllegalStateException("boom"));
			String json = receive(socket);
			// Checks that service comes from spring.application.name and user is "-" when none is
			// set. It also checks that the exception's first trace line follows the message after
			// a newline escaped in the JSON.
			assertTrue(json.startsWith("{") && json.contains("\"service\":\"udp-test\"") && json.contains("\"level\":\"WARN\"")
					&& json.contains("\"user\":\"-\"") && json.contains("\"message\":\"sent\\njava.lang.IllegalStateException: boom"), json);
		} finally {
			ROOT.getAppender("logstash").stop();
			ROOT.detachAppender("logstash");
		}
	}

	@Test
	void httpEventsAnsweredWithABodyGiveTheirConnectionBack() throws Exception {
		BlockingQueue<String> received = new LinkedBlockingQueue<>();
		// Port 0 lets the system pick a free port. The handler reads the whole body, answers 200
		// with a two-byte body and closes, so the client must consume that body before OkHttp can
		// pool the connection.
		HttpServer collector = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		collector.createContext("/", ex -> {
			received.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] answer = "ok".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, answer.length);
			ex.getResponseBody().write(answer);
			ex.close();
		});
		collector.start();
		try {
			initialize("LOGBACK_REMOTE_LOG_URL", "http://localhost:" + collector.getAddress().getPort() + "/gelf", "LOGBACK_REMOTE_LOG_LEVEL", "warn");
			LoggerFactory.getLogger("http.test").warn("first");
			// poll waits up to ten seconds; if nothing arrives it returns null and contains throws
			// NullPointerException instead of failing the assertion.
			assertTrue(received.poll(10, TimeUnit.SECONDS).contains("\"short_message\":\"first\""));
			// Reads the appender's private "client" field to inspect its connection pool.
			OkHttpClient client = (OkHttpClient) ReflectionTestUtils.getField(ROOT.getAppender("http"), "client");
			// Polls up to 50 times at 100 ms, about five seconds, because the connection returns
			// to the pool only after the response is handled.
			for (int i = 0; i < 50 && client.connectionPool().idleConnectionCount() == 0; i++) {
				Thread.sleep(100);
			}
			// One idle connection means the single request's connection was released back to the
			// pool.
			assertEquals(1, client.connectionPool().idleConnectionCount());
		} finally {
			ROOT.getAppender("http").stop();
			ROOT.detachAppender("http");
			collector.stop(0);
		}
	}

	@Test
	void nothingIsAddedWhenDisabledOrWithoutUrl() {
		// The first call has a URL but the disable flag; the second has a format but no URL;
		// neither may attach an appender under either name.
		initialize("LOGBACK_REMOTE_LOG_URL", "http://localhost:1/", "LOGBACK_REMOTE_LOG_DISABLE", "true");
		initialize("LOGBACK_REMOTE_LOG_FORMAT", "json");
		assertNull(ROOT.getAppender("http"));
		assertNull(ROOT.getAppender("logstash"));
	}
}

/*
 * Tests the web layer on a random port: REST beans wrapped in a result envelope, error mapping,
 * CORS settings taken from properties, view and file responses, generated HTTP clients, user
 * headers, load-balancer routing and the JSON date format. Raw HTTP calls go through a plain
 * TestRestTemplate via get, while client tests use the framework's qualified RestTemplate, either
 * directly or through proxies that HttpClientInvokerFactoryBean builds from an interface and a
 * base URL. CorsAccessSupport and the JSON engine are shared statically, so the tests that touch
 * them reset or restore them.
 */
package io.github.belrotra.smart.cloudboot.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mcbs.web.WebTestClients;
import com.mcbs.web.WebTestPlain;
import com.mcbs.web.WebTestRest;

import io.github.belrotra.smart.exception.ErrorException;
import io.github.belrotra.smart.exception.ValidationException;
import io.github.belrotra.smart.framework.orm.support.PageInfo;
import io.github.belrotra.smart.json.FastJsonSupport;
import io.github.belrotra.smart.json.JSON;
import io.github.belrotra.smart.json.JsonSupport;
import io.github.belrotra.smart.utils.DateUtils;
import io.github.belrotra.smart.web.CorsAccessSupport;
import io.github.belrotra.smart.web.client.GenericResultExtractor;
import io.github.belrotra.smart.web.client.HttpClientInvokerFactoryBean;
import io.github.belrotra.smart.web.client.SimpleRestClient;
import io.github.belrotra.smart.web.rest.support.RestResult;
import io.github.belrotra.smart.web.utils.SimpleMultipartFile;

import java.io.InputStream;
import java.math.BigInteger;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.cloud.client.loadbalancer.LoadBalancerClient;
import org.springframework.context.ApplicationContext;
import org.springframework.core.convert.ConversionService;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.OkHttp3ClientHttpRequestFactory;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StreamUtils;
import org.springframework.web.client.RestTemplate;

/**
 * The properties set CORS values, a remote service named pub-test at a fixed address for the
 * load-balancer test, and a rest-url entry that maps webTestPlain.hello to a REST path.
 */
@SpringBootTest(classes = BaseApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
		"cloudsmart-web.cors.exposedHeaders=x-rest-page", "cloudsmart-web.cors.allowedOrigins=http://good.example",
		"cloudsmart-web.cors.allowedHeaders=x-demo", "remote.pub=pub-test=http://127.0.0.1:1234",
		"rest-url.webTestPlain.hello=/rest/webTestRest/hello" })
class WebLayerTest {

	@LocalServerPort
	private int port;

	@Autowired
	private ApplicationContext context;

	@Autowired
	@Qualifier("cloudsmart-web-client.restTemplate")
	private RestTemplate restTemplate;

	// It has no base URL, so every call spells out the full URL with the port.
	private final TestRestTemplate http = new TestRestTemplate();

	// Headers are given as alternating names and values, so get(path, "Origin", o) sets one
	// header. An odd count throws ArrayIndexOutOfBoundsException.
	private ResponseEntity<String> get(String path, String... headers) {
		HttpHeaders httpHeaders = new HttpHeaders();
		for (int i = 0; i < headers.length; i += 2) {
			httpHeaders.set(headers[i], headers[i + 1]);
		}
		return http.exchange("http://localhost:" + port + path, HttpMethod.GET, new HttpEntity<>(httpHeaders), String.class);
	}

	@Test
	void restBeanIsServedWrappedAndPaged() {
		// A successful result is wrapped as data plus code 0.
		assertEquals("{\"data\":\"hello a\",\"code\":0}", get("/rest/webTestRest/hello?name=a").getBody());
		MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
		form.add("body", "{\"a\":1}");
		HttpHeaders headers = new HttpHeaders();
		headers.set("x-demo", "hdr");
		// The form field "body" carries JSON, and the x-demo header, which the CORS properties
		// allow, is expected back inside data as "header".
		String echo = http.postForObject("http://localhost:" + port + "/rest/webTestRest/echo", new HttpEntity<>(form, headers), String.class);
		assertEquals("{\"data\":{\"a\":1,\"header\":\"hdr\"},\"code\":0}", echo);
		ResponseEntity<String> page = get("/rest/webTestRest/page?currentPage=3&pageSize=1");
		assertEquals("1", page.getHeaders().getFirst("x-rest-page"));
		// Page 3 at size 1 holds only "p3", while totalRows reports all 42 rows.
		assertTrue(page.getBody().contains("\"dataList\":[\"p3\"]") && page.getBody().contains("\"totalRows\":42"), page.getBody());
	}

	@Test
	void restErrorsComeBackAsRestResultAndOtherHandlersKeepSpringDefaults() {
		ResponseEntity<String> failed = get("/rest/webTestRest/fail?msg=boom");
		// A failure still returns status 200. The error shows in the rest-errors header and in the
		// body's code and errors.
		assertEquals(200, failed.getStatusCodeValue());
		assertTrue(failed.getHeaders().containsKey("rest-errors"));
		assertEquals("{\"code\":\"E42\",\"errors\":\"failed: boom\",\"data\":null}", failed.getBody());
		ResponseEntity<String> plain = get("/plain/fail");
		// A handler outside the REST path keeps Spring's own status, 409 here, and gets no
		// rest-errors header.
		assertEquals(409, plain.getStatusCodeValue());
		assertFalse(plain.getHeaders().containsKey("rest-errors"));
		// A ValidationException with a field and a message becomes a one-entry map from field to
		// message.
		assertEquals(Collections.singletonMap("name", "required"), RestResult.error(new ValidationException("name", "required")).getErrors());
	}

	@Test
	void corsSettingsReplaceTheDefaultsAndARejectedRequestDoesNotRun() {
		// The support is one shared instance: rebuild its settings from this context's properties.
		CorsAccessSupport.INSTANCE.setCorsConfiguration(null);
		CorsAccessSupport.INSTANCE.afterSingletonsInstantiated();
		// An allowed origin is echoed back, and the exposed headers are exactly the configured
		// list, not the defaults plus that list.
		HttpHeaders headers = get("/rest/webTestRest/hello?name=a", "Origin", "http://good.example").getHeaders();
		assertEquals("http://good.example", headers.getAccessControlAllowOrigin());
		assertEquals(Arrays.asList("x-rest-page"), headers.getAccessControlExposeHeaders());
		// An origin outside allowedOrigins gets 403 with a fixed body instead of the handler's
		// result.
		ResponseEntity<String> evil = get("/rest/webTestRest/hello?name=a", "Origin", "http://evil.example");
		assertEquals(403, evil.getStatusCodeValue());
		assertEquals("Invalid CORS request", evil.getBody());
		HttpHeaders preflight = new HttpHeaders();
		preflight.setOrigin("http://good.example");
		preflight.setAccessControlRequestMethod(HttpMethod.GET);
		// x-other is not in allowedHeaders, so the preflight is rejected.
		preflight.setAccessControlRequestHeaders(Arrays.asList("x-other"));
		assertEquals(403, http.exchange("http://localhost:" + port + "/rest/webTestRest/hello", HttpMethod.OPTIONS, new HttpEntity<>(preflight), String.class)
				.getStatusCodeValue());
	}

	@Test
	void viewsAndFilesAreWrittenAsGiven() {
		ResponseEntity<String> download = get("/rest/webTestRest/view?kind=download");
		// The download keeps the handler's attachment header and csv content type, and the raw
		// view body comes back unwrapped.
		assertEquals("attachment;filename=report.csv", download.getHeaders().getFirst("Content-Disposition"));
		assertEquals("csv", download.getHeaders().getContentType().getSubtype());
		assertEquals("a,b", download.getBody());
		assertEquals("<b>raw</b>", get("/rest/webTestRest/view?kind=raw").getBody());
		ResponseEntity<String> file = get("/rest/webTestRest/file");
		// Only the prefix of the file name is fixed, so the rest is not checked.
		assertTrue(file.getHeaders().getFirst("Content-Disposition").startsWith("attachment;filename=web"));
		assertEquals("file content", file.getBody());
	}

	@Test
	void clientsCallTheRestBeanOverHttp() throws Exception {
		WebTestRest byUrl = context.getBean(WebTestClients.class).byUrl;
		// The client fills totalRows from the response into the PageInfo passed in and returns
		// only the list.
		PageInfo pageInfo = new PageInfo(2, 10);
		assertEquals(Arrays.asList("p2"), byUrl.page(pageInfo));
		assertEquals(42, pageInfo.getTotalRows());
		// The server's E42 error is thrown again on the client side with the same code.
		ErrorException error = assertThrows(ErrorException.class, () -> byUrl.fail("remote"));
		assertEquals("E42", error.getCode());

		// A proxy built by hand from the interface, base URL and template must behave like the
		// bean clients.
		HttpClientInvokerFactoryBean factory = new HttpClientInvokerFactoryBean();
		factory.setRestInterface(WebTestRest.class);
		factory.setBaseUrl("http://localhost:" + port);
		factory.setRestTemplate(restTemplate);
		assertEquals("hello f", ((WebTestRest) factory.getObject()).hello("f"));
		// A long and an int argument give a long result.
		assertEquals(42L, byUrl.mul(6L, 7));
		// SimpleRestClient sends positional arguments to a full URL and converts the result to the
		// requested type.
		assertEquals("hello s", new SimpleRestClient(restTemplate).invoke("http://localhost:" + port + "/rest/webTestRest/hello", String.class, new Object[] { "s" }));

		String user = Base64.getEncoder().encodeToString("{\"userCode\":\"U7\"}".getBytes());
		// The user sent in the header must still be current when the server itself calls out
		// again.
		assertTrue(get("/rest/webTestRest/relayWhoami", "x-client-request-user", user).getBody().contains("\"userCode\":\"U7\""));
	}

	@Test
	void clientsSendEveryArgumentAndKeepPlainResults() throws Exception {
		WebTestRest byUrl = context.getBean(WebTestClients.class).byUrl;
		// 12345678901234567890 is larger than Long.MAX_VALUE, so the BigInteger has to arrive
		// without loss. The expected string lists every argument in order.
		assertEquals("3,4,5,6,12345678901234567890,7,file,null,null,3,end", byUrl.args((short) 3, (short) 4, (byte) 5, (byte) 6,
				new BigInteger("12345678901234567890"), new AtomicLong(7), new SimpleMultipartFile("file", null, "abc".getBytes(), null), "end"));
		HttpClientInvokerFactoryBean okhttp = new HttpClientInvokerFactoryBean();
		okhttp.setRestInterface(WebTestRest.class);
		okhttp.setBaseUrl("http://localhost:" + port);
		// The same interface over an OkHttp-backed template, so the proxy does not depend on the
		// request factory.
		okhttp.setRestTemplate(new RestTemplate(new OkHttp3ClientHttpRequestFactory()));
		assertEquals("pong", ((WebTestRest) okhttp.getObject()).ping("d"));

		HttpClientInvokerFactoryBean factory = new HttpClientInvokerFactoryBean();
		factory.setRestInterface(WebTestPlain.class);
		factory.setBaseUrl("http://localhost:" + port);
		factory.setRestTemplate(restTemplate);
		// The plain interface's hello reaches the REST path through the rest-url property. It
		// returns the raw stream, so the envelope is not unwrapped.
		WebTestPlain plain = (WebTestPlain) factory.getObject();
		assertEquals("{\"data\":\"hello p\",\"code\":0}", StreamUtils.copyToString(plain.hello("p"), StandardCharsets.UTF_8));
		// The call only has to return without throwing.
		plain.touch("t");
		// The extractor asked for an InputStream returns the body unchanged.
		Object body = restTemplate.execute("http://localhost:" + port + "/rest/webTestRest/hello?name=g", HttpMethod.GET, null,
				new GenericResultExtractor(InputStream.class, (Object[]) null, false));
		assertEquals("{\"data\":\"hello g\",\"code\":0}", StreamUtils.copyToString((InputStream) body, StandardCharsets.UTF_8));
	}

	@Test
	void currentUserComesFromUserHeaders() {
		String user = Base64.getEncoder().encodeToString("{\"userId\":7,\"userCode\":\"U7\"}".getBytes());
		// Fields missing from the header JSON stay null, as userName shows.
		assertTrue(get("/rest/webTestRest/whoami", "x-client-request-user", user).getBody().contains("\"userId\":7,\"userName\":null,\"userCode\":\"U7\""));
		// A token header alone also yields a user, whose code is derived from the token: t1 gives
		// TOKEN-t1.
		assertTrue(get("/rest/webTestRest/whoami", "x-request-token", "t1").getBody().contains("\"userCode\":\"TOKEN-t1\""));
	}

	@Test
	void remoteServicesRouteThroughTheLoadBalancerClient() {
		LoadBalancerClient client = context.getBean(LoadBalancerClient.class);
		// The service id is looked up as PUB-TEST, and reconstructURI replaces only the host and
		// port from the remote.pub mapping, keeping the path and query.
		URI pub = client.reconstructURI(client.choose("PUB-TEST"), URI.create("http://PUB-TEST/pub-test/rest/a/b?x=1"));
		assertEquals("http://127.0.0.1:1234/pub-test/rest/a/b?x=1", pub.toString());
		URI plain = URI.create("http://localhost:" + port + "/rest/a/b");
		// A host that is not a registered service leaves the URI unchanged.
		assertEquals(plain, client.reconstructURI(client.choose("localhost"), plain));
	}

	@Test
	void jsonUsesTheFrameworkDateFormatWithBothEngines() throws Exception {
		Date date = DateUtils.parse("2024-01-31 13:05:09");
		assertEquals("{\"d\":\"2024-01-31 13:05:09\"}", JSON.serialize(java.util.Collections.singletonMap("d", date)));
		// The engine in use is saved, because JSON.json sets it for the whole JVM. The finally
		// block puts it back so other tests keep it.
		JsonSupport jackson = JSON.json();
		try {
			JSON.json(new FastJsonSupport());
			assertEquals("\"2024-01-31 13:05:09\"", JSON.serialize(date));
			assertEquals(date, JSON.deSerialize(Date.class, "\"2024-01-31 13:05:09\""));
		} finally {
			JSON.json(jackson);
		}
		// MVC conversion uses the same pattern as both JSON engines.
		assertEquals("2024-01-31 13:05:09", context.getBean("mvcConversionService", ConversionService.class).convert(date, String.class));
	}
}

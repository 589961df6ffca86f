/*
 * Server side of WebTestRest, each method returning a value a test can check exactly. relayWhoami
 * calls whoami again through a client bean, so the current user must travel over a second request
 * to this same server.
 */
package com.mcbs.web;

import io.github.belrotra.smart.context.Context;
import io.github.belrotra.smart.exception.ErrorException;
import io.github.belrotra.smart.framework.orm.support.PageInfo;
import io.github.belrotra.smart.model.UserSessionModel;
import io.github.belrotra.smart.web.view.Views;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.View;

@Service
public class WebTestRestImpl implements WebTestRest {

	/**
	 * WebTestClients is lazy and needs the server port, so it is fetched at each call and not at
	 * injection.
	 */
	@Autowired
	private ObjectProvider<WebTestClients> clients;

	public String hello(String name) {
		return "hello " + name;
	}

	public Map<String, Object> echo(Map<String, Object> body, String demo) {
		Map<String, Object> map = new LinkedHashMap<>(body);
		map.put("header", demo);
		return map;
	}

	public List<String> page(PageInfo pageInfo) {
		// Sets the total row count on the caller's PageInfo and returns one item naming the
		// current page, e.g. page 3 gives ["p3"].
		pageInfo.setTotalRows(42);
		return Arrays.asList("p" + pageInfo.getCurrentPage());
	}

	public String fail(String msg) {
		throw new ErrorException("E42", "failed: " + msg);
	}

	public long mul(long a, int b) {
		// b is widened to long before the product, so 3000000000 times 2 gives 6000000000 rather
		// than an int overflow.
		return a * b;
	}

	public String args(short a, Short b, Byte c, byte d, BigInteger e, AtomicLong f, MultipartFile file, String tail) {
		// Boxed nulls print as null, but a null file throws on getName.
		return a + "," + b + "," + c + "," + d + "," + e + "," + f + "," + file.getName() + "," + file.getOriginalFilename() + "," + file.getContentType() + "," + file.getSize() + "," + tail;
	}

	public String ping(String demo) {
		return "pong";
	}

	public UserSessionModel whoami() {
		return Context.getCurrentUser();
	}

	public UserSessionModel relayWhoami() {
		return clients.getObject().byUrl.whoami();
	}

	public View view(String kind) {
		// Any kind but "raw", null included, gives the CSV download.
		return "raw".equals(kind) ? Views.raw("<b>raw</b>", "text/html") : Views.download("report.csv", "a,b".getBytes());
	}

	public File file() throws Exception {
		File file = File.createTempFile("web", ".txt");
		file.deleteOnExit();
		Files.write(file.toPath(), "file content".getBytes());
		return file;
	}
}

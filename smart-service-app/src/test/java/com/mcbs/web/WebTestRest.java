/*
 * HTTP contract served by WebTestRestImpl and called through client proxies, covering plain
 * values, JSON bodies, headers, paging, errors, many argument types, the current user, views and
 * files.
 */
package com.mcbs.web;

import io.github.belrotra.smart.framework.orm.support.PageInfo;
import io.github.belrotra.smart.model.UserSessionModel;
import io.github.belrotra.smart.web.rest.BaseRest;
import io.github.belrotra.smart.web.rest.support.HeaderParam;
import io.github.belrotra.smart.web.rest.support.JsonParam;

import java.io.File;
import java.math.BigInteger;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.View;

public interface WebTestRest extends BaseRest {

	String hello(String name);

	/**
	 * The body is read as JSON and demo comes from the x-demo request header.
	 */
	Map<String, Object> echo(@JsonParam Map<String, Object> body, @HeaderParam("x-demo") String demo);

	List<String> page(PageInfo pageInfo);

	String fail(String msg);

	long mul(long a, int b);

	String args(short a, Short b, Byte c, byte d, BigInteger e, AtomicLong f, MultipartFile file, String tail);

	/**
	 * Only ping names its path; it follows the pattern the tests use for the other methods,
	 * /rest/webTestRest/ then the method name.
	 */
	@RequestMapping(path = "/rest/webTestRest/ping", method = RequestMethod.GET)
	String ping(@HeaderParam("x-demo") String demo);

	UserSessionModel whoami();

	UserSessionModel relayWhoami();

	View view(String kind);

	File file() throws Exception;
}

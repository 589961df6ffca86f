/*
 * Static helpers for servlet requests and JSON bodies: the current request from Spring's
 * thread-bound attributes, JSON output to a response, URL encoding, query string assembly and JSON
 * request entities for the HTTP client. Both JSON helpers serialize through the project's JSON
 * class and encode the text as UTF-8 bytes.
 */
package io.github.belrotra.smart.web.utils;

import io.github.belrotra.smart.json.JSON;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.util.StringUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Http请求相关工具
 */
public final class HttpUtils {

	private HttpUtils() {
	}

	/**
	 * 当前线程的web请求, 没有web请求时返回null
	 */
	public static HttpServletRequest getRequest() {
		Object attrs = RequestContextHolder.getRequestAttributes();
		// The holder may carry other RequestAttributes, such as SimpleRequestAttributes on threads
		// without a web request, so only the servlet kind yields a request.
		return attrs instanceof ServletRequestAttributes ? ((ServletRequestAttributes) attrs).getRequest() : null;
	}

	/**
	 * 以application/json;charset=UTF-8输出对象的JSON
	 */
	public static void outJson(Object obj, HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Set before the output stream is obtained and written to, while the response is
		// uncommitted; the request argument is not used.
		response.setContentType("application/json;charset=UTF-8");
		response.getOutputStream().write(JSON.serialize(obj).getBytes(StandardCharsets.UTF_8));
	}

	public static String encodeUrl(String value) {
		try {
			// Form encoding: a space becomes "+" and "a&b" becomes "a%26b". UTF-8 is supported on
			// every Java platform, so the catch is not expected to run.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * 拼成 a=1&amp;b=2 形式; encode为true时值做URL编码, skipEmpty为true时跳过空值
	 */
	public static String toQueryString(Map<String, String> params, boolean encode, boolean skipEmpty) {
		StringBuilder builder = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				String value = entry.getValue();
				// StringUtils.isEmpty treats both null and "" as empty. For {a=1, b=, c=null},
				// skipEmpty gives "a=1"; without it the result is "a=1&b=&c=".
				if (skipEmpty && StringUtils.isEmpty(value)) {
					continue;
				}
				// The separator goes only between pairs, so there is never a leading or trailing
				// '&'. Pairs follow the map's iteration order, and null params give "".
				if (builder.length() > 0) {
					builder.append('&');
				}
				// Keys are never encoded; a null value is written as an empty string.
				builder.append(entry.getKey()).append('=').append(value == null ? "" : encode ? encodeUrl(value) : value);
			}
		}
		return builder.toString();
	}

	/**
	 * 请求体为对象JSON的UTF-8字节
	 */
	public static HttpEntity<byte[]> buildJsonHttpEntity(Object body) {
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		return new HttpEntity<>(JSON.serialize(body).getBytes(StandardCharsets.UTF_8), headers);
	}
}

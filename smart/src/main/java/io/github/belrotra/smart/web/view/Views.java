/*
 * Static shortcuts that build the download, JSON and raw-content views, so controller code can
 * return a ready view without naming the view classes.
 */
package io.github.belrotra.smart.web.view;

import org.springframework.http.HttpHeaders;
import org.springframework.web.servlet.View;

public class Views {
	
	public static FileDownload download(String fileName, Object content) {
		return new FileDownload(fileName, content);
	}

	public static FileDownload download(String fileName, String contentType, Object content) {
		return new FileDownload(fileName, contentType, content);
	}

	public static JsonView json(Object result) {
		return new JsonView(result);
	}

	public static View raw(Object data, String contentType) {
		return new RawContentView(data, contentType);
	}

	/**
	 * A raw view with only a status code and no content renders an empty body with that status.
	 */
	public static View raw(int statusCode) {
		return new RawContentView(statusCode);
	}

	public static View raw(Object data, String contentType, HttpHeaders headers) {
		return new RawContentView(data, contentType, headers);
	}

	public static View raw(Object data, String contentType, HttpHeaders headers, int statusCode) {
		return new RawContentView(data, contentType, headers, statusCode);
	}
	
}

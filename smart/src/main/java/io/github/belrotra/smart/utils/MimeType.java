/*
 * Wraps a MIME type string and maps a file name to one through Spring's extension-based
 * MediaTypeFactory lookup.
 */
package io.github.belrotra.smart.utils;

import org.springframework.http.MediaTypeFactory;

/**
 * 文件的MIME类型, 按文件扩展名识别
 */
public class MimeType {

	public static final MimeType DEFAULT_MIMETYPE = new MimeType("application/octet-stream");

	private final String type;

	public MimeType(String type) {
		this.type = type;
	}

	/**
	 * 按文件名识别MIME类型, 无法识别时返回dflt
	 */
	public static MimeType fromFilename(String fileName, MimeType dflt) {
		// E.g. "a.pdf" yields application/pdf; an unknown extension returns dflt, which may be
		// null.
		return MediaTypeFactory.getMediaType(fileName).map(mt -> new MimeType(mt.toString())).orElse(dflt);
	}

	public String getType() {
		return type;
	}
}

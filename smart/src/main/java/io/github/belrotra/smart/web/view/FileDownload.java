/*
 * Spring MVC view that sends the given content as the response body with no-cache headers and an
 * attachment file name. When no content type is given, one is derived from the file name; an
 * unrecognized extension instead marks the response as a forced download. The static write method
 * turns many content kinds into bytes, using JSON as the fallback, and RawContentView reuses it
 * for its body.
 */
package io.github.belrotra.smart.web.view;

import io.github.belrotra.smart.json.JSON;
import io.github.belrotra.smart.utils.MimeType;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.core.io.Resource;
import org.springframework.util.Assert;
import org.springframework.util.StreamUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.servlet.View;

public class FileDownload implements View {

	private String fileName;
	private String contentType;
	private Object content;
	private boolean forceDownload;
	
	public FileDownload(String fileName, Object content) {
		this(fileName, null, content);
	}

	public FileDownload(String fileName, String contentType, Object content) {
		super();
		// Assert.notNull throws IllegalArgumentException, so a view can never be built without
		// content.
		Assert.notNull(content, "file content not be null");

		// A type is only derived when the caller gave none and there is a file name to derive it
		// from; otherwise contentType stays as passed, possibly null.
		if( StringUtils.isEmpty(contentType) && !StringUtils.isEmpty(fileName)) {
			MimeType mimeType = MimeType.fromFilename(fileName, null);

			// unknown file type: let the client download it as-is
			if(mimeType == null) {
				this.forceDownload = true;
			}else {
				contentType = mimeType.getType();
			}
		}

		this.fileName = fileName;
		this.contentType = contentType;
		this.content = content;
	}

	@Override
	public String getContentType() {
		return contentType;
	}

	@Override
	public void render(Map<String, ?> model, HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		OutputStream os = response.getOutputStream();
		// These three headers ask clients and proxies not to cache the download.
		response.setHeader("Pragma", "public");
		response.setHeader("Expires", "0");
		response.setHeader("Cache-Control", "must-revalidate, post-check=0, pre-check=0");
		response.setHeader("Content-Type", getContentType());    

		if(isForceDownload()) {
			// Replaces the header set just above, so a forced download never reports the derived
			// type.
			response.setHeader("Content-Type", "application/force-download");
		}

		if(!StringUtils.isEmpty(fileName)) {
			// URL encoding turns spaces into "+", which clients do not decode, so they are sent as
			// "%20": "a b.txt" goes out as "a%20b.txt". The field keeps the plain name, so
			// rendering this view twice gives the same header.
			String encodedName = URLEncoder.encode(fileName, "UTF-8").replace("+", "%20");
			response.setHeader("Content-Disposition", "attachment;filename=" + encodedName);
		}

		write(content, os, StandardCharsets.UTF_8);
	}

	/**
	 * The branch order decides how content is encoded; for example, a String falls through the
	 * array and integer checks to the CharSequence branch and is encoded with the charset, while
	 * an unrecognized bean is serialized to JSON. Content that is Closeable or AutoCloseable is
	 * closed afterwards, so callers hand over ownership of streams and readers passed in.
	 */
	public static void write(Object content, OutputStream os, Charset charset) throws Exception {
		try {
			if( content instanceof File) {
				try(InputStream is = new FileInputStream((File)content)){
					StreamUtils.copy(is, os);
				}
			}else if( content instanceof Resource) {
				try(InputStream is = ((Resource)content).getInputStream()){
					StreamUtils.copy(is, os);
				}
			}else if( content instanceof InputStream) {
				StreamUtils.copy((InputStream)content, os);
			}else if( content instanceof ByteArrayOutputStream) {
				os.write(((ByteArrayOutputStream)content).toByteArray());
			}else if( content instanceof Reader ) {
				Reader reader = (Reader)content;
				StringBuilder builder = new StringBuilder();
				int val;
				// Characters are buffered in full before encoding, so the whole text is held in
				// memory at once.
				while((val=reader.read()) != -1) {
					builder.append((char)val);
				}

				StreamUtils.copy(builder.toString(), charset, os);
			}else if( content instanceof StringWriter ) {
				StringWriter writer = (StringWriter)content;
				StreamUtils.copy(writer.getBuffer().toString(), charset, os);
			}else if(byte.class.equals(content.getClass().getComponentType())) {
				os.write((byte[]) content);
			}else if(char.class.equals(content.getClass().getComponentType())) {
				StreamUtils.copy(new String((char[])content), charset, os);
			}else if(int.class.equals(content.getClass()) || byte.class.equals(content.getClass()) 
					|| Integer.class.equals(content.getClass())) {
				// a single integer is written as one byte
				os.write((int)content);
			}else if(content instanceof CharSequence) {
				StreamUtils.copy(content.toString(), charset, os);
			}else {
				String json = JSON.serialize(content);
				StreamUtils.copy(json, charset, os);
			}      
		} finally {
			// Closing happens even when writing fails, and the stream is still flushed afterwards.
			if( content instanceof Closeable) {
				try {
					((Closeable)content).close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}else if( content instanceof AutoCloseable) {
				try {
					((AutoCloseable)content).close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			os.flush();
		}
	}

	public boolean isForceDownload() {
		return forceDownload;
	}

	public void setForceDownload(boolean forceDownload) {
		this.forceDownload = forceDownload;
	}

	public static FileDownload download(String fileName, Object content) {
		return new FileDownload(fileName, content);
	}

	public static FileDownload download(String fileName, String contentType, Object content) {
		return new FileDownload(fileName, contentType, content);
	}

}

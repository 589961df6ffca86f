/*
 * Adapts a file name plus either a byte array or an InputStream to Spring's MultipartFile
 * interface, so upload-handling code can be given content that did not arrive in an HTTP request.
 * Byte arrays are wrapped in a BytesInputStream, so getBytes can return them directly, while any
 * other stream is drained on demand. Size and emptiness come from the stream's available(), so
 * they follow how much of the stream is still unread rather than a fixed length.
 */
package io.github.belrotra.smart.web.utils;

import io.github.belrotra.smart.utils.MimeType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.springframework.util.StreamUtils;
import org.springframework.web.multipart.MultipartFile;

public class SimpleMultipartFile implements MultipartFile {

	private String name;
	private String fileName;
	private InputStream stream ;
	private String contentType;

	public SimpleMultipartFile() {
		super();
	}

	public SimpleMultipartFile(String fileName, byte[] bytes) {
		// The form field name is left null when only a file name is given.
		this(null, fileName, bytes);
	}

	public SimpleMultipartFile(String fileName, InputStream stream) {
		// The file name doubles as the field name, and the content type is looked up from the file
		// name's extension, falling back to MimeType.DEFAULT_MIMETYPE.
		this(fileName, fileName, stream, MimeType.fromFilename(fileName, MimeType.DEFAULT_MIMETYPE).getType());
	}

	public SimpleMultipartFile(String name, String fileName, byte[] bytes) {
		this(name, fileName, bytes, MimeType.fromFilename(fileName, MimeType.DEFAULT_MIMETYPE).getType());
	}

	public SimpleMultipartFile(String name, String fileName, byte[] bytes, String contentType) {
		super();
		this.name = name;
		this.fileName = fileName;
		this.stream = new BytesInputStream(bytes);
		this.contentType = contentType;
	}

	public SimpleMultipartFile(String name, String fileName, InputStream stream, String contentType) {
		super();
		this.name = name;
		this.fileName = fileName;
		this.stream = stream;
		this.contentType = contentType;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public String getOriginalFilename() {
		return this.fileName;
	}

	@Override
	public String getContentType() {
		return this.contentType;
	}

	@Override
	public boolean isEmpty() {
		try {
			// A stream that cannot report its available bytes is treated as empty.
			return this.stream.available()==0;
		} catch (IOException ex) {
			ex.printStackTrace();
			return true;
		}
	}

	@Override
	public long getSize() {
		try {
			return this.stream.available();
		} catch (IOException ex) {
			ex.printStackTrace();
			return 0L;
		}
	}

	@Override
	public byte[] getBytes() throws IOException {
		// For a stream other than BytesInputStream this reads it to the end, so later reads,
		// getSize and isEmpty see an exhausted stream.
		return this.stream instanceof BytesInputStream
				? ((BytesInputStream) stream).getBytes()
				: StreamUtils.copyToByteArray(this.stream);
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return this.stream;
	}

	@Override
	public void transferTo(File dest) throws IOException, IllegalStateException {
		// With no stream nothing is written and the destination file is not created.
		if (this.stream != null) {
			// Only the output file is closed here; the source stream stays open.
			try (FileOutputStream os = new FileOutputStream(dest)){
				StreamUtils.copy(this.stream, os);
			}

		}
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The content type is not recomputed, so it keeps whatever was set before.
	 */
	public void setBytes(byte[] bytes) {
		this.stream = new BytesInputStream(bytes);
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

}

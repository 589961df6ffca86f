/*
 * Encodes method arguments into the byte format BinaryRestParameterReader decodes. Each non-null
 * argument is written as its position in one byte, then a form picked from its runtime class. A
 * null argument writes nothing, and the reader reports null for that position. Strings, class
 * names and JSON are length-prefixed UTF-8, and multi-byte numbers are big-endian as
 * DataOutputStream writes them.
 */
package io.github.belrotra.smart.web.client;

import io.github.belrotra.smart.json.JSON;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.springframework.web.multipart.MultipartFile;

public class BinaryRestParameterWriter {

	/**
	 * Returns the encoded bytes; an IOException is swallowed, and whatever was written so far is
	 * returned.
	 */
	public byte[] serialize(Object[] params) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			serialize(os, params);
		} catch (IOException e) {
		}
		return os.toByteArray();
	}

	public void serialize(OutputStream os, Object[] params) throws IOException {
		// A null or empty array produces no bytes, which the reader turns into all-null arguments.
		if (params == null || params.length == 0) {
			return;
		}

		DataOutputStream dataStream = new DataOutputStream(os);
		for (int i = 0; i < params.length; i++) {
			serialize(dataStream, params[i], i);
		}
	}

	public void serialize(DataOutputStream dataStream, Object v, int idx) throws IOException {

		if (v == null) {
			return;
		}
		// writeByte keeps the low 8 bits of the position, the single index byte the reader
		// expects.
		dataStream.writeByte(idx);

		Class<?> clazz = v.getClass();
		if (Number.class.isAssignableFrom(clazz)) {
			if (clazz == Integer.class || clazz == int.class) {
				dataStream.writeInt((int) v);
			} else if (clazz == Long.class || clazz == long.class) {
				dataStream.writeLong((long) v);
			} else if (clazz == Double.class || clazz == double.class) {
				// The 0 flag tells the reader that raw binary follows rather than a decimal
				// string.
				dataStream.writeByte(0);
				dataStream.writeDouble((double) v);
			} else if (clazz == Float.class || clazz == float.class) {
				dataStream.writeByte(0);
				dataStream.writeFloat((float) v);
			} else if (clazz == BigDecimal.class) {
				String str = v.toString();
				writeString(dataStream, str);
			} else if (clazz == Byte.class) {
				dataStream.writeByte((byte) v);
			} else {
				// Any other number (Short, BigInteger, atomic numbers, ...) is sent as JSON text.
				writeJson(dataStream, v);
			}
		} else if (clazz == Boolean.class || clazz == boolean.class) {
			dataStream.writeBoolean((boolean) v);
		} else if (clazz == char.class || clazz == Character.class) {
			dataStream.writeChar((Character) v);
		} else if (clazz == byte.class) {
			dataStream.writeByte((byte) v);
		} else if (Date.class.isAssignableFrom(clazz)) {
			// Also covers subclasses such as Timestamp and java.sql.Date, as epoch milliseconds;
			// the reader rebuilds whichever date type the parameter declares.
			dataStream.writeLong(((Date) v).getTime());
		} else if (clazz == String.class) {
			writeString(dataStream, (String) v);
		} else if (CharSequence.class.isAssignableFrom(clazz)) {
			writeString(dataStream, v.toString());
		} else if (clazz == byte[].class) {
			byte[] bytes = (byte[]) v;
			dataStream.writeInt(bytes.length);
			dataStream.write(bytes);
		} else if (clazz == Class.class) {
			writeString(dataStream, ((Class<?>) v).getName());
		} else if (v instanceof MultipartFile) {
			MultipartFile file = (MultipartFile) v;
			// Marker 1 selects the reader's field-by-field form; null file content is sent as
			// length 0.
			dataStream.writeInt(1);
			writeString(dataStream, file.getName());
			writeString(dataStream, file.getOriginalFilename());
			writeString(dataStream, file.getContentType());
			byte[] bytes = file.getBytes();
			if (bytes != null) {
				dataStream.writeInt(bytes.length);
				dataStream.write(bytes);
			} else {
				dataStream.writeInt(0);
			}
		} else {
			// Any other value becomes JSON text, so it must deserialize into the reader's declared
			// parameter type.
			writeJson(dataStream, v);
		}
	}

	private void writeJson(DataOutputStream dataStream, Object v) throws IOException {
		String json = JSON.serialize(v);
		writeString(dataStream, json);
	}

	private void writeString(DataOutputStream dataStream, String v) throws IOException {
		// A null string is sent as length -1, which the reader turns back into null.
		if (v == null) {
			dataStream.writeInt(-1);
			return;
		}
		byte[] bytes = v.getBytes(StandardCharsets.UTF_8);
		dataStream.writeInt(bytes.length);
		dataStream.write(bytes);
	}
}

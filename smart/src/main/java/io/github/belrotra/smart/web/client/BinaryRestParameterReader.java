/*
 * Decodes a byte stream of indexed method arguments back into an argument array, mirroring
 * BinaryRestParameterWriter. Each present argument arrives as one index byte, then an encoding
 * chosen from the parameter's declared type. A null argument is simply missing from the stream.
 * read(Method) walks the parameters in order and calls read(Type, int), which uses canRead to
 * match the next index byte and holds a mismatched byte in lastIndex for a later parameter.
 * Position state is never reset, so one reader serves one stream.
 */
package io.github.belrotra.smart.web.client;

import io.github.belrotra.smart.json.JSON;
import io.github.belrotra.smart.utils.BeanUtils;
import io.github.belrotra.smart.web.utils.SimpleMultipartFile;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.Date;

import org.springframework.web.multipart.MultipartFile;

public class BinaryRestParameterReader {

	private DataInputStream dataStream;

	/**
	 * Set at end of stream or on a read error; after that no byte is read and every remaining
	 * argument is null.
	 */
	private boolean isCompleted = false;

	/**
	 * An index byte read ahead that belongs to a later parameter; -1 means none is held.
	 */
	private int lastIndex = -1;

	public BinaryRestParameterReader(InputStream stream) {
		dataStream = new DataInputStream(stream);
	}

	public Object[] read(Method method) throws IOException {
		Type[] types = method.getGenericParameterTypes();
		if (null == types || types.length == 0) {
			return new Object[0];
		}

		Object[] result = new Object[types.length];

		for (int i = 0; i < types.length; i++) {
			Type type = types[i];
			result[i] = read(type, i);
		}

		return result;
	}

	/**
	 * Reads exactly limit bytes in chunks of at most 8192, so limit 20000 takes 8192, 8192 and
	 * 3616. A stream that ends early throws IOException with both lengths, and a limit of zero or
	 * below gives an empty array.
	 */
	private byte[] readBytes(int limit) throws IOException {
		if (limit <= 0) {
			return new byte[0];
		}

		int chunkSize = Math.min(limit, 8192);
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
		byte[] buffer = new byte[chunkSize];

		int total = 0;
		int count = 0;
		do {
			// Asks only for what is still missing, so the next value's bytes stay in the stream.
			count = dataStream.read(buffer, 0, Math.min(buffer.length, limit - total));
			if (count > 0) {
				out.write(buffer, 0, count);
				total += count;
			}

		} while (count != -1 && total != limit);

		if (total != limit) {
			throw new IOException(String.format("expect len:%s,act len:%s", limit, total));
		}

		return out.toByteArray();
	}

	private int getLastIndex() {
		int idx = lastIndex;
		lastIndex = -1;
		return idx;
	}

	/**
	 * Reports whether the argument at idx is present. For example, if the writer skipped a null
	 * second argument, the stream holds index 0, its value, then index 2; for idx 1 the byte 2 is
	 * held and false returned, and idx 2 then matches without reading.
	 */
	private boolean canRead(int idx) {
		if (isCompleted) {
			return false;
		}

		try {
			// Only a held index above zero is reused; otherwise a fresh byte from 0 to 255 is
			// read.
			int pos = lastIndex > 0 ? getLastIndex() : dataStream.read();
			if (pos < 0) {
				lastIndex = -1;
				isCompleted = true;
				return false;
			}

			if (pos == idx) {
				return true;
			} else {
				lastIndex = pos;
				return false;
			}
		} catch (IOException ex) {
			lastIndex = -1;
			ex.printStackTrace();
			isCompleted = true;
			return false;
		}
	}

	/**
	 * Returns null when the argument is absent; otherwise each branch decodes the form written by
	 * the matching branch of BinaryRestParameterWriter.
	 */
	public Object read(Type parameterType, int idx) throws IOException {
		if (!canRead(idx)) {
			return null;
		}

		Object value = null;
		Class<?> clazz = BeanUtils.of(parameterType, Class.class);
		if (clazz == null) {
			// Any parameterized type whose first type argument is Class or a type variable, as in
			// Class<T>, is read as a class name whatever its raw type; an unknown name gives null.
			// Other non-class types are read as JSON.
			if (parameterType instanceof ParameterizedType) {
				ParameterizedType pt = (ParameterizedType) parameterType;
				Type type = pt.getActualTypeArguments()[0];
				if (Class.class.equals(type) || type instanceof TypeVariable) {
					String clsName = readString();
					try {
						return Class.forName(clsName);
					} catch (Exception ex) {
						return null;
					}
				}
			}

			value = readJson(parameterType);
		} else {

			// Primitive int, long, double and float join the Number wrappers here; primitive short
			// falls through to the JSON branch at the end.
			if (Number.class.isAssignableFrom(clazz) || clazz == int.class || clazz == long.class || clazz == double.class || clazz == float.class) {
				value = readNumber(clazz);
			} else if (clazz == Boolean.class || clazz == boolean.class) {
				byte b = dataStream.readByte();
				// The writer sends 1 for true and 0 for false; any byte other than 1 reads as
				// false.
				value = (b == 1);
			} else if (clazz == char.class || clazz == Character.class) {
				value = dataStream.readChar();
			} else if (clazz == byte.class) {
				value = dataStream.readByte();
			} else if (clazz == Date.class) {
				// All three date types travel as epoch milliseconds in an 8-byte long.
				value = new Date(dataStream.readLong());
			} else if (clazz == Timestamp.class) {
				value = new Timestamp(dataStream.readLong());
			} else if (clazz == java.sql.Date.class) {
				value = new java.sql.Date(dataStream.readLong());
			} else if (clazz == String.class) {
				value = readString();
			} else if (clazz == StringBuilder.class) {
				value = new StringBuilder(readString());
			} else if (clazz == byte[].class) {
				int len = dataStream.readInt();
				value = readBytes(len);
			} else if (clazz == MultipartFile.class || clazz == SimpleMultipartFile.class) {
				int len = dataStream.readInt();

				// A marker of 1 introduces the field-by-field form: name, file name, content type,
				// then sized bytes. Any other value is taken as the byte length of a JSON document
				// for SimpleMultipartFile.
				if (len == 1) {
					SimpleMultipartFile file = new SimpleMultipartFile();
					file.setName(readString());
					file.setFileName(readString());
					file.setContentType(readString());
					int size = dataStream.readInt();
					file.setBytes(readBytes(size));
					return file;
				}
				byte[] bytes = readBytes(len);
				String json = new String(bytes, StandardCharsets.UTF_8);
				return JSON.deSerialize(SimpleMultipartFile.class, json);
			} else if (clazz == Class.class) {
				// An unknown class name leaves value null.
				String clsName = readString();
				try {
					value = Class.forName(clsName);
				} catch (Exception ex) {
				}
			} else {
				// Every other class is a length-prefixed JSON string.
				value = readJson(clazz);
			}
		}
		return value;
	}

	/**
	 * Double and float start with a flag byte: 0 means the raw IEEE bits follow, and any other
	 * value means a length-prefixed decimal string. BigDecimal always arrives as its string form.
	 */
	private Object readNumber(Class<?> clazz) throws IOException {
		Object value = null;
		if (clazz == Integer.class || clazz == int.class) {
			value = dataStream.readInt();
		} else if (clazz == Long.class || clazz == long.class) {
			value = dataStream.readLong();
		} else if (clazz == Double.class || clazz == double.class) {
			if (dataStream.readByte() == 0) {
				value = dataStream.readDouble();
			} else {
				String str = readString();
				value = Double.parseDouble(str);
			}
		} else if (clazz == Float.class || clazz == float.class) {
			if (dataStream.readByte() == 0) {
				value = dataStream.readFloat();
			} else {
				String str = readString();
				value = BeanUtils.convert(str, clazz);
			}
		} else if (clazz == BigDecimal.class) {
			String str = readString();
			value = new BigDecimal(str);
		} else if (clazz == Byte.class) {
			value = dataStream.readByte();
		} else {
			// Any other number (Short, BigInteger, atomic numbers, ...) comes as JSON text.
			value = readJson(clazz);
		}
		return value;
	}

	private String readString() throws IOException {
		// A string is a 4-byte big-endian length, then that many UTF-8 bytes; length -1 is null.
		int len = dataStream.readInt();
		if (len < 0) {
			return null;
		}
		byte[] bytes = readBytes(len);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	private Object readJson(Type parameterType) throws IOException {
		String json = readString();
		return JSON.deSerialize(parameterType, json);
	}
}

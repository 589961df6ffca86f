package io.github.belrotra.smart.json;

import io.github.belrotra.smart.context.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;

import org.springframework.context.ApplicationContext;
import org.springframework.util.Assert;
import org.springframework.util.ClassUtils;

/**
 * @description: JSON序列化与反序列化工具类
 */
public final class JSON {

	private static volatile JsonSupport jsonObj;

	/**
	 * @description: 构建JsonObject
	 */
	private synchronized static void buildJsonObject() {
		// Re-check under the class lock so concurrent first callers build only one instance.
		if (jsonObj != null) {
			return;
		}
		// Resolution order is a container JsonSupport bean, then Jackson if on the classpath, then
		// fastjson; Jackson wins when both are present.
		ApplicationContext context = Context.getApplicationContext();
		JsonSupport jsonSupport = null;
		if (context != null) {
			// Lookup errors, including no bean or several beans, are ignored so the classpath
			// fallback still runs.
			try {
				jsonSupport = context.getBean(JsonSupport.class);
			} catch (Exception e) {
			}
		}
		if (jsonSupport == null) {
			ClassLoader cl = JSON.class.getClassLoader();
			if (ClassUtils.isPresent("com.fasterxml.jackson.databind.ObjectMapper", cl)) {
				jsonSupport = new JacksonJsonSupport();
			} else if (ClassUtils.isPresent("com.alibaba.fastjson.JSON", cl)) {
				jsonSupport = new FastJsonSupport();
			}
		}
		// Fails with IllegalArgumentException when neither library is on the classpath.
		Assert.notNull(jsonSupport, "No json vendor found,can use jackson or fastjson");
		jsonObj = jsonSupport;
	}

	/**
	 * @description: 获取系统当前所使用的Json组件，用于设置Json信息
	 * @return JSON组件(jackson、fastjson)
	 */
	@SuppressWarnings("unchecked")
	public static <T extends JsonSupport> T json() {
		if (jsonObj == null) {
			buildJsonObject();
		}
		// The cast is unchecked; asking for the wrong JsonSupport subtype fails with
		// ClassCastException at the call site.
		return (T) jsonObj;
	}

	/**
	 * @description: 设置系统所使用的Json组件
	 * @param jsonSupport JSON组件
	 */
	public static void json(JsonSupport jsonSupport) {
		Assert.notNull(jsonSupport, "jsonSupport can't be null");
		// Replaces the shared instance for all later calls, even one built earlier.
		jsonObj = jsonSupport;
	}

	/**
	 * @description: 将json转化成指定对象
	 * @param type  接口类型，扩叉类型使用:com.alibaba.fastjson 转换到 ParameterizedType等 类型
	 * @param json  json字符串
	 * @return 目标对象
	 */
	public static <T> T deSerialize(Type type, String json) {
		JsonSupport jsonObject = json();
		return jsonObject.deSerialize(type, json);
	}

	/**
	 * @description: 将json转化成指定对象
	 * @param type  接口类型，扩叉类型使用:com.alibaba.fastjson 转换到 ParameterizedType等 类型
	 * @param reader reader
	 * @return 目标对象
	 */
	public static <T> T deSerialize(Type type, Reader reader) {
		JsonSupport jsonObject = json();
		return jsonObject.deSerialize(type, reader);
	}

	/**
	 * @description: 将json转化成指定对象
	 * @param type  接口类型，扩叉类型使用:com.alibaba.fastjson 转换到 ParameterizedType等 类型
	 * @param stream stream
	 * @return 目标对象
	 */
	public static <T> T deSerialize(Type type, InputStream stream) {
		JsonSupport jsonObject = json();
		return jsonObject.deSerialize(type, stream);
	}

	/**
	 * @description: 将json转化成指定对象
	 * @param clazz  类型
	 * @param json  json字符串
	 * @return 目标对象
	 */
	public static <T> T deSerialize(Class<T> clazz, String json) {
		JsonSupport jsonObject = json();
		return jsonObject.deSerialize(clazz, json);
	}

	/**
	 * @description: 将json转化成指定对象
	 * @param clazz  类型
	 * @param reader reader
	 * @return 目标对象
	 */
	public static <T> T deSerialize(Class<T> clazz, Reader reader) {
		JsonSupport jsonObject = json();
		return jsonObject.deSerialize(clazz, reader);
	}

	/**
	 * @description: 将json转化成指定对象
	 * @param clazz  类型
	 * @param stream stream
	 * @return 目标对象
	 */
	public static <T> T deSerialize(Class<T> clazz, InputStream stream) {
		JsonSupport jsonObject = json();
		return jsonObject.deSerialize(clazz, stream);
	}

	/**
	 * @description: 将对象转化成json字符串
	 * @param obj 对象
	 * @return json字符串
	 */
	public static String serialize(Object obj) {
		JsonSupport jsonObject = json();
		return jsonObject.serialize(obj);
	}

	/**
	 * @description: 将对象序列化为json字符串并写入到writer
	 * @param writer 写入对象
	 * @param obj 系列化对象
	 */
	public static void serialize(Writer writer, Object obj) throws IOException {
		JsonSupport jsonObject = json();
		jsonObject.serialize(writer, obj);
	}
}

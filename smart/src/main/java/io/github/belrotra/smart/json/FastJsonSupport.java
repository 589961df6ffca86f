package io.github.belrotra.smart.json;

import com.alibaba.fastjson.support.config.FastJsonConfig;

import io.github.belrotra.smart.context.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

import org.springframework.context.ApplicationContext;
import org.springframework.util.StreamUtils;

/**
 * 
 * @description: Json 适配器
 */
public class FastJsonSupport implements JsonSupport {

	protected volatile FastJsonConfig config;

	/**
	 * @description: 
	 * @param type 类型
	 * @param json JSON数据
	 * @return 目标对象
	 */
	public <T> T deSerialize(Type type, String json) {
		FastJsonConfig cfg = getConfig();
		return com.alibaba.fastjson.JSON.parseObject(json, type, cfg.getParserConfig(), cfg.getFeatures());
	}
	
	/**
	 * @description: 
	 * @param type 类型
	 * @param reader reader
	 * @return 目标对象
	 */
	public <T> T deSerialize(Type type, Reader reader) {
		try {
			String json = toString(reader);
			return deSerialize(type, json);
		} catch (IOException ex) {
			// Read failures surface unchecked so callers never handle IOException.
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * @description: 
	 * @param type 类型
	 * @param stream data stream
	 * @return 目标对象
	 */
	public <T> T deSerialize(Type type, InputStream stream) {
		try {
			// Streams are always decoded as UTF-8, whatever charset the caller used.
			String json = StreamUtils.copyToString(stream, StandardCharsets.UTF_8);
			return deSerialize(type, json);
		} catch (IOException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * @description: 
	 * @param clazz Class
	 * @param json JSON数据
	 * @return 目标对象
	 */
	public <T> T deSerialize(Class<T> clazz, String json) {
		FastJsonConfig cfg = getConfig();
		return com.alibaba.fastjson.JSON.parseObject(json, clazz, cfg.getParserConfig(), cfg.getFeatures());
	}

	/**
	 * @description: 
	 * @param clazz Class
	 * @param reader reader
	 * @return 目标对象
	 */
	public <T> T deSerialize(Class<T> clazz, Reader reader) {
		try {
			String json = toString(reader);
			return deSerialize(clazz, json);
		} catch (IOException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * @description: 
	 * @param clazz Class
	 * @param stream data stream
	 * @return 目标对象
	 */
	public <T> T deSerialize(Class<T> clazz, InputStream stream) {
		try {
			String json = StreamUtils.copyToString(stream, StandardCharsets.UTF_8);
			return deSerialize(clazz, json);
		} catch (IOException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * @description: 
	 * @param obj Java对象
	 * @return JSON 字符串
	 */
	public String serialize(Object obj) {
		FastJsonConfig cfg = getConfig();
		// DEFAULT_GENERATE_FEATURE is always the base feature mask; the config's own serializer
		// features are added on top of it.
		return com.alibaba.fastjson.JSON.toJSONString(obj, cfg.getSerializeConfig(), cfg.getSerializeFilters(),
				cfg.getDateFormat(), com.alibaba.fastjson.JSON.DEFAULT_GENERATE_FEATURE, cfg.getSerializerFeatures());
	}

	/**
	 * @description: 
	 * @param writer Writer
	 * @param obj Java对象
	 */
	public void serialize(Writer writer, Object obj) {
		String json = this.serialize(obj);
		try {
			// The writer is neither flushed nor closed; the caller owns it.
			writer.write(json);
		} catch (IOException ex) {
			throw new IllegalStateException(ex);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T getNativeObject() {
		return (T) this.getConfig();
	}

	/**
	 * @return the config
	 */
	public FastJsonConfig getConfig() {
		// The config field is volatile, so a config seen here is fully set up; this unlocked check
		// only skips the lock and the locked method re-checks before building.
		if (config == null) {
			initialDefaultConfig();
		}
		return config;
	}

	/**
	 * @param config the config to set
	 */
	public void setConfig(FastJsonConfig config) {
		this.config = config;
	}

	/**
	 * @description: 设置FastJSON默认配置,优先使用容器中的FastJsonConfig
	 */
	private synchronized void initialDefaultConfig() {
		// Second check under the lock: a thread that waited here must not replace a config another
		// thread already set.
		if (this.config != null) {
			return;
		}
		// A bean lookup failure is swallowed on purpose, so a missing or ambiguous FastJsonConfig
		// bean falls back to a fresh default config.
		FastJsonConfig config = null;
		ApplicationContext context = Context.getApplicationContext();
		if (context != null) {
			try {
				config = context.getBean(FastJsonConfig.class);
			} catch (Exception e) {
			}
		}
		if (config == null) {
			config = new FastJsonConfig();
		}
		// The default date format is applied only when none is set, so a container-supplied format
		// is kept, but a container bean without one is changed in place.
		if (config.getDateFormat() == null) {
			config.setDateFormat("yyyy-MM-dd HH:mm:ss");
		}
		this.config = config;
	}

	private static String toString(Reader reader) throws IOException {
		StringBuilder out = new StringBuilder();

		char[] buffer = new char[StreamUtils.BUFFER_SIZE];
		int charsRead = -1;

		// read returns -1 only at end of stream; appending just the count read keeps stale buffer
		// tail chars out. The reader is not closed here.
		while ((charsRead = reader.read(buffer)) != -1) {
			out.append(buffer, 0, charsRead);
		}

		return out.toString();
	}
}

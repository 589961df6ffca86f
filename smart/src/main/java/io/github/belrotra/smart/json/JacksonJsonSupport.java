package io.github.belrotra.smart.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.github.belrotra.smart.bean.UniversalBeanRegistration;
import io.github.belrotra.smart.context.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Type;

import org.springframework.context.ApplicationContext;

/**
 * 
 * @description: Json 适配器
 */
public class JacksonJsonSupport implements JsonSupport {

	private volatile ObjectMapper objectMapper;

	/**
	 * @description: 
	 * @param type 类型
	 * @param json JSON Data
	 * @return 目标对象
	 */
	public <T> T deSerialize(Type type, String json) {
		ObjectMapper objMapper = getObjectMapper();
		// constructType turns any reflective Type, such as a ParameterizedType for List of a
		// class, into Jackson's JavaType so generic element types survive.
		JavaType javaType = objMapper.constructType(type);
		try {
			return objMapper.readValue(json, javaType);
		} catch (Exception ex) {
			// Parse and mapping errors are rethrown unchecked, matching the fastjson adapter's
			// contract.
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * @description: 
	 * @param type 接口类型，扩叉类型使用:com.alibaba.fastjson 转换到 ParameterizedType等类型
	 * @param reader 读数据
	 * @return 目标对象
	 */
	public <T> T deSerialize(Type type, Reader reader) {
		ObjectMapper objMapper = getObjectMapper();
		JavaType javaType = objMapper.constructType(type);
		try {
			return objMapper.readValue(reader, javaType);
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * @description: 
	 * @param type 接口类型，扩叉类型使用:com.alibaba.fastjson 转换到 ParameterizedType等类型
	 * @param stream 读数据
	 * @return 目标对象
	 */
	public <T> T deSerialize(Type type, InputStream stream) {
		ObjectMapper objMapper = getObjectMapper();
		JavaType javaType = objMapper.constructType(type);
		try {
			return objMapper.readValue(stream, javaType);
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * @description: 
	 * @param clazz 类型
	 * @param json JSON 字符串
	 * @return 目标对象
	 */
	public <T> T deSerialize(Class<T> clazz, String json) {
		ObjectMapper objMapper = getObjectMapper();
		try {
			return objMapper.readValue(json, clazz);
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * @description: 
	 * @param clazz 类型
	 * @param reader reader
	 * @return 目标对象
	 */
	public <T> T deSerialize(Class<T> clazz, Reader reader) {
		ObjectMapper objMapper = getObjectMapper();
		try {
			return objMapper.readValue(reader, clazz);
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * @description: 
	 * @param clazz 类型
	 * @param stream data stream
	 * @return 目标对象
	 */
	public <T> T deSerialize(Class<T> clazz, InputStream stream) {
		ObjectMapper objMapper = getObjectMapper();
		try {
			return objMapper.readValue(stream, clazz);
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * @description: 
	 * @param obj 对象
	 * @return JSON 字符串
	 */
	public String serialize(Object obj) {
		StringWriter writer = new StringWriter();
		try {
			this.serialize(writer, obj);
		} catch (Exception ex) {
			// Failures from the writer path are wrapped a second time, so the cause chain is
			// RuntimeException, then IllegalStateException, then the original.
			throw new RuntimeException(ex);
		}
		return writer.toString();
	}

	/**
	 * @description: 
	 * @param writer Writer
	 * @param obj 对象
	 */
	@Override
	public void serialize(Writer writer, Object obj) {
		ObjectMapper objMapper = getObjectMapper();
		try {
			// The generator is created from the mapper's factory so mapper-level settings apply to
			// the written output.
			JsonGenerator generator =createGenerator(objMapper,writer);
			// writeValue on a generator writes through to the caller's writer; the caller keeps
			// ownership of the writer.
			objMapper.writeValue(generator, obj);
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * @return the objectMapper
	 */
	public ObjectMapper getObjectMapper() {
		// The field is volatile, so a mapper seen here is fully set up; the check only avoids the
		// lock in the common case.
		if (objectMapper == null) {
			initialObjectMapper();
		}
		return objectMapper;
	}

	/**
	 * @param objectMapper the objectMapper to set
	 */
	public void setObjectMapper(ObjectMapper objectMapper) {
		this.objectMapper = objectMapper;
	}

	@SuppressWarnings("unchecked")
	public <T> T getNativeObject() {
		return (T) getObjectMapper();
	}
	
	/**
	 * @description: 创建JSON Generator
	 * @param objectMapper objectMapper
	 * @param writer JSON Writer
	 * @return Generator
	 * @throws IOException ex
	 */
	private static JsonGenerator createGenerator(ObjectMapper objectMapper,Writer writer) throws IOException {
		return objectMapper.getFactory().createGenerator(writer);
	}

	/**
	 * @description: 初始化ObjectMapper
	 */
	private synchronized void initialObjectMapper() {
		// Re-check under the lock so a mapper set by another thread is not rebuilt.
		if (this.objectMapper != null) {
			return;
		}
		ObjectMapper objectMapper = null;
		ApplicationContext context = Context.getApplicationContext();
		if (context != null) {
			try {
				// A container ObjectMapper is also passed through
				// JacksonObjectMapperFactoryBean.init, unless such a factory bean made it and so
				// already set it up with its own omit fields and date format, which a second init
				// would replace; any exception from the lookup or init is swallowed, falling back
				// to a new mapper.
				objectMapper = context.getBean(ObjectMapper.class);
				// If init throws after getBean succeeded, objectMapper still holds the container
				// bean, so the fallback below is skipped.
				if (context.getBeanNamesForType(JacksonObjectMapperFactoryBean.class).length == 0) {
					JacksonObjectMapperFactoryBean.init(objectMapper, null);
				}
			} catch (Exception e) {
			}
		}
		if (objectMapper == null) {
			JacksonObjectMapperFactoryBean fact = new JacksonObjectMapperFactoryBean();
			// Unknown JSON properties are ignored rather than failing the read for the self-built
			// mapper.
			fact.setFailOnUnknownProperties(false);
			fact.afterPropertiesSet();
			objectMapper = fact.getObject();
			if (objectMapper != null) {
				// The self-built mapper is run through the same post-processing a container bean
				// would get, under the name "objectMapper".
				UniversalBeanRegistration.INSTANCE.postProcessAfterInitialization(objectMapper, "objectMapper");
			}
		}
		this.objectMapper = objectMapper;
	}

}

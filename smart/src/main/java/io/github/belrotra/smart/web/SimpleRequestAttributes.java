/*
 * Gives threads that have no servlet request an in-memory RequestAttributes. All scopes share one
 * concurrent map, so a request attribute and a session attribute with the same name overwrite each
 * other. There is no session: the session id and reference lookups return null, and the object
 * itself serves as the session mutex.
 */
package io.github.belrotra.smart.web;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.web.context.request.RequestAttributes;

/**
 * 没有web请求的线程(如消息消费者)使用的请求属性, 属性保存在Map中, 不区分作用域
 */
public class SimpleRequestAttributes implements RequestAttributes {

	private final Map<String, Object> attributes = new ConcurrentHashMap<>();

	@Override
	public Object getAttribute(String name, int scope) {
		return attributes.get(name);
	}

	@Override
	public void setAttribute(String name, Object value, int scope) {
		attributes.put(name, value);
	}

	@Override
	public void removeAttribute(String name, int scope) {
		attributes.remove(name);
	}

	@Override
	public String[] getAttributeNames(int scope) {
		// Takes a snapshot of the names at call time; attributes added later do not appear in the
		// returned array.
		return attributes.keySet().toArray(new String[0]);
	}

	/**
	 * Callbacks are not stored, so none of them is ever invoked.
	 */
	@Override
	public void registerDestructionCallback(String name, Runnable callback, int scope) {
	}

	@Override
	public Object resolveReference(String key) {
		return null;
	}

	@Override
	public String getSessionId() {
		return null;
	}

	@Override
	public Object getSessionMutex() {
		return this;
	}
}

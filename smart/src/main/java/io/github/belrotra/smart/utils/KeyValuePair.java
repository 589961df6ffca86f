/*
 * Serializable key and value holder that Spring's ordering support can sort by order; keys and
 * values are set through the constructor or the setters.
 */
package io.github.belrotra.smart.utils;

import java.io.Serializable;

import org.springframework.core.Ordered;

/**
 * 键值对, 按order排序
 */
public class KeyValuePair<K, V> implements Serializable, Ordered {

	private static final long serialVersionUID = 1L;

	private K key;
	private V value;
	/**
	 * Stays 0 unless setOrder is called; Spring's OrderComparator puts lower values first.
	 */
	private int order;

	public KeyValuePair() {
	}

	public KeyValuePair(K key, V value) {
		this.key = key;
		this.value = value;
	}

	public K getKey() {
		return key;
	}

	public void setKey(K key) {
		this.key = key;
	}

	public V getValue() {
		return value;
	}

	public void setValue(V value) {
		this.value = value;
	}

	@Override
	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}
}

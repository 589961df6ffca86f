/*
 * Builds ParameterizedType values at runtime and interns them. create replaces null arguments with
 * Object and returns the instance already held in a shared concurrent map for any equal type, so
 * equal types share one object. equals and hashCode use the raw type, owner type and arguments,
 * and equals accepts any ParameterizedType; this is what makes the map lookup work.
 */
package io.github.belrotra.smart.utils;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * 运行时构造的泛型类型, 如 RestResult&lt;User&gt;
 */
public class ParameterizedTypeImpl implements ParameterizedType {

	/**
	 * 相同的类型返回同一实例, fastjson按实例缓存反序列化器
	 */
	private static final Map<ParameterizedTypeImpl, ParameterizedTypeImpl> CACHE = new ConcurrentHashMap<>();

	private final Type rawType;
	private final Type[] actualTypeArguments;

	private ParameterizedTypeImpl(Type rawType, Type[] actualTypeArguments) {
		this.rawType = rawType;
		this.actualTypeArguments = actualTypeArguments;
	}

	/**
	 * 为空的类型参数按Object处理
	 */
	public static ParameterizedType create(Type rawType, Type... args) {
		// E.g. create(List.class, (Type) null) gives the type named
		// java.util.List<java.lang.Object>.
		Type[] types = Arrays.stream(args).map(t -> t == null ? Object.class : t).toArray(Type[]::new);
		// The new key is discarded when an equal type is already cached, so callers get the first
		// instance created; entries are never removed.
		return CACHE.computeIfAbsent(new ParameterizedTypeImpl(rawType, types), t -> t);
	}

	@Override
	public Type[] getActualTypeArguments() {
		// A copy is returned so that callers cannot change the arguments of a cached, shared
		// instance.
		return actualTypeArguments.clone();
	}

	@Override
	public Type getRawType() {
		return rawType;
	}

	@Override
	public Type getOwnerType() {
		// For a nested class this is its enclosing class; for a top-level class it is null.
		return rawType instanceof Class ? ((Class<?>) rawType).getDeclaringClass() : null;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ParameterizedType)) {
			return false;
		}
		ParameterizedType other = (ParameterizedType) obj;
		return rawType.equals(other.getRawType()) && Objects.equals(other.getOwnerType(), getOwnerType())
				&& Arrays.equals(actualTypeArguments, other.getActualTypeArguments());
	}

	@Override
	public int hashCode() {
		// Combines the same three parts that equals compares, so equal types hash alike.
		return Arrays.hashCode(actualTypeArguments) ^ Objects.hashCode(getOwnerType()) ^ rawType.hashCode();
	}

	@Override
	public String getTypeName() {
		// With no arguments the name ends in "<>".
		return rawType.getTypeName() + Arrays.stream(actualTypeArguments).map(Type::getTypeName).collect(Collectors.joining(", ", "<", ">"));
	}

	@Override
	public String toString() {
		return getTypeName();
	}
}

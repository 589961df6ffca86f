/*
 * Static helpers for Spring beans that share one conversion service. convert first tries that
 * service and otherwise creates a new instance of the target type and fills it through copy. copy
 * turns the source into a property map with toMap and binds it with a BeanWrapper that uses the
 * same service, so Date and String values convert the same way in both paths. The other helpers
 * check instances, pick the first non-empty value, list writable property types and look up beans
 * in an ApplicationContext.
 */
package io.github.belrotra.smart.utils;

import java.beans.PropertyDescriptor;
import java.text.ParseException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.MutablePropertyValues;
import org.springframework.beans.PropertyAccessorFactory;
import org.springframework.cglib.beans.BeanMap;
import org.springframework.context.ApplicationContext;
import org.springframework.core.convert.support.DefaultConversionService;
import org.springframework.util.ClassUtils;

/**
 * Bean相关的静态工具: 类型判断、取值、类型转换、属性复制
 */
public final class BeanUtils {

	/**
	 * 在Spring默认转换之外, 日期与字符串按框架的日期格式互转
	 */
	private static final DefaultConversionService CONVERSION = new DefaultConversionService();

	static {
		// The date parser's checked ParseException is wrapped so the lambda can throw it; the
		// conversion service then reports a runtime failure, which the defaulting convert overload
		// catches.
		CONVERSION.addConverter(String.class, Date.class, source -> {
			try {
				return DateUtils.parse(source);
			} catch (ParseException ex) {
				throw new IllegalArgumentException(ex);
			}
		});
		CONVERSION.addConverter(Date.class, String.class, DateUtils::formatDateTime);
	}

	private BeanUtils() {
	}

	/**
	 * obj是type的实例时返回转型后的对象, 否则返回null
	 */
	@SuppressWarnings("unchecked")
	public static <T> T of(Object obj, Class<T> type) {
		return type.isInstance(obj) ? (T) obj : null;
	}

	/**
	 * 返回第一个既不为null也不是空字符串的值, 都为空时返回最后一个值
	 */
	@SafeVarargs
	public static <T> T ifnull(T... values) {
		for (T value : values) {
			// An empty CharSequence counts as missing, so ifnull(null, "", "x") gives "x"; a
			// whitespace-only string is kept.
			if (value != null && !(value instanceof CharSequence && ((CharSequence) value).length() == 0)) {
				return value;
			}
		}
		// When every value is missing the last one is returned as is, e.g. ifnull(null, "") gives
		// ""; at least one value must be passed, because an empty array has no last element.
		return values[values.length - 1];
	}

	public static boolean isSimpleValueType(Class<?> type) {
		return org.springframework.beans.BeanUtils.isSimpleValueType(type);
	}

	/**
	 * 类型转换: 简单类型之间按转换服务转换, Map或bean转为新的bean
	 */
	@SuppressWarnings("unchecked")
	public static <T> T convert(Object value, Class<T> type) {
		// The primitive is mapped to its wrapper, so convert(5, int.class) returns the Integer
		// unchanged; null is returned whatever the target type.
		if (value == null || ClassUtils.resolvePrimitiveIfNecessary(type).isInstance(value)) {
			return (T) value;
		}
		if (CONVERSION.canConvert(value.getClass(), type)) {
			return CONVERSION.convert(value, type);
		}
		// The target type needs a no-argument constructor; its properties are then filled from the
		// source's properties by name.
		T target = org.springframework.beans.BeanUtils.instantiateClass(type);
		copy(value, target);
		return target;
	}

	/**
	 * 转换失败或结果为null时返回dflt
	 */
	public static <T> T convert(Object value, T dflt, Class<T> type) {
		try {
			// An empty string result also falls back: convert("", "x", String.class) returns "x",
			// and convert("abc", 0, Integer.class) fails to convert and returns 0.
			return ifnull(convert(value, type), dflt);
		} catch (RuntimeException ex) {
			return dflt;
		}
	}

	/**
	 * bean转为属性Map(cglib BeanMap), Map原样返回, null返回null
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> toMap(Object bean) {
		if (bean == null || bean instanceof Map) {
			return (Map<String, Object>) bean;
		}
		// cglib BeanMap exposes the bean's getter and setter properties as map entries.
		return BeanMap.create(bean);
	}

	/**
	 * 把src(Map或bean)的同名属性复制到target, target没有的属性忽略
	 */
	public static void copy(Object src, Object target) {
		BeanWrapper wrapper = PropertyAccessorFactory.forBeanPropertyAccess(target);
		wrapper.setConversionService(CONVERSION);
		// The two true flags skip source keys the target has no property for and properties it
		// cannot write; type conversion failures still throw.
		wrapper.setPropertyValues(new MutablePropertyValues(toMap(src)), true, true);
	}

	/**
	 * 类的可写属性及其类型
	 */
	public static Map<String, Class<?>> getBeanPropertyTypeMap(Class<?> type) {
		Map<String, Class<?>> map = new LinkedHashMap<>();
		for (PropertyDescriptor pd : org.springframework.beans.BeanUtils.getPropertyDescriptors(type)) {
			// Read-only properties such as class, which has only getClass, are left out;
			// LinkedHashMap keeps the descriptor order.
			if (pd.getWriteMethod() != null) {
				map.put(pd.getName(), pd.getPropertyType());
			}
		}
		return map;
	}

	/**
	 * 按名称取bean, 上下文为空或没有该名称(类型)的bean时返回dflt
	 */
	public static <T> T getBean(ApplicationContext context, String name, Class<T> type, T dflt) {
		// isTypeMatch is checked first so that a bean of another type yields dflt instead of an
		// exception from getBean.
		if (context != null && context.containsBean(name) && context.isTypeMatch(name, type)) {
			return context.getBean(name, type);
		}
		return dflt;
	}

	/**
	 * 按bean名称查找, 找不到且byClassName为true时把nameOrType当作类名按类型查找; 找不到时抛出异常
	 */
	public static <T> T detectBean(ApplicationContext context, String nameOrType, Class<T> type, boolean byClassName) throws ClassNotFoundException {
		// With byClassName false, a missing name is not handled here: getBean throws for it.
		if (context.containsBean(nameOrType) || !byClassName) {
			return context.getBean(nameOrType, type);
		}
		// The name is loaded as a class through the context's class loader and looked up by type;
		// an unknown class throws ClassNotFoundException, and a bean that is not a T fails in the
		// cast.
		return type.cast(context.getBean(ClassUtils.forName(nameOrType, context.getClassLoader())));
	}
}

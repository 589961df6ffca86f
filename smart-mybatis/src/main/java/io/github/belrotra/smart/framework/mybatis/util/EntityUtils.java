/*
 * Reads an entity's table, id property and id generation settings from JPA annotations. Every id
 * method goes through getIdProperty, which takes the first property, in introspection order, whose
 * getter carries @Id. Annotations are read from getters, and from the class for @Table and the
 * fallback @SequenceGenerator, never from fields.
 */
package io.github.belrotra.smart.framework.mybatis.util;

import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.lang.reflect.Method;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.springframework.beans.BeanUtils;
import org.springframework.util.ReflectionUtils;

/**
 * Reads the JPA mapping of an entity model: @Table on the class, @Id, @Column, @GeneratedValue and
 * @SequenceGenerator on the getter of the id property.
 */
public class EntityUtils {

	public static String getTableName(Class<?> clazz) {
		// getAnnotation returns null on a class without @Table, so such a class makes this throw
		// NullPointerException.
		return clazz.getAnnotation(Table.class).name();
	}

	public static String getIdFieldName(Class<?> clazz) {
		return getIdProperty(clazz).getName();
	}

	public static Class<?> getIdFieldType(Class<?> clazz) {
		return getIdProperty(clazz).getPropertyType();
	}

	public static String getIdColumnName(Class<?> clazz) {
		// The id getter must also carry @Column; for example, DemoUserModel's getUserId gives
		// user_id.
		return getIdProperty(clazz).getReadMethod().getAnnotation(Column.class).name();
	}

	public static Serializable getId(Object model) {
		// The getter is looked up on the model's runtime class, so a subclass of an entity
		// resolves its own @Id getter.
		return (Serializable) ReflectionUtils.invokeMethod(getIdProperty(model.getClass()).getReadMethod(), model);
	}

	public static GeneratedValue getIdGenerator(Class<?> clazz) {
		return getIdProperty(clazz).getReadMethod().getAnnotation(GeneratedValue.class);
	}

	/**
	 * The generator on the id getter, else the one on the class.
	 */
	public static SequenceGenerator getSeqGenerator(Class<?> clazz) {
		SequenceGenerator sg = getIdProperty(clazz).getReadMethod().getAnnotation(SequenceGenerator.class);
		// DemoItemModel, for example, declares seq_demo_item on its getter, so its class is not
		// consulted.
		return sg != null ? sg : clazz.getAnnotation(SequenceGenerator.class);
	}

	private static PropertyDescriptor getIdProperty(Class<?> clazz) {
		for (PropertyDescriptor pd : BeanUtils.getPropertyDescriptors(clazz)) {
			Method getter = pd.getReadMethod();
			if (getter != null && getter.isAnnotationPresent(Id.class)) {
				return pd;
			}
		}
		throw new IllegalArgumentException("No @Id getter on " + clazz.getName());
	}

}

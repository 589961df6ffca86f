package io.github.belrotra.smart.data.utils;

import io.github.belrotra.smart.data.object.ComplexPropertyColumn;
import io.github.belrotra.smart.data.object.Holders;
import io.github.belrotra.smart.data.object.IndexedPropertyColumn;
import io.github.belrotra.smart.data.object.PersisterClass;
import io.github.belrotra.smart.data.object.PropertyColumn;
import io.github.belrotra.smart.data.object.SimplePersisterClass;
import io.github.belrotra.smart.data.object.SimplePropertyColumn;
import io.github.belrotra.smart.utils.BeanUtils;

import java.beans.PropertyDescriptor;
import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.springframework.cglib.beans.BeanMap;
import org.springframework.jdbc.core.SqlTypeValue;
import org.springframework.jdbc.core.StatementCreatorUtils;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.util.ReflectionUtils;
import org.springframework.util.StringUtils;

/**
 * Type helpers: result set values, bean checks, JDBC types and the property/column mapping of
 * classes.
 */
public class TypeUtils {

	/**
	 * The index is 1-based, as in JDBC.
	 */
	public static Object getResultSetValue(ResultSet rs, int index) throws SQLException {
		return JdbcUtils.getResultSetValue(rs, index);
	}

	/**
	 * A null type returns the column's own value.
	 */
	public static Object getResultSetValue(ResultSet rs, int index, Class<?> type) throws SQLException {
		return JdbcUtils.getResultSetValue(rs, index, type);
	}

	/**
	 * Beans and maps are true; null, simple values, arrays and collections are false.
	 */
	public static boolean isBean(Object obj) {
		// Maps pass because a Map is not a Collection.
		return obj != null && !BeanUtils.isSimpleValueType(obj.getClass()) && !obj.getClass().isArray()
				&& !(obj instanceof Collection);
	}

	/**
	 * False for null and for empty text, collections, maps and arrays.
	 */
	public static boolean isParamValid(Object value) {
		if (value == null) {
			return false;
		} else if (value instanceof CharSequence) {
			return ((CharSequence) value).length() > 0;
		} else if (value instanceof Collection) {
			return !((Collection<?>) value).isEmpty();
		} else if (value instanceof Map) {
			return !((Map<?, ?>) value).isEmpty();
		} else if (value.getClass().isArray()) {
			return Array.getLength(value) > 0;
		}
		return true;
	}

	/**
	 * Types.NULL (0) for null and for types without a known JDBC type, which leaves the type to
	 * the driver.
	 */
	public static int javaTypeToSqlType(Object value) {
		if (value == null) {
			return Types.NULL;
		}
		int type = StatementCreatorUtils.javaTypeToSqlParameterType(value.getClass());
		// Spring's TYPE_UNKNOWN is folded into Types.NULL, so callers only ever see java.sql.Types
		// values.
		return type == SqlTypeValue.TYPE_UNKNOWN ? Types.NULL : type;
	}

	/**
	 * A map on the class, bound to the bean when one is given; the class defaults to the bean's.
	 */
	public static BeanMap createBeanMap(Object bean, Class<?> clazz) {
		BeanMap.Generator generator = new BeanMap.Generator();
		// When clazz is null the bean must not be null, since its class is used.
		generator.setBeanClass(clazz != null ? clazz : bean.getClass());
		BeanMap bm = generator.create();
		// newInstance binds a map of the same generated class to the bean; without a bean the map
		// stays unbound.
		return bean != null ? bm.newInstance(bean) : bm;
	}

	/**
	 * The mapping name is the entity's @Table name, else the class's simple name in snake case.
	 */
	public static <T> PersisterClass<T> createPersisterClass(Class<T> clazz) {
		Class<T> entityClass = DataUtils.getEntityClass(clazz);
		Table table = entityClass != null ? entityClass.getAnnotation(Table.class) : null;
		String name = table != null && !StringUtils.isEmpty(table.name()) ? table.name()
				: DataUtils.toColumnName((entityClass != null ? entityClass : clazz).getSimpleName());
		return new SimplePersisterClass<>(clazz, name, null);
	}

	/**
	 * Read-write properties only. On a persistence class a property is a column when it has
	 * {@link Column} or {@link Id} and no {@link Transient}; on other classes every property is,
	 * and a nested bean property becomes a {@link ComplexPropertyColumn}.
	 */
	public static PropertyColumn createPropertyColumn(PropertyDescriptor pd, boolean isPersistence) {
		// Callers must skip the null returned for read-only or write-only properties.
		if (pd.getReadMethod() == null || pd.getWriteMethod() == null) {
			return null;
		}
		Class<?> type = pd.getPropertyType();
		String property = pd.getName();
		if (isPersistence) {
			Column column = getAnnotation(pd, Column.class);
			boolean id = getAnnotation(pd, Id.class) != null;
			// Transient wins over Column and Id, and a property with neither annotation is left
			// out.
			if (getAnnotation(pd, Transient.class) != null || (column == null && !id)) {
				return null;
			}
			// An empty @Column name counts as absent and falls back to the derived name.
			String name = column != null && !StringUtils.isEmpty(column.name()) ? column.name()
					: DataUtils.toColumnName(property);
			return new SimplePropertyColumn(type, property, name, id);
		}
		// Object-typed properties stay simple, so untyped values are not treated as nested beans.
		if (!BeanUtils.isSimpleValueType(type) && !type.isArray() && !Collection.class.isAssignableFrom(type)
				&& !Map.class.isAssignableFrom(type) && !Object.class.equals(type)) {
			return new ComplexPropertyColumn(Holders.getPersisterClass(type), property, false);
		}
		return new SimplePropertyColumn(type, property, DataUtils.toColumnName(property), false);
	}

	private static <A extends Annotation> A getAnnotation(PropertyDescriptor pd, Class<A> annotation) {
		// A getter annotation wins; the field is consulted only when the getter has none.
		A ann = pd.getReadMethod().getAnnotation(annotation);
		if (ann == null) {
			// The field is searched by property name from the getter's declaring class up through
			// its superclasses.
			Field field = ReflectionUtils.findField(pd.getReadMethod().getDeclaringClass(), pd.getName());
			ann = field != null ? field.getAnnotation(annotation) : null;
		}
		return ann;
	}

	/**
	 * One column per result set column, in result set order; the label is both property and
	 * column.
	 */
	public static List<PropertyColumn> createPropertyColumns(ResultSet rs) throws SQLException {
		ResultSetMetaData md = rs.getMetaData();
		int count = md.getColumnCount();
		List<PropertyColumn> result = new ArrayList<>(count);
		for (int i = 1; i <= count; i++) {
			// lookupColumnName prefers the column label, so a SQL alias becomes the property name.
			String label = JdbcUtils.lookupColumnName(md, i);
			result.add(new SimplePropertyColumn(null, label, label, false));
		}
		return result;
	}

	/**
	 * Pairs each property column with the result set column whose label equals its column or
	 * property name, ignoring case and underscores. A nested bean column is kept when some of its
	 * own columns are present.
	 */
	public static List<IndexedPropertyColumn> createIndexedPropertyColumn(List<PropertyColumn> columns, ResultSet rs)
			throws SQLException {
		ResultSetMetaData md = rs.getMetaData();
		int count = md.getColumnCount();
		List<IndexedPropertyColumn> result = new ArrayList<>();
		for (PropertyColumn pc : columns) {
			int index = -1;
			if (pc instanceof ComplexPropertyColumn) {
				PersisterClass<?> nested = ((ComplexPropertyColumn) pc).getPersisterClass();
				// Nested columns are matched against the same result set; index 0 only marks the
				// nested bean as present, not a real column.
				index = createIndexedPropertyColumn(nested.getPropertyColumns(), rs).isEmpty() ? -1 : 0;
			} else {
				// When several labels match, the first one wins.
				for (int i = 1; i <= count && index < 0; i++) {
					String label = JdbcUtils.lookupColumnName(md, i);
					// Example: label USER_NAME matches property userName once underscores are
					// dropped; the column name is compared with its underscores kept.
					if (label.equalsIgnoreCase(pc.getColumn()) || label.replace("_", "").equalsIgnoreCase(pc.getProperty())) {
						index = i;
					}
				}
			}
			// Unmatched columns are dropped, so the result keeps the input order but may be
			// shorter.
			if (index > -1) {
				IndexedPropertyColumn ipc = new IndexedPropertyColumn();
				ipc.setPropertyColumn(pc);
				ipc.setIndex(index);
				result.add(ipc);
			}
		}
		return result;
	}

}

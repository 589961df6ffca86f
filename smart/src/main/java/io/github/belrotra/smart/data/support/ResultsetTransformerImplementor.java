/*
 * Turns a result set into a list of a target type by one of three paths. Simple value types take
 * only the first column. Map types get one entry per column, keyed by property. Beans are created
 * by their no-arg constructor and filled through a CGLIB bean map. The Class overload looks up the
 * persister metadata and delegates to the main method.
 */
package io.github.belrotra.smart.data.support;

import io.github.belrotra.smart.data.object.Holders;
import io.github.belrotra.smart.data.object.IndexedPropertyColumn;
import io.github.belrotra.smart.data.object.PersisterClass;
import io.github.belrotra.smart.data.object.PropertyColumn;
import io.github.belrotra.smart.data.utils.TypeUtils;
import io.github.belrotra.smart.utils.BeanUtils;

import java.lang.reflect.Modifier;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.springframework.cglib.beans.BeanMap;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;

public class ResultsetTransformerImplementor implements ResultsetTransformer {

	@Override
	public <T> List<T> transform(ResultSet rs, PersisterClass<T> persisterClass) throws Exception {
		Assert.notNull(rs, "result set can't be null");
		Assert.notNull(persisterClass, "persisterClass can't be null");
		Class<T> clazz = persisterClass.getType();
		List<T> result = new ArrayList<T>();

		if (BeanUtils.isSimpleValueType(clazz)) {
			// If the cursor is already on the first or last row, only that one row is read, so a
			// result with a single row already positioned yields a list of one; otherwise rows are
			// read from the cursor onward.
			if (rs.isFirst() || rs.isLast()) {
				T value = (T) TypeUtils.getResultSetValue(rs, 1, clazz);
				result.add(value);
			} else {
				while (rs.next()) {
					T value = (T) TypeUtils.getResultSetValue(rs, 1, clazz);
					result.add(value);
				}
			}
		} else if (Map.class.isAssignableFrom(clazz)) {
			Function<Class<T>, T> creator = null;
			List<PropertyColumn> propertyColumns = TypeUtils.createPropertyColumns(rs);
			int size = propertyColumns.size();
			// An interface such as Map, or a type HashMap can be assigned to, gets a HashMap sized
			// to the column count; with five columns, that is new HashMap<>(5).
			if (clazz.isInterface() || clazz.isAssignableFrom(HashMap.class)) {
				creator = cls -> (T) new HashMap<>(size);
			} else if (Modifier.isAbstract(clazz.getModifiers())) {
				throw new IllegalArgumentException("unsupport for " + clazz.getName());
			} else {
				// Concrete map classes are built through their no-arg constructor.
				creator = org.springframework.beans.BeanUtils::instantiateClass;
			}
			// With no columns, no rows are read and the list stays empty.
			if (!propertyColumns.isEmpty()) {
				while (rs.next()) {
					T t = creator.apply(clazz);
					result.add(t);
					Map<Object, Object> item = (Map<Object, Object>) t;
					// JDBC columns count from 1, and the list of property columns follows column
					// order, so column n maps to the n-th entry.
					int index = 1;
					for (PropertyColumn pc : propertyColumns) {
						Object value = pc.getPropertyValue(rs, index);
						item.put(pc.getProperty(), value);
						index++;
					}
				}
			}
		} else {
			List<IndexedPropertyColumn> propertyColumnDescriptors = getPropertyColumnDescriptors(
					persisterClass.getPropertyColumns(), rs);
			if (!CollectionUtils.isEmpty(propertyColumnDescriptors)) {
				// One bean map is made for the class and reused for every row, with each new
				// instance passed as the target of put.
				BeanMap bm = TypeUtils.createBeanMap(null, clazz);
				while (rs.next()) {
					T t = org.springframework.beans.BeanUtils.instantiateClass(clazz);
					result.add(t);
					for (IndexedPropertyColumn pcd : propertyColumnDescriptors) {
						Object value = pcd.propertyColumn.getPropertyValue(rs, pcd.index);
						// Null column values are skipped, leaving the bean's own default for that
						// property.
						if (value != null) {
							bm.put(t, pcd.propertyColumn.getProperty(), value);
						}
					}
				}
			}
		}
		return result;
	}

	@Override
	public <T> List<T> transform(ResultSet rs, Class<T> clazz) throws Exception {
		Assert.notNull(clazz, "clazz can't be null");
		PersisterClass<T> pc = Holders.getPersisterClass(clazz);
		return transform(rs, pc);
	}

	protected List<IndexedPropertyColumn> getPropertyColumnDescriptors(List<PropertyColumn> propertyColumns,
			ResultSet rs) throws SQLException {
		return TypeUtils.createIndexedPropertyColumn(propertyColumns, rs);
	}
}

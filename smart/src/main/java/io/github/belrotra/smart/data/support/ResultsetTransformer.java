/*
 * Maps the rows of a JDBC result set to a list of objects of a given type.
 */
package io.github.belrotra.smart.data.support;

import io.github.belrotra.smart.data.object.PersisterClass;

import java.sql.ResultSet;
import java.util.List;

public interface ResultsetTransformer {
	<T> List<T> transform(ResultSet rs, PersisterClass<T> persisterClass) throws Exception;

	<T> List<T> transform(ResultSet rs, Class<T> clazz) throws Exception;
}

/*
 * Builds and registers MyBatis result maps and select, delete and update mapped statements for a
 * persisted class. Ids are derived from the class's fully qualified name. Every statement gets a
 * StatementContextSqlSource and the StatementContextLanguageDriver, so its SQL is produced per
 * call from a StatementContext. Registration checks the configuration, locks on the persisted
 * type, then checks again, so concurrent callers add each id once.
 */
package io.github.belrotra.smart.mybatis.utils;

import io.github.belrotra.smart.data.object.PersisterClass;
import io.github.belrotra.smart.data.object.PropertyColumn;
import io.github.belrotra.smart.data.stmt.StatementBuilder;
import io.github.belrotra.smart.mybatis.support.StatementContextLanguageDriver;
import io.github.belrotra.smart.mybatis.support.StatementContextSqlSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.ResultFlag;
import org.apache.ibatis.mapping.ResultMap;
import org.apache.ibatis.mapping.ResultMapping;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.session.Configuration;
import org.springframework.util.Assert;

public interface MappingUtils {

	/**
	 * Returns the map already registered under "<class name>.resultMap" if present. Otherwise it
	 * builds one mapping per PropertyColumn and registers the result.
	 */
	public static ResultMap buildResultMap(PersisterClass<?> persisterClass, Configuration configuration) {
		Assert.notNull(persisterClass, "persister class can't be null");
		Assert.notNull(configuration, "mybatis configuration can't be null");
		Assert.notNull(persisterClass.getType(), "persister class can't be null");
		String id = getResultMapId(persisterClass.getType());
		ResultMap rm = configuration.hasResultMap(id) ? configuration.getResultMap(id) : null;
		if (rm != null) {
			return rm;
		}

		// Locking on the Class object serialises builders for the same type. The repeated check
		// covers a thread that registered the map while this one waited for the lock.
		synchronized(persisterClass.getType()) {
			rm = configuration.hasResultMap(id) ? configuration.getResultMap(id) : null;
			if (rm != null) {
				return rm;
			}

			List<ResultMapping> mappings = new ArrayList<>();
			List<PropertyColumn> columns = persisterClass.getPropertyColumns();
			for (PropertyColumn column : columns) {
				ResultMapping.Builder builder = new ResultMapping.Builder(configuration, column.getProperty(), column.getColumn(), column.getPropertyType());
				if (column.isPrimaryKey()) {
					// Primary key columns get the ID flag, which MyBatis uses to identify result
					// rows.
					builder.flags(Arrays.asList(ResultFlag.ID));
				}

				mappings.add(builder.build());
			}
			// The final true turns on auto-mapping, so result columns without a PropertyColumn can
			// still be mapped by MyBatis.
			rm = new ResultMap.Builder(configuration, id, persisterClass.getType(), mappings, true).build();
			configuration.addResultMap(rm);
			return rm;
		}
	}

	public static MappedStatement buildSelectStatement(PersisterClass<?> persisterClass, String id, StatementBuilder statementBuilder, Configuration configuration) {
		// The result map is built or fetched first, so it is registered before the select
		// statement that refers to it.
		ResultMap resultMap = buildResultMap(persisterClass, configuration);
		StatementContextSqlSource sqlSource = new StatementContextSqlSource(statementBuilder, configuration);
		MappedStatement.Builder builder = new MappedStatement.Builder(configuration, id, sqlSource, SqlCommandType.SELECT);
		builder.lang(StatementContextLanguageDriver.LANG_DRIVER);

		builder.resultMaps(Arrays.asList(resultMap));
		// A new MappedStatement is built on every call but registered only when the id is absent.
		// If the id already exists, the returned instance is not the registered one.
		MappedStatement ms = builder.build();
		if (!configuration.hasStatement(id)) {
			synchronized(persisterClass.getType()) {
				if (!configuration.hasStatement(id)) {
					configuration.addMappedStatement(ms);
				}
			}
		}

		return ms;
	}

	/**
	 * Same pattern as buildSelectStatement, but with no result map, since a delete returns only a
	 * row count.
	 */
	public static MappedStatement buildDeleteStatement(PersisterClass<?> persisterClass, String id, StatementBuilder statementBuilder, Configuration configuration) {
		StatementContextSqlSource sqlSource = new StatementContextSqlSource(statementBuilder, configuration);
		MappedStatement.Builder builder = new MappedStatement.Builder(configuration, id, sqlSource, SqlCommandType.DELETE);
		builder.lang(StatementContextLanguageDriver.LANG_DRIVER);

		MappedStatement ms = builder.build();
		if (!configuration.hasStatement(id)) {
			synchronized(persisterClass.getType()) {
				if (!configuration.hasStatement(id)) {
					configuration.addMappedStatement(ms);
				}
			}
		}

		return ms;
	}

	/**
	 * Same build-then-register-once pattern as buildDeleteStatement, with the UPDATE command type.
	 */
	public static MappedStatement buildUpdateStatement(PersisterClass<?> persisterClass, String id, StatementBuilder statementBuilder, Configuration configuration) {
		StatementContextSqlSource sqlSource = new StatementContextSqlSource(statementBuilder, configuration);
		MappedStatement.Builder builder = new MappedStatement.Builder(configuration, id, sqlSource, SqlCommandType.UPDATE);
		builder.lang(StatementContextLanguageDriver.LANG_DRIVER);

		MappedStatement ms = builder.build();
		if (!configuration.hasStatement(id)) {
			synchronized(persisterClass.getType()) {
				if (!configuration.hasStatement(id)) {
					configuration.addMappedStatement(ms);
				}
			}
		}

		return ms;
	}

	/**
	 * Joins the class name and suffix with a dot. For example, class a.b.User with suffix "find"
	 * gives "a.b.User.find". The builder is sized exactly for name, dot and suffix.
	 */
	public static String getMappedStatementId(Class<?> clazz, String suffix) {
		String name = getStatementId(clazz);
		StringBuilder sb = new StringBuilder(name.length() + 1 + suffix.length());
		sb.append(name).append('.').append(suffix);
		return sb.toString();
	}

	public static String getStatementId(Class<?> clazz) {
		return clazz.getName();
	}

	/**
	 * Gives the same result as getMappedStatementId(clazz, "update"), and the three methods below
	 * follow the same pattern with their own suffixes.
	 */
	public static String getUpdateMapId(Class<?> clazz) {
		return getStatementId(clazz).concat(".update");
	}

	public static String getDeleteMapId(Class<?> clazz) {
		return getStatementId(clazz).concat(".delete");
	}

	public static String getSelectMapId(Class<?> clazz) {
		return getStatementId(clazz).concat(".select");
	}

	public static String getResultMapId(Class<?> clazz) {
		return getStatementId(clazz).concat(".resultMap");
	}

}

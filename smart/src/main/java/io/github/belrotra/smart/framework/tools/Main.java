/*
 * Generates one entity source file per table argument by reading JDBC metadata through a single
 * connection. main starts a Spring XML context with the tool properties in its environment, takes
 * the context's DataSource, and hands each table to generateModel in argument order. generateModel
 * reads primary keys, then columns, and maps each JDBC type to a Java type. It renders the
 * model.ftl template into a UTF-8 file under the source directory. Any failure stops the remaining
 * tables and surfaces as an IllegalStateException.
 */
package io.github.belrotra.smart.framework.tools;

import io.github.belrotra.smart.framework.core.util.TemplateUtils;
import io.github.belrotra.smart.framework.mybatis.util.SqlUtils;
import io.github.belrotra.smart.framework.tools.support.ToolsConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.sql.DataSource;

import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.core.env.PropertiesPropertySource;

/**
 * 代码生成：为命令行给出的每个表，在ToolsConfig.SOURCE_DIR下的ToolsConfig.BASE_PACKAGE包中，用模板model.ftl生成实体类；
 * 数据源由CONFIG_PROPERTIES中DEFAULT_LOC指定的Spring配置文件定义
 */
public class Main {

	public static void main(String[] args) {
		Properties props = ToolsConfig.CONFIG_PROPERTIES;
		try (GenericXmlApplicationContext context = new GenericXmlApplicationContext()) {
			// Placed first, so these properties take precedence over every other source in the
			// environment.
			context.getEnvironment().getPropertySources().addFirst(new PropertiesPropertySource("toolsConfig", props));
			// Loading must come before refresh, which is what creates the beans, including the
			// DataSource.
			context.load(props.getProperty("DEFAULT_LOC"));
			context.refresh();
			// One connection serves every table and is closed after the last one.
			try (Connection conn = context.getBean(DataSource.class).getConnection()) {
				for (String table : args) {
					generateModel(conn, table);
				}
			}
		} catch (Exception ex) {
			// Checked exceptions are wrapped so main needs no throws clause; both
			// try-with-resources blocks have already closed the connection and the context.
			throw new IllegalStateException(ex);
		}
	}

	private static void generateModel(Connection conn, String table) throws Exception {
		DatabaseMetaData meta = conn.getMetaData();
		// The name is matched in the case the database uses for unquoted identifiers: "user_info"
		// becomes "USER_INFO" where upper case is stored. Otherwise it stays as typed.
		if (meta.storesUpperCaseIdentifiers()) {
			table = table.toUpperCase();
		} else if (meta.storesLowerCaseIdentifiers()) {
			table = table.toLowerCase();
		}
		Set<String> ids = new HashSet<>();
		// Keys are collected first so each column below can be flagged as an id by exact name,
		// within the connection's current catalog and schema.
		try (ResultSet rs = meta.getPrimaryKeys(conn.getCatalog(), conn.getSchema(), table)) {
			while (rs.next()) {
				ids.add(rs.getString("COLUMN_NAME"));
			}
		}
		List<Map<String, Object>> columns = new ArrayList<>();
		Set<String> imports = new TreeSet<>();
		try (ResultSet rs = meta.getColumns(conn.getCatalog(), conn.getSchema(), table, null)) {
			while (rs.next()) {
				String name = rs.getString("COLUMN_NAME");
				Class<?> type = toJavaType(rs.getInt("DATA_TYPE"), rs.getInt("COLUMN_SIZE"), rs.getInt("DECIMAL_DIGITS"));
				// isArray is tested first because byte[] has no package; java.lang types need no
				// import, and the TreeSet keeps imports sorted without duplicates.
				if (!type.isArray() && !"java.lang".equals(type.getPackage().getName())) {
					imports.add(type.getName());
				}
				Map<String, Object> column = new HashMap<>();
				column.put("name", name);
				column.put("property", SqlUtils.dbNameToJavaName(name, false));
				column.put("type", type.getSimpleName());
				column.put("id", ids.contains(name));
				columns.add(column);
			}
		}
		// No columns means the name matched no table in the current catalog and schema.
		if (columns.isEmpty()) {
			throw new IllegalArgumentException("表不存在：" + table);
		}
		String className = SqlUtils.dbNameToJavaName(table, true);
		Map<String, Object> model = new HashMap<>();
		model.put("packageName", ToolsConfig.BASE_PACKAGE);
		model.put("tableName", table);
		model.put("className", className);
		model.put("imports", imports);
		model.put("columns", columns);
		// FileOutputStream replaces any existing file of the same class name.
		File file = new File(ToolsConfig.SOURCE_DIR, ToolsConfig.BASE_PACKAGE.replace('.', '/') + "/" + className + ".java");
		file.getParentFile().mkdirs();
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
			TemplateUtils.process("model.ftl", model, writer);
		}
		System.out.println(file.getPath());
	}

	/**
	 * 列类型对应的属性类型：小数位为0且不超过18位的数值为Long
	 */
	private static Class<?> toJavaType(int sqlType, int size, int scale) {
		switch (sqlType) {
		case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR: case Types.NCHAR: case Types.NVARCHAR:
		case Types.LONGNVARCHAR: case Types.CLOB: case Types.NCLOB:
			return String.class;
		case Types.BIT: case Types.BOOLEAN:
			return Boolean.class;
		case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER:
			return Integer.class;
		case Types.BIGINT:
			return Long.class;
		case Types.NUMERIC: case Types.DECIMAL:
			// An 18-digit integer always fits in a long, whose maximum has 19 digits. So
			// NUMERIC(10,0) gives Long, while NUMERIC(19,0) or NUMERIC(10,2) gives BigDecimal.
			return scale == 0 && size <= 18 ? Long.class : BigDecimal.class;
		case Types.REAL: case Types.FLOAT: case Types.DOUBLE:
			return Double.class;
		case Types.DATE: case Types.TIME: case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE:
			return Date.class;
		case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB:
			return byte[].class;
		default:
			// Unlisted types map to Object, which needs no import.
			return Object.class;
		}
	}
}

/*
 * Runs the Main tool in a separate JVM against an H2 file database, then compiles and loads the
 * model class it writes for a table. The child reads application.properties from a conf directory
 * placed first on its class path. It runs in the temp directory, so output lands under
 * src/main/java in the configured base package. The test checks field types and annotations in the
 * source, then BaseModel behaviour on the loaded class.
 */
package io.github.belrotra.smart.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.Collections;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import io.github.belrotra.smart.framework.orm.model.BaseModel;

class MainTest {

	@Test
	void writesCompilableModelOfTable(@TempDir Path dir) throws Exception {
		String url = "jdbc:h2:file:" + dir.resolve("db").toAbsolutePath();
		try (Connection con = DriverManager.getConnection(url, "sa", "")) {
			// The columns cover the type mapping under test; numeric(12,0) is expected as Long and
			// numeric(20,0) as BigDecimal, so the choice depends on precision.
			con.createStatement().execute("create table t_gen_item (item_id bigint primary key, item_name varchar(50), qty int,"
					+ " price decimal(10,2), code_no numeric(12,0), big_no numeric(20,0), created_on timestamp, active boolean)");
		}
		Path conf = Files.createDirectories(dir.resolve("conf"));
		Files.write(conf.resolve("application.properties"), Arrays.asList("spring.application.name=demo",
				"sys.basePackage=com.example.model", "spring.datasource.url=" + url, "spring.datasource.username=sa",
				"spring.datasource.password="));

		// 与使用者一样在项目目录下运行，生成到其src/main/java
		String cp = System.getProperty("java.class.path");
		// Output and errors go to out.log in the temp directory, so a failed run's messages are
		// kept there; exit code 0 from waitFor is the success check.
		Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				conf + File.pathSeparator + cp, Main.class.getName(), "t_gen_item").directory(dir.toFile())
				.redirectErrorStream(true).redirectOutput(dir.resolve("out.log").toFile()).start();
		assertEquals(0, p.waitFor());

		// Table t_gen_item is expected as class TGenItem in com.example.model, with the table name
		// upper-cased in @Table.
		Path source = dir.resolve("src/main/java/com/example/model/TGenItem.java");
		String text = new String(Files.readAllBytes(source), StandardCharsets.UTF_8);
		assertTrue(text.contains("@Table(name = \"T_GEN_ITEM\")"));
		for (String field : new String[] { "Long itemId", "String itemName", "Integer qty", "BigDecimal price", "Long codeNo",
				"BigDecimal bigNo", "Date createdOn", "Boolean active" }) {
			assertTrue(text.contains("private " + field + ";"), field);
		}

		Path classes = Files.createDirectories(dir.resolve("classes"));
		// Compiled with --release 8 against the test class path; run returns 0 only when
		// compilation succeeds.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "8", "-classpath", cp, "-d",
				classes.toString(), source.toString()));
		// The test's class loader is the parent, so BaseModel and the JPA annotations resolve to
		// the same classes the test casts to and checks.
		try (URLClassLoader loader = new URLClassLoader(new URL[] { classes.toUri().toURL() }, getClass().getClassLoader())) {
			Class<?> type = loader.loadClass("com.example.model.TGenItem");
			assertTrue(type.getMethod("getItemId").isAnnotationPresent(Id.class));
			assertEquals("ITEM_NAME", type.getMethod("getItemName").getAnnotation(Column.class).name());
			// After setting only itemName, validFields must list just that field, so unset fields
			// are not counted.
			BaseModel model = (BaseModel) type.getConstructor().newInstance();
			type.getMethod("setItemName", String.class).invoke(model, "x");
			assertEquals(Collections.singletonList("itemName"), model.validFields());
		}
	}
}

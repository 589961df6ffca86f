/*
 * Prepares and then launches the framework's code generator. It loads application.properties from
 * the classpath and uses reflection to write the project name, base package, source and resource
 * directories and the loaded properties into static fields of ToolsConfig. It then wraps the
 * FreeMarker template loader held in TemplateUtils so that template lookups go under
 * code-generation/. All of this finishes before the framework's Main.main receives the arguments.
 * Any failure during setup is rethrown as IllegalStateException, so the generator never starts.
 */
package io.github.belrotra.smart.tools;

import freemarker.cache.TemplateLoader;
import freemarker.template.Configuration;

import io.github.belrotra.smart.framework.core.util.TemplateUtils;
import io.github.belrotra.smart.framework.tools.support.ToolsConfig;
import io.github.belrotra.smart.utils.ResourceUtils;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Properties;

import org.springframework.util.StringUtils;

public class Main {

	/**
	 * 作用：代码生成工具
	 * 说明：
	 * 		运行前，请在classpath目录中创建一个名为application.properties的文件，并加入配置：sys.basePackage=your base package；
	 */
	public static void main(String[] args) {
		try {
			Properties props = new Properties();
			props.load(ResourceUtils.getResource("classpath:/application.properties").getInputStream());
			String tmp = props.getProperty("spring.application.name");
			// An absent or empty property leaves ToolsConfig's existing value in place.
			if (!StringUtils.isEmpty(tmp)) {
				setFieldValue(ToolsConfig.class, "PROJECT_NAME", tmp);
			}
			tmp = props.getProperty("sys.basePackage");
			if (!StringUtils.isEmpty(tmp)) {
				setFieldValue(ToolsConfig.class, "BASE_PACKAGE", tmp);
			}

			setFieldValue(ToolsConfig.class, "SOURCE_DIR", "src/main/java");
			setFieldValue(ToolsConfig.class, "RESOURCE_DIR", "src/main/java");
			
			/*设置数据库连接*/
			props.setProperty("DEFAULT_LOC", "classpath:/code-generation/spring/applicationContext-datasource.xml");
			// The whole Properties object is stored, so it holds every key from the file plus the
			// DEFAULT_LOC entry added just above.
			setFieldValue(ToolsConfig.class, "CONFIG_PROPERTIES", props);

			/* 修改模板loader，模板目录改为：code-generation */
			initTemplateLoader();
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}

		/* 执行生成方法 */
		io.github.belrotra.smart.framework.tools.Main.main(args);
	}

	private static void initTemplateLoader() throws Exception {
		// get(null) only works if templateConfiguration is a static field, and its value must be a
		// FreeMarker Configuration.
		Field field = TemplateUtils.class.getDeclaredField("templateConfiguration");
		field.setAccessible(true);
		Configuration templateConfiguration = (Configuration) field.get(null);

		// The loader already in use is wrapped, not replaced, so lookups still go through it, only
		// under a different name.
		templateConfiguration.setTemplateLoader(new RedirectTemplateLoader(templateConfiguration.getTemplateLoader()));
	}

	private static class RedirectTemplateLoader implements TemplateLoader {

		private TemplateLoader templateLoader;

		public RedirectTemplateLoader(TemplateLoader templateLoader) {
			this.templateLoader = templateLoader;
		}

		@Override
		public Object findTemplateSource(String name) throws IOException {
			// A request for "entity.ftl" is resolved as "code-generation/entity.ftl" by the
			// wrapped loader.
			String templateName = "code-generation/".concat(name);
			return templateLoader.findTemplateSource(templateName);
		}

		@Override
		public long getLastModified(Object templateSource) {
			return templateLoader.getLastModified(templateSource);
		}

		@Override
		public Reader getReader(Object templateSource, String encoding) throws IOException {
			return templateLoader.getReader(templateSource, encoding);
		}

		@Override
		public void closeTemplateSource(Object templateSource) throws IOException {
			templateLoader.closeTemplateSource(templateSource);
		}
	}

	/**
	 * Writes a static field of clazz, since set is called with a null target.
	 */
	private static void setFieldValue(Class<?> clazz, String name, Object value) throws Exception {
		Field field = clazz.getDeclaredField(name);
		int m = field.getModifiers();
		field.setAccessible(true);
		if (Modifier.isFinal(m)) {
			// Final static fields are written by clearing the FINAL bit in the Field object's own
			// modifiers field before calling set.
			Field modifiers = field.getClass().getDeclaredField("modifiers");
			modifiers.setAccessible(true);
			modifiers.setInt(field, m & ~Modifier.FINAL);
			field.set(null, value);
			modifiers.setInt(field, m & ~Modifier.FINAL);
		} else {
			field.set(null, value);
		}
	}
}

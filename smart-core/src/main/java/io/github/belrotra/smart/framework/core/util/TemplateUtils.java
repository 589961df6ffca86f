/*
 * Renders FreeMarker templates found on the classpath by name relative to its root, in UTF-8. One
 * static Configuration, set up once in the static block, serves every call and keeps FreeMarker's
 * template cache.
 */
package io.github.belrotra.smart.framework.core.util;

import java.io.IOException;
import java.io.Writer;

import freemarker.cache.ClassTemplateLoader;
import freemarker.template.Configuration;
import freemarker.template.TemplateException;

/**
 * DESCRIPTION: FreeMarker模板工具，模板从classpath根目录加载
 */

public class TemplateUtils {

    private static final Configuration templateConfiguration = new Configuration(Configuration.VERSION_2_3_30);

    static {
        templateConfiguration.setTemplateLoader(new ClassTemplateLoader(TemplateUtils.class, "/"));
        templateConfiguration.setDefaultEncoding("UTF-8");
    }

    /**
     * 用数据模型渲染指定模板，输出到writer
     */
    public static void process(String templateName, Object model, Writer writer) throws IOException, TemplateException {
        // A missing template throws from getTemplate before anything is written to the writer.
        templateConfiguration.getTemplate(templateName).process(model, writer);
    }
}

/*
 * Plain static fields with no defaults; they stay null until assigned, and Main reads them without
 * checks.
 */
package io.github.belrotra.smart.framework.tools.support;

import java.util.Properties;

/**
 * 代码生成工具的配置，由io.github.belrotra.smart.tools.Main在运行前设置
 */
public class ToolsConfig {

	public static String PROJECT_NAME;

	public static String BASE_PACKAGE;

	public static String SOURCE_DIR;

	public static String RESOURCE_DIR;

	/** application.properties的内容，DEFAULT_LOC为数据源的Spring配置文件 */
	public static Properties CONFIG_PROPERTIES;
}

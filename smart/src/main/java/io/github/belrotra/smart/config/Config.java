/*
 * Keeps one static Environment that the static getters read; initialize swaps in the starting
 * context's environment, then hands its bean factory to UniversalBeanRegistration and the context
 * itself to Context.
 */
package io.github.belrotra.smart.config;

import io.github.belrotra.smart.bean.UniversalBeanRegistration;
import io.github.belrotra.smart.context.Context;

import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.Environment;
import org.springframework.core.env.StandardEnvironment;

/**
 * 静态读取配置, 由Spring Environment提供, 在解析配置类之前即可使用.
 * 作为ApplicationContextInitializer在META-INF/spring.factories中注册, 启动时绑定Environment并设置{@link Context}.
 * 未绑定时读取系统属性和环境变量.
 */
public class Config implements ApplicationContextInitializer<ConfigurableApplicationContext> {

	/**
	 * Shared by all threads and replaced on each initialize, so the last context initialized is
	 * the one read.
	 */
	private static Environment environment = new StandardEnvironment();

	@Override
	public void initialize(ConfigurableApplicationContext applicationContext) {
		environment = applicationContext.getEnvironment();
		UniversalBeanRegistration.INSTANCE.setBeanFactory(applicationContext.getBeanFactory());
		Context.setApplicationContext(applicationContext);
	}

	public static String getProperty(String key) {
		// Returns null for a missing key.
		return environment.getProperty(key);
	}

	public static String getProperty(String key, String defaultValue) {
		return environment.getProperty(key, defaultValue);
	}

	/**
	 * 替换文本中的${...}占位符, 无法解析的占位符保持原样
	 */
	public static String replacePlaceholders(String text) {
		// A null text makes resolvePlaceholders throw IllegalArgumentException.
		return environment.resolvePlaceholders(text);
	}
}

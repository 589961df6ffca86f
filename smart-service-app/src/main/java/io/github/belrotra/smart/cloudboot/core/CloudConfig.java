/*
 * Binds properties under the cloud prefix to a Spring bean exposing the model package name, which
 * stays com.mcbs unless configured.
 */
package io.github.belrotra.smart.cloudboot.core;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "cloud")
public class CloudConfig {

	/**
	 * 数据模型所在的包名
	 */
	private String modelPackage = "com.mcbs";

	/**
	 * 获取数据模型所在的包名
	 * @see #modelPackage
	 * @return 数据模型所在的包名
	 */
	public String getModelPackage() {
		return modelPackage;
	}

	/**
	 * 设置数据模型所在的包名
	 * @see #modelPackage
	 */
	public void setModelPackage(String modelPackage) {
		// Property binding calls this when cloud.model-package is set, replacing the default.
		this.modelPackage = modelPackage;
	}


}

/*
 * Registers the office code injection interceptor and its include and exclude pattern config, but
 * only when the feature is not disabled and an includes pattern is set.
 */
package io.github.belrotra.smart.data;

import io.github.belrotra.smart.data.officecode.OfficeCodeInjectionConfig;
import io.github.belrotra.smart.data.officecode.OfficeCodeInjectionInterceptor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Both parts must hold. The disable property must not equal exactly "true", and because equals is
 * case-sensitive, "TRUE" leaves the feature on. The includes property must also be non-empty, so
 * when it is unset the whole class is skipped.
 */
@Configuration
@ConditionalOnExpression("!'${cloudsmart-data.officeCodeInjection.disable:false}'.equals('true')"
		+ " && ('${cloudsmart-data.officeCodeInjection.includes:}'.length() > 0)")
public class OfficeCodeInjectionConfiguration {

	@Bean(name="cloudsmart-data.officeCodeInjectionConfig")
	public OfficeCodeInjectionConfig officeCodeInjectionConfig(
			@Value("${cloudsmart-data.officeCodeInjection.includes:}") String includes, 
			@Value("${cloudsmart-data.officeCodeInjection.excludes:}") String excludes
			){
		OfficeCodeInjectionConfig config = new OfficeCodeInjectionConfig();
		// When unset, excludes arrives as an empty string rather than null.
		config.setExcludePatterns(excludes);
		config.setIncludePatterns(includes);
		return config;
	}
	
	@Bean(name="cloudsmart-data.officeCodeInjectInterceptor")
	public OfficeCodeInjectionInterceptor officeCodeInjectInterceptor(
			OfficeCodeInjectionConfig config){
		OfficeCodeInjectionInterceptor interceptor = new OfficeCodeInjectionInterceptor();
		// The config is injected by type, which resolves to the bean defined just above.
		interceptor.setConfig(config);
		return interceptor;
	}
	
}

/*
 * Spring configuration that, unless cloudsmart-oauth.enable turns it off (it is on when the
 * property is absent), imports either the client-side or the server-side OAuth wiring and
 * registers a user info manager bean in both cases. The nested selector picks which side to import
 * when the context starts. It reads cloudsmart-oauth.mode first and falls back to whether
 * cloudsmart-oauth.oauthService is set.
 */
package io.github.belrotra.smart.oauth;

import io.github.belrotra.smart.config.Config;
import io.github.belrotra.smart.oauth.service.impl.OauthorizeRestUserInfoManager;
import io.github.belrotra.smart.service.CloudsmartUserInfoManager;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DeferredImportSelector;
import org.springframework.context.annotation.Import;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.util.StringUtils;

/**
 * 授权服务配置
 */
@Configuration
@Import(OauthAutoConfiguration.OauthAutoConfigurationImportSelector.class)
@ConditionalOnProperty(name = "cloudsmart-oauth.enable", matchIfMissing = true)
public class OauthAutoConfiguration {
	
	/**
	 * Being a DeferredImportSelector, it runs after the other configuration classes have been
	 * processed, so its choice comes late in startup.
	 */
	public static class OauthAutoConfigurationImportSelector implements DeferredImportSelector{
		@Override
		public String[] selectImports(AnnotationMetadata importingClassMetadata) {
			String mode = Config.getProperty("cloudsmart-oauth.mode");
			// An explicit mode wins over the service-address check. The match ignores case, so
			// "Server" imports the server side.
			if(!StringUtils.isEmpty(mode)){
				if("client".equalsIgnoreCase(mode)){
					return new String[]{OauthClientSideConfiguration.class.getName()};
				}else if("server".equalsIgnoreCase(mode)){
					return new String[]{OauthServerSideConfiguration.class.getName()};
				}
				// Any other non-empty mode, such as "both", imports nothing, and no oauthorizeRest
				// bean comes from this module.
				return new String[]{};
			}
			
			String service = Config.getProperty("cloudsmart-oauth.oauthService");
			// With no mode set, a configured remote service address means this app is a client.
			// Without one, the app acts as the OAuth server itself.
			if(StringUtils.isEmpty(service)){
				return new String[]{OauthServerSideConfiguration.class.getName()};
			}else{
				return new String[]{OauthClientSideConfiguration.class.getName()};
			}
		}
	}
	
	/**
	 * Registered whichever side is imported, because it sits on the outer class.
	 */
	@Bean(name="cloudsmart-oauth.cloudsmartUserInfoManager")
	public CloudsmartUserInfoManager cloudsmartUserInfoManager() {
		return new OauthorizeRestUserInfoManager();
	}
}

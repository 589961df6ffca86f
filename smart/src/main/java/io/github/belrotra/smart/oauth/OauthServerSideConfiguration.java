/*
 * Server-side wiring, imported only when the selector chooses server mode. It registers the local
 * OauthorizeRestImpl under the bean name oauthorizeRest, together with the authentication manager
 * and a Redis-backed token persister.
 */
package io.github.belrotra.smart.oauth;

import io.github.belrotra.smart.oauth.rest.OauthorizeRest;
import io.github.belrotra.smart.oauth.rest.impl.OauthorizeRestImpl;
import io.github.belrotra.smart.oauth.support.OauthTokenPersister;
import io.github.belrotra.smart.oauth.support.OauthenticationManager;
import io.github.belrotra.smart.oauth.support.OauthenticationManagerImplementor;
import io.github.belrotra.smart.oauth.support.RedisOauthTokenPersister;

import org.springframework.context.annotation.Bean;

/**
 * 授权服务配置
 * 不加@Configuration, 不被扫描, 只由OauthAutoConfiguration按配置导入
 */
public class OauthServerSideConfiguration {
	/** 授权逻辑实现 */
	@Bean(name="oauthorizeRest")
	public OauthorizeRest oauthorizeRest(){
		// Shares the bean name oauthorizeRest with the client-side configuration. The selector
		// imports only one of the two, so the names do not clash.
		return new OauthorizeRestImpl();
	}
	
	/** OAuth管理器 */
	@Bean(name="cloudsmart-oauth.oauthenticationManager")
	public OauthenticationManager oauthenticationManager(){
		return new OauthenticationManagerImplementor();
	}
	
	/** Redis持久化的oauth token管理器 */
	@Bean(name="cloudsmart-oauth.oauthTokenPersister")
	public OauthTokenPersister oauthTokenPersister(){
		return new RedisOauthTokenPersister();
	}
}

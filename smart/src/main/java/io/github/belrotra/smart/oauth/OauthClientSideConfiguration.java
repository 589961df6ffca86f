/*
 * Client-side wiring, imported only by the selector in OauthAutoConfiguration. It defines the
 * oauthorizeRest bean as a proxy of the OauthorizeRest interface, whose calls go to the remote
 * service named by cloudsmart-oauth.oauthService through the shared RestTemplate bean
 * cloudsmart-web-client.restTemplate.
 */
package io.github.belrotra.smart.oauth;

import io.github.belrotra.smart.oauth.rest.OauthorizeRest;
import io.github.belrotra.smart.web.client.ClientAdapter;
import io.github.belrotra.smart.web.client.FixedRestClientAdapter;
import io.github.belrotra.smart.web.client.HttpClientUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.web.client.RestTemplate;

/**
 * 授权服务客户端配置
 * 不加@Configuration, 不被扫描, 只由OauthAutoConfiguration按配置导入
 */
public class OauthClientSideConfiguration {
	/** 授权远程服务 */
	@Bean(name="oauthorizeRest")
	public OauthorizeRest oauthorizeRest(@Value("${cloudsmart-oauth.oauthService}") String oauthService
			,@Autowired @Qualifier("cloudsmart-web-client.restTemplate") RestTemplate restTemplate){
		// The adapter is bound to the one configured service address. The @Value placeholder has
		// no default, so this property must be present when client mode is chosen.
		ClientAdapter adapter = FixedRestClientAdapter.forService(oauthService, restTemplate);
		// The proxy uses the same name, oauthorizeRest, as the server-side bean, so callers inject
		// it the same way in either mode.
		return HttpClientUtils.createRestClientProxy(OauthorizeRest.class, adapter, "oauthorizeRest");
	}
}

/*
 * Exposes the OAuth operations of the OauthorizeRest contract by checking access tokens itself and
 * handing login, refresh and resource lookups to injected collaborators. A token check reads the
 * stored entity through the OauthTokenPersister by its token string, and verify rejects a missing
 * or expired entity before anything else happens. A successful check publishes a TokenAuthedEvent
 * through the ApplicationContext that Spring supplies. It then copies the stored entity's
 * timestamps, refresh token and user into the result. The persister, user manager and
 * authentication manager arrive through Spring setter injection and must be set before any call.
 */
package io.github.belrotra.smart.oauth.rest.impl;

import io.github.belrotra.smart.model.UserSessionModel;
import io.github.belrotra.smart.oauth.entity.AuthTokenEntity;
import io.github.belrotra.smart.oauth.entity.AuthorizeResultEntity;
import io.github.belrotra.smart.oauth.entity.OauthResources;
import io.github.belrotra.smart.oauth.entity.OauthTokenEntity;
import io.github.belrotra.smart.oauth.event.TokenAuthedEvent;
import io.github.belrotra.smart.oauth.rest.OauthorizeRest;
import io.github.belrotra.smart.oauth.service.OauthUserManager;
import io.github.belrotra.smart.oauth.support.OauthTokenPersister;
import io.github.belrotra.smart.oauth.support.OauthenticationManager;
import io.github.belrotra.smart.web.rest.impl.BaseRestImpl;

import java.util.List;
import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

public class OauthorizeRestImpl extends BaseRestImpl implements OauthorizeRest, ApplicationContextAware {
	
	private OauthTokenPersister tokenPersister;
	private ApplicationContext applicationContext;
	private OauthUserManager oauthUserManager;
	private OauthenticationManager authenticationManager;
	
	@Override
	public AuthorizeResultEntity authToken(AuthTokenEntity entity) {
		Assert.notNull(entity,"token entity can't be null");
		// An SSO login sends the ticket in place of the token.
		String token=StringUtils.hasText(entity.getToken())?entity.getToken():entity.getTicket();
		// When both the token and the ticket are empty, this assertion throws
		// IllegalArgumentException before any lookup.
		Assert.hasText(token, "oauthToken can't be null");
		OauthTokenEntity tokenEntity= tokenPersister.readOauthToken(token);
		// verify throws InvalidTokenException for a null entity or when the current time is past
		// expiredOn, so the lines below can use tokenEntity without further checks.
		tokenPersister.verify(token, tokenEntity);
		
		// The event is published only after verification passes, so listeners never see an unknown
		// or expired token.
		TokenAuthedEvent event=new TokenAuthedEvent(entity,tokenEntity);
		applicationContext.publishEvent(event);
		
		AuthorizeResultEntity result=new AuthorizeResultEntity();
		result.setCreatedOn(tokenEntity.getCreatedOn());
		result.setExpiredOn(tokenEntity.getExpiredOn());
		// The result echoes the token or ticket string the caller sent, not a value read from the
		// stored entity.
		result.setOauthToken(token);
		result.setRefreshToken(tokenEntity.getRefreshToken());
		result.setUser(tokenEntity.getUser());
		return result;
	}
	
	@Override
	public List<String> getUserOauthResources(String oauthToken) {
		Assert.hasText(oauthToken, "oauthToken can't be null");
		OauthTokenEntity tokenEntity= tokenPersister.readOauthToken(oauthToken);
		// This uses the same read-then-verify check as authToken, and the user stored with the
		// token decides which resources are returned.
		tokenPersister.verify(oauthToken, tokenEntity);
		UserSessionModel user=tokenEntity.getUser();
		return this.oauthUserManager.getOauthUserResources(user);
	}
	
	@Override
	public AuthorizeResultEntity authenticate(String username,String password,String officeCode,Map<String,String> parameters) {
		return this.authenticationManager.authenticate(username, password,officeCode, parameters);
	}
	@Override
	public AuthorizeResultEntity refreshToken(String refreshToken) {
		return this.authenticationManager.refreshToken(refreshToken);
	}
	
	@Override
	public OauthResources getSystemOauthResources(String appId) {
		return this.oauthUserManager.getSystemOauthResources(appId);
	}
	
	@Autowired
	public void setTokenPersister(OauthTokenPersister tokenPersister) {
		this.tokenPersister = tokenPersister;
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext=applicationContext;
	}

	@Autowired
	public void setOauthUserManager(OauthUserManager oauthUserManager) {
		this.oauthUserManager = oauthUserManager;
	}
	
	@Autowired
	public void setAuthenticationManager(OauthenticationManager authenticationManager) {
		this.authenticationManager = authenticationManager;
	}
	
}

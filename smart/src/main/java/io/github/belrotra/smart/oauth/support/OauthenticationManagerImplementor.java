/*
 * Issues pairs of access and refresh tokens, either from a username and password or in exchange
 * for a valid refresh token. Both paths get the user from the OauthUserManager, sign an access
 * token and then a refresh token tied to it, build the result and publish an event through the
 * ApplicationContext. Last, they store both entities when the persister keeps state on the server.
 * The stored entities point at each other, so a later refresh can evict the matching access token.
 */
package io.github.belrotra.smart.oauth.support;

import io.github.belrotra.smart.model.UserSessionModel;
import io.github.belrotra.smart.oauth.entity.AuthorizeResultEntity;
import io.github.belrotra.smart.oauth.entity.OauthTokenEntity;
import io.github.belrotra.smart.oauth.entity.RefreshTokenEntity;
import io.github.belrotra.smart.oauth.entity.TokenCreationEntity;
import io.github.belrotra.smart.oauth.event.AuthenticatedEvent;
import io.github.belrotra.smart.oauth.event.TokenRefreshedEvent;
import io.github.belrotra.smart.oauth.exception.InvalidCredentialsException;
import io.github.belrotra.smart.oauth.service.OauthUserManager;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.util.Assert;

public class OauthenticationManagerImplementor implements OauthenticationManager,ApplicationContextAware {

	private static Logger LOG=LoggerFactory.getLogger(OauthenticationManager.class);
	private OauthTokenPersister tokenPersister;
	private OauthUserManager oauthUserManager;
	protected ApplicationContext applicationContext;

	
	@Override
	public AuthorizeResultEntity authenticate(String username, String password, String officeCode, Map<String, String> parameters) {
		Assert.hasLength(username,"username can't be null!");
		UserSessionModel user=null;
		try {
			user=this.oauthUserManager.authUser(username, password,officeCode,parameters);
			
		}catch(Exception ex) {
			LOG.error("OauthenticationManager->authenticate",ex);
			// Any failure inside authUser, not just bad credentials, reaches the caller as
			// InvalidCredentialsException, and the cause is only logged.
			throw new InvalidCredentialsException();
		}
		// A null user is reported with the same exception as a failure above, so callers cannot
		// tell the two cases apart.
		if(user==null) {
			LOG.info("user:{} not found",username);
			throw new InvalidCredentialsException();
		}
		TokenCreationEntity oauthTokenResult= this.tokenPersister.signOauthToken(user);
		// The access token is signed first because its string is passed into the refresh token
		// signing.
		TokenCreationEntity refreshTokenResult=this.tokenPersister.signRefreshToken(user,oauthTokenResult.getToken());
		
		AuthorizeResultEntity result=new AuthorizeResultEntity();
		result.setCreatedOn(oauthTokenResult.getCreatedOn());
		result.setExpiredOn(oauthTokenResult.getExpiredOn());
		result.setOauthToken(oauthTokenResult.getToken());
		result.setRefreshToken(refreshTokenResult.getToken());
		result.setUser(user);
		
		// The event carries the caller's parameters and is published before the server-side writes
		// below.
		AuthenticatedEvent event=new AuthenticatedEvent(result,parameters);
		this.applicationContext.publishEvent(event);
		
		if(this.tokenPersister.isServerSidePersister()) {
			OauthTokenEntity ote=new OauthTokenEntity();
			ote.setCreatedOn(oauthTokenResult.getCreatedOn());
			ote.setExpiredOn(oauthTokenResult.getExpiredOn());
			ote.setUser(user);
			// Each stored entity records its partner token: the access entity keeps the refresh
			// token and the refresh entity keeps the access token, which refreshToken later uses
			// for eviction.
			ote.setRefreshToken(refreshTokenResult.getToken());
			this.tokenPersister.writeOauthToken(oauthTokenResult.getToken(), ote);
			
			RefreshTokenEntity rte=new RefreshTokenEntity();
			rte.setCreatedOn(refreshTokenResult.getCreatedOn());
			rte.setExpiredOn(refreshTokenResult.getExpiredOn());
			rte.setUser(user);
			rte.setOauthToken(oauthTokenResult.getToken());
			this.tokenPersister.writeRefreshToken(refreshTokenResult.getToken(),rte);
		}
		return result;
	}

	@Override
	public AuthorizeResultEntity refreshToken(String refreshToken) {
		Assert.hasLength(refreshToken, "refresh token can't be null");
		RefreshTokenEntity refreshTokenEntity=this.tokenPersister.readRefreshTokenEntity(refreshToken);
		// verify throws InvalidTokenException when no entity is stored under this refresh token or
		// when it has expired.
		this.tokenPersister.verify(refreshToken, refreshTokenEntity);
		if(this.tokenPersister.isServerSidePersister()) {
			// The used refresh token and its paired access token are both removed before new ones
			// are issued, so a refresh token can be exchanged only once. If loading the user fails
			// below, the old pair is already gone.
			this.tokenPersister.evcitRefreshToken(refreshToken);
			this.tokenPersister.evcitOauthToken(refreshTokenEntity.getOauthToken());
		}
		// The user is reloaded through loadUser instead of being reused from the stored entity,
		// and a null result fails the assertion with IllegalArgumentException.
		UserSessionModel user=this.oauthUserManager.loadUser(refreshTokenEntity.getUser());
		Assert.notNull(user,"Invalid user info!");
		TokenCreationEntity oauthTokenResult= this.tokenPersister.signOauthToken(user);
		TokenCreationEntity refreshTokenResult=this.tokenPersister.signRefreshToken(user,oauthTokenResult.getToken());
		
		AuthorizeResultEntity result=new AuthorizeResultEntity();
		result.setCreatedOn(oauthTokenResult.getCreatedOn());
		result.setExpiredOn(oauthTokenResult.getExpiredOn());
		result.setOauthToken(oauthTokenResult.getToken());
		result.setRefreshToken(refreshTokenResult.getToken());
		result.setUser(user);
		
		// Unlike authentication, the refresh event carries only the result and no request
		// parameters.
		TokenRefreshedEvent event=new TokenRefreshedEvent(result);
		this.applicationContext.publishEvent(event);
		
		if(this.tokenPersister.isServerSidePersister()) {
			OauthTokenEntity ote=new OauthTokenEntity();
			ote.setCreatedOn(oauthTokenResult.getCreatedOn());
			ote.setExpiredOn(oauthTokenResult.getExpiredOn());
			ote.setUser(user);
			ote.setRefreshToken(refreshTokenResult.getToken());
			this.tokenPersister.writeOauthToken(oauthTokenResult.getToken(), ote);
			
			RefreshTokenEntity rte=new RefreshTokenEntity();
			rte.setCreatedOn(refreshTokenResult.getCreatedOn());
			rte.setExpiredOn(refreshTokenResult.getExpiredOn());
			rte.setUser(user);
			rte.setOauthToken(oauthTokenResult.getToken());
			this.tokenPersister.writeRefreshToken(refreshTokenResult.getToken(),rte);
		}
		return result;
	}

	@Autowired
	public void setTokenPersister(OauthTokenPersister tokenPersister) {
		this.tokenPersister = tokenPersister;
	}

	@Autowired
	public void setOauthUserManager(OauthUserManager oauthUserManager) {
		this.oauthUserManager = oauthUserManager;
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext=applicationContext;
	}

}

/*
 * Defines how tokens are issued, stored, read back, checked and removed, so the authentication
 * manager and the REST layer work without knowing where token state lives.
 */
package io.github.belrotra.smart.oauth.support;

import io.github.belrotra.smart.model.UserSessionModel;
import io.github.belrotra.smart.oauth.entity.BaseTokenEntity;
import io.github.belrotra.smart.oauth.entity.OauthTokenEntity;
import io.github.belrotra.smart.oauth.entity.RefreshTokenEntity;
import io.github.belrotra.smart.oauth.entity.TokenCreationEntity;
import io.github.belrotra.smart.oauth.exception.InvalidTokenException;

public interface OauthTokenPersister {
	/**
	 * When this returns true, the authentication manager writes and evicts token entities through
	 * this interface after signing; otherwise it skips those calls.
	 */
	boolean isServerSidePersister();
	TokenCreationEntity signOauthToken(UserSessionModel user);
	TokenCreationEntity signRefreshToken(UserSessionModel user,String oauthToken);
	/**
	 * Callers rely on this throwing InvalidTokenException to reject a missing or expired entity
	 * instead of checking a return value.
	 */
	void verify(String token,BaseTokenEntity entity) throws InvalidTokenException;
	OauthTokenEntity readOauthToken(String oauthToken);
	RefreshTokenEntity readRefreshTokenEntity(String refreshToken);
	void writeOauthToken(String oauthToken,OauthTokenEntity tokenEntity);
	void writeRefreshToken(String refreshToken,RefreshTokenEntity tokenEntity);
	void evcitRefreshToken(String refreshToken);
	void evcitOauthToken(String oauthToken);
	
}

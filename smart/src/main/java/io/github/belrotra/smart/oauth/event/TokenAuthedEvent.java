/*
 * Event for token authentication. Its source is the AuthTokenEntity request parameter, and the
 * matching OauthTokenEntity is carried in a separate field. getAuthTokenParam casts the source
 * back, which always succeeds because of the constructor's parameter type.
 */
package io.github.belrotra.smart.oauth.event;

import io.github.belrotra.smart.oauth.entity.AuthTokenEntity;
import io.github.belrotra.smart.oauth.entity.OauthTokenEntity;

/**
 * token授权事件
 */
public class TokenAuthedEvent extends BaseOauthEvent{

	private OauthTokenEntity tokenEntity;

	public TokenAuthedEvent(AuthTokenEntity source, OauthTokenEntity tokenEntity) {
		super(source);
		this.tokenEntity = tokenEntity;
	}

	public AuthTokenEntity getAuthTokenParam(){
		return (AuthTokenEntity)this.source;
	}
	public OauthTokenEntity getOauthToken(){
		return tokenEntity;
	}
}

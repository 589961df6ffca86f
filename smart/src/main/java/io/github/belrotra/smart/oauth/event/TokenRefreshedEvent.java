/*
 * Event whose source is the AuthorizeResultEntity produced by a token refresh. getRefreshedToken
 * casts it back, which always succeeds because of the constructor's parameter type.
 */
package io.github.belrotra.smart.oauth.event;

import io.github.belrotra.smart.oauth.entity.AuthorizeResultEntity;

/**
 * token刷新事件源
 */
public class TokenRefreshedEvent extends BaseOauthEvent{

	public TokenRefreshedEvent(AuthorizeResultEntity source) {
		super(source);
	}

	public AuthorizeResultEntity getRefreshedToken(){
		return (AuthorizeResultEntity)this.source;
	}
}

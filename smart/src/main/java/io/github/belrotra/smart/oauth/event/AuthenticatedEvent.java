/*
 * Application event raised when an authentication is submitted. Its source is the
 * AuthorizeResultEntity, and it also carries the extra parameters map that accompanied the login.
 */
package io.github.belrotra.smart.oauth.event;

import io.github.belrotra.smart.oauth.entity.AuthorizeResultEntity;

import java.util.Map;

/**
 * 用户授权提交产生此事件
 */
public class AuthenticatedEvent extends BaseOauthEvent {

	private Map<String,String> parameters;

	public AuthenticatedEvent(AuthorizeResultEntity source, Map<String, String> parameters) {
		super(source);
		this.parameters = parameters;
	}

	/**
	 * The cast always succeeds because the only constructor takes an AuthorizeResultEntity as the
	 * source.
	 */
	public AuthorizeResultEntity getAuthenticatedResult(){
		return (AuthorizeResultEntity)this.source;
	}

	public Map<String, String> getParameters() {
		return parameters;
	}
}

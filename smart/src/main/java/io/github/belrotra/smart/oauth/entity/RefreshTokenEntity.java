/*
 * Mirrors the access-token entity: inherited fields plus the paired access token's value.
 */
package io.github.belrotra.smart.oauth.entity;

/**
 * 保存的刷新token，带有与之配对的访问token
 */
public class RefreshTokenEntity extends BaseTokenEntity{

	private String oauthToken;

	public String getOauthToken() {
		return oauthToken;
	}

	public void setOauthToken(String oauthToken) {
		this.oauthToken = oauthToken;
	}
}

/*
 * Adds the paired refresh token's value to the inherited token fields; it is null until set.
 */
package io.github.belrotra.smart.oauth.entity;

/**
 * 保存的访问token，带有与之配对的刷新token
 */
public class OauthTokenEntity extends BaseTokenEntity{

	private String refreshToken;

	public String getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}
}

/*
 * Serializable result of authentication or token refresh. The OauthorizeRest methods return it,
 * and it is the source of AuthenticatedEvent and TokenRefreshedEvent. It bundles the access token,
 * the refresh token, the creation and expiry times and the session user. It is a plain mutable
 * bean, and nothing here checks that expiredOn comes after createdOn.
 */
package io.github.belrotra.smart.oauth.entity;

import io.github.belrotra.smart.model.UserSessionModel;

import java.io.Serializable;

/**
 * 授权结果实体
 */
public class AuthorizeResultEntity implements Serializable{
	/** APP A/T */
	private String oauthToken;
	/** Refresh A/T */
	private String refreshToken;
	/** 授权结果创建时间 */
	private long createdOn;
	/** Token过期时间 */
	private long expiredOn;
	
	/** 用户信息 */
	private UserSessionModel user;
	
	public String getOauthToken() {
		return oauthToken;
	}
	public void setOauthToken(String oauthToken) {
		this.oauthToken = oauthToken;
	}
	public String getRefreshToken() {
		return refreshToken;
	}
	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}
	public long getCreatedOn() {
		return createdOn;
	}
	public void setCreatedOn(long createdOn) {
		this.createdOn = createdOn;
	}
	public long getExpiredOn() {
		return expiredOn;
	}
	public void setExpiredOn(long expiredOn) {
		this.expiredOn = expiredOn;
	}
	public UserSessionModel getUser() {
		return user;
	}
	public void setUser(UserSessionModel user) {
		this.user = user;
	}
	
	/**
	 * The output includes both token strings in full and the user's own toString.
	 */
	@Override
	public String toString() {
		return "{oauthToken=" + oauthToken + ", refreshToken=" + refreshToken + ", createdOn=" + createdOn + ", expiredOn="
				+ expiredOn + ", user=" + user + "}";
	}
}

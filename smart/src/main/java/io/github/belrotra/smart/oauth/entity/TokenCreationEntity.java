/*
 * Serializable holder for a newly generated token string with its creation and expiry times.
 * Unlike AuthorizeResultEntity, it carries no user and no refresh token, and its fields stay 0 or
 * null until set.
 */
package io.github.belrotra.smart.oauth.entity;

import java.io.Serializable;

/**
 * Token结果实体
 */
public class TokenCreationEntity implements Serializable{
	/** token创建时间 */
	private long createdOn;
	/** Token过期时间 */
	private long expiredOn;
	/** 生成的新token */
	private String token;
	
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
	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
	}
}

/*
 * Abstract serializable base holding a token's creation time, expiry time and owning user. Types
 * that extend it add their own token fields. The times read 0 and the user null until set, and no
 * expiry check happens here.
 */
package io.github.belrotra.smart.oauth.entity;

import io.github.belrotra.smart.model.UserSessionModel;

import java.io.Serializable;

/**
 * Token实体基类
 */
public abstract class BaseTokenEntity implements Serializable{
	/** token创建时间 */
	private long createdOn;
	/** Token过期时间 */
	private long expiredOn;
	
	/** Token所有人 */
	private UserSessionModel user;
	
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
}

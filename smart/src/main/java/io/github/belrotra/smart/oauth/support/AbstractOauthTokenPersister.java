/*
 * Provides the shared parts of token persisters: generating token strings, stamping new entities
 * with creation and expiry times, and checking that an entity read back exists and has not
 * expired. Lifetimes for access and refresh tokens can be overridden through Spring properties,
 * whose values may end in an s, m, h or d unit suffix. Subclasses call the newBase methods when
 * signing, so each token's expiry follows the configured lifetime.
 */
package io.github.belrotra.smart.oauth.support;

import io.github.belrotra.smart.model.UserSessionModel;
import io.github.belrotra.smart.oauth.entity.BaseTokenEntity;
import io.github.belrotra.smart.oauth.entity.OauthTokenEntity;
import io.github.belrotra.smart.oauth.entity.RefreshTokenEntity;
import io.github.belrotra.smart.oauth.exception.InvalidTokenException;
import io.github.belrotra.smart.oauth.utils.OauthTokenUtils;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.ArrayUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.Assert;
import org.springframework.util.Base64Utils;
import org.springframework.util.StringUtils;

public abstract class AbstractOauthTokenPersister implements OauthTokenPersister {

	/**
	 * The defaults of 120 and 1200 minutes stay in force whenever a configured value converts to
	 * zero minutes or fewer.
	 */
	protected long tokenExpiredInterval = 120;
	protected long refreshTokenExpiredInterval = 1200;
	
	protected String newUuidOauthtoken(UserSessionModel user) {
		return OauthTokenUtils.encodeOauthToken(user);
	}
	
	protected String newUuidRefreshToken() {
		// The 36 ASCII characters of a random UUID are reversed and Base64-encoded, which gives a
		// 48-character token.
		byte[] bytes=UUID.randomUUID().toString().getBytes(StandardCharsets.US_ASCII);
		ArrayUtils.reverse(bytes);
		return Base64Utils.encodeToString(bytes);
	}
	
	@Override
	public void verify(String token,BaseTokenEntity entity) throws InvalidTokenException {
		if(StringUtils.isEmpty(token)||entity==null)
			throw new InvalidTokenException();
		long expiredOn=entity.getExpiredOn();
		long cur=System.currentTimeMillis();
		// The comparison is strict, so a token is still valid at exactly its expiredOn
		// millisecond.
		if(cur>expiredOn)
			throw new InvalidTokenException();
	}
	// intervals are kept in minutes
	@Value("${cloudsmart-oauth.tokenExpiredInterval:120}")
	public void setTokenExpiredInterval(String tokenExpiredInterval) {
		// The conversion truncates to whole minutes: 90s gives 90000 ms and 1 minute, while 30s
		// gives 0, so the default is kept.
		long val=TimeUnit.MILLISECONDS.toMinutes(getInterval(tokenExpiredInterval));
		if(val>0)
			this.tokenExpiredInterval=val;
	}
	@Value("${cloudsmart-oauth.refreshTokenExpiredInterval:1200}")
	public void setRefreshTokenExpiredInterval(String refreshTokenExpiredInterval) {
		long val=TimeUnit.MILLISECONDS.toMinutes(getInterval(refreshTokenExpiredInterval));
		if(val>0)
			this.refreshTokenExpiredInterval=val;
	}
	
	private long getInterval(String interval) {
		Assert.notNull(interval, "ExpiredInterval can't be null");
		long val=0;
		// The last character picks the unit, and with no suffix the whole string is read as
		// minutes, so the default 120 means 120 minutes and 2h also yields 120.
		char ch=interval.charAt(interval.length()-1);
		try {
			if(ch=='s'||ch=='S')
				val=TimeUnit.SECONDS.toMillis(Long.parseLong(interval.substring(0, interval.length()-1)));
			else if(ch=='m'||ch=='M')
				val=TimeUnit.MINUTES.toMillis(Long.parseLong(interval.substring(0, interval.length()-1)));
			else if(ch=='H'||ch=='h')
				val=TimeUnit.HOURS.toMillis(Long.parseLong(interval.substring(0, interval.length()-1)));
			else if(ch=='d'||ch=='D')
				val=TimeUnit.DAYS.toMillis(Long.parseLong(interval.substring(0, interval.length()-1)));
			else
				val=TimeUnit.MINUTES.toMillis(Long.parseLong(interval));
		}catch(Exception ex) {
			// Any parse failure, such as a non-numeric prefix, is rethrown with the raw setting as
			// the message.
			throw new IllegalArgumentException(interval,ex);
		}
		return val;
	}
	
	public long getTokenExpiredInterval() {
		return tokenExpiredInterval;
	}

	public long getRefreshTokenExpiredInterval() {
		return refreshTokenExpiredInterval;
	}

	protected OauthTokenEntity newBaseOauthTokenEntity() {
		long createdOn=System.currentTimeMillis();
		// The interval is a long, so the product is computed in long arithmetic: 120 minutes adds
		// 7,200,000 ms.
		long expiredOn=createdOn+tokenExpiredInterval*1000*60;
		OauthTokenEntity entity=new OauthTokenEntity();
		entity.setCreatedOn(createdOn);
		entity.setExpiredOn(expiredOn);
		return entity;
	}
	
	protected RefreshTokenEntity newBaseRefreshTokenEntity() {
		long createdOn=System.currentTimeMillis();
		// With the 1200-minute default, the refresh token expires 72,000,000 ms after creation.
		long expiredOn=createdOn+refreshTokenExpiredInterval*1000*60;
		RefreshTokenEntity entity=new RefreshTokenEntity();
		entity.setCreatedOn(createdOn);
		entity.setExpiredOn(expiredOn);
		return entity;
	}
}

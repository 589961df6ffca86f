/*
 * Keeps access and refresh token entities in Redis through RedisRepository, each under its own key
 * prefix, with a timeout taken from the entity's lifetime. Signing only produces token strings and
 * timestamps from the abstract base. Nothing is stored until writeOauthToken or writeRefreshToken
 * is called, which the authentication manager does because isServerSidePersister returns true.
 * Reads, writes and evictions all map a token to its key by adding the matching prefix.
 */
package io.github.belrotra.smart.oauth.support;

import io.github.belrotra.smart.model.UserSessionModel;
import io.github.belrotra.smart.oauth.entity.OauthTokenEntity;
import io.github.belrotra.smart.oauth.entity.RefreshTokenEntity;
import io.github.belrotra.smart.oauth.entity.TokenCreationEntity;
import io.github.belrotra.smart.redis.RedisRepository;

import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;

public class RedisOauthTokenPersister extends AbstractOauthTokenPersister {

	/**
	 * The two prefixes differ, so access and refresh tokens live in separate key spaces and a read
	 * of one kind cannot return the other.
	 */
	private static final String TOKEN_KEY_PREFIX = "com:mcbs:pub:oauth:tokens:";
	private static final String REFRESH_TOKEN_KEY_PREFIX = "com:mcbs:pub:oauth:refreshtokens:";
	private RedisRepository redisRepository;

	private int calcExpiredMinutes(long created, long expiredOn) {
		// A negative span falls back to 120 minutes.
		long n = expiredOn - created;
		// Integer division truncates: 7,200,000 ms gives 120 minutes, and a span under one minute
		// gives 0.
		return n >= 0 ? (int) (n/(1000*60)) : 120;
	}

	@Override
	public boolean isServerSidePersister() {
		return true;
	}

	private String tokenToKey(String token) {
		return TOKEN_KEY_PREFIX.concat(token);
	}

	private String refreshTokenToKey(String refreshToken) {
		return REFRESH_TOKEN_KEY_PREFIX.concat(refreshToken);
	}

	@Override
	public TokenCreationEntity signOauthToken(UserSessionModel user) {
		// Only the timestamps of this entity are used; the entity itself is not kept.
		OauthTokenEntity entity = super.newBaseOauthTokenEntity();
		String token = newUuidOauthtoken(user);
		TokenCreationEntity tokenEntity = new TokenCreationEntity();
		tokenEntity.setCreatedOn(entity.getCreatedOn());
		tokenEntity.setExpiredOn(entity.getExpiredOn());
		tokenEntity.setToken(token);
		return tokenEntity;
	}

	@Override
	public TokenCreationEntity signRefreshToken(UserSessionModel user, String oauthToken) {
		RefreshTokenEntity entity = super.newBaseRefreshTokenEntity();
		String token = super.newUuidRefreshToken();
		TokenCreationEntity te = new TokenCreationEntity();
		te.setCreatedOn(entity.getCreatedOn());
		te.setExpiredOn(entity.getExpiredOn());
		te.setToken(token);
		return te;
	}

	@Override
	public OauthTokenEntity readOauthToken(String oauthToken) {
		String key = tokenToKey(oauthToken);
		return this.redisRepository.valueOpsGet(key, OauthTokenEntity.class);
	}

	@Override
	public RefreshTokenEntity readRefreshTokenEntity(String refreshToken) {
		String key = refreshTokenToKey(refreshToken);
		return this.redisRepository.valueOpsGet(key, RefreshTokenEntity.class);
	}

	@Override
	public void writeOauthToken(String oauthToken, OauthTokenEntity tokenEntity) {
		String key = tokenToKey(oauthToken);
		// The entry is written with a timeout equal to the entity's lifetime in whole minutes,
		// worked out from its own creation and expiry times.
		this.redisRepository.valueOpsSet(key, tokenEntity, calcExpiredMinutes(tokenEntity.getCreatedOn(), tokenEntity.getExpiredOn()),
				TimeUnit.MINUTES);
	}

	@Override
	public void writeRefreshToken(String refreshToken, RefreshTokenEntity tokenEntity) {
		String key = refreshTokenToKey(refreshToken);
		this.redisRepository.valueOpsSet(key, tokenEntity, calcExpiredMinutes(tokenEntity.getCreatedOn(), tokenEntity.getExpiredOn()),
				TimeUnit.MINUTES);
	}

	@Override
	public void evcitRefreshToken(String refreshToken) {
		String key = refreshTokenToKey(refreshToken);
		// Removing these keys is what lets the refresh flow invalidate the previous token pair.
		this.redisRepository.valueOpsRemove(key);
	}

	@Override
	public void evcitOauthToken(String oauthToken) {
		String key = tokenToKey(oauthToken);
		this.redisRepository.valueOpsRemove(key);
	}

	@Autowired
	public void setRedisRepository(RedisRepository redisRepository) {
		this.redisRepository = redisRepository;
	}

}

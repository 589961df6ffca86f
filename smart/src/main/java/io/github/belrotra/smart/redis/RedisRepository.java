/*
 * Keeps values in Redis as JSON text through the injected StringRedisTemplate. Set serializes the
 * value and writes it with an expiry, get deserializes the text into the requested class, and
 * remove deletes the key.
 */
package io.github.belrotra.smart.redis;

import io.github.belrotra.smart.json.JSON;

import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

/**
 * Redis中的键值存取，值以JSON保存，并带有过期时间
 */
@Component
public class RedisRepository {

	@Autowired
	private StringRedisTemplate redisTemplate;

	/**
	 * 键不存在时返回null
	 */
	public <T> T valueOpsGet(String key, Class<T> type) {
		String json = redisTemplate.opsForValue().get(key);
		return json == null ? null : JSON.deSerialize(type, json);
	}

	public void valueOpsSet(String key, Object value, long timeout, TimeUnit unit) {
		redisTemplate.opsForValue().set(key, JSON.serialize(value), timeout, unit);
	}

	public void valueOpsRemove(String key) {
		// Deleting a key that does not exist is not an error.
		redisTemplate.delete(key);
	}
}

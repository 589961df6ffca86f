/*
 * Caches the current user for each request, keyed by the x-request-token header, in front of the
 * parent class's lookup. Only non-null users are stored, so a request whose lookup finds no user
 * hits the parent every time. Requests without a token, or calls made outside any request, always
 * go to the parent.
 */
package io.github.belrotra.smart.web;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import io.github.belrotra.smart.model.UserBaseModel;
import io.github.belrotra.smart.web.utils.HttpUtils;

import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.springframework.util.StringUtils;

/**
 * 按请求令牌（x-request-token）缓存当前用户信息，减少重复加载，在一定程度上提高性能。
 * 
 */
public class CacheableRequestContextCurrentUserDelegate extends RequestContextCurrentUserDelegate {
	
	/**
	 * The cache belongs to each instance and holds at most 100 users. An entry is dropped after 10
	 * minutes without a read or write.
	 */
	private final Cache<String, UserBaseModel> CURRENT_USER_CACHE = CacheBuilder.newBuilder().expireAfterAccess(10, TimeUnit.MINUTES).maximumSize(100).initialCapacity(5).build();

	@Override
	public <T extends UserBaseModel> T getCurrentUser(){
		HttpServletRequest req = HttpUtils.getRequest();
		if(req != null){
			String key = req.getHeader("x-request-token");
			if(!StringUtils.isEmpty(key)){
				UserBaseModel user = CURRENT_USER_CACHE.getIfPresent(key);
				if(user == null){
					user = super.getCurrentUser();
					// A null user is not cached, so control falls through to the final return,
					// which asks the parent again.
					if(user != null){
						CURRENT_USER_CACHE.put(key, user);
						return (T) user;
					}
				}else{
					return (T) user;
				}
			}
		}
		return super.getCurrentUser();
	}
	

}

/*
 * Declares the two ways a caller obtains a token pair: by presenting credentials or by presenting
 * a refresh token.
 */
package io.github.belrotra.smart.oauth.support;

import io.github.belrotra.smart.oauth.entity.AuthorizeResultEntity;

import java.util.Map;

public interface OauthenticationManager {
	AuthorizeResultEntity authenticate(String username,String password,String officeCode,Map<String,String> parameters);
	AuthorizeResultEntity refreshToken(String refreshToken);
}

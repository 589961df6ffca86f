/*
 * Declares the user operations the OAuth layer relies on: checking credentials, reloading a stored
 * session user, and listing resources for a user or an application.
 */
package io.github.belrotra.smart.oauth.service;

import io.github.belrotra.smart.model.UserSessionModel;
import io.github.belrotra.smart.oauth.entity.OauthResources;

import java.util.List;
import java.util.Map;

public interface OauthUserManager {
	UserSessionModel authUser(String username,String password,String officeCode,Map<String,String> parameters);
	UserSessionModel loadUser(UserSessionModel user);
	List<String> getOauthUserResources(UserSessionModel user);
	OauthResources getSystemOauthResources(String appId);
}

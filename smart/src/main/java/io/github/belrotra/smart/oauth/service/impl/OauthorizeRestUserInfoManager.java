/*
 * Adapts OauthorizeRest to CloudsmartUserInfoManager, turning a login string into a user by having
 * the OAuth side verify it as either an SSO ticket or an access token.
 */
package io.github.belrotra.smart.oauth.service.impl;

import io.github.belrotra.smart.model.UserBaseModel;
import io.github.belrotra.smart.oauth.entity.AuthTokenEntity;
import io.github.belrotra.smart.oauth.entity.AuthorizeResultEntity;
import io.github.belrotra.smart.oauth.rest.OauthorizeRest;
import io.github.belrotra.smart.service.CloudsmartUserInfoManager;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public class OauthorizeRestUserInfoManager implements CloudsmartUserInfoManager {

	private OauthorizeRest oauthorizeRest;
	
	@SuppressWarnings("unchecked")
	@Override
	public <T extends UserBaseModel> T loadUserInfo(String usernameOrToken,Map<String, String> additionalParameters) {
		AuthTokenEntity entity=new AuthTokenEntity();
		// Only the presence of the sso key matters, not its value, and a missing officeCode leaves
		// the office code null.
		if(additionalParameters!=null&&additionalParameters.containsKey("sso")) {
			//SSO登录的时候把传过来的sso票据和部门号封装到AuthTokenEntity中.
			entity.setTicket(usernameOrToken);
			entity.setOfficeCode(additionalParameters.get("officeCode"));
		}else
			//本系统登录的时候将token封装到AuthTokenEntity中
			entity.setToken(usernameOrToken);
		//去oauth验证用户token并获取用户信息
		AuthorizeResultEntity result=this.oauthorizeRest.authToken(entity);
		// The cast is unchecked, so a caller expecting a different subtype gets ClassCastException
		// at its own assignment.
		return (T) result.getUser();
	}
	
	@Autowired
	public void setOauthorizeRest(OauthorizeRest oauthorizeRest) {
		this.oauthorizeRest = oauthorizeRest;
	}
	
}

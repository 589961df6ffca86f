package io.github.belrotra.smart.service;

import io.github.belrotra.smart.model.UserBaseModel;

import java.util.Map;

/**
 * 用户信息加载
 * 
 */
public interface CloudsmartUserInfoManager {

	<T extends UserBaseModel> T loadUserInfo(String token, Map<String, String> params);
}

package io.github.belrotra.smart.oauth.rest;

import io.github.belrotra.smart.oauth.OauthConstant;
import io.github.belrotra.smart.oauth.entity.AuthTokenEntity;
import io.github.belrotra.smart.oauth.entity.AuthorizeResultEntity;
import io.github.belrotra.smart.oauth.entity.OauthResources;
import io.github.belrotra.smart.oauth.exception.InvalidTokenException;
import io.github.belrotra.smart.web.rest.BaseRest;
import io.github.belrotra.smart.web.rest.support.JsonParam;

import java.util.List;
import java.util.Map;

import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 授权远程服务
 */
public interface OauthorizeRest extends BaseRest{

	/**
	 * 提交身份验证
	 * @param username 用户名
	 * @param password 密码
	 * @param officeCode 科室Code
	 * @param parameters 其它附加参数
	 * @return 身份验证结果
	 */
	public AuthorizeResultEntity authenticate(@RequestParam(name="username",required=false) String username
			,@RequestParam(name="password",required=false) String password
			,@RequestParam(name="officeCode",required=false) String officeCode
			,@JsonParam("parameters") Map<String,String> parameters);

	/**
	 * 刷新登录令牌
	 * @param refreshToken 刷新A/T
	 * @return 验证结果
	 */
	public AuthorizeResultEntity refreshToken(@RequestParam(name="refreshToken",required=false) String refreshToken);
	
	/**
	 * Token验证逻辑
	 * @param auth 授权token参数
	 * @return 授权结果
	 */
	public AuthorizeResultEntity authToken(AuthTokenEntity auth) throws InvalidTokenException;
	
	/**
	 * 获取用户的授权资源权限
	 * @param token 请求token
	 * @return 用户的授权资源列表
	 */
	public List<String> getUserOauthResources(@RequestHeader(OauthConstant.REQUEST_TOKEN_KEY) String token);
	
	/**
	 * 获取系统授权资源权限
	 * @param applicationId 应用ID
	 * @return 系统授权资源
	 */
	public OauthResources getSystemOauthResources(@RequestHeader(OauthConstant.REQUEST_APP_ID_KEY) String applicationId);
}

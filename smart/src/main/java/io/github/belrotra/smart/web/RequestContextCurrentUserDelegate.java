/*
 * Resolves the current user, user code, office code and app credentials for the calling thread,
 * mostly from the HTTP request bound to it. getCurrentUser first looks for a user already stored
 * under NAME in RequestContextHolder's attributes. If none is found it builds one in
 * retrieveUserInfo, falls back to an optional default delegate, and caches the result on the
 * request. getUserCode and getOfficeCode read that cached user or else the decoded
 * x-request-token, which they cache under a separate attribute. setCurrentUser binds a user for
 * non-web threads, and cleanCurrentUser unbinds all thread attributes, so the two are meant to be
 * paired.
 */
package io.github.belrotra.smart.web;

import io.github.belrotra.smart.context.CurrentUserDelegate;
import io.github.belrotra.smart.json.JSON;
import io.github.belrotra.smart.model.UserBaseModel;
import io.github.belrotra.smart.model.UserSessionModel;
import io.github.belrotra.smart.oauth.utils.OauthTokenUtils;
import io.github.belrotra.smart.service.CloudsmartUserInfoManager;
import io.github.belrotra.smart.utils.BeanUtils;
import io.github.belrotra.smart.web.utils.HttpUtils;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.Base64Utils;
import org.springframework.util.StringUtils;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * 请求用户放到request的requestAttribute中,该Name的取值为{@link RequestContextCurrentUserDelegate#NAME}
 * 优先解析用户代码header(默认x-request-user-name, 其次x-request-token, 最后参数oauthToken)
 * 其次解析用户Json header(默认x-request-user-json, 其次x-client-request-user)
 * 用户Json需要是Base64 encode过的值
 */
public class RequestContextCurrentUserDelegate implements CurrentUserDelegate{
	/**
	 * Attribute key for the cached user; every instance uses the same class name, so all instances
	 * share one cache entry per request.
	 */
	private final String NAME = RequestContextCurrentUserDelegate.class.getName();
	/**
	 * Optional; when no manager is injected the username and token headers are skipped and only
	 * the JSON header path is tried.
	 */
	private CloudsmartUserInfoManager userInfoManager;
	private String requserHeaderKeyForUsername = "x-request-user-name";
	private String requserHeaderKeyForUserJson = "x-request-user-json";
	private CurrentUserDelegate defaultCurrentUserDelegate;
	/**
	 * Target type for the Base64 JSON header; the setter keeps this default when given null.
	 */
	private Class<? extends UserBaseModel> userEntityClass = UserSessionModel.class; /*默认类型*/
	private static final Logger LOG = LoggerFactory.getLogger(RequestContextCurrentUserDelegate.class);
	
	@SuppressWarnings("unchecked")
	@Override
	public <T extends UserBaseModel> T getCurrentUser() {
		HttpServletRequest req = HttpUtils.getRequest();
		// Read through the request attributes, so a user set by setCurrentUser off-web is found too.
		RequestAttributes attrs = RequestContextHolder.getRequestAttributes();
		if(attrs != null) {
			UserBaseModel userInfo = BeanUtils.of(attrs.getAttribute(NAME, RequestAttributes.SCOPE_REQUEST), UserBaseModel.class);
			if(userInfo != null) {
				return (T)userInfo;
			}
		}
		UserBaseModel userInfo = retrieveUserInfo();
		if(userInfo == null) {
			userInfo = getDefault();
		}
		// With no bound request the result is not cached, so each call resolves again, including a
		// new call to the default delegate.
		if(req != null) {
			// Per the servlet API a null value removes the attribute, so an unresolved user is not
			// cached and the next call tries again.
			req.setAttribute(NAME, userInfo);
		}
		return (T)userInfo;
	}
	
	/**
	 * 从请求中尝试获取用户信息.
	 * 1、请求属性 !CurrentUserInfos! (已解析过的缓存)
	 * 2、解析请求头x-request-token
	 * @return
	 */
	private String[] decodeUserInfoFromRequest() {
		HttpServletRequest request = HttpUtils.getRequest();
		if(request != null) {
			// Array cached by an earlier call in this request, so the token is decoded at most
			// once while decoding succeeds.
			String[] info = BeanUtils.of(request.getAttribute("!CurrentUserInfos!"), String[].class);
			if(info != null) {
				return info;
			}
			String oauthToken = request.getHeader("x-request-token");
			// getUserCode reads element 0 of the result and getOfficeCode reads element 1.
			info = OauthTokenUtils.decodeOauthToken(oauthToken);
			if(info != null) {
				// Only a successful decode is cached; a missing or undecodable token is decoded
				// again on every call.
				request.setAttribute("!CurrentUserInfos!", info);
				return info;
			}
		}
		return null;
	}
	
	@Override
	public String getUserCode() {
		RequestAttributes attrs = RequestContextHolder.getRequestAttributes();
		if(attrs != null ) {
			UserBaseModel userInfo = BeanUtils.of(attrs.getAttribute(NAME, RequestAttributes.SCOPE_REQUEST), UserBaseModel.class);
			if(userInfo != null) {
				return userInfo.getUserCode();
			}
		}
		
		String[] info = decodeUserInfoFromRequest();
		// A one-element array yields a user code, while getOfficeCode then falls back to the
		// interface default.
		if(info != null && info.length > 0) {
			return info[0];
		}
		return CurrentUserDelegate.super.getUserCode();
	}
	
	@Override
	public String getOfficeCode() {
		RequestAttributes attrs = RequestContextHolder.getRequestAttributes();
		if(attrs != null ) {
			UserBaseModel userInfo = BeanUtils.of(attrs.getAttribute(NAME, RequestAttributes.SCOPE_REQUEST), UserBaseModel.class);
			if(userInfo != null) {
				return userInfo.getOfficeCode();
			}
		}
		String[] info = decodeUserInfoFromRequest();
		if(info != null && info.length > 1) {
			return info[1];
		}
		return CurrentUserDelegate.super.getOfficeCode();
	}
	
	/**
	 * 获取默认的CurrentUser
	 * @return
	 */
	private <T extends UserBaseModel> T getDefault() {
		return  defaultCurrentUserDelegate != null ? defaultCurrentUserDelegate.getCurrentUser() : null;
	}
	
	private UserBaseModel retrieveUserInfo() {
		UserBaseModel rtn = null;
		HttpServletRequest request = HttpUtils.getRequest();
		if(request == null) {
			return null;
		}
		if(userInfoManager != null) {
			String tmp = null;
			// Setting the username header key to empty also skips the x-request-token header and
			// the oauthToken parameter, leaving only the JSON path.
			if(!StringUtils.isEmpty(requserHeaderKeyForUsername)) {
				tmp = request.getHeader(requserHeaderKeyForUsername);
				if(StringUtils.isEmpty(tmp)) {
					tmp = request.getHeader("x-request-token");
					if(StringUtils.isEmpty(tmp)) {
						tmp = request.getParameter("oauthToken");//最后的机会
					}
				}
			}
			// If the header holds an unknown value, loadUserInfo's null is returned here, the JSON
			// header is never read, and getCurrentUser uses the default delegate.
			if(!StringUtils.isEmpty(tmp)) {//如果有值，此处不能进行降级处理
				rtn = userInfoManager.loadUserInfo(tmp, Collections.emptyMap());/*无法提取其他参数*/
				return rtn;
			}
		}
		if(!StringUtils.isEmpty(requserHeaderKeyForUserJson)) {
			String tmp = request.getHeader(requserHeaderKeyForUserJson);
			if(StringUtils.isEmpty(tmp)) {
				tmp = request.getHeader("x-client-request-user");
			}
			if(!StringUtils.isEmpty(tmp)) {
			    // Base64Utils uses the standard Base64 alphabet, so URL-safe or malformed input
			    // throws IllegalArgumentException up through getCurrentUser.
			    String json = new String(Base64Utils.decode(tmp.getBytes(StandardCharsets.UTF_8)),StandardCharsets.UTF_8);
				rtn = JSON.deSerialize(userEntityClass, json);
				return rtn;
			}
		}
		return rtn;
	}
	@Override
	public void setCurrentUser(UserBaseModel user) {
		RequestAttributes attrs = RequestContextHolder.getRequestAttributes();
		if(attrs == null) {
			// Off-web threads get fresh attributes bound to the thread, so later getCurrentUser or
			// getUserCode calls on the same thread find this user.
			attrs = new SimpleRequestAttributes();
			RequestContextHolder.setRequestAttributes(attrs);
		}
		attrs.setAttribute(NAME, user, RequestAttributes.SCOPE_REQUEST);
	}

	@Override
	public void cleanCurrentUser() {
		// This unbinds the whole RequestAttributes object, not only the user entry, so other
		// thread-bound attributes are dropped as well.
		RequestContextHolder.resetRequestAttributes();
	}
	
	@Autowired(required=false)
	public void setUserInfoManager(CloudsmartUserInfoManager userInfoManager) {
		this.userInfoManager = userInfoManager;
	}
	
	/**
	 * Configuring an empty value disables the username, token and oauthToken lookup.
	 */
	@Value("${cloudsmart-web.requserHeaderKeyForUsername:x-request-user-name}")
	public void setRequserHeaderKeyForUsername(String requserHeaderKeyForUsername) {
		this.requserHeaderKeyForUsername = requserHeaderKeyForUsername;
	}
	@Value("${cloudsmart-web.requserHeaderKeyForUserJson:x-request-user-json}")
	public void setRequserHeaderKeyForUserJson(String requserHeaderKeyForUserJson) {
		this.requserHeaderKeyForUserJson = requserHeaderKeyForUserJson;
	}
	public void setDefaultCurrentUserDelegate(CurrentUserDelegate defaultCurrentUserDelegate) {
		this.defaultCurrentUserDelegate = defaultCurrentUserDelegate;
	}
	public String getRequserHeaderKeyForUsername() {
		return requserHeaderKeyForUsername;
	}
	public String getRequserHeaderKeyForUserJson() {
		return requserHeaderKeyForUserJson;
	}

	/**
	 * Null is ignored, so an unset userSessionClass property leaves the UserSessionModel default
	 * in place.
	 */
	public void setUserEntityClass(Class<? extends UserBaseModel> userEntityClass) {
		if(userEntityClass != null)  {
			this.userEntityClass = userEntityClass;
		}
	}
	public Class<? extends UserBaseModel> getUserEntityClass() {
		return userEntityClass;
	}
	@Override
	public String getAppId() {
		HttpServletRequest req = HttpUtils.getRequest();
		if(req == null) {
			// Without a request the interface's system code stands in as the app id.
			return getSystemCode();
		}
		// Header wins over the x-app-id parameter, which wins over appId; the result is null or
		// empty when none is present.
		String appId = req.getHeader("x-app-id");
		if(StringUtils.isEmpty(appId)) {
			appId = req.getParameter("x-app-id");
			if(StringUtils.isEmpty(appId)) {
				appId = req.getParameter("appId");
			}
		}
		return appId;
	}
	
	@Override
	public String getAppSecret() {
		HttpServletRequest req = HttpUtils.getRequest();
		if(req == null) {
			// Unlike getAppId, no fallback exists here, so off-web callers get null.
			return null;
		}
		String appSecret = req.getHeader("x-app-secret");
		if(StringUtils.isEmpty(appSecret)) {
			appSecret = req.getParameter("x-app-secret");
			if(StringUtils.isEmpty(appSecret)) {
				appSecret = req.getParameter("appSecret");
			}
		}
		return appSecret;
	}
}

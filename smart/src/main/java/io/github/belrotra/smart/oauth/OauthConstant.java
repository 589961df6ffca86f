/*
 * Holds the header and parameter names the OAuth code shares: the request token header read by
 * getUserOauthResources, the application id header read by getSystemOauthResources, and an
 * application secret key.
 */
package io.github.belrotra.smart.oauth;

public interface OauthConstant {
	/** 附加授权认证参数 */
	public static final String REQUEST_TOKEN_KEY = "x-request-token";
	/** 客户端应用ID参数 */
	public static final String REQUEST_APP_ID_KEY = "x-app-id";
	/** 客户端应用Secret参数 */
	public static final String REQUEST_APP_SECRET_KEY = "x-app-secret";
}

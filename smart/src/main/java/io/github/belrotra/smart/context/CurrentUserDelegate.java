/*
 * Defines how the current user and the application credentials are obtained. The default getters
 * read the user code, office code and position from getCurrentUser and return null when there is
 * no user, while the system code comes from the sys.systemCode setting. MockCurrentUserDelegate
 * keeps the user in a plain field, so setCurrentUser, getCurrentUser and cleanCurrentUser on one
 * instance all see the same value. Context falls back to it when it finds no delegate bean.
 */
package io.github.belrotra.smart.context;

import io.github.belrotra.smart.config.Config;
import io.github.belrotra.smart.model.UserBaseModel;
import io.github.belrotra.smart.utils.BeanUtils;

/**
 * 当前登录用户获取接口
 *
 */
public interface CurrentUserDelegate {
    /**
     * T is inferred at the call site, so a caller can assign the result to a UserBaseModel subtype
     * without writing a cast.
     */
    public <T extends UserBaseModel> T getCurrentUser();
    public default String getUserCode() {
        UserBaseModel user = getCurrentUser();
        if (user != null) {
            return user.getUserCode();
        }
        return null;
    }
    public default String getOfficeCode() {
        UserBaseModel user = getCurrentUser();
        if (user != null) {
            return user.getOfficeCode();
        }
        return null;
    }
    public default String getPosition(){
    	UserBaseModel user = getCurrentUser();
        if (user != null) {
            return user.getPosition();
        }
        return null;
    }
    public default String getSystemCode(){
        return Config.getProperty("sys.systemCode");
    }
    public String getAppId();
    public String getAppSecret();
    public void setCurrentUser(UserBaseModel user);
    public void cleanCurrentUser();
    public static class MockCurrentUserDelegate implements CurrentUserDelegate{
        private UserBaseModel mockUser;
        private String appId;
        private String appSecret;
        private String appPlatform;
        private String systemCode;
        public MockCurrentUserDelegate(){
        }
        public MockCurrentUserDelegate(UserBaseModel mockUser){
            this.mockUser = mockUser;
        }
        /**
         * The cast to T is erased at runtime. A caller that expects a different subtype gets a
         * ClassCastException at its own assignment, not here.
         */
        @SuppressWarnings("unchecked")
        public <T extends UserBaseModel> T getCurrentUser() {
            return (T) this.mockUser;
        }
        public String getAppId() {
            return appId;
        }
        public String getAppSecret() {
            return appSecret;
        }
        public UserBaseModel getMockUser() {
            return mockUser;
        }
        public void setAppId(String appId) {
            this.appId = appId;
        }
        public void setAppSecret(String appSecret) {
            this.appSecret = appSecret;
        }
        public void setAppPlatform(String appPlatform) {
            this.appPlatform = appPlatform;
        }
        @Override
        public String getSystemCode(){
            // Passes this instance's own systemCode and the configured sys.systemCode to
            // BeanUtils.ifnull; setSystemCode changes only the first argument.
            return BeanUtils.ifnull(systemCode, Config.getProperty("sys.systemCode"));
        }
        public void setSystemCode(String systemCode) {
            this.systemCode = systemCode;
        }
        @Override
        public void setCurrentUser(UserBaseModel user) {
            this.mockUser = user;
        }
        @Override
        public void cleanCurrentUser() {
            // After this call, getCurrentUser and the default getters return null until
            // setCurrentUser is called again.
            this.mockUser = null;
        }
        
    }
}

/*
 * Holds the Spring ApplicationContext in a static field and uses it to pick, once, the
 * CurrentUserDelegate that reports the current user. setApplicationContext should run before the
 * first currentUserDelegate call. Once a delegate is cached, later calls return it without looking
 * at the context again, and that includes the mock chosen when no context is set yet.
 * getCurrentUser and getCurrentUserCode both go through that cached delegate.
 */
package io.github.belrotra.smart.context;

import io.github.belrotra.smart.config.Config;
import io.github.belrotra.smart.framework.core.util.ContextUtils;
import io.github.belrotra.smart.model.UserBaseModel;

import org.springframework.context.ApplicationContext;
import org.springframework.lang.Nullable;
import org.springframework.util.ClassUtils;
import org.springframework.util.StringUtils;

/**
 * 获取程序相关上下文: {@link ApplicationContext}
 * 
 *
 */
public final class Context {
    /**
     * Marked volatile so that the unsynchronized null check in currentUserDelegate sees a delegate
     * that another thread has fully published.
     */
    private static volatile CurrentUserDelegate userDelegate;
    private static ApplicationContext context;
    private Context() {}
    public static ApplicationContext getApplicationContext() {
        return context;
    }
    public static void setApplicationContext(ApplicationContext applicationContext) {
        // ContextUtils is looked up by name first, so the context is passed to it only when that
        // class is on the classpath.
        if (ClassUtils.isPresent("io.github.belrotra.smart.framework.core.util.ContextUtils", ClassUtils.getDefaultClassLoader())) {
            ContextUtils.setApplicationContext(applicationContext);
        }
        Context.context = applicationContext;
    }
    public static CurrentUserDelegate currentUserDelegate() {
        // The lookup order is a bean named by the cloudsmart.currentUserDelegateBeanName property,
        // then a bean named cloudsmart.currentUserDelegate, then a bean found by type. Exceptions
        // from the first and last lookups are swallowed, so the search moves on to the next step.
        if (userDelegate == null) {
            ApplicationContext context = getApplicationContext();
            if (context != null) {
                synchronized (CurrentUserDelegate.class) {
                    if (userDelegate == null) {
                        String beanName = Config.getProperty("cloudsmart.currentUserDelegateBeanName");
                        if (!StringUtils.isEmpty(beanName)) {
                            try {
								userDelegate = context.getBean(beanName,CurrentUserDelegate.class);
							} catch (Exception e) {
							}
                        } else if (context.containsBean("cloudsmart.currentUserDelegate")) {
                            userDelegate = context.getBean("cloudsmart.currentUserDelegate", CurrentUserDelegate.class);
                        }
                        if (userDelegate == null) {
							try {
								// Looking a bean up by type throws when there is no bean or more
								// than one candidate, and that exception is swallowed here.
								userDelegate = context.getBean(CurrentUserDelegate.class);
							} catch (Exception e) {
							}
						}
                    }
                }
            }
            // This is also reached when no context is set, so a mock with no user gets cached and
            // getCurrentUser then returns null.
            if (userDelegate == null) {
                userDelegate = new CurrentUserDelegate.MockCurrentUserDelegate();
            }
        }
        return userDelegate;
    }
    public static synchronized void setCurrentUserDelegate(CurrentUserDelegate ud) {
        Context.userDelegate = ud;
    }
    public static @Nullable <T extends UserBaseModel> T getCurrentUser() {
    	return currentUserDelegate().getCurrentUser();
    }
    public static String getCurrentUserCode() {
        UserBaseModel user = getCurrentUser();
        // Returns null when the delegate has no current user.
        return user == null ? null : user.getUserCode();
    }
}

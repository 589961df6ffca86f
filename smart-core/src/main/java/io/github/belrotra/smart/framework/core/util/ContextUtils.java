/*
 * Keeps the running ApplicationContext in a static field so that static code can look up beans.
 * initialize stores the context it receives, as does setApplicationContext, and a later context
 * replaces an earlier one. The lookup methods read that field, so they throw NullPointerException
 * if called before any context is set.
 */
package io.github.belrotra.smart.framework.core.util;

import java.util.Map;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * DESCRIPTION: 持有运行中的ApplicationContext，供静态代码取bean；
 * 作为ApplicationContextInitializer登记在META-INF/spring.factories中，每个Spring Boot应用启动时都会设置
 */

public class ContextUtils implements ApplicationContextInitializer<ConfigurableApplicationContext> {

    @Override
    public void initialize(ConfigurableApplicationContext context) {
        setApplicationContext(context);
    }

    private static ApplicationContext applicationContext;

    public static void setApplicationContext(ApplicationContext context) {
        applicationContext = context;
    }

    public static ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    public static Object getBean(String name) {
        return applicationContext.getBean(name);
    }

    /**
     * Spring's getBean by type fails when no bean or more than one bean matches, while
     * getBeansOfType returns a map that is empty when none match.
     */
    public static Object getBeanOfType(Class<?> type) {
        return applicationContext.getBean(type);
    }

    public static <T> Map<String, T> getBeansOfType(Class<T> type) {
        return applicationContext.getBeansOfType(type);
    }
}

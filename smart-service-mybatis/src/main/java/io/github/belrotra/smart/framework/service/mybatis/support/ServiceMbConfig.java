/*
 * Reads /systemConfig.properties from the classpath once, at class load, and exposes its
 * MODEL_PACKAGE entry as a constant.
 */
package io.github.belrotra.smart.framework.service.mybatis.support;

import java.io.InputStream;
import java.util.Properties;

public class ServiceMbConfig {
    public static final String MODEL_PACKAGE;

    static {
        Properties cfg = new Properties();
        try (InputStream is = ServiceMbConfig.class.getResourceAsStream("/systemConfig.properties")) {
            cfg.load(is);
        } catch (Exception e) {
            e.printStackTrace();
        }
        MODEL_PACKAGE = cfg.getProperty("MODEL_PACKAGE", "io.github.belrotra.smart");
    }
}

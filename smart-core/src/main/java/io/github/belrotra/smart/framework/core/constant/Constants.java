package io.github.belrotra.smart.framework.core.constant;

/**
 * DESCRIPTION:  框架常用常量
 */

public class Constants {

    /** 密码加密前缀 **/
    public static final String ENC_PASSWORD_PREFIX = "ENC(";

    /** 密码加密后缀 **/
    public static final String ENC_PASSWORD_SURFIX = ")";

}

/*
 * Wraps a password as ENC(...) holding its Base64 form with the bytes reversed, which is the
 * format PasswordDecoderUtils reads back.
 */
package io.github.belrotra.smart.framework.core.util;

import io.github.belrotra.smart.framework.core.constant.Constants;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.ArrayUtils;

/**
 * DESCRIPTION: 密码编码
 */

public class PasswordEncoderUtils {

    public static String encodePassword(String plaintextPassword) {
        if (plaintextPassword == null || "".equals(plaintextPassword)) {
            return plaintextPassword;
        }

        // Base64编码
        byte[] encodedBytes = Base64.encodeBase64(plaintextPassword.getBytes());

        // 反转
        ArrayUtils.reverse(encodedBytes);

        // E.g. ab gives Base64 YWI=, reversed =IWY, so the result is ENC(=IWY); null or empty
        // input is returned unchanged.
        return Constants.ENC_PASSWORD_PREFIX + new String(encodedBytes) + Constants.ENC_PASSWORD_SURFIX;
    }
}

/*
 * Undoes the encoding made by PasswordEncoderUtils: strips the ENC( and ) wrapper, reverses the
 * bytes back and Base64-decodes them.
 */
package io.github.belrotra.smart.framework.core.util;

import io.github.belrotra.smart.framework.core.constant.Constants;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.ArrayUtils;

/**
 * DESCRIPTION: 密码解密
 */

public class PasswordDecoderUtils {

    public static String decodePassword(String encodedPassword) {
        if (encodedPassword == null || "".equals(encodedPassword)) {
            return encodedPassword;
        }
        // 反转后Base64解码
        if (encodedPassword.startsWith(Constants.ENC_PASSWORD_PREFIX)
                && encodedPassword.endsWith(Constants.ENC_PASSWORD_SURFIX)) {
            encodedPassword = encodedPassword.substring(Constants.ENC_PASSWORD_PREFIX.length(),
                    encodedPassword.length() - Constants.ENC_PASSWORD_SURFIX.length());
            // Uses the platform default charset, as the encoder does; e.g. ENC(=IWY) gives =IWY,
            // which reversed is YWI= and decodes to ab.
            byte[] encodeBytes = encodedPassword.getBytes();
            ArrayUtils.reverse(encodeBytes);
            return new String(Base64.decodeBase64(encodeBytes));

        }
        // A non-empty value without the wrapper yields null, not the input.
        return null;
    }
}

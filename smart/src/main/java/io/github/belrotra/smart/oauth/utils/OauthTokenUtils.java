/*
 * Packs a user code and an office code into an opaque Base64 token and unpacks them again.
 * encodeOauthToken writes each code as a one-byte length followed by its UTF-8 bytes, appends a
 * random UUID string, reverses the whole byte array and Base64-encodes it. decodeOauthToken undoes
 * the Base64 and the reversal, then reads the two length-prefixed codes in the same order and
 * ignores the UUID tail. main runs one round trip and prints both sides.
 */
package io.github.belrotra.smart.oauth.utils;

import io.github.belrotra.smart.model.UserSessionModel;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import org.apache.commons.lang.ArrayUtils;
import org.springframework.util.Base64Utils;
import org.springframework.util.StringUtils;

/**
 * 用户编码和部门编码编码扩展到OauthToken中
 */
public class OauthTokenUtils {
    /**
     * 将用户会话编码到OauthToken中
     *
     * @param user 用户内容
     * @return 返回Oauth2Token
     */
    public static String encodeOauthToken(UserSessionModel user) {
        // The fixed 512-byte buffer caps the token; if the codes plus the 36-byte UUID exceed it,
        // put throws BufferOverflowException.
        ByteBuffer buffer = ByteBuffer.allocate(512);
        String code = user.getUserCode();
        if (StringUtils.isEmpty(code)) {
            // A zero length byte means no code, and decode leaves that entry null.
            buffer.put((byte) 0);
        } else {
            byte[] bytes = code.getBytes(StandardCharsets.UTF_8);
            buffer.put((byte) bytes.length);
            buffer.put(bytes);
        }
        String officeCode = user.getOfficeCode();
        if (StringUtils.isEmpty(officeCode)) {
            buffer.put((byte) 0);
        } else {
            byte[] bytes = officeCode.getBytes(StandardCharsets.UTF_8);
            buffer.put((byte) bytes.length);
            buffer.put(bytes);
        }
        byte[] bytes = UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);
        buffer.put(bytes);
        // Only the bytes written so far are copied out. For "MCBS" and "MCBS_TEST" that is
        // 1+4+1+9+36 = 51 bytes.
        bytes = new byte[buffer.position()];
        buffer.position(0);
        buffer.get(bytes);
        // Reversing puts the UUID bytes first, so the codes are not at the start of the Base64
        // text; decode must reverse again before reading.
        ArrayUtils.reverse(bytes);
        return Base64Utils.encodeToString(bytes);
    }

    /**
     * 从字符串得到用户会话信息
     *
     * @param oauthToken 包含编码后用户信息的oauthToken
     * @return 用户编码和部门编码
     */
    public static String[] decodeOauthToken(String oauthToken) {
        // Tokens under 50 characters are refused. The 51-byte example encodes to 68 Base64
        // characters and passes.
        if (oauthToken != null && oauthToken.length() >= 50) {
            try {
                String userCode = null;
                String officeCode = null;
                byte[] bytes = Base64Utils.decode(oauthToken.getBytes(StandardCharsets.UTF_8));
                ArrayUtils.reverse(bytes);
                ByteBuffer buffer = ByteBuffer.wrap(bytes);
                int len = buffer.get();
                if (len > 0) {
                    byte[] tmp = new byte[len];
                    buffer.get(tmp);
                    userCode = new String(tmp, StandardCharsets.UTF_8);
                }
                len = buffer.get();
                if (len > 0) {
                    byte[] tmp = new byte[len];
                    buffer.get(tmp);
                    officeCode = new String(tmp, StandardCharsets.UTF_8);
                }
                return new String[]{userCode, officeCode};
            } catch (Exception e) {
                // Bad Base64 or lengths that run past the data end up here, so callers get null
                // instead of an exception.
                return null;
            }

        } else {
            return null;
        }
    }

    public static void main(String[] args) {
        String userCode = "MCBS";
        String officeCode = "MCBS_TEST";
        UserSessionModel user = new UserSessionModel();
        user.setUserCode(userCode);
        user.setOfficeCode(officeCode);
        // The mobile number is set but not encoded, so it does not survive the round trip.
        user.setMobile("18888888888");
        String token = encodeOauthToken(user);
        System.out.println(token);
        String[] infos = decodeOauthToken(token);
        System.out.println(Arrays.toString(infos));
    }
}

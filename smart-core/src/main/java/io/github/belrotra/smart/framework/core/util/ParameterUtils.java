/*
 * Splits a comma list into trimmed, non-empty values and joins an array back into one. Splitting
 * null gives an empty array, and a value that contains a comma does not come back unchanged.
 */
package io.github.belrotra.smart.framework.core.util;

import org.springframework.util.StringUtils;

/**
 * DESCRIPTION: 参数工具类，逗号分隔的参数值与数组互转
 */

public class ParameterUtils {

    /**
     * "name,sex" 转为 {"name","sex"}，去掉空白和空值
     */
    public static String[] splitValues(String text) {
        return StringUtils.tokenizeToStringArray(text, ",");
    }

    /**
     * {"name","sex"} 转为 "name,sex"
     */
    public static String joinValues(String[] values) {
        return StringUtils.arrayToCommaDelimitedString(values);
    }
}

package io.github.belrotra.smart.framework.core.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * DESCRIPTION: 日期工具类
 */

public class DateUtils {

    /**
     * SimpleDateFormat keeps mutable state and is not thread-safe, so these shared static instances
     * only give the patterns; each parse or format below works on its own copy of them.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    public static final SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static final SimpleDateFormat MONTH_FORMAT = new SimpleDateFormat("yyyy-MM");

    private static SimpleDateFormat copy(SimpleDateFormat format) {
        return (SimpleDateFormat) format.clone();
    }

    /**
     * 解析日期字符串，支持到秒
     * @param source
     * @return
     */
    public static Date parse(String source) throws ParseException{
        // Null or blank input gives null and not a ParseException.
        if (source == null || source.trim().length() == 0) {
            return null;
        }

        // to second
        if (source.length() <= DATE_TIME_FORMAT.toPattern().length()
                && source.length() >= DATE_TIME_FORMAT.toPattern().length() - 5) {
            try {
                // A failure here is swallowed so that shorter formats can still be tried.
                return copy(DATE_TIME_FORMAT).parse(source);
            } catch (ParseException e){
                // 尝试下一种格式
            }
        }

        // to day
        if (source.length() <= DATE_FORMAT.toPattern().length()
                && source.length() >= DATE_FORMAT.toPattern().length() - 2) {
            try {
                return copy(DATE_FORMAT).parse(source);
            } catch (ParseException e){
                // 尝试下一种格式
            }
        }

        // to month
        if (source.length() <= MONTH_FORMAT.toPattern().length()
                && source.length() >= MONTH_FORMAT.toPattern().length() - 1) {
            try {
                return copy(MONTH_FORMAT).parse(source);
            } catch (ParseException e){
                // 尝试下一种格式
            }
        }

        // date time throw
        return copy(DATE_TIME_FORMAT).parse(source);
    }

    /**
     * yyyy-MM-dd 格式转日期
     * @param source 参数
     * @return
     * @throws ParseException
     */
    public static Date parseDate(String source) throws ParseException{
        if (source == null || source.trim().length() == 0) {
            return null;
        } else{
            return copy(DATE_FORMAT).parse(source);
        }
    }

    /**
     * 日期转 yyyy-MM-dd 格式
     * @param date
     * @return
     */
    public static String formatDate(Date date){
        return formatDate(date, null);
    }

    /**
     * 日期转 yyyy-MM-dd 格式
     * @param date
     * @param defaultValue
     * @return
     */
    public static String formatDate(Date date, String defaultValue){
        if (date == null) {
            return defaultValue;
        } else{
            return copy(DATE_FORMAT).format(date);
        }
    }

    /**
     * 日期时间格式转日期
     * @param source
     * @return
     * @throws ParseException
     */
    public static Date parseDateTime(String source) throws ParseException{
        if (source == null || source.trim().length() == 0) {
            return null;
        } else{
            return copy(DATE_TIME_FORMAT).parse(source);
        }
    }

    /**
     * 日期转 yyyy-MM-dd HH:mm:ss 格式
     * @param date
     * @return
     */
    public static String formatDateTime(Date date){
        return formatDateTime(date, null);
    }

    /**
     * 日期转 yyyy-MM-dd HH:mm:ss 格式
     * @param date
     * @param defaultValue
     * @return
     */
    public static String formatDateTime(Date date, String defaultValue){
        if (date == null) {
            return defaultValue;
        } else{
            return copy(DATE_TIME_FORMAT).format(date);
        }
    }

    /**
     * 年月格式转日期
     * @param source
     * @return
     * @throws ParseException
     */
    public static Date parseMonth(String source) throws ParseException{
        if (source == null || source.trim().length() == 0) {
            return null;
        } else{
            return copy(MONTH_FORMAT).parse(source);
        }
    }

    /**
     * 日期转 yyyy-MM 格式
     * @param date
     * @return
     */
    public static String formatMonth(Date date){
        return formatMonth(date, null);
    }

    /**
     * 日期转 yyyy-MM 格式
     * @param date
     * @param defaultValue
     * @return
     */
    public static String formatMonth(Date date, String defaultValue){
        if (date == null) {
            return defaultValue;
        } else{
            return copy(MONTH_FORMAT).format(date);
        }
    }

}

/*
 * Adds pattern-based formatting and Calendar arithmetic to the framework's core DateUtils, whose
 * parse and formatDateTime BeanUtils uses for String and Date conversion.
 */
package io.github.belrotra.smart.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具类, 在框架核心的DateUtils上增加按格式输出与日期加减
 */
public class DateUtils extends io.github.belrotra.smart.framework.core.util.DateUtils {

	/**
	 * 按指定格式输出日期, 日期为空时返回null
	 */
	public static String format(Date date, String pattern) {
		// A new SimpleDateFormat is made on each call because instances of that class must not be
		// shared between threads.
		return date == null ? null : new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * 日期加减, field为{@link Calendar}的字段, 如Calendar.DATE
	 */
	public static Date add(Date date, int field, int amount) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// E.g. add(d, Calendar.DATE, -1) gives the same time on the previous day, in the default
		// time zone.
		calendar.add(field, amount);
		return calendar.getTime();
	}
}

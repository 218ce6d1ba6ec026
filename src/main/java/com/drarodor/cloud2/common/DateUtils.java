/*
 * Date formatting helpers built on SimpleDateFormat with Locale.CHINA; each call creates a new
 * formatter.
 */
package com.drarodor.cloud2.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日期格式化工具
 */
public class DateUtils {

	public static final String DATE_FORMAT = "yyyy-MM-dd";
	/** 服务器返回的日期时间格式 */
	public static final String SERVER_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	/** 页面显示的日期时间格式 */
	public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm";

	public static String format(Date date, String pattern) {
		return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
	}

	/**
	 * 服务器日期时间转为显示格式，无法解析时原样返回
	 */
	public static String formatDateTime(String dateTime) {
		try {
			// Parses with the server pattern and reprints without seconds. Text that does not
			// begin with a full server date-time throws ParseException and is returned unchanged.
			return format(new SimpleDateFormat(SERVER_DATE_TIME_FORMAT, Locale.CHINA).parse(dateTime), DATE_TIME_FORMAT);
		} catch (ParseException e) {
			return dateTime;
		}
	}
}

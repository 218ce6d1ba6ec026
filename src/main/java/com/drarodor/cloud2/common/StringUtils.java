/*
 * isNotEmpty is false for both null and "".
 */
package com.drarodor.cloud2.common;

/**
 * 字符串工具
 */
public class StringUtils {

	public static boolean isNotEmpty(String str) {
		return str != null && str.length() > 0;
	}
}

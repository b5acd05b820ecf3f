/*
 * String checks and conversions for values that often arrive as text built from possibly null
 * objects or json-lib values.
 */
package com.belribex.utils;

import net.sf.json.JSONNull;

/**
 * 字符串工具类
 */
public class StrUtils {

	/**
	 * 为空判断：null、空白以及文本"null"都算空（调用处常用""+map.get(x)拼出"null"）
	 */
	public static boolean isEmpty(String s) {
		if (s == null)
			return true;
		String tmp = s.trim();
		return tmp.length() == 0 || "null".equals(tmp);
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	/**
	 * 按正则表达式分割字符串，为空时返回长度为0的数组
	 */
	public static String[] stringToArray(String s, String regex) {
		if (isEmpty(s))
			return new String[0];
		// split drops trailing empty strings, so "a,b," with "," gives [a, b].
		return s.split(regex);
	}

	/**
	 * null（包括json的null）转为空串
	 */
	public static String Null2Blank(Object o) {
		// Both Java null and json-lib's JSONNull become empty text; anything else uses its
		// toString.
		if (o == null || o instanceof JSONNull)
			return "";
		return o.toString();
	}
}

/*
 * Maps a status code string to a Chinese message: "0", "1", "2" and "100" each have their own
 * text, and any other value, null included, gets the unknown-error text.
 */
package com.belribex.mail;

public class ConnectionException {
	public static String getMessage(String exception) {
		if ("0".equals(exception)) {
			return "连接正常";
		} else if ("1".equals(exception)) {
			return "可能是邮箱@后面的内容输入错误";
		} else if ("2".equals(exception)) {
			return "可能是邮箱或者密码输入不正确";
		} else if ("100".equals(exception)) {
			return "网络连接失败";
		} else {
			return "未知错误";
		}
	}
}

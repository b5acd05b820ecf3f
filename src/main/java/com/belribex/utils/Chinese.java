package com.belribex.utils;

import java.net.URLEncoder;

/**
 * 中文编码处理
 */
public class Chinese {
	/**
	 * 按ISO-8859-1读入的GBK文本转为中文；已是中文的文本原样返回
	 */
	public static String toChinese(String s) {
		if (s == null)
			return "";
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) > 0xFF)
				return s;
		}
		try {
			return new String(s.getBytes("ISO-8859-1"), "GBK");
		} catch (Exception e) {
			e.printStackTrace();
			return s;
		}
	}

	/**
	 * 按GBK进行URL编码
	 */
	public static String URLEncode(String s) {
		try {
			return URLEncoder.encode(s, "GBK");
		} catch (Exception e) {
			e.printStackTrace();
			return s;
		}
	}
}

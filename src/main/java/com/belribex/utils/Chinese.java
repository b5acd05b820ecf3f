/*
 * Repairs text whose GBK bytes were read as ISO-8859-1, and URL-encodes text as GBK.
 */
package com.belribex.utils;

import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * 中文编码处理
 */
public class Chinese {
	/**
	 * 按ISO-8859-1读入的GBK文本转为中文；已是中文或不是GBK的文本原样返回
	 */
	public static String toChinese(String s) {
		if (s == null)
			return "";
		for (int i = 0; i < s.length(); i++) {
			// A char above 0xFF cannot come from ISO-8859-1 decoding, so such a string is taken as
			// already correct.
			if (s.charAt(i) > 0xFF)
				return s;
		}
		try {
			// 严格解码：字节不是完整的GBK时抛出异常
			return Charset.forName("GBK").newDecoder().decode(ByteBuffer.wrap(s.getBytes("ISO-8859-1"))).toString();
		} catch (Exception e) {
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

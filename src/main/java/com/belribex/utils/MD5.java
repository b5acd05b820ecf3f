/*
 * Hashes a string's UTF-8 bytes with MD5 and returns the digest as hex text; it returns empty text
 * if hashing fails.
 */
package com.belribex.utils;

import java.security.MessageDigest;

/**
 * MD5加密
 */
public class MD5 {
	/**
	 * 32位小写的MD5值
	 */
	public static String GetMD5Code(String s) {
		StringBuilder sb = new StringBuilder();
		try {
			byte[] bytes = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			for (int i = 0; i < bytes.length; i++) {
				// & 0xff turns the signed byte into 0-255 and %02x pads it to two digits, so 0x0a
				// becomes 0a and 16 bytes give 32 characters.
				sb.append(String.format("%02x", bytes[i] & 0xff));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sb.toString();
	}
}

/*
 * Three static methods, each returning a fixed dotted numeric string.
 */
package com.iflytek.sunflower.a;

public class c {
	public static String a()
	{
		return "1.0.11";
	}
	public static String b()
	{
		return "1.0.1";
	}
	public static String c()
	{
		return "1.0.2";
	}
}

/*
 * Random whole number in [min, max]; 1 and 6 give nextInt(6) + 1. max must not be below min.
 */
package com.belribex.utils;

import java.util.Random;

/**
 * 数字工具类
 */
public class NumUtils {
	/**
	 * min到max之间（含两端）的随机整数
	 */
	public static int getRandom(int min, int max) {
		return min + new Random().nextInt(max - min + 1);
	}
}

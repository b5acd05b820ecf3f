/*
 * Scales a size by a factor and rounds it to whole pixels, e.g. 14 × 1.5 = 21.
 */
package com.belribex.utils;

/**
 * 显示尺寸换算
 */
public class DisplayUtil {
	/**
	 * sp转px
	 */
	public static int sp2px(float sp, float fontScale) {
		return (int) (sp * fontScale + 0.5f);
	}
}

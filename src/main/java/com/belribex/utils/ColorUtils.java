/*
 * Maps an index to a fixed opaque ARGB color, and any index from the palette's length up gets
 * opaque red.
 */
package com.belribex.utils;

public class ColorUtils {

	public static int[] colors = {0xFFFF6600,0xFF0066CC,0xFF009933,
		0xFFFF0033, 0xFF8E388E, 0xFFFF00FF,0xFF990099,0xFF00868B,
		0xFF545454,0xFF87CEFF,0xFFA020F0,0xFF330033};
	
	public static int getColorByIndex(int i) {
		// 数量超过能定义颜色的上限
		if(i>=colors.length)
			return 0xFFFF0000;
		return colors[i];
	}
}

/*
 * Caches the display's scaled density from the first Activity passed to getInstance; later calls
 * return that instance and ignore their argument.
 */
package com.belribex.taskkiller.reporer;

import android.app.Activity;

/**
 * 屏幕参数
 */
public class MySystemParams {
	private static MySystemParams params = null;
	public float fontScale;

	private MySystemParams(Activity activity) {
		fontScale = activity.getResources().getDisplayMetrics().scaledDensity;
	}

	public static MySystemParams getInstance(Activity activity) {
		if (params == null)
			params = new MySystemParams(activity);
		return params;
	}
}

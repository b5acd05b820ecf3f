// Stand-in for the umeng analytics SDK (com.umeng.analytics.MobclickAgent): the calls the app makes, all no-ops.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onPageStart(String pageName) {
	}

	public static void onPageEnd(String pageName) {
	}
}

// Stand-in for the umeng update SDK (com.umeng.update.UmengUpdateAgent): the update check finds no update,
// so nothing is shown (the app sets no update listener).
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {

	public static void setUpdateOnlyWifi(boolean updateOnlyWifi) {
	}

	public static void setUpdateAutoPopup(boolean updateAutoPopup) {
	}

	public static void forceUpdate(Context context) {
		// 没有新版本
	}
}

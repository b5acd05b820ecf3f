/*
 * Keeps a screen-on receiver active for the life of the service. onCreate registers a new
 * ScreenActionReceiver with this service's context, and onDestroy unregisters that same instance.
 */
package com.belribex.taskkiller;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

/**
 * 服务创建时注册亮屏事件接收器，服务销毁时解绑
 *
 */
public class ScreenNotifyService extends Service {

	private ScreenActionReceiver mScreenReceiver;
	
	@Override
	public IBinder onBind(Intent intent) {
		// Started-only service; binding is not supported.
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		 mScreenReceiver = new ScreenActionReceiver();
		 IntentFilter filter = new IntentFilter();
		 filter.addAction(Intent.ACTION_SCREEN_ON);
		 registerReceiver(mScreenReceiver, filter);
	}
	
	@Override
	public void onDestroy() {
		unregisterReceiver(mScreenReceiver);
		super.onDestroy();
	}

}

/*
 * On each screen-on broadcast it may toast how many open tasks are due today or earlier, then
 * starts the push agent and refreshes the task-list widget. The register/unregister pair lets the
 * receiver attach itself to a context, and isRegisterReceiver keeps either call from being
 * repeated on the same instance.
 */
package com.belribex.taskkiller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.belribex.utils.DBHelper;
import com.belribex.utils.DateTimeUtils;
import com.umeng.message.PushAgent;

/**
 * 亮屏事件接收器
 * 
 */
public class ScreenActionReceiver extends BroadcastReceiver {
	
	private boolean isRegisterReceiver = false; 
	
	/**
	 * 注册接收器
	 * @param mContext
	 */
	public void registerScreenActionReceiver(Context mContext) { 
        if(isRegisterReceiver == false) { 
            isRegisterReceiver = true; 
            IntentFilter filter = new IntentFilter(); 
            filter.addAction(Intent.ACTION_SCREEN_ON); 
            mContext.registerReceiver(this, filter); 
        } 
    } 
     
	/**
	 * 解绑接收器
	 * @param mContext
	 */
    public void unRegisterScreenActionReceiver(Context mContext) { 
        if(isRegisterReceiver){ 
            isRegisterReceiver = false; 
            mContext.unregisterReceiver(this); 
        } 
    } 
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equals(Intent.ACTION_SCREEN_ON)){
			boolean isNotify=PreferenceManager.getDefaultSharedPreferences(context)
					.getBoolean("notifications_unlock_screen", true);
			if(isNotify){
				int count=getTodayTaskCount(context);
				if(count>0){
					Toast.makeText(context, "今天还有"+count+"件待办事项！-idodo", Toast.LENGTH_LONG).show();
				}
			}
		
			//启动推送服务
			PushAgent.getInstance(context).onAppStart();

            //刷新widget
            TaskListWidgetProvider.notifyWidget(context);
		}
	}
	
	private int getTodayTaskCount(Context context){
		DBHelper dbHelper = new DBHelper(context);
		String strDate = DateTimeUtils.getDateStr(0);
		dbHelper.open();
		// Counts rows with status 0 whose next warning date, as YYYY-MM-DD text, sorts at or
		// before today's date string, so overdue tasks are included.
		String sql = "SELECT count(id) as c FROM tasks WHERE status=0 and " +
				"strftime('%Y-%m-%d',nextwarningtime)<='"+strDate+"'";
		int count=0;
		Cursor returnCursor = dbHelper.rawQuery(sql, null);
		// The aggregate yields one row; only the first is read, and count stays 0 if none comes
		// back.
		while (returnCursor.moveToNext()) {
			count=returnCursor.getInt(returnCursor
					.getColumnIndexOrThrow("c"));
			break;
		}
		returnCursor.close();

		dbHelper.closeclose();
		
		return count;
	}
}

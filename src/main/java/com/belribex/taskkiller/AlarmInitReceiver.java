/*
 * Runs once after the device finishes booting. It re-registers alarms for pending tasks whose
 * alert time is still in the future and marks those tasks with warningtype 2. It then starts
 * ScreenNotifyService and schedules the repeating mail-check broadcast. Alarms do not survive a
 * reboot, so this receiver restores them.
 */
package com.belribex.taskkiller;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.belribex.mail.MailCheckReceiver;
import com.belribex.utils.DBHelper;

/**
 * 将闹钟时间存放到闹钟服务中去，同时启动手机屏幕解锁监听服务和邮件推送服务
 */
public class AlarmInitReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other broadcast action is ignored.
        if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
        	//设置闹钟时间
        	setAlarmTime(context);
        	
            // 开启屏幕解锁监听服务
        	Intent sintent = new Intent("com.belribex.taskkiller.ScreenNotifyService").setPackage(context.getPackageName());
        	context.startService(sintent);
        	
        	//开启邮件推送服务
        	startMailCheckServer(context);
        }
    }
    
    private void startMailCheckServer(Context ctx){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		// The period is stored in minutes and converted to milliseconds below; 15 minutes gives
		// 900000 ms.
		int minutes=settings.getInt(Constant.MAIL_CHECK_PERIOD, Constant.MAIL_CHECK_DEFAULT_PERIOD);
		
		Intent intent= new Intent(ctx, MailCheckReceiver.class); 
		PendingIntent sender=PendingIntent.getBroadcast(ctx, Constant.MAIL_CHECK_REQUEST_CODE, intent, 0); 

		AlarmManager alarmMgr; 
		// 获取闹钟管理者 
		alarmMgr = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE); 
		// The first check fires immediately, then repeats every period. Reusing the fixed request
		// code replaces any earlier repeating alarm.
		alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), minutes*60*1000, sender);		
    }
    
	private void setAlarmTime(Context context) {
		// Selects tasks that have an alert_time, have status 0, and whose alert time is later than
		// the local current time, so reminders already past are not rescheduled.
		String strSql = "SELECT id,alert_time FROM tasks WHERE ifnull(alert_time,'') and status=0 and julianday(strftime('%Y-%m-%d %H:%M:%S',alert_time))>julianday(strftime('%Y-%m-%d %H:%M:%S','now','localtime'))";
		DBHelper dbhelper=new DBHelper(context);
		dbhelper.open();
		Alarm alarm=new Alarm(context);
		
		Cursor cursor = dbhelper.rawQuery(strSql, null);
		while (cursor.moveToNext()) {
			String id=cursor.getString(cursor.getColumnIndexOrThrow("id"));
			String alert_time=cursor.getString(cursor.getColumnIndexOrThrow("alert_time"));
			// Each row goes through Alarm.setAlarm, so alert_time must parse as date and time.
			alarm.setAlarm(id, alert_time);
			//更改数据库信息
			update(context,id);
		}
		cursor.close();
		dbhelper.closeclose();
	}
	
	//更改数据库信息
	private void update(Context context,String id){
		// Opens a separate DBHelper for each update while the outer query's cursor is still open.
		DBHelper dbhelper=new DBHelper(context);
		dbhelper.open();
		String strSql="UPDATE tasks SET warningtype=2 WHERE id="+id;
		dbhelper.execSQL(strSql);
		dbhelper.closeclose();
	}
}

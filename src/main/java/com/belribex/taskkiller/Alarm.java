/*
 * Schedules, reschedules and cancels task reminders through AlarmManager. Each reminder is a
 * broadcast to AlarmReceiver whose request code is the task id parsed as an int, so each task owns
 * at most one pending alarm. Cancelling also writes warningtype "0" to the task's row in the tasks
 * table.
 */
package com.belribex.taskkiller;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.belribex.utils.DBHelper;
import com.belribex.utils.DateTimeUtils;
import com.belribex.utils.StrUtils;

import java.util.Calendar;

public class Alarm {
	Context ctx;
	
	public Alarm(Context ctx){
		this.ctx=ctx;
	}
	
	/**
	 * Splits the date part on "-" into year, month and day, and the time part on ":" into hour and
	 * minute. Integer.parseInt throws NumberFormatException if any piece is not numeric, so the
	 * alarm is never scheduled.
	 */
	public boolean setAlarm(String id,String selectedDateTime){
		Calendar cal = Calendar.getInstance();
		
		String strDate=DateTimeUtils.getOnlyDate(selectedDateTime);
		String aDate[]=StrUtils.stringToArray(strDate, "-");
		int intYear=Integer.parseInt(aDate[0]);
		int intMonth=Integer.parseInt(aDate[1]);
		int intDay=Integer.parseInt(aDate[2]);
		String strTime=DateTimeUtils.getOnlyTime(selectedDateTime);
		String aTime[]=StrUtils.stringToArray(strTime, ":");
		int intHour=Integer.parseInt(aTime[0]);
		int intMinute=Integer.parseInt(aTime[1]);
		
		cal.set(Calendar.YEAR, intYear);
		// Calendar months are zero-based, so a month of 3 in the string becomes 2 here.
		cal.set(Calendar.MONTH, intMonth-1);
		cal.set(Calendar.DATE, intDay);	
		cal.set(Calendar.HOUR_OF_DAY, intHour);
		cal.set(Calendar.MINUTE, intMinute);
		// Zeroing the seconds makes the alarm fire at the start of the minute; milliseconds keep
		// whatever getInstance captured.
		cal.set(Calendar.SECOND, 0);
		
		Intent intent = new Intent(ctx, AlarmReceiver.class);
		
		intent.putExtra("id", id);
		// Only the time part is forwarded; AlarmReceiver passes it on to TaskNotifyActivity.
		intent.putExtra("nextwarningtime", DateTimeUtils.getOnlyTime(selectedDateTime));
		//这个id必须是一个唯一值，否则后面的闹铃会覆盖前面的闹铃
        PendingIntent sender = PendingIntent.getBroadcast(ctx, Integer.parseInt(id), intent, 0);

        // 获得闹钟管理的实例
        AlarmManager am = (AlarmManager)ctx.getSystemService(ctx.ALARM_SERVICE);
        // RTC_WAKEUP uses wall-clock time and wakes the device. Setting an equal PendingIntent
        // replaces the alarm already scheduled for this task id.
        am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);   
		return true;
	}
	
	/**
	 * 多长时间后触发提醒
	 * @param id 任务id
	 * @param time  距现在的毫秒数
	 * @return 总是返回true
	 */
	public boolean setAlarmFromNow(String id,long time){
		// Sets no nextwarningtime extra, so the receiver forwards a null value for it.
		Intent intent = new Intent(ctx, AlarmReceiver.class);
		intent.putExtra("id", id);
		//这个id必须是一个唯一值，否则后面的闹铃会覆盖前面的闹铃
        PendingIntent sender = PendingIntent.getBroadcast(ctx, Integer.parseInt(id), intent, 0);

        // 获得闹钟管理的实例
        AlarmManager am = (AlarmManager)ctx.getSystemService(ctx.ALARM_SERVICE);
        // The delay is added to the current wall-clock time, so 60000 fires about one minute from
        // now.
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+time, sender);   
		return true;
	}
	
	public void cancelAlarm(String id){
		int alarm_id=Integer.parseInt(id);
		
		 //得到AlarmManager和PendingIntent
        Intent intent = new Intent(ctx, AlarmReceiver.class);
        // Extras are not part of PendingIntent matching, so rebuilding with the same component and
        // request code matches the alarm made by either set method.
        PendingIntent sender = PendingIntent.getBroadcast(ctx, alarm_id, intent, 0);
        AlarmManager alarmManager = (AlarmManager)ctx.getSystemService(ctx.ALARM_SERVICE);
        alarmManager.cancel(sender);
        
        //修改数据库配置情况为不提醒
		DBHelper dbhelper=new DBHelper(ctx);
		dbhelper.open();
		ContentValues values = new ContentValues();
		values.put("warningtype", "0");
		// alarm_id was parsed as an int, so the where clause compares a number.
		dbhelper.update("tasks", values, "id ="+alarm_id, null);        
		dbhelper.closeclose();
	}
}

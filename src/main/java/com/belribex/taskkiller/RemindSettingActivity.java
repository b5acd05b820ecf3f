/*
 * Screen that edits one task's reminder offset, repeat period and next warning time, for the task
 * id read from the launching intent. onCreate first loads the stored row through setViewData into
 * the two labels and into the year, month, day, hour and minute fields. It then starts the pickers
 * from those fields and attaches listeners. Every picker change or dialog choice is written
 * straight to that task's row in the tasks table, with no separate save step. The two picker
 * listeners share the date fields, and the date listener keeps them current for the time listener.
 */
package com.belribex.taskkiller;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.belribex.utils.DBHelper;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class RemindSettingActivity extends ActionBarActivity  implements View.OnClickListener{
	/**
	 * Labels for the alert dialog. The chosen index is mapped to a minute offset in onClick and
	 * mapped back in setViewData, so this order must match both switches.
	 */
	String [] ALERT_TIMES = {"关","准时","前5分钟","前10分钟","前30分钟","前1小时"};
	/**
	 * Repeat labels. The chosen index is stored as alert_rate and later read back as an index into
	 * this array, so the array order is the stored encoding.
	 */
	String [] REPEAT_PERIODS = {"仅一次","每天一次","每周一次","每月一次","每年一次"};
	TextView txtAlertTime = null;
	TextView txtRepeatPeriod = null;
	
	/**
	 * Minutes before the warning time to alert, where -1 means off.
	 */
	int alert_before = -1;
	private String taskId;
	/**
	 * Picker state shared by both listeners. month is 0-based, as DatePicker and Date.getMonth use
	 * it. setViewData fills these fields, and afterwards only the date listener updates year,
	 * month and day.
	 */
	private int day;
	private int month;
	private int year;
	private int hour;
	private int minute;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_remind_setting);
		txtAlertTime = (TextView) findViewById(R.id.txt_alert_time);
		txtRepeatPeriod = (TextView) findViewById(R.id.txt_repeat_period);
		txtAlertTime.setOnClickListener(this);
		txtRepeatPeriod.setOnClickListener(this);
		// The pickers must be looked up before setViewData runs, because its no-time branch calls
		// timePicker.
		datePicker = (DatePicker)findViewById(R.id.date_picker);
		timePicker = (TimePicker)findViewById(R.id.time_picker);
		timePicker.setIs24HourView(true);
		taskId = this.getIntent().getStringExtra("taskId");
		// Loads the stored values into the fields before the pickers are started from them.
		setViewData(taskId);
	
		// init sets the starting date and the listener together. Each later date change stores the
		// new date in the fields and writes the full date-time, taking the time from the time
		// picker.
		datePicker.init(year, month, day, new DatePicker.OnDateChangedListener(){
			@Override
			public void onDateChanged(DatePicker view, int pyear, int monthOfYear, int dayOfMonth) {
				year = pyear;
				month = monthOfYear;
				day = dayOfMonth;
				String dateStr = getDateStr(pyear, monthOfYear, dayOfMonth);
				String timeStr = getTimeStr(timePicker.getCurrentHour(),timePicker.getCurrentMinute());
				String datetimeStr = dateStr + " "+timeStr;
				updateNextWarningTime(datetimeStr);
			}});
		// The starting time is set before the listener is attached, so this first setting writes
		// nothing to the database.
		timePicker.setCurrentHour(hour);
		timePicker.setCurrentMinute(minute);
		timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			@SuppressLint("NewApi")
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				// Reads the date from the fields rather than from the date picker, relying on the
				// date listener to keep them current.
				String dateStr = getDateStr(year, month, day);
				String timeStr = getTimeStr(hourOfDay, minute);
				String datetimeStr = dateStr + " "+timeStr;
				updateNextWarningTime(datetimeStr);
			}
		});
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		PushAgent mPushAgent = PushAgent.getInstance(this);
		mPushAgent.onAppStart();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.remind_setting, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow enabled in onCreate closes the screen.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch(id)
		{
			case R.id.txt_alert_time:
				new AlertDialog.Builder(this).setTitle("提醒时间")
				.setItems(ALERT_TIMES, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The choice is saved at once. For example, picking index 3 shows its
						// label and stores 10, while index 0 stores -1.
						if(which>=0) txtAlertTime.setText(ALERT_TIMES[which]);
						switch(which)
						{
							case 0: alert_before = -1; break;
							case 1: alert_before = 0; break;
							case 2: alert_before = 5; break;
							case 3: alert_before = 10; break;
							case 4: alert_before = 30; break;
							case 5: alert_before = 60; break;
						}
						updateAlertBefore(alert_before);
					}}).show();
				
				break;
			case R.id.txt_repeat_period:
				new AlertDialog.Builder(this).setTitle("重复频率")
				.setItems(REPEAT_PERIODS, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if(which>=0) txtRepeatPeriod.setText(REPEAT_PERIODS[which]);
						
						// The index is stored unchanged, from 0 to 4.
						int alert_rate=0;
						switch(which)
						{
							case 0: alert_rate = 0; break;
							case 1: alert_rate = 1; break;
							case 2: alert_rate = 2; break;
							case 3: alert_rate = 3; break;
							case 4: alert_rate = 4; break;
						}
						updateAlertRate(alert_rate);
					}}).show();
				
				break;
		}
	}
	
	private void setViewData(String taskId){
		txtAlertTime.setText(this.ALERT_TIMES[0]);
		txtRepeatPeriod.setText(this.REPEAT_PERIODS[0]);
		// Without a task id the labels keep their first entries and the date and time fields stay
		// at zero.
		if(taskId!=null){
		DBHelper dbHelper = new DBHelper(this);
		dbHelper.open();
		// Selects rows by id, highest id first, and reads only the first one.
		Cursor returnCursor = dbHelper.findList("tasks", new String[]{"id","alert_before","alert_rate","nextwarningtime"}, "id ="+taskId,null, null , null, "id desc");
		if(returnCursor.getCount()>0){
			returnCursor.moveToFirst();
			int alertBefore = returnCursor.getInt(returnCursor.getColumnIndexOrThrow("alert_before"));
			int index=0;
			// Inverse of the mapping in onClick. An offset not in the list falls back to index 0.
			switch(alertBefore)
			{
				case -1: index = 0; break;
				case 0: index = 1; break;
				case 5: index = 2; break;
				case 10: index = 3; break;
				case 30: index = 4; break;
				case 60: index = 5; break;
			}
			txtAlertTime.setText(ALERT_TIMES[index]);
			// alert_rate is used directly as an index, so it must be 0 to 4.
			index = returnCursor.getInt(returnCursor.getColumnIndexOrThrow("alert_rate"));
			txtRepeatPeriod.setText(this.REPEAT_PERIODS[index]);
			
			String strWarningTime = returnCursor.getString(returnCursor.getColumnIndexOrThrow("nextwarningtime"));
			// An empty value, the text null, or 0 counts as no time set.
			if(strWarningTime!=null&&!"".equals(strWarningTime)&&!"null".equalsIgnoreCase(strWarningTime)&&!"0".equals(strWarningTime))
			{
				// Same pattern that getDateStr and getTimeStr produce when the pickers write the
				// time.
				SimpleDateFormat   sdformat   = new   SimpleDateFormat( "yyyy-MM-dd HH:mm:ss");
				Date d = null;
				try {
					d = sdformat.parse(strWarningTime);
				} catch (ParseException e) {
					e.printStackTrace();
					// An unreadable time starts the pickers at the current time.
					d = new Date();
				}
				// Date.getYear counts from 1900 and getMonth is 0-based, which matches DatePicker.
				year = d.getYear()+1900;
				month = d.getMonth();
				day = d.getDate();
				hour = d.getHours();
				minute = d.getMinutes();
			}
			else
			{
				// With no stored time, the fields start at the current date and time.
				c = Calendar.getInstance();
				timePicker.setCurrentHour(hour+2);
				year = c.get(Calendar.YEAR);
				month = c.get(Calendar.MONTH);
				day = c.get(Calendar.DAY_OF_MONTH);
				hour = c.get(Calendar.HOUR_OF_DAY);
				minute = c.get(Calendar.MINUTE);
			}
		}
		// The cursor and the database are closed whether or not a row was found.
		returnCursor.close();
		dbHelper.closeclose();
		}
	}

	/**
	 * Each update method opens its own helper, writes one column of the row for this screen's task
	 * id, and closes the helper.
	 */
	private void updateAlertBefore(int alert_before){
		DBHelper dbHelper = new DBHelper(this);
		dbHelper.open();
		ContentValues initialValues = new ContentValues();
		initialValues.put("alert_before", ""+alert_before);
		dbHelper.update("tasks", initialValues, "id ="+taskId, null);
		dbHelper.closeclose();
	}
	
	private void updateAlertRate(int alert_rate){
		DBHelper dbHelper = new DBHelper(this);
		dbHelper.open();
		ContentValues initialValues = new ContentValues();
		initialValues.put("alert_rate", ""+alert_rate);
		dbHelper.update("tasks", initialValues, "id ="+taskId, null);
		dbHelper.closeclose();
	}
	
	private void updateNextWarningTime(String alert_datetime){
		DBHelper dbHelper = new DBHelper(this);
		dbHelper.open();
		ContentValues initialValues = new ContentValues();
		// Stored as text in the yyyy-MM-dd HH:mm:ss form that setViewData parses.
		initialValues.put("nextwarningtime", ""+alert_datetime);
		dbHelper.update("tasks", initialValues, "id ="+taskId, null);
		dbHelper.closeclose();
	}
	
    /**
     * Builds yyyy-MM-dd from a 0-based month, padding to two digits. Month 8 becomes 09, month 9
     * becomes 10, and day 7 becomes 07.
     */
    String getDateStr(int year,int month,int day){

    	String monthStr = "";
    	String dayStr = "";
    	// month is 0-based
    	if(month<=8)  monthStr = "0"+(month+1);
    	else monthStr = ""+(month+1);
    	
    	if(day<=9)  dayStr = "0"+day;
    	else dayStr = ""+day;
    	

    	return year+"-"+monthStr+"-"+dayStr;
    }
    
    /**
     * Builds HH:mm:ss with the seconds fixed at 00. Hour 9 and minute 5 give 09:05:00.
     */
    String getTimeStr(int hour,int minute){

    	String hourStr = "";
    	String minuteStr = "";
    	if(hour<=9)  hourStr = "0"+(hour);
    	else hourStr = ""+hour;
    	
    	if(minute<=9)  minuteStr = "0"+minute;
    	else minuteStr = ""+minute;
    	
    	return hourStr+":"+minuteStr+":00";
    }
    
    DatePicker datePicker;
    TimePicker timePicker;
    Calendar c;
    @Override
	public void onResume() {
		super.onResume();  
		// Page start and end are paired across onResume and onPause under the activity's local
		// class name, alongside the session calls.
		MobclickAgent.onPageStart(RemindSettingActivity.this.getLocalClassName());
	    MobclickAgent.onResume(this);
	}  
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(RemindSettingActivity.this.getLocalClassName());
	    MobclickAgent.onPause(this);
	}
}

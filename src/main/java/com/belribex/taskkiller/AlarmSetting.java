/*
 * Holds a task's reminder settings and converts them to and from the tasks row. The tasktype
 * column encodes the repeat kind as a base code plus a value: 200 plus a day interval, 300 plus a
 * weekday, or 400 plus a day of the month. loadConfig decodes it into frequencyIndex, and
 * saveConfig re-encodes it from strDate. The rest turns the settings into display text.
 */
package com.belribex.taskkiller;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.belribex.utils.DBHelper;
import com.belribex.utils.DateTimeUtils;
import com.belribex.utils.StrUtils;

public class AlarmSetting {
	public static String ALERT_TIME[]={ "不提醒", "准时提醒", "提前5分钟提醒", "提前10分钟提醒","提前30分钟提醒", "提前1小时提醒", "提前2小时提醒"};
	/**
	 * Indexed by frequencyIndex, 0 through 3.
	 */
	public static String ALERT_FREQUENCY[]={"不重复","按天重复","按周重复","按月重复"};
	public static String ALERT_SWITCH[]={"关闭","打开"};	
	/**
	 * Indexed by weekday minus one: Monday is 0 and Sunday is 6.
	 */
	public static String WEEKS[]={"一","二","三","四","五","六","日"};

	public static int NO_ALERT=0;//不提醒
	public static int SINGLE_ALERT=100;//单次提醒
	public static int REPEAT_DAY=200;//按天重复，值表示第几天重复提醒一次，如10，表示10天重复提醒一次，提醒时间是strTime内容
	public static int REPEAT_WEEK=300;//按周重复，值表示每周第几天，1-7表示周一到周日，使用strDate成员，strTime表示提醒时间
	public static int REPEAT_MONTH=400;//按月重复，值表示月的第几天，1-31，使用strDate成员，strTime表示提醒时间
	public static int REPEAT_QUARTER=500;//按季重复，
	public static int REPEAT_YEAR=600;//按年重复，
	
	Context ctx;
	/**
	 * 0 means reminders are off and 1 means on, derived from warningtype.
	 */
	int alarmSwitch=0;
	int frequencyIndex;//按那种方式重复，取值范围在ALERT_FREQUENCY数组0-3四个取值范围
	String strDate;//重复的开始日期
	String strTime;
	String taskId;
	/**
	 * Raw tasktype value; only loadConfig sets it, so it stays 0 after the second constructor.
	 */
	int frequency;//实际重复周期
	
	public AlarmSetting(Context ctx,String taskid){
		this.ctx=ctx;
		this.taskId=taskid;
		loadConfig();
	}
	
	/**
	 * Skips the database, so frequency stays 0 and isRepeatTask returns false.
	 */
	public AlarmSetting(Context ctx,String taskid,int alarmswitch,int frequency_index,String date,String time){
		this.ctx=ctx;
		this.frequencyIndex=frequency_index;
		this.strDate=date;
		this.strTime=time;
		this.taskId=taskid;
		this.alarmSwitch=alarmswitch;
	}
	
	public int getAlarmSwitch(){
		return alarmSwitch;
	}
	
	public static boolean wantRepeat(int tasktype){
		// Any code from 200 up counts, including the week, month, quarter and year ranges.
		return tasktype>=REPEAT_DAY?true:false;
	}
	
	public static boolean isDayRepeat(int tasktype){
		return (tasktype>=REPEAT_DAY && tasktype<REPEAT_WEEK)?true:false;
	}
	public boolean isDayRepeat(){
		// The instance forms check frequencyIndex, not a tasktype code.
		return getFrequencyIndex()==1?true:false;
	}
	
	public static boolean isWeekRepeat(int tasktype){
		return (tasktype>=REPEAT_WEEK && tasktype<REPEAT_MONTH)?true:false;
	}
	public boolean isWeekRepeat(){
		return getFrequencyIndex()==2?true:false;
	}
	
	public static boolean isMonthRepeat(int tasktype){
		// Strictly greater than 400, so 401 and up (including the quarter and year codes) count,
		// while 400 itself does not.
		return tasktype>REPEAT_MONTH?true:false;
	}
	public boolean isMonthRepeat(){
		return getFrequencyIndex()==3?true:false;
	}
	public boolean isRepeatTask(){
		return frequency>=REPEAT_DAY?true:false;
	}
	public int getFrequency(){
		return frequency;
	}
	public int getFrequencyIndex() {
		return frequencyIndex;
	}

	public void setFrequencyIndex(int frequencyIndex) {
		this.frequencyIndex = frequencyIndex;
	}

	public String getStrDate() {
		return strDate;
	}

	public void setStrDate(String strDate) {
		this.strDate = strDate;
	}

	public String getStrTime() {
		return strTime;
	}
	public void setStrTime(String strTime) {
		this.strTime = strTime;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	/**
	 * With reminders off, it describes the repeat kind: weekly uses strDate's weekday and monthly
	 * uses its day. With reminders on, it shows strTime cut to hour:minute, so "08:30:00" becomes
	 * "08:30".
	 */
	public String getConfigInfo(){
		String retStr="";
		
		if(alarmSwitch==0){
			if(frequencyIndex==0){
				retStr=ALERT_FREQUENCY[frequencyIndex];
			}else if(frequencyIndex==1){
				try{
					retStr=ALERT_FREQUENCY[frequencyIndex];
				}catch(Exception e){
					e.printStackTrace();
				}
			}else if(frequencyIndex==2){
				try{
					// dayForWeek returns 1 to 7; if it throws, retStr stays empty.
					retStr="每周"+WEEKS[DateTimeUtils.dayForWeek(strDate)-1]+"重复";
				}catch(Exception e){
					e.printStackTrace();
				}
			}else if(frequencyIndex==3){
				retStr="每月"+ DateTimeUtils.getOnlyDay(strDate)+"日重复";
			}
		}else{
			String tmpTime="";
			if(!StrUtils.isEmpty(strTime)){
				// A colon at position 0 or no colon leaves tmpTime empty.
				if(strTime.indexOf(":")>0){					
					String t[]=StrUtils.stringToArray(strTime, ":");
					tmpTime=t[0]+":"+t[1];	
				}
			}
			if(frequencyIndex==0){
				retStr=tmpTime+"提醒";
			}else if(frequencyIndex==1){
				try{
					retStr=tmpTime+"提醒";
				}catch(Exception e){
					e.printStackTrace();
				}
			}else if(frequencyIndex==2){
				try{
					retStr=tmpTime+"提醒";
				}catch(Exception e){
					e.printStackTrace();
				}
			}else if(frequencyIndex==3){
				retStr=tmpTime+"提醒";
			}			
		}
		
		return retStr;
	}
	
	/**
	 * Only the daily case reads the interval from tasktype: 201 gives the every-day text and 203
	 * every three days. Weekly and monthly text come from strDate. parseInt throws before any
	 * branch if tasktype is not numeric.
	 */
	public String getConfigTaskTypeInfo(String tasktype){
		String retStr="";
		int tType=Integer.parseInt(tasktype);
		if(frequencyIndex==0){
			retStr=ALERT_FREQUENCY[frequencyIndex];
		}else if(frequencyIndex==1){
			try{
				retStr=tType-REPEAT_DAY==1?"每天重复一次":"每"+(tType-REPEAT_DAY)+"天重复一次";
			}catch(Exception e){
				e.printStackTrace();
			}
		}else if(frequencyIndex==2){
			try{
				// The remainder is the weekday (305 is Friday), not an interval.
				retStr="每周周"+  WEEKS[DateTimeUtils.dayForWeek(strDate)-1]+"重复一次";
			}catch(Exception e){
				e.printStackTrace();
			}
		}else if(frequencyIndex==3){
			// The remainder is the day of the month (415 is the 15th), not an interval.
			retStr="每月"+ DateTimeUtils.getOnlyDay(strDate)+"日重复一次";
		}
		return retStr;
	}
	
	/**
	 * If no row matches, the fields keep their defaults: alarmSwitch 0, frequencyIndex 0,
	 * frequency 0 and strDate null. An empty or "0" warningtype means off; any other value, such
	 * as the 2 written at boot, means on.
	 */
	private void loadConfig(){		
		DBHelper dbhelper=new DBHelper(ctx);
		dbhelper.open();
		Cursor returnCursor = dbhelper.findList(
				"tasks",
				new String[] { "id", "warningtype", "nextwarningtime","tasktype" },
				"id =" + taskId, null, null, null, "id desc");
		if (returnCursor.getCount() > 0) {
			returnCursor.moveToFirst();

			String strWarningType=returnCursor.getString(returnCursor.getColumnIndexOrThrow("warningtype"));
			String strNextTime=returnCursor.getString(returnCursor.getColumnIndexOrThrow("nextwarningtime"));
			String strTaskType=returnCursor.getString(returnCursor.getColumnIndexOrThrow("tasktype"));
			if(StrUtils.isEmpty(strWarningType) || "0".equals(strWarningType)){
				alarmSwitch=0;
			}else{
				alarmSwitch=1;
			}
			if(StrUtils.isEmpty(strNextTime)){
				strDate="";
				strTime="";
			}else{
				// nextwarningtime holds date and time together and is split into the two fields.
				strDate=DateTimeUtils.getOnlyDate(strNextTime);
				strTime=DateTimeUtils.getOnlyTime(strNextTime);				
			}
			// Throws NumberFormatException if tasktype is empty or not numeric.
			frequency=Integer.parseInt(strTaskType);
			// Maps the code range to the index; for example, 305 gives 2 (weekly) and 415 gives 3
			// (monthly).
			if(frequency<REPEAT_DAY){
				frequencyIndex=0;
			}else if(frequency>=REPEAT_DAY && frequency<REPEAT_WEEK){
				frequencyIndex=1;
			}else if(frequency>=REPEAT_WEEK && frequency<REPEAT_MONTH){
				frequencyIndex=2;
			}else if(frequency>=REPEAT_MONTH){
				frequencyIndex=3;
			}else{
				frequencyIndex=0;//默认按单次重复处理
			}
		}
		returnCursor.close();
		dbhelper.closeclose();				
	}
	
	/**
	 * Updates the row named by the taskid argument, not by the taskId field.
	 */
	public void saveConfig(String taskid){
		// Joins date and time with a space, the form loadConfig splits apart again.
		String nextWarningTime=strDate+" "+strTime;
		int intTaskType=0;
		switch(frequencyIndex){
			case 0://按单次重复
				intTaskType=SINGLE_ALERT;
				break;
			case 1://按天重复
				// Daily repeat is always saved as 201, every single day, whatever interval was
				// stored before.
				intTaskType=REPEAT_DAY+1;
				break;
			case 2://按周重复
				// If dayForWeek throws, the fallback weekday 2 is saved instead.
				int i_week=2;
				try{
					i_week=DateTimeUtils.dayForWeek(strDate);
				}catch(Exception e){
					e.printStackTrace();
				}
				// A Friday start date, weekday 5, is saved as 305.
				intTaskType=REPEAT_WEEK+ i_week;
				break;
			case 3://按月重复
				// If getOnlyDay throws, day 3 is saved instead.
				int i_day=3;
				try{
					i_day=DateTimeUtils.getOnlyDay(strDate);
				}catch(Exception e){
					e.printStackTrace();
				}
				// A start date on the 15th is saved as 415.
				intTaskType=REPEAT_MONTH+i_day;
				break;
			// Any other index leaves tasktype as 0, the NO_ALERT value.
			default:
				break;
		}
		DBHelper dbhelper=new DBHelper(ctx);
		dbhelper.open();
		ContentValues values = new ContentValues();
		
		values.put("warningtype", alarmSwitch);
		values.put("nextwarningtime", nextWarningTime);
		values.put("tasktype", intTaskType);

		dbhelper.update("tasks", values, "id ="+taskid, null);        
		dbhelper.closeclose();		
	}

}

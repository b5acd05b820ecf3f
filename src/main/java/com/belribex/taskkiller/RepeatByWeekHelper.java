/*
 * Counterpart of the monthly helper for weekly rules, using the same period|day,day string in
 * which_day. Weekday numbers are DateTimeUtils.dayForWeek minus one. The validity checks work on
 * the raw day text with substring and last-character tests, which rely on each weekday number
 * being a single digit. getSelectedWeekDays derives a single weekday from tasktype when no rule is
 * stored, and getMonday shifts a date by whole weeks and then back by its weekday offset.
 */
package com.belribex.taskkiller;

import android.content.Context;
import android.database.Cursor;

import com.belribex.utils.DBHelper;
import com.belribex.utils.DateTimeUtils;
import com.belribex.utils.StrUtils;

public class RepeatByWeekHelper {
	

	/***
	 * 生成规则如下：数字加一个｜符号，后面的数字是一个格式如：1,2,3,4,5的序列
	 * 6|1,5
	 * @param weekPeriod  1表示每周, 2表示每2周重复, 3表示每3周重复...
	 * @param weekDays 每周的哪几天重复
	 */
	public static String buildRepeatStr(int weekPeriod, int[] weekDays){
		// Same format as the monthly rule. Period 2 with days {1,5} gives 2|1,5, and period 0 or
		// no days gives an empty string.
		String tmp = "";
		if(weekPeriod==0) return tmp;
		if(weekDays==null||weekDays.length==0) return tmp;
		tmp = weekPeriod+"|";
		for(int i=0;i<weekDays.length;i++){
			if(i==0) tmp+=weekDays[i];
			else tmp+=(","+weekDays[i]);
		}
		return tmp;
	}
	
	public static int getWeekPeriod(String configStr){
		int i = 0;
		if(StrUtils.isEmpty(configStr)){ return i; }
		// Expects a | in the string; the period is the part before it.
		String tmp = configStr.substring(0, configStr.indexOf("|"));
		i = Integer.parseInt(tmp);
		return i;
	}
	
	public static int[] getWeekDays(String configStr){
		if(StrUtils.isEmpty(configStr)){ return null; }
		String tmp = configStr.substring(configStr.indexOf("|")+1);
		String[] tmpArr = StrUtils.stringToArray(tmp, ","); 
		int[] weekDays = new int[tmpArr.length];
		for(int i=0;i<tmpArr.length;i++){
			weekDays[i] = Integer.parseInt(tmpArr[i]);
		}
		return weekDays;
	}
	
	public static String getConfigMeans(String configStr){
		if(StrUtils.isEmpty(configStr)){ return "未设置";}
		String tmp = "";
		int period = getWeekPeriod(configStr);
		// Each weekday number indexes RepeatSetting.WEEKS to get its label.
		if(period==1) tmp="每周周";
		else tmp="每"+period+"周周";
		
		int[] weekdays = getWeekDays(configStr);
		if(weekdays==null) return "";
		for(int i=0;i<weekdays.length;i++){
			if(i==0) tmp+=""+RepeatSetting.WEEKS[weekdays[i]];
			else tmp+="、"+RepeatSetting.WEEKS[weekdays[i]];
		}
		tmp+="重复";
		return tmp;
	}
	
	public static String getConfigMeans(Context ctx,String taskId,String configStr){
		String tmp = "";
		if(StrUtils.isEmpty(configStr)) {
			// With no rule stored, the description comes from RepeatSetting for the task.
			RepeatSetting repeatSetting = new RepeatSetting(ctx,taskId);
			tmp = repeatSetting.getConfigInfo(); 
		}
		else {
			tmp = getConfigMeans(configStr);
		}
		return tmp;
	}

	/**
	 * 根据每周重复规则配置(weekPeriod,weekDays)，判断dateTime是不是有效执行日
	 * 仅判断周几是否合规则，本函数不使用配置中的weekPeriod参数
	 */
	public static boolean isValidWeekDay(String configStr, String dateTime){
		boolean isValid = false;
		if(StrUtils.isEmpty(configStr)||StrUtils.isEmpty(dateTime)) return isValid;
		String daysStr = configStr.substring(configStr.indexOf("|")+1);
		
		try {
			// Any exception from the weekday lookup leaves the result false.
			int num = DateTimeUtils.dayForWeek(dateTime)-1;//星期几
			// A containment test on the raw text, not a match per entry. With 1|1,5, num 5 is
			// found and num 3 is not. This holds only while every entry is one digit.
			int pos = daysStr.indexOf(""+num);
			return pos>=0;			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return isValid;
	}
	
	/**
	 * 判断dateTime这一天是不是configStr中设置的最后一个周几
	 */
	public static boolean isValidWeekDayAndLastDay(String configStr, String dateTime){
		boolean isLastDay = false; 
		if(!isValidWeekDay(configStr,dateTime)) return  isLastDay;
		String daysStr = configStr.substring(configStr.indexOf("|")+1);
		try {
			int num = DateTimeUtils.dayForWeek(dateTime)-1;//星期几
			// Compares against the last character of the day list, so with 1|1,5 only weekday 5
			// counts as the last day.
			String lastDayStr = daysStr.substring(daysStr.length()-1);
			return lastDayStr.equals(""+num);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isLastDay;
	}
	
	public static boolean[] getSelectedWeekDays(Context ctx,String taskId) {
		boolean[] weekDaysSelected = new boolean[7];
		weekDaysSelected[0] = true;
		String type = getWhichDayByTaskId(ctx,taskId)[0];
		String configStr = getWhichDayByTaskId(ctx,taskId)[1];
		// With no stored rule, the weekday comes from tasktype. A tasktype of REPEAT_WEEK plus 3
		// marks slot 2 only.
		if(StrUtils.isEmpty(configStr)){
			int typeNum = Integer.parseInt(type.trim());
			int num = typeNum - RepeatSetting.REPEAT_WEEK - 1;
			for(int i=0;i<weekDaysSelected.length;i++){
				if(i==num) weekDaysSelected[i]=true;
				else weekDaysSelected[i]=false;
			}
			return weekDaysSelected;
		}
		
		String daysStr = configStr.substring(configStr.indexOf("|")+1);
		// Each slot 0 to 6 is set when its digit appears anywhere in the day list, and cleared
		// otherwise.
		for(int i=0;i<weekDaysSelected.length;i++){
			String posStr = ""+i;
			if(daysStr.indexOf(posStr)>=0) weekDaysSelected[i] = true;
			else weekDaysSelected[i]= false;
		}
		
		return weekDaysSelected;
	}
	
	private static String[] getWhichDayByTaskId(Context ctx,String taskId){
		// Holds tasktype then which_day from the first matching row, or two empty strings when no
		// row matches.
		String[] result = {"",""};
		String sql = "SELECT tasktype,which_day FROM tasks WHERE id="+taskId;
		DBHelper dbHelper = new DBHelper(ctx);
		dbHelper.open();
		Cursor cursor = dbHelper.rawQuery(sql, null);
		if(cursor.moveToNext()){
			result[0] = cursor.getString(cursor.getColumnIndexOrThrow("tasktype"));
			result[1] = cursor.getString(cursor.getColumnIndexOrThrow("which_day"));
		}
		cursor.close();
		dbHelper.closeclose();
		return result;
	}
	
	public static String getConfigStr(Context ctx,String taskId){
		return getWhichDayByTaskId(ctx,taskId)[1];
	}
	
	public static String getMonday(String dateTime, int num){
		// Shifts by num weeks first, then moves back by the original date's weekday offset. If
		// dayForWeek returns 3, the result is two days before dateTime plus num weeks. If
		// dayForWeek throws, the offset stays 0 and only the week shift applies.
		String tmpDatetime = DateTimeUtils.addWeek(dateTime, num);
		int weekNum = 0;
		try {
			weekNum = DateTimeUtils.dayForWeek(dateTime)-1;
		} catch (Exception e) {
			e.printStackTrace();
		}
		String monday = DateTimeUtils.addDay(tmpDatetime, -weekNum);
		return monday;
	}
}

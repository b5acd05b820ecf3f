/*
 * Encodes, decodes and tests a monthly repeat rule kept as a period|day,day string in a task's
 * which_day column. Day entries are 0-based day-of-month indexes, with 28 meaning the last day of
 * the month. The period is parsed, but the day checks ignore it. The methods that take a context
 * read tasktype and which_day for a task id from the tasks table, and fall back to RepeatSetting
 * when no rule is stored.
 */
package com.belribex.taskkiller;

import android.content.Context;
import android.database.Cursor;

import com.belribex.utils.DBHelper;
import com.belribex.utils.DateTimeUtils;
import com.belribex.utils.StrUtils;

public class RepeatByMonthHelper {
	
	/***
	 * 生成规则如下：数字加一个｜符号，后面的数字是一个格式如：1,2,3,4,5的序列
	 * 6|1,10
	 * @param monthPeriod  1表示每月, 2表示每2月重复, 6表示每6月重复
	 * @param monthDays 每月的哪些天重复
	 */
	public static String buildRepeatStr(int monthPeriod, int[] monthDays){
		// Returns an empty string when the period is 0 or no days are given. Otherwise period 6
		// with days {1,10} gives 6|1,10.
		String tmp = "";
		if(monthPeriod==0) return tmp;
		if(monthDays==null||monthDays.length==0) return tmp;
		tmp = monthPeriod+"|";
		for(int i=0;i<monthDays.length;i++){
			if(i==0) tmp+=monthDays[i];
			else tmp+=(","+monthDays[i]);
		}
		return tmp;
	}

	public static int getMonthPeriod(String configStr){
		int i = 0;
		if(StrUtils.isEmpty(configStr)){ return i; }
		// Expects a | in the string; the period is the part before it.
		String tmp = configStr.substring(0, configStr.indexOf("|"));
		i = Integer.parseInt(tmp);
		return i;
	}
	
	public static int[] getMonthDays(String configStr){
		if(StrUtils.isEmpty(configStr)){ return null; }
		// Takes everything after the first |. With no |, the whole string is parsed as the day
		// list.
		String tmp = configStr.substring(configStr.indexOf("|")+1);
		String[] tmpArr = StrUtils.stringToArray(tmp, ","); 
		int[] monthDays = new int[tmpArr.length];
		for(int i=0;i<tmpArr.length;i++){
			monthDays[i] = Integer.parseInt(tmpArr[i]);
		}
		return monthDays;
	}
	
	public static String getConfigMeans(String configStr){
		if(StrUtils.isEmpty(configStr)){ return "未设置";}
		String tmp = "";
		int period = getMonthPeriod(configStr);
		// Period 1 reads as every month and any other period as every N months. Each day index
		// then picks its label from MONTH_REAPEAT_DAYS, so the indexes must lie within that array.
		if(period==1) tmp="每月";
		else tmp="每"+period+"月";
		
		int[] monthDays = getMonthDays(configStr);
		if(monthDays==null) return "";
		for(int i=0;i<monthDays.length;i++){
			if(i==0) tmp+=""+RepeatSetting.MONTH_REAPEAT_DAYS[monthDays[i]];
			else tmp+="、"+RepeatSetting.MONTH_REAPEAT_DAYS[monthDays[i]];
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
	 * 根据每月重复规则配置(monthPeriod,monthDays)，判断dateTime是不是有效执行日
	 * 仅判断日是否合规则，本函数不使用配置中的monthPeriod参数
	 */
	public static boolean isValidMonthDay(String configStr, String dateTime){
		boolean isValid = false;
		if(StrUtils.isEmpty(configStr)||StrUtils.isEmpty(dateTime)) return isValid;
		String daysStr = configStr.substring(configStr.indexOf("|")+1);
		// The 1-based day of the month, shifted to 0-based to match the stored indexes.
		int num = DateTimeUtils.getOnlyDay(DateTimeUtils.getOnlyDate(dateTime)); 
		//一个月中的第几天，如1表示一月第一天
		--num;//转换为从第0天开始
		//最后一项(28)是月底，对应当月的最后一天
		boolean monthEnd = DateTimeUtils.getOnlyDay(DateTimeUtils.addDay(DateTimeUtils.getOnlyDate(dateTime), 1)) == 1;
		String[] days = StrUtils.stringToArray(daysStr, ",");
		for(int i=0;i<days.length;i++){
			// Indexes 0 to 27 match days 1 to 28 exactly, while 28 matches only the month's last
			// day. On day 31 of a 31-day month num is 30, so only entry 28 matches; day 29 of that
			// month matches nothing.
			if((num < 28 && days[i].equals(""+num)) || (monthEnd && days[i].equals("28"))){
				isValid = true;
				return isValid;
			}
		}
		return isValid;
	}
	/**
	 * 判断dateTime这一天是不是按照configStr(如0,1,2,3,4...,28)设置的最后一天
	 */
	public static boolean isValidMonthDayAndLastDay(String configStr, String dateTime){
		boolean isLastDay = false; 
		if(!isValidMonthDay(configStr,dateTime)) return  isLastDay;
		// Takes the last entry of the list as written and reruns the day test against it alone.
		// With 1|0,14, day 15 gives true and day 1 gives false.
		String s = configStr.substring(configStr.indexOf("|")+1);
		try{
			String[] days = StrUtils.stringToArray(s, ",");
			int lastDay = Integer.parseInt(days[days.length-1]);
			//lastDay是从0开始的序号(28是月底)，按isValidMonthDay的规则与dateTime比较
			if(isValidMonthDay("1|"+lastDay, dateTime)) return true;
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return isLastDay;
	}
	
	public static boolean[] getSelectedMonthDays(Context ctx,String taskId) {
		// One flag per MONTH_REAPEAT_DAYS entry. A slot is set when its index appears as a whole
		// entry in the stored list, and all slots stay false when no rule is stored.
		boolean[] monthDaysSelected = new boolean[RepeatSetting.MONTH_REAPEAT_DAYS.length];
		
		String type = getWhichDayByTaskId(ctx,taskId)[0];
		String configStr = getWhichDayByTaskId(ctx,taskId)[1];
		
		if(StrUtils.isNotEmpty(configStr)){
			String daysStr = configStr.substring(configStr.indexOf("|")+1);
			String[] days = StrUtils.stringToArray(daysStr, ",");
			for(int i=0;i<monthDaysSelected.length;i++){
				for(int j=0;j<days.length;j++){
					if((""+i).equals(days[j])){
						monthDaysSelected[i] = true;
					}
				}
			}
			return monthDaysSelected;
		}
		
		return monthDaysSelected;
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
}

/*
 * Maps a task's row in the tasks table to an alert setting and back. The constructor taking only a
 * context and an id reads warningtype, nextwarningtime and tasktype through loadConfig, while the
 * other constructor takes the values from its caller and never touches the database. tasktype
 * packs the repeat mode into its hundreds (100 single, 200 daily, 300 weekly, 400 monthly), with a
 * detail in the remainder; frequencyIndex is the 0–3 position of that mode in ALERT_FREQUENCY.
 * saveConfig packs the fields back into the row, and the two getConfig methods turn them into
 * display text.
 */
package com.belribex.taskkiller;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.belribex.utils.DBHelper;
import com.belribex.utils.DateTimeUtils;
import com.belribex.utils.StrUtils;

public class RepeatSetting {
	public static String[] ALERT_TIME = { "不提醒", "准时提醒", "提前5分钟提醒", "提前10分钟提醒", "提前30分钟提醒", "提前1小时提醒", "提前2小时提醒" };
	public static String[] ALERT_FREQUENCY = { "不重复", "按天重复", "按周重复", "按月重复" };
	public static String[] ALERT_SWITCH = { "关闭", "打开" };
	public static String[] WEEKS = { "一", "二", "三", "四", "五", "六", "日" };
	public static String[] WEEK_DAYS = { "星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期日" };
	public static String[] MONTH_REAPEAT_DAYS = { "1日", "2日", "3日", "4日", "5日", "6日", "7日", "8日", "9日", "10日", "11日", "12日", "13日", "14日", "15日", "16日", "17日", "18日", "19日", "20日", "21日", "22日", "23日", "24日", "25日", "26日", "27日", "28日", "月底" };
	/**
	 * Band bases for tasktype, where a value's hundreds select the mode; saveConfig never produces
	 * REPEAT_QUARTER or REPEAT_YEAR, and loadConfig files anything from 400 up as monthly.
	 */
	public static int NO_ALERT = 0, SINGLE_ALERT = 100, REPEAT_DAY = 200, REPEAT_WEEK = 300, REPEAT_MONTH = 400, REPEAT_QUARTER = 500, REPEAT_YEAR = 600;

	/**
	 * 0 means off and 1 on; loadConfig sets 1 for any non-empty warningtype other than "0".
	 */
	int alarmSwitch = 0;
	/**
	 * frequency holds the raw tasktype number, and frequencyIndex its 0–3 mode derived from the
	 * hundreds.
	 */
	int frequency, frequencyIndex; // 提醒频次
	String strTime, strDate;
	String taskId;
	Context ctx;

	public RepeatSetting(Context ctx, String taskId) {
		this.ctx = ctx;
		this.taskId = taskId;
		loadConfig();
	}

	/**
	 * Only loadConfig assigns frequency, so for objects built here getFrequency returns 0 and
	 * isRepeatTask returns false.
	 */
	public RepeatSetting(Context ctx, String taskId, int alarmSwitch, int alertFrequencyIndex, String strStartDate, String strStartTime) {
		this.ctx = ctx;
		this.frequencyIndex = alertFrequencyIndex;
		this.strDate = strStartDate;
		this.strTime = strStartTime;
		this.taskId = taskId;
		this.alarmSwitch = alarmSwitch;
	}

	public int getAlarmSwitch() {
		return alarmSwitch;
	}

	/**
	 * The static checks read raw tasktype numbers, so 305 counts as a week repeat, while the
	 * instance versions compare frequencyIndex.
	 */
	public static boolean wantRepeat(int taskType) {
		return taskType >= REPEAT_DAY;
	}

	public static boolean isDayRepeat(int taskType) {
		return taskType >= REPEAT_DAY && taskType < REPEAT_WEEK;
	}

	public boolean isDayRepeat() {
		return getFrequencyIndex() == 1;
	}

	public static boolean isWeekRepeat(int taskType) {
		return taskType >= REPEAT_WEEK && taskType < REPEAT_MONTH;
	}

	public boolean isWeekRepeat() {
		return getFrequencyIndex() == 2;
	}

	public static boolean isMonthRepeat(int taskType) {
		return taskType > REPEAT_MONTH;
	}

	public boolean isMonthRepeat() {
		return getFrequencyIndex() == 3;
	}

	/**
	 * Returns the tasktype column as text, or "" when no row has this id; the id goes into the SQL
	 * unquoted.
	 */
	public static String getTaskType(Context ctx, String id) {
		String result = "";
		String sql = "SELECT tasktype,which_day FROM tasks WHERE id=" + id;
		DBHelper dbHelper = new DBHelper(ctx);
		dbHelper.open();

		Cursor cursor = dbHelper.rawQuery(sql, null);

		if (cursor.moveToNext()) {
			result = cursor.getString(cursor.getColumnIndexOrThrow("tasktype"));
		}
		cursor.close();
		dbHelper.closeclose();

		return result;
	}

	public boolean isRepeatTask() {
		return frequency >= REPEAT_DAY;
	}

	public int getFrequency() {
		return frequency;
	}

	public int getFrequencyIndex() { // 提醒频次
		return frequencyIndex;
	}

	public void setFrequencyIndex(int alertFrequencyIndex) { // 提醒频次
		this.frequencyIndex = alertFrequencyIndex;
	}

	public String getStrDate() { // 提醒开始日期
		return strDate;
	}

	public void setStrDate(String strStartDate) {
		this.strDate = strStartDate;
	}

	public String getStrTime() { // 提醒开始时间
		return strTime;
	}

	public void setStrTime(String strStartTime) { // 提醒开始时间
		this.strTime = strStartTime;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	/**
	 * With the alert off the text names the repeat pattern; with it on, only the hour and minute
	 * followed by the word for remind.
	 */
	public String getConfigInfo() {
		String strInfo = "";
		if (alarmSwitch == 0) {
			if (frequencyIndex == 0) {
				strInfo = ALERT_FREQUENCY[frequencyIndex];
			} else if (frequencyIndex == 1) { // 按天提醒
				try {
					strInfo = ALERT_FREQUENCY[frequencyIndex];
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (frequencyIndex == 2) { // 按周提醒
				try {
					// dayForWeek's result minus one indexes WEEKS, so a result of 1 picks the
					// first weekday name.
					strInfo = "每周" + WEEKS[DateTimeUtils.dayForWeek(strDate) - 1] + "重复";
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (frequencyIndex == 3) { // 按月
				strInfo = "每月" + DateTimeUtils.getOnlyDay(strDate) + "日重复";
			}
		} else {
			String tmpTime = "";
			// Keeps the first two colon-separated parts, so "09:30:00" becomes "09:30"; an empty
			// time, or one with no colon or a leading colon, leaves tmpTime as "".
			if (!StrUtils.isEmpty(strTime) && strTime.indexOf(":") > 0) {
				String[] tArray = StrUtils.stringToArray(strTime, ":");
				tmpTime = tArray[0] + ":" + tArray[1];
			}
			if (frequencyIndex == 0) {
				strInfo = tmpTime + "提醒";
			} else if (frequencyIndex == 1) { // 按天提醒
				try {
					strInfo = tmpTime + "提醒";
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (frequencyIndex == 2) { // 按周提醒
				try {
					strInfo = tmpTime + "提醒";
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (frequencyIndex == 3) { // 按月
				strInfo = tmpTime + "提醒";
			}
		}
		return strInfo;
	}

	public String getConfigTaskTypeInfo(String taskType) {
		String strInfo = "";
		// A non-numeric taskType throws NumberFormatException here, before any branch runs.
		int num = Integer.parseInt(taskType);
		if (frequencyIndex == 0) { // 单次
			strInfo = ALERT_FREQUENCY[frequencyIndex];
		} else if (frequencyIndex == 1) { // 按天提醒
			try {
				// The remainder above 200 is the interval in days: 201 reads as every day, 205 as
				// every 5 days.
				strInfo = (num - REPEAT_DAY) == 1 ? "每天重复一次" : ("每" + (num - REPEAT_DAY) + "天重复一次");
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (frequencyIndex == 2) { // 按周提醒
			try {
				// The remainder is the weekday (305 is Friday), not an interval.
				strInfo = "每周周" + WEEKS[DateTimeUtils.dayForWeek(strDate) - 1] + "重复一次";
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (frequencyIndex == 3) { // 按月
			// The remainder is the day of the month (415 is the 15th), not an interval.
			strInfo = "每月" + DateTimeUtils.getOnlyDay(strDate) + "日重复一次";
		}
		return strInfo;
	}

	private void loadConfig() {
		DBHelper dbHelper = new DBHelper(ctx);
		dbHelper.open();
		// Fetches at most the one row whose id matches taskId, with the id placed unquoted in the
		// clause.
		Cursor returnCursor = dbHelper.findList("tasks", new String[] { "id", "warningtype", "nextwarningtime", "tasktype" }, "id =" + taskId, null, null, null, "id desc");
		// With no matching row every field keeps its default: alert off, index 0, and null date
		// and time.
		if (returnCursor.getCount() > 0) {
			returnCursor.moveToFirst();
			String strWarningType = returnCursor.getString(returnCursor.getColumnIndexOrThrow("warningtype"));
			String strNextTime = returnCursor.getString(returnCursor.getColumnIndexOrThrow("nextwarningtime"));
			String strTaskType = returnCursor.getString(returnCursor.getColumnIndexOrThrow("tasktype"));

			if (StrUtils.isEmpty(strWarningType) || "0".equals(strWarningType)) {
				this.alarmSwitch = 0;
			} else {
				this.alarmSwitch = 1;
			}
			if (StrUtils.isEmpty(strNextTime)) {
				this.strDate = "";
				this.strTime = "";
			} else {
				// nextwarningtime holds date and time together; saveConfig writes them separated
				// by a space.
				this.strDate = DateTimeUtils.getOnlyDate(strNextTime);
				this.strTime = DateTimeUtils.getOnlyTime(strNextTime);

			}

			// Throws NumberFormatException when tasktype is null or not a number.
			frequency = Integer.parseInt(strTaskType);

			frequencyIndex = 0;

			// 100–199 is single, 200–299 daily, 300–399 weekly, 400 and up monthly; anything below
			// 100 also falls back to index 0.
			if (frequency >= SINGLE_ALERT && frequency < REPEAT_DAY) { // 单次（无重复）模式
				frequencyIndex = 0;

			} else if (frequency >= REPEAT_DAY && frequency < REPEAT_WEEK) { // 按天重复
				frequencyIndex = 1;

			} else if (frequency >= REPEAT_WEEK && frequency < REPEAT_MONTH) { // 按周重复
				frequencyIndex = 2;

			} else if (frequency >= REPEAT_MONTH) { // 按月重复
				frequencyIndex = 3;
			} else {
				frequencyIndex = 0;
			}
		}
		returnCursor.close();
		dbHelper.closeclose();
	}

	public void saveConfig(String taskid) {
		// Joined with one space, the form loadConfig splits apart again.
		String configStr = strDate + " " + strTime;
		int taskType = 0;
		// SINGLE_ALERT = 100, REPEAT_DAY = 200, REPEAT_WEEK = 300, REPEAT_MONTH = 400
		switch (frequencyIndex) {
		case 0:
			taskType = SINGLE_ALERT;
			break;
		case 1:
			// Daily saves always store an interval of one day, which getConfigTaskTypeInfo shows
			// as every day.
			taskType = 1 + REPEAT_DAY;
			break;
		case 2:
			// Falls back to 2 when the weekday cannot be worked out from strDate.
			int weekNum = 2;
			try {
				weekNum = DateTimeUtils.dayForWeek(strDate);
			} catch (Exception e) {
				e.printStackTrace();
			}
			taskType = weekNum + REPEAT_WEEK;
			break;
		case 3:
			int dayNum = 3;
			try {
				dayNum = DateTimeUtils.getOnlyDay(strDate);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The day of the month is added to the base, so the 15th stores 415; the fallback is
			// 3. An index outside 0–3 leaves taskType at 0.
			taskType = dayNum + REPEAT_MONTH;
			break;
		}
		DBHelper dbHelper = new DBHelper(ctx);
		dbHelper.open();
		ContentValues initialValues = new ContentValues();
		initialValues.put("warningtype", alarmSwitch);
		initialValues.put("nextwarningtime", configStr);
		initialValues.put("tasktype", taskType);
		// Updates the row named by the taskid argument, not by the taskId field.
		dbHelper.update("tasks", initialValues, "id =" + taskid, null);
		dbHelper.closeclose();
	}

}

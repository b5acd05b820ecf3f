/*
 * String-based date helpers: most methods parse their input with parse, work on a Calendar and
 * format back with formatDate or formatDateTime, which return "" for a null date. Weeks start on
 * Monday, with dayForWeek giving 1 for Monday through 7 for Sunday.
 */
package com.belribex.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期时间工具类：日期为"yyyy-MM-dd"，时间为"yyyy-MM-dd HH:mm:ss"，周一为一周的第一天
 */
public class DateTimeUtils {
	public static final String DATE_FORMAT = "yyyy-MM-dd";
	public static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private static final String[] WEEKS = { "一", "二", "三", "四", "五", "六", "日" };

	/**
	 * 解析日期或时间，10个字符以内当作日期；小时可为一位，秒可省略；失败返回null
	 */
	private static Date parse(String s) {
		if (StrUtils.isEmpty(s))
			return null;
		s = s.trim();
		// Strings over ten characters try datetime patterns first and fall back to the date alone;
		// since parse accepts a matching prefix, a date followed by " 9:05" fails the seconds
		// pattern and matches "yyyy-MM-dd H:mm", and text after a valid date is ignored.
		String[] patterns = s.length() <= 10 ? new String[] { DATE_FORMAT }
				: new String[] { "yyyy-MM-dd H:mm:ss", "yyyy-MM-dd H:mm", DATE_FORMAT };
		for (int i = 0; i < patterns.length; i++) {
			try {
				return new SimpleDateFormat(patterns[i]).parse(s);
			} catch (ParseException e) {
			}
		}
		return null;
	}

	private static Calendar toCalendar(String s) {
		Calendar c = Calendar.getInstance();
		c.setTime(parse(s));
		return c;
	}

	private static String formatDate(Date d) {
		return d == null ? "" : new SimpleDateFormat(DATE_FORMAT).format(d);
	}

	private static String formatDateTime(Date d) {
		return d == null ? "" : new SimpleDateFormat(DATETIME_FORMAT).format(d);
	}

	/**
	 * The result is always in datetime form, so adding a day to a date-only string yields the new
	 * date followed by " 00:00:00"; an unparsable input gives "".
	 */
	private static String add(String dt, int field, int n) {
		Date d = parse(dt);
		if (d == null)
			return "";
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		c.add(field, n);
		return formatDateTime(c.getTime());
	}

	private static int sign(int i) {
		return i > 0 ? 1 : (i < 0 ? -1 : 0);
	}

	public static String getCurrentDate() {
		return formatDate(new Date());
	}

	public static String getCurrentDateTime() {
		return formatDateTime(new Date());
	}

	/**
	 * 今天加n天的日期
	 */
	public static String getDateStr(int n) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, n);
		return formatDate(c.getTime());
	}

	/**
	 * 现在加n天的时间
	 */
	public static String getDateTimeStr(int n) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, n);
		return formatDateTime(c.getTime());
	}

	public static String getFormatDate(Date date) {
		return formatDate(date);
	}

	/**
	 * @param month 1..12
	 */
	public static String getFormatDate(int year, int month, int day) {
		return String.format("%04d-%02d-%02d", year, month, day);
	}

	public static String getFormatDateTime(Date date) {
		return formatDateTime(date);
	}

	public static String getFormatDateTime(long millis) {
		return formatDateTime(new Date(millis));
	}

	public static Date StringToDate(String s, String pattern) {
		try {
			return new SimpleDateFormat(pattern).parse(s);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static Date StringToDateTime(String s) {
		return parse(s);
	}

	/**
	 * 取日期部分
	 */
	public static String getOnlyDate(String dt) {
		if (StrUtils.isEmpty(dt))
			return "";
		dt = dt.trim();
		int i = dt.indexOf(" ");
		return i < 0 ? dt : dt.substring(0, i);
	}

	/**
	 * 取时间部分"HH:mm:ss"，没有时间时返回""
	 */
	public static String getOnlyTime(String dt) {
		if (StrUtils.isEmpty(dt))
			return "";
		dt = dt.trim();
		int i = dt.indexOf(" ");
		return i < 0 ? "" : dt.substring(i + 1).trim();
	}

	public static int getOnlyDay(String d) {
		return toCalendar(d).get(Calendar.DAY_OF_MONTH);
	}

	public static int getOnlyMonth(String dt) {
		// Calendar.MONTH is zero-based, so 1 is added to give 1..12.
		return toCalendar(dt).get(Calendar.MONTH) + 1;
	}

	public static int getCurrentYear() {
		return Calendar.getInstance().get(Calendar.YEAR);
	}

	public static int getCurrentYear(String dt) {
		return toCalendar(dt).get(Calendar.YEAR);
	}

	/**
	 * 当前月份1..12
	 */
	public static int getCurrentMonth() {
		return Calendar.getInstance().get(Calendar.MONTH) + 1;
	}

	public static int getCurrentMonth(String dt) {
		return getOnlyMonth(dt);
	}

	public static int getCurrentDay() {
		return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * @param month 从0开始的月份
	 */
	public static String getFirstDayOfMonth(int year, int month) {
		return getFormatDate(year, month + 1, 1);
	}

	/**
	 * @param month 从0开始的月份
	 */
	public static String getLastDayOfMonth(int year, int month) {
		Calendar c = Calendar.getInstance();
		c.clear();
		// Day 1 keeps the calendar inside the requested month, and clear() drops the current time;
		// getActualMaximum then gives, for example, 29 for month 1 (February) in a leap year.
		c.set(year, month, 1);
		return getFormatDate(year, month + 1, c.getActualMaximum(Calendar.DAY_OF_MONTH));
	}

	/**
	 * 所在周的周一
	 */
	public static String getCurrentWeekFirstDate(String date) {
		Calendar c = toCalendar(date);
		// Example: a Thursday has dayForWeek 4, so adding 1 - 4 = -3 days reaches that week's
		// Monday.
		c.add(Calendar.DAY_OF_MONTH, 1 - dayForWeek(date));
		return formatDate(c.getTime());
	}

	/**
	 * 所在周的周日
	 */
	public static String getCurrentWeekLastDate(String date) {
		Calendar c = toCalendar(date);
		// For the same Thursday, 7 - 4 = 3 days reaches Sunday.
		c.add(Calendar.DAY_OF_MONTH, 7 - dayForWeek(date));
		return formatDate(c.getTime());
	}

	/**
	 * 一年中的第几周（周一开始）
	 */
	public static int getCurrentDateWeekOfYear(String date) {
		Calendar c = Calendar.getInstance();
		// Monday-first weeks with at least four days in the first week are the ISO 8601 week
		// rules.
		c.setFirstDayOfWeek(Calendar.MONDAY);
		c.setMinimalDaysInFirstWeek(4);
		c.setTime(parse(date));
		return c.get(Calendar.WEEK_OF_YEAR);
	}

	public static String addDay(String dt, int n) {
		return add(dt, Calendar.DAY_OF_MONTH, n);
	}

	public static String addWeek(String dt, int n) {
		return add(dt, Calendar.WEEK_OF_YEAR, n);
	}

	public static String addMonth(String dt, int n) {
		return add(dt, Calendar.MONTH, n);
	}

	public static String addMinute(String dt, int n) {
		return add(dt, Calendar.MINUTE, n);
	}

	public static String getLastTimeOfDay(String dt) {
		// The time part is replaced by the last second of the day.
		return formatDate(parse(dt)) + " 23:59:59";
	}

	/**
	 * 比较日期：a晚于b返回1，相同返回0，早于返回-1
	 */
	public static int compareDate(String a, String b) {
		// Zero-padded "yyyy-MM-dd" strings sort in date order, so string comparison works; sign
		// turns compareTo's character difference into -1, 0 or 1, and an unparsable value becomes
		// "", which sorts before every date.
		return sign(formatDate(parse(a)).compareTo(formatDate(parse(b))));
	}

	public static int compareDateTime(String a, String b) {
		return sign(formatDateTime(parse(a)).compareTo(formatDateTime(parse(b))));
	}

	/**
	 * 相差天数a-b（只比较日期部分），无法解析时返回0
	 */
	public static long datetimeDifferentDays(String a, String b) {
		Date da = parse(getOnlyDate(a));
		Date db = parse(getOnlyDate(b));
		if (da == null || db == null)
			return 0;
		// Rounding absorbs daylight-saving shifts: a 23-hour gap is 0.958 days and rounds to 1.
		return Math.round((da.getTime() - db.getTime()) / (24 * 3600 * 1000.0));
	}

	/**
	 * 相差分钟数a-b，无法解析时返回0
	 */
	public static long datetimeDifferentMinutes(String a, String b) {
		Date da = parse(a);
		Date db = parse(b);
		if (da == null || db == null)
			return 0;
		// Integer division truncates toward zero: 90 seconds gives 1 and -90 seconds gives -1.
		return (da.getTime() - db.getTime()) / (60 * 1000);
	}

	/**
	 * 星期几：1为周一 … 7为周日
	 */
	public static int dayForWeek(String date) {
		// Calendar numbers Sunday 1 to Saturday 7; subtracting 1 gives Monday 1 and leaves Sunday
		// as 0, remapped to 7.
		int day = toCalendar(date).get(Calendar.DAY_OF_WEEK) - 1;
		return day == 0 ? 7 : day;
	}

	/**
	 * 星期标签，如"周一"
	 */
	public static String getWeekDay(String date) {
		return "周" + WEEKS[dayForWeek(date) - 1];
	}

	public static boolean isPastDate(String date) {
		// Only the date parts are compared, so an earlier time today is not past.
		return compareDate(date, getCurrentDate()) < 0;
	}

	public static boolean isPastDateTime(String dt) {
		return compareDateTime(dt, getCurrentDateTime()) < 0;
	}

	public static boolean isTodayDate(String date) {
		return formatDate(parse(date)).equals(getCurrentDate());
	}

	public static boolean isTomorrowDate(String date) {
		return formatDate(parse(date)).equals(getDateStr(1));
	}

	/**
	 * 现在加n小时的小时数"HH"
	 */
	public static String getHourStr(int n) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.HOUR_OF_DAY, n);
		// Hours wrap at midnight: at 23:xx, getHourStr(1) gives "00".
		return new SimpleDateFormat("HH").format(c.getTime());
	}

	public static String getNextHour() {
		return getHourStr(1);
	}

	/**
	 * 问候语
	 */
	public static String getGreet() {
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		// Hours 0–10 give the morning greeting, 11–12 noon, 13–17 afternoon and 18–23 evening.
		if (hour < 11)
			return "早上好";
		if (hour < 13)
			return "中午好";
		if (hour < 18)
			return "下午好";
		return "晚上好";
	}
}

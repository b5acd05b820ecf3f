/*
 * Converts a Gregorian date into a lunar month, day and leap flag. It counts the days since lunar
 * new year 1900, then subtracts whole lunar years and then months. Those lengths come from a bit
 * table that holds each year's month sizes and leap month. All the work happens once in the
 * constructor, and toSimpleString only formats the stored fields. Every helper reads the table
 * entry of one year, so the years covered are 1900 to 2100.
 */
package com.belribex.utils;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * 农历日期：由公历日期推算农历的月和日（1900-2100年）。
 */
public class Lunar {

	/**
	 * 1900-2100年的农历信息：低4位为闰月月份(0表示无闰月)，第5-16位为1-12月的大小(1为30天，0为29天)，
	 * 第17位为闰月的大小。
	 */
	private static final int[] LUNAR_INFO = {
			0x04bd8, 0x04ae0, 0x0a570, 0x054d5, 0x0d260, 0x0d950, 0x16554, 0x056a0, 0x09ad0, 0x055d2, // 1900
			0x04ae0, 0x0a5b6, 0x0a4d0, 0x0d250, 0x1d255, 0x0b540, 0x0d6a0, 0x0ada2, 0x095b0, 0x14977, // 1910
			0x04970, 0x0a4b0, 0x0b4b5, 0x06a50, 0x06d40, 0x1ab54, 0x02b60, 0x09570, 0x052f2, 0x04970, // 1920
			0x06566, 0x0d4a0, 0x0ea50, 0x16a95, 0x05ad0, 0x02b60, 0x186e3, 0x092e0, 0x1c8d7, 0x0c950, // 1930
			0x0d4a0, 0x1d8a6, 0x0b550, 0x056a0, 0x1a5b4, 0x025d0, 0x092d0, 0x0d2b2, 0x0a950, 0x0b557, // 1940
			0x06ca0, 0x0b550, 0x15355, 0x04da0, 0x0a5b0, 0x14573, 0x052b0, 0x0a9a8, 0x0e950, 0x06aa0, // 1950
			0x0aea6, 0x0ab50, 0x04b60, 0x0aae4, 0x0a570, 0x05260, 0x0f263, 0x0d950, 0x05b57, 0x056a0, // 1960
			0x096d0, 0x04dd5, 0x04ad0, 0x0a4d0, 0x0d4d4, 0x0d250, 0x0d558, 0x0b540, 0x0b6a0, 0x195a6, // 1970
			0x095b0, 0x049b0, 0x0a974, 0x0a4b0, 0x0b27a, 0x06a50, 0x06d40, 0x0af46, 0x0ab60, 0x09570, // 1980
			0x04af5, 0x04970, 0x064b0, 0x074a3, 0x0ea50, 0x06b58, 0x05ac0, 0x0ab60, 0x096d5, 0x092e0, // 1990
			0x0c960, 0x0d954, 0x0d4a0, 0x0da50, 0x07552, 0x056a0, 0x0abb7, 0x025d0, 0x092d0, 0x0cab5, // 2000
			0x0a950, 0x0b4a0, 0x0baa4, 0x0ad50, 0x055d9, 0x04ba0, 0x0a5b0, 0x15176, 0x052b0, 0x0a930, // 2010
			0x07954, 0x06aa0, 0x0ad50, 0x05b52, 0x04b60, 0x0a6e6, 0x0a4e0, 0x0d260, 0x0ea65, 0x0d530, // 2020
			0x05aa0, 0x076a3, 0x096d0, 0x04afb, 0x04ad0, 0x0a4d0, 0x1d0b6, 0x0d250, 0x0d520, 0x0dd45, // 2030
			0x0b5a0, 0x056d0, 0x055b2, 0x049b0, 0x0a577, 0x0a4b0, 0x0aa50, 0x1b255, 0x06d20, 0x0ada0, // 2040
			0x14b63, 0x09370, 0x049f8, 0x04970, 0x064b0, 0x168a6, 0x0ea50, 0x06b20, 0x1a6c4, 0x0aae0, // 2050
			0x092e0, 0x0d2e3, 0x0c960, 0x0d557, 0x0d4a0, 0x0da50, 0x05d55, 0x056a0, 0x0a6d0, 0x055d4, // 2060
			0x052d0, 0x0a9b8, 0x0a950, 0x0b4a0, 0x0b6a6, 0x0ad50, 0x055a0, 0x0aba4, 0x0a5b0, 0x052b0, // 2070
			0x0b273, 0x06930, 0x07337, 0x06aa0, 0x0ad50, 0x14b55, 0x04b60, 0x0a570, 0x054e4, 0x0d160, // 2080
			0x0e968, 0x0d520, 0x0daa0, 0x16aa6, 0x056d0, 0x04ae0, 0x0a9d4, 0x0a2d0, 0x0d150, 0x0f252, // 2090
			0x0d520 }; // 2100

	private static final String[] MONTH_NAMES = { "正", "二", "三", "四", "五", "六",
			"七", "八", "九", "十", "冬", "腊" };
	private static final String[] DAY_NAMES = { "初一", "初二", "初三", "初四", "初五",
			"初六", "初七", "初八", "初九", "初十", "十一", "十二", "十三", "十四", "十五",
			"十六", "十七", "十八", "十九", "二十", "廿一", "廿二", "廿三", "廿四", "廿五",
			"廿六", "廿七", "廿八", "廿九", "三十" };

	/**
	 * Lunar month number 1-12; when leap is set, it names the leap month that follows the month of
	 * this number.
	 */
	private int month;
	/**
	 * Day of the lunar month, 1-30.
	 */
	private int day;
	private boolean leap;

	public Lunar(Calendar cal) {
		// 公历1900年1月31日是农历1900年正月初一，按天数逐年、逐月推算
		long offset = (utcDays(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
				cal.get(Calendar.DAY_OF_MONTH)) - utcDays(1900, 0, 31));
		// Whole lunar years are removed while the remaining days still fill the year; the loop
		// stops at 2100, so a later date keeps counting from 2100's new year.
		int year = 1900;
		while (year < 2100 && offset >= yearDays(year)) {
			offset -= yearDays(year);
			year++;
		}
		int leapMonth = leapMonth(year);
		month = 1;
		leap = false;
		// Only months 1-11 are tested here. Whatever is left after month 11, and after its leap
		// month, belongs to month 12, so month never passes 12.
		while (month < 12) {
			int days = monthDays(year, month);
			if (offset < days) {
				break;
			}
			offset -= days;
			// For example, with leap month 6, the days of month 6 are removed first; if fewer days
			// remain than the leap month has, the date is in leap month 6 and month stays 6.
			if (month == leapMonth) {
				// 闰月紧跟在同名月之后
				if (offset < leapDays(year)) {
					leap = true;
					break;
				}
				offset -= leapDays(year);
			}
			month++;
		}
		// offset now counts from 0 within the month, so 0 gives day 1. For 1900-01-31 itself the
		// offset is 0, which gives month 1 day 1, 正月初一.
		day = (int) offset + 1;
	}

	private static long utcDays(int year, int month, int day) {
		// clear() zeroes the time of day and UTC has no daylight-saving shift, so dividing by
		// 86400000 ms gives a whole day number since the epoch, and the difference of two dates is
		// an exact count of days.
		GregorianCalendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		c.clear();
		c.set(year, month, day);
		return c.getTimeInMillis() / 86400000L;
	}

	private static int yearDays(int year) {
		// 348 is 12 months of 29 days. Each set bit from 0x8000 down to 0x10 adds one day for a
		// 30-day month, and then the leap month's days are added.
		int sum = 348;
		for (int i = 0x8000; i > 0x8; i >>= 1) {
			if ((LUNAR_INFO[year - 1900] & i) != 0) {
				sum++;
			}
		}
		return sum + leapDays(year);
	}

	private static int leapMonth(int year) {
		// The low 4 bits give the number of the leap month, 0 when the year has none.
		return LUNAR_INFO[year - 1900] & 0xf;
	}

	private static int leapDays(int year) {
		if (leapMonth(year) == 0) {
			return 0;
		}
		// Without a leap month the year gets 0 extra days, whatever bit 0x10000 holds.
		return (LUNAR_INFO[year - 1900] & 0x10000) != 0 ? 30 : 29;
	}

	private static int monthDays(int year, int month) {
		// Month 1 tests bit 0x8000 and month 12 tests bit 0x10, the same bits that yearDays sums.
		return (LUNAR_INFO[year - 1900] & (0x10000 >> month)) != 0 ? 30 : 29;
	}

	/**
	 * 例如"腊月初八"、"闰六月十五"
	 */
	public String toSimpleString() {
		// month and day start at 1, hence the -1 indexes; a leap month adds the 闰 prefix.
		return (leap ? "闰" : "") + MONTH_NAMES[month - 1] + "月" + DAY_NAMES[day - 1];
	}
}

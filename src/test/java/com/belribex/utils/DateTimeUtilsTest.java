/*
 * Pins down DateTimeUtils and StrUtils with fixed inputs and expected outputs. It covers week
 * numbering from Monday as 1 to Sunday as 7, and signed day and minute differences taken as first
 * argument minus second. It also covers offsets from the current date, calendar arithmetic with
 * month-end clamping, extraction of date and time parts, and which strings count as empty. All
 * tests use fixed dates except offsetsFromToday, which compares against LocalDate.now().
 */
package com.belribex.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The date and string rules the task list, alarms, repeats and reports rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class DateTimeUtilsTest {

	@Test
	public void weeksStartOnMonday() {
		// RepeatSetting.WEEKS is indexed with dayForWeek-1
		assertEquals(1, DateTimeUtils.dayForWeek("2024-01-01"));
		// The input may carry no time, an "HH:mm" time or an "HH:mm:ss" time, and only the date
		// decides the result: 2024-01-01 is a Monday, so the 3rd gives 3 and Sunday the 7th gives
		// 7.
		assertEquals(3, DateTimeUtils.dayForWeek("2024-01-03 09:30"));
		assertEquals(7, DateTimeUtils.dayForWeek("2024-01-07 23:59:59"));
		assertEquals("周日", DateTimeUtils.getWeekDay("2024-01-07"));
		// With Monday as the first day, Sunday 2024-01-07 belongs to the week that began on Monday
		// 2024-01-01.
		assertEquals("2024-01-01", DateTimeUtils.getCurrentWeekFirstDate("2024-01-07"));
		assertEquals("2024-01-07", DateTimeUtils.getCurrentWeekLastDate("2024-01-01"));
	}

	@Test
	public void differencesAreFirstMinusSecond() {
		// the overdue label "延N天" and the chart's day count
		assertEquals(3, DateTimeUtils.datetimeDifferentDays("2024-01-10 08:00:00", "2024-01-07 23:00:00"));
		// Only 57 hours pass from 23:00 on the 7th to 08:00 on the 10th, yet the result is 3, so
		// days are counted by calendar date rather than by whole 24-hour spans.
		assertEquals(-3, DateTimeUtils.datetimeDifferentDays("2024-01-07 23:00:00", "2024-01-10 08:00:00"));
		// 2024 is a leap year, so 23 February to 1 March spans 29 February: 6 days to the 29th
		// plus 1 gives 7.
		assertEquals(7, DateTimeUtils.datetimeDifferentDays("2024-03-01", "2024-02-23"));
		// Both a null and the literal text "null" give 0.
		assertEquals(0, DateTimeUtils.datetimeDifferentDays(null, "null"));
		assertEquals(30, DateTimeUtils.datetimeDifferentMinutes("2024-01-10 08:30:00", "2024-01-10 08:00:00"));
		assertEquals(1, DateTimeUtils.compareDate("2024-01-10 00:00:00", "2024-01-09"));
		// 10:00 on the 9th equals the plain 9th, so compareDate ignores the time of day.
		assertEquals(0, DateTimeUtils.compareDate("2024-01-09 10:00:00", "2024-01-09"));
		// compareDateTime keeps the hours and gives -1 when the first value is earlier.
		assertEquals(-1, DateTimeUtils.compareDateTime("2024-01-09 09:00:00", "2024-01-09 10:00:00"));
	}

	@Test
	public void offsetsFromToday() {
		LocalDate today = LocalDate.now();
		assertEquals(today.toString(), DateTimeUtils.getDateStr(0));
		assertEquals(today.minusDays(1).toString(), DateTimeUtils.getDateStr(-1));
		assertEquals(today.minusDays(30).toString(), DateTimeUtils.getDateStr(-30));
		assertEquals(today.plusDays(3).toString(), DateTimeUtils.getOnlyDate(DateTimeUtils.getDateTimeStr(3)));
		// 19 is the length of the "yyyy-MM-dd HH:mm:ss" form.
		assertEquals(19, DateTimeUtils.getCurrentDateTime().length());
		assertTrue(DateTimeUtils.isPastDate(DateTimeUtils.getDateStr(-1)));
		// Today is not past, so isPastDate only holds for earlier dates.
		assertFalse(DateTimeUtils.isPastDate(DateTimeUtils.getDateStr(0)));
		assertTrue(DateTimeUtils.isTomorrowDate(DateTimeUtils.getDateStr(1)));
	}

	@Test
	public void arithmeticAndParts() {
		// The unpadded hour "9" is accepted on input, and the output pads it to "09".
		assertEquals("2024-02-29 09:00:00", DateTimeUtils.addDay("2024-02-28 9:00:00", 1));
		// Adding one month to 31 January clamps to the last day of February, the 29th in 2024.
		assertEquals("2024-02-29 00:00:00", DateTimeUtils.addMonth("2024-01-31 00:00:00", 1));
		assertEquals("2024-01-08 10:00:00", DateTimeUtils.addWeek("2024-01-01 10:00:00", 1));
		// A negative amount subtracts, and going 10 minutes back from 00:05 crosses into the
		// previous day.
		assertEquals("2024-01-01 23:55:00", DateTimeUtils.addMinute("2024-01-02 00:05:00", -10));
		// The month argument here is zero-based, so 1 means February.
		assertEquals("2024-02-01", DateTimeUtils.getFirstDayOfMonth(2024, 1));
		assertEquals("2024-02-29", DateTimeUtils.getLastDayOfMonth(2024, 1));
		// getFormatDate takes a one-based month, so 3 gives March.
		assertEquals("2024-03-05", DateTimeUtils.getFormatDate(2024, 3, 5));
		assertEquals("2024-01-02 23:59:59", DateTimeUtils.getLastTimeOfDay("2024-01-02 08:00:00"));
		assertEquals("2024-01-02", DateTimeUtils.getOnlyDate("2024-01-02 08:00:00"));
		assertEquals("08:00:00", DateTimeUtils.getOnlyTime("2024-01-02 08:00:00"));
		// A value with no time part gives an empty string, as does a null date on the next line.
		assertEquals("", DateTimeUtils.getOnlyTime("2024-01-02"));
		assertEquals("", DateTimeUtils.getOnlyDate(null));
		assertEquals(2, DateTimeUtils.getOnlyDay("2024-01-02 08:00:00"));
		assertEquals(12, DateTimeUtils.getCurrentMonth("2023-12-31 00:00:00"));
	}

	@Test
	public void stringRules() {
		// "" + map.get(x) gives "null" for a missing value
		assertTrue(StrUtils.isEmpty(null));
		// Whitespace-only text and the literal "null" count as empty, while "0" does not.
		assertTrue(StrUtils.isEmpty(""));
		assertTrue(StrUtils.isEmpty(" "));
		assertTrue(StrUtils.isEmpty("null"));
		assertFalse(StrUtils.isEmpty("0"));
		assertTrue(StrUtils.isNotEmpty("0"));
		// the separator is a regular expression
		assertArrayEquals(new String[] { "a", "b" }, StrUtils.stringToArray("a\\nb", "\\\\n"));
		// The Java literal "\\," reaches the regular expression as an escaped comma, which matches
		// a plain comma.
		assertArrayEquals(new String[] { "a", "b" }, StrUtils.stringToArray("a,b", "\\,"));
		assertArrayEquals(new String[] { "08", "30", "00" }, StrUtils.stringToArray("08:30:00", ":"));
		// Empty input gives a zero-length array, whereas String.split would give one empty
		// element.
		assertEquals(0, StrUtils.stringToArray("", ",").length);
		assertEquals("", StrUtils.Null2Blank(null));
	}
}

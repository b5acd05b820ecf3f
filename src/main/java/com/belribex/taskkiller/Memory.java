/*
 * Computes the five reminder times for a first-open date/time: the date part at 9:00:00, plus 1,
 * 2, 4, 7 and 15 days.
 */
package com.belribex.taskkiller;

import com.belribex.utils.DateTimeUtils;

/**
 * 记得类，主要负责计算应该开始提醒的时间
 */
public class Memory {
    String firstOpenDateTime;
    String[] alarmDateTime = new String[5];

    public Memory(String firstOpenDateTime) {
        this.firstOpenDateTime = firstOpenDateTime;
        initAlarmDateTime();
    }

    private void initAlarmDateTime() {
        // Only the date is kept, so a first open at 21:30 still gives a first reminder at 9:00 the
        // next day.
        String tmpDate = DateTimeUtils.getOnlyDate(firstOpenDateTime);
        String tmpBaseDateTime = tmpDate + " 9:00:00";
        alarmDateTime[0] = DateTimeUtils.addDay(tmpBaseDateTime, 1);// first add day
        alarmDateTime[1] = DateTimeUtils.addDay(tmpBaseDateTime, 2);// second add day
        alarmDateTime[2] = DateTimeUtils.addDay(tmpBaseDateTime, 4);// third add day
        alarmDateTime[3] = DateTimeUtils.addDay(tmpBaseDateTime, 7);// fourth add day
        alarmDateTime[4] = DateTimeUtils.addDay(tmpBaseDateTime, 15);// last add day
    }
}

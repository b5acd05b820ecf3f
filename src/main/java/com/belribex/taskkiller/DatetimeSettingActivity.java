/*
 * Lets the user pick a date, a time and an alert offset for one task's start or finish time,
 * chosen by the "timeType" extra. loadData reads the task row by id, fills the calendar, date
 * label and time selector, and derives the alert spinner index. showCalendar then wires the month
 * buttons and spinner and applies that index, so loadData must run first. On Back or Up, saveTime
 * rebuilds the datetime from strDate and the time selector, writes it to the tasks table, and sets
 * or cancels the task's alarm.
 */
package com.belribex.taskkiller;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belribex.utils.CalendarView;
import com.belribex.utils.DBHelper;
import com.belribex.utils.DateTimeUtils;
import com.belribex.utils.StrUtils;
import com.belribex.utils.TimeSelector;
import com.umeng.analytics.MobclickAgent;

import java.util.Date;

public class DatetimeSettingActivity extends ActionBarActivity {

    TimeSelector timeSelector;
    CalendarView calendar;
    String selectedTime;
    String taskId;
    String strDate;
    TextView canlendarTitle;
    TextView txtSelectedDate;
    /**
     * Index into RepeatSetting.ALERT_TIME: 0 means no alert, 1 means alert at the time itself, and
     * 2 to 6 mean 5, 10, 30, 60 or 120 minutes before it.
     */
    int alertSelectWhich=0;
    ImageView imgAlert;
    TextView txtDelayDays;
    /**
     * START_TIME and FINISH_TIME are the accepted values of timeType; any value other than
     * FINISH_TIME is saved as a start time.
     */
    static String START_TIME="start_time";
    static String FINISH_TIME="finish_time";
    String timeType="";



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_datetime_setting);
        // The task id is used as the row key for every read and write below.
        taskId=getIntent().getStringExtra("id");
        timeType=getIntent().getStringExtra("timeType");
        timeSelector = (TimeSelector)findViewById(R.id.tm_setting_date_selector);
        timeSelector.setStep(1);
        calendar=(CalendarView)findViewById(R.id.alert_setting_calendar);
        imgAlert=(ImageView)findViewById(R.id.img_alert);
        txtSelectedDate=(TextView)findViewById(R.id.txt_selected_date);
        txtDelayDays=(TextView)findViewById(R.id.txt_delay_days);
        // Sets strDate and alertSelectWhich, which showCalendar then relies on.
        loadData();
        showCalendar();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            String title=getTitle()+"";
            // The title prefix tells the user whether they are editing the planned time or the
            // finish time.
            if (timeType.equals(START_TIME))
            {
                getSupportActionBar().setTitle("计划"+title);
            }
            else {
                getSupportActionBar().setTitle("完成"+title);
            }

        }
    }

    private void showCalendar()
    {
        calendar.setWidthFactor(0.9);
        canlendarTitle=(TextView)findViewById(R.id.calendarCenter);
        // calendar.getDate() is split on "-", and its first two parts become the year and month in
        // the header.
        String[] ya=calendar.getDate().split("-");
        canlendarTitle.setText(ya[0]+"年"+ya[1]+"月");
        ImageButton cLeftButton = (ImageButton) findViewById(R.id.calendarLeft);
        cLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calendar.clickLeftMonth();
                String[] ya=calendar.getYearAndmonth().split("-");
                canlendarTitle.setText(ya[0]+"年"+ya[1]+"月");
            }
        });
        ImageButton cRightButton = (ImageButton) findViewById(R.id.calendarRight);
        cRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calendar.clickRightMonth();
                String[] ya=calendar.getYearAndmonth().split("-");
                canlendarTitle.setText(ya[0]+"年"+ya[1]+"月");
            }
        });
        // A day tap updates strDate and the date label but leaves the time selector as it is.
        calendar.setOnItemClickListener(new CalendarItemClickListener());

        final android.widget.Spinner spnAlertSelector=
                (android.widget.Spinner) findViewById(R.id.spn_setting_alert_selector);
        ArrayAdapter<String> alertAdapter
                = new ArrayAdapter<String>(DatetimeSettingActivity.this,
                android.R.layout.simple_spinner_item, RepeatSetting.ALERT_TIME);

        spnAlertSelector.setAdapter(alertAdapter);
        spnAlertSelector.setOnItemSelectedListener(new android.widget.Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // Stores the chosen index so that saveFinishTime or saveStartTime reads it when
                // the screen closes.
                alertSelectWhich=position;

                if (alertSelectWhich==0)
                {
                    imgAlert.setVisibility(View.INVISIBLE);
                }
                else
                {
                    // Maps the index to minutes before the task time. For example, index 4 gives
                    // 30, so a 09:00 task alerts at 08:30.
                    int minutes=0;
                    if (alertSelectWhich==0||alertSelectWhich==1)
                    {
                        minutes=0;
                    }
                    else if (alertSelectWhich==2) {
                        minutes=5;
                    }
                    else if (alertSelectWhich==3) {
                        minutes=10;
                    }
                    else if (alertSelectWhich==4) {
                        minutes=30;
                    }
                    else if (alertSelectWhich==5) {
                        minutes=60;
                    }
                    else if (alertSelectWhich==6) {
                        minutes=120;
                    }
                    // Builds the datetime from the date label and the selector's time, with ":00"
                    // appended as the seconds.
                    String curDateTime=txtSelectedDate.getText()+" "+timeSelector.getTime()+":00";
                    String tmpTime=DateTimeUtils.addMinute(curDateTime,-minutes);
                    // An alert only stays selected if its moment is still in the future, judged
                    // when it is picked.
                    if (!DateTimeUtils.isPastDateTime(tmpTime))
                    {
                        imgAlert.setVisibility(View.VISIBLE);
                        imgAlert.setImageResource(R.drawable.alert_off);
                    }
                    else
                    {
                        // Falls back to "no alert" and tells the user the alert time has passed.
                        spnAlertSelector.setSelection(0);
                        Toast.makeText(DatetimeSettingActivity.this,"提醒时间已过期,请重新安排计划日期和时间",Toast.LENGTH_LONG).show();
                    }

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Applies the index that loadData derived from the stored alert time.
        spnAlertSelector.setSelection(alertSelectWhich);
    }


    /**
     * Handles day taps in the calendar and moves the header to the tapped date's month.
     */
    class CalendarItemClickListener implements CalendarView.OnItemClickListener{

        @Override
        public void OnItemClick(Date date) {
            // strDate holds only the date part; saving later joins it to the selector's full time.
            strDate = DateTimeUtils.getFormatDate(date);
            String[] ya=strDate.split("-");
            canlendarTitle.setText(ya[0]+"年"+ya[1]+"月");
            selectedTime=strDate + " " + timeSelector.getFullTime();
            txtSelectedDate.setText(strDate);
        }

    }

    /**
     * strDate is set by loadData, by calendar clicks and by toNow.
     */
    private String getSelectedDatetime()
    {
        return strDate+" "+timeSelector.getFullTime();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The Up arrow saves the same way Back does, then closes the screen.
        if (id==android.R.id.home)
        {
            selectedTime=getSelectedDatetime();
            saveTime();
            finish();
        }
        else if (id==R.id.action_now)
        {
            toNow();
        }
        else {
        return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void toNow() {
        // Sets the selector to five minutes from now and the date to today.
        String tm= DateTimeUtils.getOnlyTime(DateTimeUtils.addMinute(DateTimeUtils.getCurrentDateTime(), 5));

        timeSelector.setTimeStr(tm);
        try {
            // selectedTime is rebuilt from strDate and the selector when saving, so this value is
            // only kept until then.
            selectedTime=DateTimeUtils.getCurrentDateTime();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
      strDate=DateTimeUtils.getOnlyDate(DateTimeUtils.getCurrentDateTime());
      txtSelectedDate.setText(strDate);


    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always saves before finishing, so leaving the screen commits the shown date, time
        // and alert.
        if (keyCode==KeyEvent.KEYCODE_BACK)
        {
            saveTime();
            finish();
            return true;
        }
        else
        {
            return super.onKeyDown(keyCode, event);
        }
    }

    private void saveTime()
    {
        // Any timeType other than FINISH_TIME, including the empty default, is saved as the start
        // time.
        if (timeType.equals(FINISH_TIME))
        {
           saveFinishTime();
        }
        else
        {
            saveStartTime();
        }

    }

    private void saveFinishTime()
    {
        selectedTime=getSelectedDatetime();

        // Writes the chosen datetime to finish_time. The alert fields are updated separately in
        // setFinishTimeAlert.
        String sql="UPDATE tasks SET finish_time='"+selectedTime+"' WHERE id="+DatabaseUtils.sqlEscapeString(taskId);
            DBHelper dbHelper=new DBHelper(DatetimeSettingActivity.this);
            dbHelper.open();
            dbHelper.execSQL(sql);
            dbHelper.closeclose();
        int minutes=0;

        // Uses the same index-to-minutes mapping as the spinner listener, so the saved alert
        // matches the one that was checked.
        if (alertSelectWhich==0||alertSelectWhich==1)
        {
              minutes=0;
        }
        else if (alertSelectWhich==2) {
              minutes=5;
        }
        else if (alertSelectWhich==3) {
            minutes=10;
        }
        else if (alertSelectWhich==4) {
            minutes=30;
        }
        else if (alertSelectWhich==5) {
            minutes=60;
        }
        else if (alertSelectWhich==6) {
              minutes=120;
        }
        // Subtracts the offset from the task time. For example, a 14:00 finish with index 5 gives
        // a 13:00 alert.
        String tmpTime=DateTimeUtils.addMinute(selectedTime,-minutes);
        if (alertSelectWhich>0)
        {
            setFinishTimeAlert(taskId,tmpTime);
        }
        else
        {
            setFinishTimeAlert(taskId,"");
        }

    }


    /**
     * Sets or cancels the task's alarm, then stores the alert time in finish_alert_time; an empty
     * value is stored when cancelling.
     */
    private void setFinishTimeAlert(String id,String time)
    {

        Alarm alarm=new Alarm(DatetimeSettingActivity.this);
        String tmpStr=time;
        // An empty time means no alert, so any existing alarm for this id is cancelled.
        if (StrUtils.isNotEmpty(tmpStr))
        {
            alarm.setAlarm(id,tmpStr);
        }
        else {
            alarm.cancelAlarm(id);
            tmpStr="";
        }
        String sql="UPDATE tasks set finish_alert_time='"+tmpStr+"' WHERE id="+DatabaseUtils.sqlEscapeString(id);
        DBHelper dbHelper=new DBHelper(DatetimeSettingActivity.this);
        dbHelper.open();
        dbHelper.execSQL(sql);
        dbHelper.closeclose();
    }

    /**
     * Same flow as saveFinishTime, but it writes nextwarningtime and hands the alert to
     * setStartTimeAlarm.
     */
    private void saveStartTime()
    {
        selectedTime=getSelectedDatetime();

        String sql="UPDATE tasks SET nextwarningtime='"+selectedTime+"' WHERE id="+DatabaseUtils.sqlEscapeString(taskId);
        DBHelper dbHelper=new DBHelper(DatetimeSettingActivity.this);
        dbHelper.open();
        dbHelper.execSQL(sql);
        dbHelper.closeclose();
        int minutes=0;

        if (alertSelectWhich==0||alertSelectWhich==1)
        {
            minutes=0;
        }
        else if (alertSelectWhich==2) {
            minutes=5;
        }
        else if (alertSelectWhich==3) {
            minutes=10;
        }
        else if (alertSelectWhich==4) {
            minutes=30;
        }
        else if (alertSelectWhich==5) {
            minutes=60;
        }
        else if (alertSelectWhich==6) {
            minutes=120;
        }
        String tmpTime=DateTimeUtils.addMinute(selectedTime,-minutes);
        if (alertSelectWhich>0)
            setStartTimeAlarm(taskId,tmpTime);
        else
            setStartTimeAlarm(taskId,"");
    }


    private void setStartTimeAlarm(String taskId,String strDateTime)
    {
        // warningtype is stored with the alert: 2 when an alarm is set and 1 when there is none.
        int warningtype=1;
        String tmpDateTime=strDateTime;
        Alarm alarm=new Alarm(DatetimeSettingActivity.this);
        if (StrUtils.isNotEmpty(strDateTime))
        {
            warningtype=2;
            alarm.setAlarm(taskId, strDateTime);
        }
        else
        {
            alarm.cancelAlarm(taskId);
            tmpDateTime="";
            warningtype=1;
        }

        // Updates alert_time and warningtype in one statement so they stay in step.
        String sql="UPDATE tasks set alert_time='"+tmpDateTime+"',warningtype="+warningtype+" WHERE id="+DatabaseUtils.sqlEscapeString(taskId);
        DBHelper dbHelper=new DBHelper(DatetimeSettingActivity.this);
        dbHelper.open();
        dbHelper.execSQL(sql);
        dbHelper.closeclose();

    }


    /**
     * Reads the task's stored times and fills the screen from whichever one timeType selects.
     * alertSelectWhich is recovered from the minute gap between that time and its alert.
     */
    private void loadData()
    {
        String fTime="";
        String nTime="";
        String fAlertTime="";
        String alertTime="";
        DBHelper dbHelper=new DBHelper(DatetimeSettingActivity.this);
        dbHelper.open();
        String sql="SELECT finish_time,nextwarningtime,alert_time,finish_alert_time from tasks  WHERE id=?";
        Cursor cursor=dbHelper.rawQuery(sql,new String[]{taskId});
        if (cursor.moveToNext())
        {
            fTime=cursor.getString(cursor.getColumnIndexOrThrow("finish_time"));

            nTime=cursor.getString(cursor.getColumnIndexOrThrow("nextwarningtime"));

            fAlertTime=cursor.getString(cursor.getColumnIndexOrThrow("finish_alert_time"));

            alertTime=cursor.getString(cursor.getColumnIndexOrThrow("alert_time"));

            // Only the start or the finish time is edited, never both.
            if (timeType.equals(START_TIME))
            {
                selectedTime=nTime;
            }
            else  {
                selectedTime=fTime;
            }

            // A task with no stored time defaults to one day after the current time.
            if (StrUtils.isEmpty(selectedTime))
            {
                selectedTime= DateTimeUtils.addDay(DateTimeUtils.getCurrentDateTime(), 1);
            }
        }
        cursor.close();
        dbHelper.closeclose();

        // strDate must be set here, because saving joins it to the selector's time.
        strDate= DateTimeUtils.getOnlyDate(selectedTime);
        String tm= DateTimeUtils.getOnlyTime(selectedTime);
        timeSelector.setTimeStr(tm);
        calendar.setDate(DateTimeUtils.StringToDate(selectedTime, "yyyy-MM-dd"));
        txtSelectedDate.setText(DateTimeUtils.getOnlyDate(selectedTime));
        String tmpTime= DateTimeUtils.getOnlyTime(selectedTime);
        String subtitle="";
        // Alert recovery is skipped when the stored value has no time part.
        if (!StrUtils.isEmpty(tmpTime))
        {
            if (tmpTime.indexOf(":")>0)
            {
                String[] tArray= StrUtils.stringToArray(tmpTime, ":");
                subtitle=tArray[0]+":"+tArray[1];
            }
            String tmpAlertTime;
            if (timeType.endsWith(START_TIME))
            {
                tmpAlertTime=alertTime;
            }
            else  {
                tmpAlertTime=fAlertTime;
            }

            if (StrUtils.isNotEmpty(tmpAlertTime))
            {
                // Only the offsets 0, 5, 10, 30, 60 and 120 map to an index. Any other gap leaves
                // alertSelectWhich as it was, but the alert icon is still shown.
                long minutes= DateTimeUtils.datetimeDifferentMinutes(selectedTime, tmpAlertTime);
                if (minutes==0)
                {
                    alertSelectWhich=1;
                }
                else if (minutes==5)
                {
                    alertSelectWhich=2;
                }
                else if(minutes==10)
                {
                    alertSelectWhich=3;
                }
                else if(minutes==30)
                {
                    alertSelectWhich=4;
                }
                else if(minutes==60)
                {
                    alertSelectWhich=5;
                }
                else if(minutes==120)
                {
                    alertSelectWhich=6;
                }
                imgAlert.setImageResource(R.drawable.alert_off);
                imgAlert.setVisibility(View.VISIBLE);
            }
            else {
                alertSelectWhich=0;
                imgAlert.setVisibility(View.INVISIBLE);
            }

        }

        // A positive day count between now and the selected time shows a label with that number of
        // days delayed; otherwise the label is hidden.
        long days= DateTimeUtils.datetimeDifferentDays(DateTimeUtils.getCurrentDateTime(), selectedTime);
        if (days>0)
        {
            txtDelayDays.setVisibility(View.VISIBLE);
            txtDelayDays.setText("延期"+days+"天");
        }
        else
        {
           txtDelayDays.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Tells the analytics agent that this page and the session have resumed, keyed by the
     * activity's local class name.
     */
    public void onResume(){
        super.onResume();
        MobclickAgent.onPageStart(this.getLocalClassName());
        MobclickAgent.onResume(this);
    }
    /**
     * Pairs with onResume, ending the page and session timing.
     */
    public void onPause(){
        super.onPause();
        MobclickAgent.onPageEnd(this.getLocalClassName());
        MobclickAgent.onPause(this);
    }
}

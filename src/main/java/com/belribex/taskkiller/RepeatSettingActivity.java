/*
 * Lets the user pick the start date of a task's alert on a calendar. onCreate reads the task id
 * from the intent, wires the month arrows and day taps, then init loads the stored date and time
 * through RepeatSetting. Tapping a day changes strDate and the labels only. The confirm menu item
 * and the back key both write strDate and strTime into the task's nextwarningtime column before
 * closing, while the up button closes without saving.
 */
package com.belribex.taskkiller;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentValues;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belribex.utils.CalendarView;
import com.belribex.utils.DBHelper;
import com.belribex.utils.DateTimeUtils;
import com.belribex.utils.StrUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.Date;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class RepeatSettingActivity extends ActionBarActivity {
	/**
	 * Item id given to the confirm menu item and matched in onOptionsItemSelected.
	 */
	static int OK = 0;
	CalendarView calendar;
	TextView txtDateInfo, canlendarTitle, txtAlertResult;
	String taskId, strResult, strTime, strDate;
	int alarmSwitch = 0, intFrequency;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_repeat_setting);
		Bundle bd = getIntent().getExtras();
		// Expects the launching intent to carry extras holding the task id under "id".
		taskId = bd.getString("id");

		calendar = (CalendarView) findViewById(R.id.alert_setting_calendar);
		txtDateInfo = (TextView) findViewById(R.id.txtdateinfo);
		canlendarTitle = (TextView) findViewById(R.id.calendarCenter);
		// getYearAndmonth gives "year-month", and its two parts build the title, as in the arrow
		// handlers below.
		String[] ya = calendar.getYearAndmonth().split("-");
		canlendarTitle.setText(ya[0] + "年" + ya[1] + "月");

		ImageButton cLeftButton = (ImageButton) findViewById(R.id.calendarLeft);
		cLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				calendar.clickLeftMonth();
				String[] ya = calendar.getYearAndmonth().split("-");
				canlendarTitle.setText(ya[0] + "年" + ya[1] + "月");
			}
		});
		ImageButton cRightButton = (ImageButton) findViewById(R.id.calendarRight);
		cRightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				calendar.clickRightMonth();
				String[] ya = calendar.getYearAndmonth().split("-");
				canlendarTitle.setText(ya[0] + "年" + ya[1] + "月");
			}
		});
		calendar.setOnItemClickListener(new CalendarItemClickListener());

		// Runs after the views are found, because init writes to txtDateInfo, the calendar and the
		// title.
		init(taskId);
		// The up arrow on AppCompat's action bar is enabled on Honeycomb and later only.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		PushAgent.getInstance(this).onAppStart();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem mitm = menu.add(0, OK, 0, "确定");
		MenuItemCompat.setShowAsAction(mitm, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mitm.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		return true;
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		int id = item.getItemId();
		// The up button leaves without writing anything back.
		if (id == android.R.id.home) {
			finish();
			result = true;
		} else {
			// Saves, then finishes; super still handles the item and its result is returned.
			if (id == OK) {
				saveStartDateTime();
				finish();
			}
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	private void init(String taskId) {
		// Loads the task's stored alert fields from the database through the constructor that
		// reads the row.
		RepeatSetting setting = new RepeatSetting(this, this.taskId);
		alarmSwitch = setting.getAlarmSwitch();
		intFrequency = setting.getFrequencyIndex();

		// The defaults are overwritten: strDate by the stored date when there is one, strTime only
		// when an alert is switched on.
		strDate = DateTimeUtils.getDateStr(0);
		// Time default is the next whole hour.
		strTime = DateTimeUtils.getNextHour() + ":00:00";
		if (StrUtils.isNotEmpty(setting.getStrDate())) {
			strDate = setting.getStrDate();
		}

		try {
			// If the weekday cannot be worked out, the label keeps its previous text.
			txtDateInfo.setText(strDate + " " + "周" + RepeatSetting.WEEKS[DateTimeUtils.dayForWeek(strDate) - 1]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (!StrUtils.isEmpty(taskId) && setting.getAlarmSwitch() == 1) {
			strTime = setting.getStrTime();
		}
		// Moves the calendar to the loaded date and titles it from the date's year and month
		// parts.
		calendar.setDate(DateTimeUtils.StringToDate(strDate, "yyyy-MM-dd"));
		String[] tmpStrArray = StrUtils.stringToArray(strDate, "-");
		canlendarTitle.setText(tmpStrArray[0] + "年" + tmpStrArray[1] + "月");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// Back saves the picked date before closing and consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			saveStartDateTime();
			finish();
			result = true;
		} else
			result = super.onKeyDown(keyCode, event);
		return result;
	}

	private void saveStartDateTime() {
		DBHelper dbHelper = new DBHelper(this);
		dbHelper.open();

		// Only nextwarningtime is written; the alert switch and tasktype stay as stored.
		String configStr = strDate + " " + strTime;
		ContentValues initialValues = new ContentValues();
		initialValues.put("nextwarningtime", configStr);
		dbHelper.update("tasks", initialValues, "id =" + taskId, null);
		dbHelper.closeclose();
	}

	// 监听日期变化
	class CalendarItemClickListener implements CalendarView.OnItemClickListener {
		@Override
		public void OnItemClick(Date date) {
			// Only the date changes on a tap; strTime keeps the value from init.
			strDate = DateTimeUtils.getFormatDate(date);
			try {
				txtDateInfo.setText(strDate + " " + "周" + RepeatSetting.WEEKS[DateTimeUtils.dayForWeek(strDate) - 1]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			String[] ya = strDate.split("-");
			canlendarTitle.setText(ya[0] + "年" + ya[1] + "月");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Starts the analytics page timing, which onPause ends.
		MobclickAgent.onPageStart(getLocalClassName());
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getLocalClassName());
		MobclickAgent.onPause(this);
	}

}

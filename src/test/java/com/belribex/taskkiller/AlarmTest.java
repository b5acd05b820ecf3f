/*
 * Follows the reminder path end to end in Robolectric: tasks are added through MantainActivity, a
 * plan time with a 5-minute alert is set in DatetimeSettingActivity, and the test then checks the
 * stored columns, the alarm AlarmManager holds, and what TaskNotifyActivity shows, vibrates and
 * plays when the alarm fires. Boot is simulated by cancelling all alarms and broadcasting
 * BOOT_COMPLETED. Times are compared in whole minutes, converted in the system time zone. Task
 * contents get a System.nanoTime() suffix so the lookup by content finds the one row just added.
 */
package com.belribex.taskkiller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.belribex.utils.DBHelper;

/**
 * The alarm chain: a plan time with a 5-minute alert arms an alarm that opens TaskNotifyActivity; boot re-arms it.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
	/**
	 * The form in which the tasks table stores nextwarningtime and alert_time.
	 */
	static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	@Test
	public void planTimeWithFiveMinuteAlertArmsAlarmThatOpensNotify() throws Exception {
		String content = "给房东转账" + System.nanoTime();
		String id = addTomorrowTask(content);
		setPlanTimeWithFiveMinuteAlert(id);
		// The alert is the plan time minus five minutes, e.g. a plan time of 09:00:00 gives
		// 08:55:00.
		assertEquals(LocalDateTime.parse(column(id, "nextwarningtime"), FORMAT).minusMinutes(5).format(FORMAT), column(id, "alert_time"));

		ScheduledAlarm alarm = shadowOf(alarmManager()).getNextScheduledAlarm();
		// Both sides are cut to whole minutes: the stored time has only second precision while
		// triggerAtTime is in milliseconds.
		assertEquals(minute(column(id, "alert_time")), alarm.triggerAtTime / 60000);
		// Fires the PendingIntent as the alarm would; idle then lets the receiver start the notify
		// screen.
		alarm.operation.send();
		idle();
		Intent notify = shadowOf(app()).getNextStartedActivity();
		assertEquals(TaskNotifyActivity.class.getName(), notify.getComponent().getClassName());

		TaskNotifyActivity activity = Robolectric.buildActivity(TaskNotifyActivity.class, notify).setup().get();
		assertEquals(content, ((TextView) activity.findViewById(R.id.txt_taskcontent)).getText().toString());
		Vibrator vibrator = (Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE);
		// The pattern alternates off and on periods in milliseconds, starting with a delay of 0.
		assertArrayEquals(new long[] { 0, 200, 100, 200, 200, 1000 }, shadowOf(vibrator).getPattern());
		// The alert time is cleared once the notify screen opens, so the task does not alert
		// again.
		assertEquals("", column(id, "alert_time"));
	}

	@Test
	public void bootBroadcastRearmsTheAlarm() throws Exception {
		String id = addTomorrowTask("续交物业费" + System.nanoTime());
		setPlanTimeWithFiveMinuteAlert(id);
		// With every alarm cancelled, any matching alarm afterwards can only come from the boot
		// broadcast.
		alarmManager().cancelAll();

		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();

		ScheduledAlarm rearmed = null;
		for (ScheduledAlarm alarm : shadowOf(alarmManager()).getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			// Other alarms may be scheduled, so the one for this task is picked by receiver class
			// and the "id" extra.
			if (AlarmReceiver.class.getName().equals(intent.getComponent().getClassName()) && id.equals(intent.getStringExtra("id"))) {
				rearmed = alarm;
			}
		}
		assertNotNull(rearmed);
		assertEquals(minute(column(id, "alert_time")), rearmed.triggerAtTime / 60000);
	}

	@Test
	public void nowOnATomorrowTaskSavesTodayAsPlanDate() {
		String id = addTomorrowTask("打印发票" + System.nanoTime());
		DatetimeSettingActivity setting = openPlanTime(id);
		shadowOf(setting).clickMenuItem(R.id.action_now);
		shadowOf(setting).clickMenuItem(android.R.id.home);
		// The first 10 characters are the yyyy-MM-dd date, the same form LocalDate.toString()
		// gives.
		assertEquals(LocalDate.now().toString(), column(id, "nextwarningtime").substring(0, 10));
	}

	@Test
	public void remindSettingOfAReminderTimeWithoutSecondsStartsAtToday() {
		String id = addTomorrowTask("约牙医" + System.nanoTime());
		DBHelper dbHelper = new DBHelper(app());
		dbHelper.open();
		// Stores a plan time for tomorrow with no seconds part, e.g. "... 09:00"; the date picker
		// is still expected to open at today.
		dbHelper.execSQL("UPDATE tasks SET nextwarningtime='" + LocalDate.now().plusDays(1) + " 09:00' WHERE id=" + id);
		Intent remind = new Intent(app(), RemindSettingActivity.class);
		remind.putExtra("taskId", id);
		RemindSettingActivity activity = Robolectric.buildActivity(RemindSettingActivity.class, remind).setup().get();
		assertEquals(LocalDate.now().getDayOfMonth(), ((DatePicker) activity.findViewById(R.id.date_picker)).getDayOfMonth());
	}

	@Test
	public void defaultAlarmRingtoneRingsUntilAVolumeKeyClosesTheAlert() throws Exception {
		Uri ringtone = Uri.parse("content://media/internal/audio/media/7");
		RingtoneManager.setActualDefaultRingtoneUri(app(), RingtoneManager.TYPE_ALARM, ringtone);
		// Registers a 60-second length for the ringtone so the shadow player can prepare and start
		// it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), ringtone), new ShadowMediaPlayer.MediaInfo(60000, 0));
		((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		Intent notify = new Intent(app(), TaskNotifyActivity.class);
		notify.putExtra("id", addTomorrowTask("取快递" + System.nanoTime()));
		TaskNotifyActivity activity = Robolectric.buildActivity(TaskNotifyActivity.class, notify).setup().get();
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(activity.mMediaPlayer).getState());

		// A volume key while alerting closes the screen and releases the player, which the shadow
		// reports as END.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertTrue(activity.isFinishing());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(activity.mMediaPlayer).getState());
	}

	/** From the task's detail: plan time, alert "提前5分钟", Up saves. */
	private static void setPlanTimeWithFiveMinuteAlert(String id) {
		DatetimeSettingActivity setting = openPlanTime(id);
		((Spinner) setting.findViewById(R.id.spn_setting_alert_selector)).setSelection(2);
		idle();
		shadowOf(setting).clickMenuItem(android.R.id.home);
	}

	/** From the task's detail: the plan time screen. */
	private static DatetimeSettingActivity openPlanTime(String id) {
		Intent detail = new Intent(app(), TaskDetailActivity.class);
		detail.putExtra("id", id);
		TaskDetailActivity activity = Robolectric.buildActivity(TaskDetailActivity.class, detail).setup().get();
		activity.findViewById(R.id.txt_task_plan_time).performClick();
		DatetimeSettingActivity setting = Robolectric.buildActivity(DatetimeSettingActivity.class,
				shadowOf(activity).getNextStartedActivity()).setup().get();
		return setting;
	}

	/** Adds a task for tomorrow through MantainActivity and returns its id. */
	private static String addTomorrowTask(String content) {
		Intent add = new Intent(app(), MantainActivity.class);
		add.putExtra("OPERATE_TYPE", "ADD");
		// The extra tells MantainActivity the new task belongs to tomorrow.
		add.putExtra("DATE", TasksAdapter.TOMMORROW);
		MantainActivity mantain = Robolectric.buildActivity(MantainActivity.class, add).setup().get();
		((EditText) mantain.findViewById(R.id.edt_taskContent)).setText(content);
		shadowOf(mantain).clickMenuItem(MantainActivity.SAVE);
		// The content carries a unique suffix, so it identifies the new row.
		return query("SELECT id FROM tasks WHERE content=?", content);
	}

	private static String column(String id, String column) {
		return query("SELECT " + column + " FROM tasks WHERE id=?", id);
	}

	private static String query(String sql, String arg) {
		DBHelper dbHelper = new DBHelper(app());
		dbHelper.open();
		Cursor c = dbHelper.rawQuery(sql, new String[] { arg });
		// Fails the test if no row matches, instead of reading from an empty cursor.
		assertTrue(c.moveToNext());
		String value = c.getString(0);
		c.close();
		return value;
	}

	private static long minute(String dateTime) {
		// Converted in the system time zone, e.g. 08:55:00 becomes its epoch milliseconds divided
		// by 60000.
		return LocalDateTime.parse(dateTime, FORMAT).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() / 60000;
	}

	private static AlarmManager alarmManager() {
		return (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}

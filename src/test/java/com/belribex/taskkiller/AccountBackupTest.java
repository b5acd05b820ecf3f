/*
 * Drives the settings screen in Robolectric as a user would, by tapping preference rows, filling
 * the logon and register forms and pressing dialog buttons, then checks toasts, shared
 * preferences, the local database and what StubServer recorded in its users, backups, queries and
 * mail. A new server is started before each test and stopped after it. AsyncTask background work
 * runs inline, but results are only delivered once the main looper is drained, so every helper
 * that clicks ends with idle(). Tasks are seeded straight into the database with addTask and
 * checked with count. Names and contents get a System.nanoTime() suffix so each test's queries
 * match only the rows it made.
 */
package com.belribex.taskkiller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;

import jxl.Workbook;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.belribex.stubserver.StubServer;
import com.belribex.utils.DBHelper;
import com.belribex.utils.DateTimeUtils;

/**
 * The settings screen's account jobs against the stand-in server: register and log on, backup and restore,
 * export to mail; and the lock switch.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountBackupTest {

	/**
	 * Replaced before each test; tests read its users, backups, queries and mail maps to see what
	 * the app sent.
	 */
	StubServer server;
	/**
	 * The Robolectric application, used for preferences, SettingUtils and DBHelper in every test.
	 */
	Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void startServer() throws Exception {
		server = new StubServer().start();
		// the tasks run their background part at once; their results wait for the main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void registerWithSmsCodeThenLogOnAndWrongPasswordIsRefused() {
		// The remainder keeps at most eight digits, e.g. a nanoTime ending in 12345678 gives
		// "13912345678"; a smaller remainder gives a shorter number, since nothing pads it with
		// zeros.
		String phone = "139" + (System.nanoTime() % 100000000L);
		ActivityController<SettingsActivity> controller = openSettings();
		SettingsActivity settings = controller.get();

		// Tapping the logon row while logged out starts LogonActivity; that intent is taken from
		// the settings shadow and built into a live activity.
		click(settings, "user_logon_switch");
		LogonActivity logon = Robolectric.buildActivity(LogonActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
		logon.findViewById(R.id.btn_free_register).performClick();
		// Register is started for a result, so this same intent is handed back to the logon screen
		// later through receiveResult.
		Intent registerIntent = shadowOf(logon).getNextStartedActivityForResult().intent;
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, registerIntent).setup().get();
		((EditText) register.findViewById(R.id.edt_reg_phone)).setText(phone);
		((EditText) register.findViewById(R.id.edt_logon_pwd)).setText("pw2014");
		register.findViewById(R.id.btn_get_check_sms).performClick();
		// The code is read from the SMS the app sent through SmsManager; the shadow keeps the last
		// message's text and destination.
		String sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText();
		assertEquals(phone, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		// Captures the four digits between "短信验证码为:" and the comma; find() fails the test if the
		// message text has a different form.
		Matcher code = Pattern.compile("短信验证码为:(\\d{4}),").matcher(sms);
		assertTrue(code.find());
		((EditText) register.findViewById(R.id.edt_reg_checkcode)).setText(code.group(1));
		register.findViewById(R.id.btn_reg_register).performClick();
		// Delivers the registration task's result on the main looper before the toast and finish
		// are checked.
		idle();
		assertEquals("注册成功,已自动登录", ShadowToast.getTextOfLatestToast());
		assertTrue(register.isFinishing());
		// server.users maps phone to password, so this proves the password reached the server
		// exactly as typed.
		assertEquals("pw2014", server.users.get(phone));
		assertEquals(phone, SettingUtils.getLogonName(ctx));
		// Result code 1 with no data makes the logon screen close itself after a registration.
		shadowOf(logon).receiveResult(registerIntent, 1, null);
		assertTrue(logon.isFinishing());

		// Pausing and resuming makes settings refresh the logon row's title and whether the backup
		// row is enabled.
		controller.pause().resume();
		assertEquals("账号:" + phone, settings.findPreference("user_logon_switch").getTitle().toString());
		// With a user logged on, the same row logs out instead of opening LogonActivity.
		click(settings, "user_logon_switch");
		assertEquals("已退出登录", ShadowToast.getTextOfLatestToast());
		assertEquals("", SettingUtils.getLogonName(ctx));
		assertFalse(settings.findPreference("data_backup").isEnabled());

		// A refused logon leaves the stored logon name empty, so logOn returns "".
		assertEquals("", logOn(settings, phone, "wrong"));
		assertEquals("登录失败,手机号码或者密码不正确", ShadowToast.getTextOfLatestToast());
		assertEquals(phone, logOn(settings, phone, "pw2014"));
		assertFalse(server.queries.toString().contains("pw2014")); // in the POST body, not in the URL
		controller.pause().resume();
		assertEquals("账号:" + phone, settings.findPreference("user_logon_switch").getTitle().toString());
		assertTrue(settings.findPreference("data_backup").isEnabled());
	}

	@Test
	public void backupThenRestoreBringsBackDeletedTasksWithTheirNotes() {
		String user = "137" + (System.nanoTime() % 100000000L);
		// Writing user_logon_username directly is enough to count as logged on for backup, with no
		// logon request to the server.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("user_logon_username", user).commit();
		String first = "续签房租" + System.nanoTime();
		String second = "体检预约" + System.nanoTime();
		// The ids are kept so the restore check can require the same rows to come back under the
		// same ids.
		String firstId = addTask(first, "房东同意续签");
		String secondId = addTask(second, "周六上午");

		SettingsActivity settings = openSettings().get();
		click(settings, "data_backup");
		assertEquals("数据备份成功!", ShadowToast.getTextOfLatestToast());
		// backups is keyed by user, then by field; the "json" entry holds what was uploaded.
		assertTrue(server.backups.get(user).get("json").contains(first));
		// The time is recorded only after a successful upload, and the restore row's summary
		// quotes it.
		String time = PreferenceManager.getDefaultSharedPreferences(ctx).getString("AUTO_BACKUP_TIME", "");
		assertFalse(time.isEmpty());
		assertEquals("点击恢复到(" + time + ")时的备份", settings.findPreference("data_restore").getSummary().toString());

		new TaskUtils(ctx).deleteTask(firstId);
		new TaskUtils(ctx).deleteTask(secondId);
		// Both tasks are gone before restoring, so finding them afterwards can only come from the
		// backup.
		assertEquals(0, count("SELECT id FROM tasks WHERE content IN (?,?)", first, second));

		click(settings, "data_restore");
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("恢复数据将会覆盖手机上的待办数据，确定要操作吗？", shadowOf(warning).getMessage().toString());
		// Confirming the overwrite starts the restore; idle then delivers its result.
		warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("数据恢复成功!", ShadowToast.getTextOfLatestToast());
		assertTrue(settings.isFinishing());
		// The join with progress means a match needs the id, the content and the note restored
		// together.
		assertEquals(1, count("SELECT t.id FROM tasks t, progress p WHERE t.id=p.taskid AND t.id=?"
				+ " AND t.content=? AND p.reportcontent=?", firstId, first, "房东同意续签"));
		assertEquals(1, count("SELECT t.id FROM tasks t, progress p WHERE t.id=p.taskid AND t.id=?"
				+ " AND t.content=? AND p.reportcontent=?", secondId, second, "周六上午"));
	}

	@Test
	public void backupThatCannotReachTheServerIsNotRecordedAsDone() {
		// Settings is opened before a user is stored, so pause and resume are needed to pick the
		// user up and enable the backup row.
		ActivityController<SettingsActivity> controller = openSettings();
		PreferenceManager.getDefaultSharedPreferences(ctx).edit()
				.putString("user_logon_username", "135" + (System.nanoTime() % 100000000L)).commit();
		controller.pause().resume();
		// With the server stopped, the upload cannot connect.
		server.stop();

		click(controller.get(), "data_backup");
		assertEquals("数据备份失败!", ShadowToast.getTextOfLatestToast());
		// An empty time and the "unknown" summary show that the failed upload left no record of a
		// backup.
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(ctx).getString("AUTO_BACKUP_TIME", ""));
		assertEquals("数据备份时间未知，点击恢复数据", controller.get().findPreference("data_restore").getSummary().toString());
	}

	@Test
	public void restoreWithNoOrABrokenBackupSaysSoAndKeepsTheTasks() {
		String user = "136" + (System.nanoTime() % 100000000L);
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("user_logon_username", user).commit();
		String content = "交水电费" + System.nanoTime();
		String id = addTask(content, "月底前");

		SettingsActivity settings = openSettings().get();
		server.backups.remove(user); // the main screen's backup on open is gone from the server
		click(settings, "data_restore");
		clickLatest(DialogInterface.BUTTON_POSITIVE);
		assertEquals("数据恢复失败,请稍后重试!", ShadowToast.getTextOfLatestToast());
		// Unlike a successful restore, a failed one keeps the settings screen open.
		assertFalse(settings.isFinishing());
		// The task is still there, so a missing backup clears nothing.
		assertEquals(1, count("SELECT id FROM tasks WHERE id=? AND content=?", id, content));

		String broken = "{\"tasks\":[[{\"CN\":\"no_such_column\",\"CT\":\"TEXT\",\"CV\":\"x\"}]]}"; // a row that fails after the table was cleared
		// The stored value is the JSON's length, a "|", then the JSON, e.g. a 20-character body
		// becomes "20|" plus the body; computeIfAbsent recreates the user's map removed above.
		server.backups.computeIfAbsent(user, k -> new HashMap<String, String>()).put("json", broken.length() + "|" + broken);
		click(settings, "data_restore");
		clickLatest(DialogInterface.BUTTON_POSITIVE);
		assertEquals("数据恢复失败,请稍后重试!", ShadowToast.getTextOfLatestToast());
		// The task surviving shows that a row failing mid-restore leaves the earlier table
		// contents in place.
		assertEquals(1, count("SELECT id FROM tasks WHERE id=? AND content=?", id, content));
	}

	@Test
	public void exportToMailSendsTheXlsToTheAddressTyped() throws Exception {
		String content = "盘点库存" + System.nanoTime();
		addTask(content, "已盘一半");
		SettingsActivity settings = openSettings().get();

		click(settings, "data_export");
		clickLatest(DialogInterface.BUTTON_NEUTRAL); // 选择开始日期: 确定
		clickLatest(DialogInterface.BUTTON_NEUTRAL); // 选择待办类别: 确定
		AlertDialog address = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(address).getView()).setText("boss@taskapp.example");
		clickLatest(DialogInterface.BUTTON_POSITIVE); // 发送
		assertEquals("待办清单已发到boss@taskapp.example邮箱,请查收!", ShadowToast.getTextOfLatestToast());
		// The typed address is stored under email_reciever, spelled as the app spells the key.
		assertEquals("boss@taskapp.example",
				PreferenceManager.getDefaultSharedPreferences(ctx).getString("email_reciever", ""));

		MimeMessage[] received = server.mail.getReceivedMessagesForDomain("boss@taskapp.example");
		assertEquals(1, received.length);
		// The second body part of the message is the attachment.
		Part xls = ((Multipart) received[0].getContent()).getBodyPart(1);
		assertTrue(xls.getFileName().endsWith(".xls"));
		// jxl opens the attached workbook, and findCell proves the seeded task is in its first
		// sheet.
		assertNotNull(Workbook.getWorkbook(xls.getInputStream()).getSheet(0).findCell(content));

		server.mail.stop(); // the mail server can't be reached: the list is not reported as sent
		click(settings, "data_export");
		clickLatest(DialogInterface.BUTTON_NEUTRAL);
		clickLatest(DialogInterface.BUTTON_NEUTRAL);
		clickLatest(DialogInterface.BUTTON_POSITIVE);
		assertEquals("待办清单发送失败,请稍后再试!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	@Config(qualifiers = "xlarge")
	public void settingsOpenAsHeadersOnAnExtraLargeTablet() {
		SettingsActivity settings = openSettings().get();
		assertEquals("常规", ((PreferenceActivity.Header) settings.getListView().getAdapter().getItem(0)).title.toString());
	}

	@Test
	public void turningTheLockOffClearsThePattern() {
		// The lock is on, with a pattern stored under "password".
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("pref_security_switch", true)
				.putString("password", "0367").commit();
		SettingsActivity settings = openSettings().get();
		assertTrue(((CheckBoxPreference) settings.findPreference("pref_security_switch")).isChecked());

		click(settings, "pref_security_switch");
		assertFalse(((CheckBoxPreference) settings.findPreference("pref_security_switch")).isChecked());
		// The default "x" would come back for a missing key, so "" shows the key still exists and
		// holds an empty string.
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(ctx).getString("password", "x"));
	}

	/** The settings screen, from the main menu. */
	private static ActivityController<SettingsActivity> openSettings() {
		// Goes through MainActivity's menu so the settings intent is the one the app builds;
		// setup() runs create through resume, and the controller is returned so tests can pause
		// and resume.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.menu_settings);
		return Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
	}

	/** Logs on through the logon preference; gives the logon name stored afterwards. */
	private String logOn(SettingsActivity settings, String name, String password) {
		click(settings, "user_logon_switch");
		LogonActivity logon = Robolectric.buildActivity(LogonActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
		((EditText) logon.findViewById(R.id.edt_logon_username)).setText(name);
		((EditText) logon.findViewById(R.id.edt_logon_pwd)).setText(password);
		logon.findViewById(R.id.btn_logon).performClick();
		idle();
		// The logon screen closes exactly when the logon succeeded.
		assertEquals(SettingUtils.isLogon(ctx), logon.isFinishing()); // stays open to try again when refused
		return SettingUtils.getLogonName(ctx);
	}

	/** Taps the preference's row in the settings list. */
	private static void click(SettingsActivity settings, String key) {
		ListView list = settings.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Matches by identity with the Preference object; performItemClick on its row is what
			// PreferenceActivity reacts to, and a key not in the list clicks nothing.
			if (adapter.getItem(i) == settings.findPreference(key)) {
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
			}
		}
		// Drains the looper so any task result, toast or dialog caused by the tap is in place on
		// return.
		idle();
	}

	/**
	 * Presses a button of the most recently shown dialog, then drains the looper.
	 */
	private static void clickLatest(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A task made today for 以后再说 (below the other tests' rows) in the category 工作, with one note. */
	private String addTask(String content, String note) {
		DBHelper dbHelper = new DBHelper(ctx);
		dbHelper.open();
		String now = DateTimeUtils.getCurrentDateTime();
		ContentValues task = new ContentValues();
		task.put("content", content);
		task.put("createtime", now);
		// Constant.FUTURE is formatted into the same date-time text form as createtime.
		task.put("nextwarningtime", DateTimeUtils.getDateTimeStr(Constant.FUTURE));
		task.put("category_id", new Category(ctx).getCategoryIdByName("工作"));
		// insert returns the new row id, kept as a string because it is used as a query argument
		// and as progress.taskid.
		String id = "" + dbHelper.insert("tasks", task);
		ContentValues progress = new ContentValues();
		progress.put("taskid", id);
		progress.put("reportcontent", note);
		progress.put("reportuserid", Constant.SELF);
		progress.put("reporttime", now);
		dbHelper.insert("progress", progress);
		return id;
	}

	/**
	 * Returns only how many rows match, which the tests compare with 0 or 1.
	 */
	private int count(String sql, String... args) {
		DBHelper dbHelper = new DBHelper(ctx);
		dbHelper.open();
		Cursor c = dbHelper.rawQuery(sql, args);
		int n = c.getCount();
		c.close();
		return n;
	}
}

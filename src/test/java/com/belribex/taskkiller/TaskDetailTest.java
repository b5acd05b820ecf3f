/*
 * Exercises TaskDetailActivity against the stored data. Tasks are created and read back through
 * UserSteps, notes are added by driving ReportActivity with type ADD and id extras, and menu
 * clicks, dialogs and started intents are simulated through Robolectric shadows. Many checks query
 * the tasks and progress tables directly, proving what was stored and not only what the screen
 * shows. Dialog choices are picked by list index, so those indexes follow the order in which the
 * app's dialogs list their items. open builds a fresh detail activity on each call, so it reflects
 * whatever was saved before it.
 */
package com.belribex.taskkiller;

import static com.belribex.taskkiller.UserSteps.query;
import static com.belribex.taskkiller.UserSteps.content;
import static com.belribex.taskkiller.UserSteps.addTask;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belribex.utils.DBHelper;
import com.belribex.utils.FileUtils;

/**
 * The task detail and what it reaches: notes, finish, weekly repeat, delete, edit.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskDetailTest {

	@Test
	public void detailShowsContentAndNotes() {
		// The note is added before the detail opens, so it must come from the initial load. The
		// content view must equal what UserSteps.content reads for the id.
		String id = addTask("整理合同" + System.nanoTime());
		addNote(id, "已发给法务");
		TaskDetailActivity detail = open(id);
		assertEquals(content(id), text(detail, R.id.txt_task_content));
		assertTrue(listed(detail, "已发给法务"));
	}

	@Test
	public void noteAddedThroughReportActivityIsListed() {
		String id = addTask("准备周会" + System.nanoTime());
		TaskDetailActivity detail = open(id);
		// Checked first so that the later assertion can only pass through the report flow.
		assertFalse(listed(detail, "议题已定"));

		// The add-progress item starts ReportActivity for a result, and the test runs that
		// activity on the captured intent.
		shadowOf(detail).clickMenuItem(R.id.menu_add_progress);
		Intent report = shadowOf(detail).getNextStartedActivityForResult().intent;
		ReportActivity reportActivity = Robolectric.buildActivity(ReportActivity.class, report).setup().get();
		((EditText) reportActivity.findViewById(R.id.edt_taskContent)).setText("议题已定");
		shadowOf(reportActivity).clickMenuItem(ReportActivity.SAVE);
		// RESULT_CANCELED with no data is handed back after the save. The note must still appear,
		// so the list refresh cannot depend on a RESULT_OK.
		shadowOf(detail).receiveResult(report, Activity.RESULT_CANCELED, null);

		assertTrue(listed(detail, "议题已定"));
	}

	@Test
	public void editedNoteStampsTheTasksLastTime() {
		String id = addTask("报销差旅" + System.nanoTime());
		addNote(id, "贴发票");
		// last_datetime is forced to a fixed old timestamp first, so the startsWith-today check
		// can only pass if saving an edited note rewrites it.
		new DBHelper(RuntimeEnvironment.getApplication()).open().execSQL("UPDATE tasks SET last_datetime='2020-01-01 08:00:00' WHERE id=" + id);
		TaskDetailActivity detail = open(id);
		ListView list = (ListView) detail.findViewById(R.id.lst_progress);
		// Clicking the first progress row opens ReportActivity for a result, and its intent is
		// replayed to edit that note.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		ReportActivity report = Robolectric.buildActivity(ReportActivity.class, shadowOf(detail).getNextStartedActivityForResult().intent).setup().get();
		((EditText) report.findViewById(R.id.edt_taskContent)).setText("贴发票并签字");
		shadowOf(report).clickMenuItem(ReportActivity.SAVE);

		Cursor c = query("SELECT last_datetime FROM tasks WHERE id=?", id);
		assertTrue(c.moveToNext());
		// The stored value is the assertion message, so a failure shows what was written.
		assertTrue(c.getString(0), c.getString(0).startsWith(LocalDate.now().toString()));
		c.close();
	}

	@Test
	public void recycledNoteRowsShowAndDeleteTheirOwnNote() {
		String id = addTask("写季度计划" + System.nanoTime());
		addNote(id, "列出目标");
		addNote(id, "约财务");
		ListView list = (ListView) open(id).findViewById(R.id.lst_progress);
		// The first row's view is passed as convertView for position 1. The recycled view must
		// show the second note, and its delete icon must remove that note, not the one the view
		// first held.
		View first = list.getAdapter().getView(0, null, list);
		String firstNote = note(first);
		View second = list.getAdapter().getView(1, first, list);
		assertNotEquals(firstNote, note(second));
		String secondNote = note(second);
		second.findViewById(R.id.imgtask_alert).performClick();
		// Confirming and then idling lets posted work finish before the tables are read.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(exists("SELECT id FROM progress WHERE reportcontent='" + secondNote + "' AND taskid=" + id));
		assertTrue(exists("SELECT id FROM progress WHERE reportcontent='" + firstNote + "' AND taskid=" + id));

		// After the task is finished, the reopened detail must still bind recycled rows to their
		// own notes.
		addNote(id, "定稿");
		TaskDetailActivity detail = open(id);
		shadowOf(detail).clickMenuItem(R.id.menu_finish);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5); // 1小时
		list = (ListView) open(id).findViewById(R.id.lst_progress);
		first = list.getAdapter().getView(0, null, list);
		firstNote = note(first);
		assertNotEquals(firstNote, note(list.getAdapter().getView(1, first, list)));
	}

	@Test
	public void finishingMovesTaskFromMainListToFinishedWithItsDuration() {
		String id = addTask("交报销单" + System.nanoTime());
		String content = content(id);
		// The task must first be visible on the main list, so that its absence after finishing
		// means something.
		assertTrue(listed((ListView) Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.lst_tasks), R.id.txttag, content));

		TaskDetailActivity detail = open(id);
		shadowOf(detail).clickMenuItem(R.id.menu_finish);
		// Item 5 is paired with the expected "1.00小时" duration on the finished list below.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5); // 1小时
		assertTrue(detail.isFinishing());

		// A fresh MainActivity must no longer list the finished task.
		assertFalse(listed((ListView) Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.lst_tasks), R.id.txttag, content));
		FinishedTasksActivity finished = Robolectric.buildActivity(FinishedTasksActivity.class).setup().get();
		ListView list = finished.getListView();
		boolean found = false;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView tag = (TextView) row.findViewById(R.id.txttag);
			// Rows without a txttag view are skipped. found guarantees the task's row was seen at
			// least once.
			if (tag != null && content.equals(tag.getText().toString())) {
				assertEquals("1.00小时", ((TextView) row.findViewById(R.id.txt_duration)).getText().toString());
				found = true;
			}
		}
		assertTrue(found);
	}

	@Test
	public void weeklyTaskOnMondayAndThursdayFinishedOnMondayMovesToThursday() {
		String id = addTask("周一周四晨跑" + System.nanoTime());
		// TemporalAdjusters.next gives the Monday strictly after today, so the plan time is always
		// in the future at 07:00.
		LocalDate monday = LocalDate.now().with(TemporalAdjusters.next(DayOfWeek.MONDAY));
		DBHelper dbHelper = new DBHelper(RuntimeEnvironment.getApplication());
		dbHelper.open();
		dbHelper.execSQL("UPDATE tasks SET nextwarningtime='" + monday + " 07:00:00' WHERE id=" + id);
		TaskDetailActivity detail = open(id);

		detail.findViewById(R.id.txt_task_repeat).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // 按周重复
		AlertDialog days = ShadowAlertDialog.getLatestAlertDialog();
		// Thursday is added to Monday, which is already checked as the plan day, and the repeat
		// label shows both days.
		shadowOf(days).clickOnItem(3); // Thursday, next to the plan day Monday already chosen
		days.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("重复:每周周一、四重复", text(detail, R.id.txt_task_repeat));

		shadowOf(detail).clickMenuItem(R.id.menu_finish);
		// Finishing a repeating task keeps the original row open and moves it forward. A separate
		// child row, linked by parent_id, records the finished occurrence.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3); // 30分钟

		Cursor c = query("SELECT status,nextwarningtime,which_day FROM tasks WHERE id=" + id);
		assertTrue(c.moveToNext());
		assertEquals(0, c.getInt(0));
		// Monday plus 3 days is the Thursday, and the time of day stays 07:00.
		assertEquals(monday.plusDays(3) + " 07:00:00", c.getString(1));
		// The stored which_day string is pinned verbatim for this weekly choice.
		assertEquals("1|0,3", c.getString(2));
		c.close();
		c = query("SELECT status,duration,tasktype,nextwarningtime FROM tasks WHERE parent_id=" + id);
		assertTrue(c.moveToNext());
		assertEquals(1, c.getInt(0));
		// The child holds the 30-minute choice as 0.5, its fixed tasktype, and Monday's original
		// plan time.
		assertEquals(0.5, c.getDouble(1), 0.001);
		assertEquals(301, c.getInt(2));
		assertEquals(monday + " 07:00:00", c.getString(3));
		// Exactly one child row may exist for this finish.
		assertFalse(c.moveToNext());
		c.close();
	}

	@Test
	public void monthlyTaskOn15thAndMonthEndFinishedOn18thMovesToTheMonthsLastDay() {
		String id = addTask("月中月底对账" + System.nanoTime());
		// February of next year keeps the date in the future and makes the month-end a known 28th
		// or 29th.
		LocalDate february18 = LocalDate.of(LocalDate.now().getYear() + 1, 2, 18);
		DBHelper dbHelper = new DBHelper(RuntimeEnvironment.getApplication());
		dbHelper.open();
		dbHelper.execSQL("UPDATE tasks SET nextwarningtime='" + february18 + " 09:00:00' WHERE id=" + id);
		TaskDetailActivity detail = open(id);

		detail.findViewById(R.id.txt_task_repeat).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3); // 按月重复
		AlertDialog days = ShadowAlertDialog.getLatestAlertDialog();
		// Index 14 is the 15th and index 28 is the month-end entry, per the existing labels.
		shadowOf(days).clickOnItem(14); // 15日
		shadowOf(days).clickOnItem(28); // 月底
		days.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(detail).clickMenuItem(R.id.menu_finish);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3); // 30分钟

		Cursor c = query("SELECT nextwarningtime FROM tasks WHERE id=" + id);
		assertTrue(c.moveToNext());
		// The 18th is past the 15th, so the next occurrence is the month's last day.
		// lastDayOfMonth computes it at 09:00 for comparison.
		assertEquals(february18.with(TemporalAdjusters.lastDayOfMonth()) + " 09:00:00", c.getString(0));
		c.close();
	}

	@Test
	public void repeatChosenThenDaysDialogCancelledStillFinishesAsRepeating() {
		String id = addTask("交水电费" + System.nanoTime());
		TaskDetailActivity detail = open(id);

		detail.findViewById(R.id.txt_task_repeat).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3); // 按月重复
		// Monthly repeat is chosen and the day picker is cancelled. The label must still show
		// monthly repeat on today's day of the month.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("重复:每月" + LocalDate.now().getDayOfMonth() + "日重复", text(detail, R.id.txt_task_repeat));

		shadowOf(detail).clickMenuItem(R.id.menu_finish);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3); // 30分钟
		// The task counts as repeating: it stays open and gains one finished child row.
		assertTrue(exists("SELECT id FROM tasks WHERE status=0 AND id=" + id));
		assertTrue(exists("SELECT id FROM tasks WHERE status=1 AND parent_id=" + id));
	}

	@Test
	public void startDateOfATaskWithoutPlanTimeOpensOnToday() {
		String id = addTask("续签租房合同" + System.nanoTime());
		DBHelper dbHelper = new DBHelper(RuntimeEnvironment.getApplication());
		dbHelper.open();
		// An empty nextwarningtime stands for a task with no plan time.
		dbHelper.execSQL("UPDATE tasks SET nextwarningtime='' WHERE id=" + id);
		TaskDetailActivity detail = open(id);

		shadowOf(detail).clickMenuItem(R.id.menu_start_date);
		// The start-date item starts RepeatSettingActivity, built from the captured intent. Its
		// date info must begin with today's ISO date.
		RepeatSettingActivity setting = Robolectric.buildActivity(RepeatSettingActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
		assertTrue(text(setting, R.id.txtdateinfo).startsWith(LocalDate.now().toString()));
	}

	@Test
	public void deleteRemovesTaskNotesAndAlarm() throws Exception {
		String id = addTask("退订杂志" + System.nanoTime());
		addNote(id, "打过客服电话");
		File recording = new File(FileUtils.getRecordDir(), "task_" + id + "_20261218093000.3gp");
		// This file's name starts with the id followed by 0, so it shares a prefix with the task's
		// files. It must survive, which means deletion must match the id only up to the
		// underscore.
		File task10Recording = new File(FileUtils.getRecordDir(), "task_" + id + "0_20261218093000.3gp");
		assertTrue(recording.createNewFile() && task10Recording.createNewFile());
		Context ctx = RuntimeEnvironment.getApplication();
		new Alarm(ctx).setAlarm(id, LocalDate.now().plusDays(1) + " 09:00:00");
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		// One scheduled alarm before deletion, so the empty check afterwards proves that this
		// alarm was cancelled.
		assertEquals(1, shadowOf(am).getScheduledAlarms().size());

		TaskDetailActivity detail = open(id);
		shadowOf(detail).clickMenuItem(R.id.menu_delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// Delete must finish the screen, remove the task row and its notes, cancel its alarm and
		// remove its own recording.
		assertTrue(detail.isFinishing());
		assertFalse(exists("SELECT id FROM tasks WHERE id=" + id));
		assertFalse(exists("SELECT id FROM progress WHERE taskid=" + id));
		assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
		assertFalse(recording.exists());
		assertTrue(task10Recording.exists());
	}

	@Test
	public void editThroughMantainActivityShowsInOpenDetail() {
		String id = addTask("订会议室" + System.nanoTime());
		// The controller is kept so the detail can be paused while the editor runs.
		ActivityController<TaskDetailActivity> controller = Robolectric.buildActivity(TaskDetailActivity.class, detailIntent(id)).setup();
		TaskDetailActivity detail = controller.get();
		detail.findViewById(R.id.txt_task_content).performClick();
		Intent edit = shadowOf(detail).getNextStartedActivity();
		// Clicking the content starts MantainActivity in EDIT mode.
		assertEquals("EDIT", edit.getStringExtra("OPERATE_TYPE"));
		// The detail is paused and never resumed, so the saved text must reach it without a resume
		// call.
		controller.pause();

		MantainActivity mantain = Robolectric.buildActivity(MantainActivity.class, edit).setup().get();
		((EditText) mantain.findViewById(R.id.edt_taskContent)).setText("订三楼大会议室");
		shadowOf(mantain).clickMenuItem(MantainActivity.SAVE);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("订三楼大会议室", text(detail, R.id.txt_task_content));
	}

	@Test
	public void attachmentDataClearedThroughMantainActivity() {
		String id = addTask("扫描合同" + System.nanoTime());
		// A content type of 1 and an attachment name are set directly, so the reset below has
		// something to clear.
		new DBHelper(RuntimeEnvironment.getApplication()).open().execSQL("UPDATE tasks SET content_type=1,attachment_name='合同.jpg' WHERE id=" + id);
		TaskDetailActivity detail = open(id);
		detail.findViewById(R.id.txt_task_content).performClick();
		MantainActivity mantain = Robolectric.buildActivity(MantainActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
		// updateAttachmentData must reset the task to content_type 0 and an empty attachment name.
		mantain.updateAttachmentData(id);

		Cursor c = query("SELECT content_type,attachment_name FROM tasks WHERE id=?", id);
		assertTrue(c.moveToNext());
		assertEquals(0, c.getInt(0));
		assertEquals("", c.getString(1));
		c.close();
	}

	/** Adds a progress note through ReportActivity. */
	private static void addNote(String id, String note) {
		// Type ADD plus the task id is all ReportActivity receives. Saving through the SAVE item
		// stores the note.
		Intent add = new Intent(RuntimeEnvironment.getApplication(), ReportActivity.class);
		add.putExtra("type", "ADD");
		add.putExtra("id", id);
		ReportActivity report = Robolectric.buildActivity(ReportActivity.class, add).setup().get();
		((EditText) report.findViewById(R.id.edt_taskContent)).setText(note);
		shadowOf(report).clickMenuItem(ReportActivity.SAVE);
	}

	private static Intent detailIntent(String id) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TaskDetailActivity.class);
		intent.putExtra("id", id);
		return intent;
	}

	private static TaskDetailActivity open(String id) {
		// Each call builds and sets up a new activity, so it reads current stored data. Earlier
		// instances are not updated.
		return Robolectric.buildActivity(TaskDetailActivity.class, detailIntent(id)).setup().get();
	}

	private static boolean exists(String sql) {
		// True when the query returns at least one row. The cursor is closed before returning.
		Cursor c = query(sql);
		boolean found = c.moveToNext();
		c.close();
		return found;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String note(View row) {
		return ((TextView) row.findViewById(R.id.txt_feedback_user)).getText().toString().trim();
	}

	private static boolean listed(TaskDetailActivity detail, String note) {
		return listed((ListView) detail.findViewById(R.id.lst_progress), R.id.txt_feedback_user, note);
	}

	private static boolean listed(ListView list, int textId, String text) {
		// Each position is rebuilt with a null convertView and compared after trimming. Rows
		// without the text view are skipped.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			TextView view = (TextView) list.getAdapter().getView(i, null, list).findViewById(textId);
			if (view != null && text.equals(view.getText().toString().trim())) {
				return true;
			}
		}
		return false;
	}
}

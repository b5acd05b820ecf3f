/*
 * Drives the app's first screens through Robolectric. The pattern login either forwards straight
 * to the main list or checks a drawn pattern against the stored preference. The main list's day
 * groups and drag results are read back through its adapter and the tasks table. The helpers
 * positionOf, groupOf and orderOf rebuild every adapter row with a null convertView and treat rows
 * without a txtid view as day headers, so a task's group is the nearest such header at or above
 * it. Task contents carry a System.nanoTime suffix so that lookups by content find only the row a
 * test made.
 */
package com.belribex.taskkiller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.TextView;

import com.belribex.utils.DBHelper;

/**
 * The start: gesture lock, main task list, adding a task and dragging it to another day.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * With no lock preference set, setup alone makes the login start MainActivity and finish
	 * itself. That captured intent is reused to build the main screen, which must show exactly
	 * these four headers in this order.
	 */
	@Test
	public void lockOffOpensMainWithFourDayGroups() {
		PictureLoginActivity login = Robolectric.buildActivity(PictureLoginActivity.class).setup().get();
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(login.isFinishing());

		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		List<String> headers = new ArrayList<String>();
		DragListView list = (DragListView) main.findViewById(R.id.lst_tasks);
		// getView with a null convertView inflates each row fresh, so this walks every adapter
		// position, not only the rows on screen.
		for (int i = 0; i < list.getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// A row lacking the txtid view is taken as a day header, and its txttag text is the
			// header title.
			if (row.findViewById(R.id.txtid) == null) {
				headers.add(((TextView) row.findViewById(R.id.txttag)).getText().toString().trim());
			}
		}
		assertEquals("[今天, 明天, 后天, 以后再说]", headers.toString());
	}

	@Test
	public void taskAddedForTomorrowShowsThereAndDragsToToday() {
		// The nanoTime suffix keeps the content unique, so positionOf and the later query by
		// content match only this task.
		String content = "写周报" + System.nanoTime();
		// the drag needs the rows on screen: drop other tests' open tasks from the shared database
		DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
		db.open();
		db.execSQL("DELETE FROM tasks WHERE status=0");
		Intent add = new Intent(RuntimeEnvironment.getApplication(), MantainActivity.class);
		add.putExtra("OPERATE_TYPE", "ADD");
		// The DATE extra carries TasksAdapter.TOMMORROW, and the groupOf check below expects the
		// saved task under that same header.
		add.putExtra("DATE", TasksAdapter.TOMMORROW);
		MantainActivity mantain = Robolectric.buildActivity(MantainActivity.class, add).setup().get();
		((EditText) mantain.findViewById(R.id.edt_taskContent)).setText(content);
		// Saving is driven through the SAVE options item, and the editor is expected to finish
		// afterwards.
		shadowOf(mantain).clickMenuItem(MantainActivity.SAVE);
		assertTrue(mantain.isFinishing());

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		DragListView list = (DragListView) main.findViewById(R.id.lst_tasks);
		int pos = positionOf(list, content);
		// groupOf returns the header's text, so this compares the header title with the TOMMORROW
		// constant itself.
		assertEquals(TasksAdapter.TOMMORROW, groupOf(list, pos));

		// long-press the row, move it onto the row just below 今天 and let go
		shadowOf(Looper.getMainLooper()).idle();
		// getChildAt counts only visible children, so adapter positions are offset by
		// getFirstVisiblePosition. Position 1 is the row right after the header at position 0.
		View from = list.getChildAt(pos - list.getFirstVisiblePosition());
		View onto = list.getChildAt(1 - list.getFirstVisiblePosition());
		float x = list.getWidth() / 2f;
		// Touches land at the list's horizontal centre and at the vertical centre of the dragged
		// row.
		float y = from.getTop() + from.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Advancing the clock past the tap timeout plus the long-press timeout, with 100 ms to
		// spare, lets any long-press callback posted on ACTION_DOWN run before the move arrives.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(
				ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100));
		float y2 = onto.getTop() + onto.getHeight() / 2f;
		t = SystemClock.uptimeMillis();
		// The move and the release share one timestamp and both land at the target row's centre.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y2, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y2, 0));
		shadowOf(Looper.getMainLooper()).idle();

		// The task must now sit under the first header, and its stored nextwarningtime must begin
		// with today's date. This shows the drop rewrote the database and not only the view.
		assertEquals(TasksAdapter.TODAY, groupOf(list, positionOf(list, content)));
		DBHelper dbHelper = new DBHelper(main);
		dbHelper.open();
		Cursor c = dbHelper.rawQuery("SELECT nextwarningtime FROM tasks WHERE content=?", new String[] { content });
		assertTrue(c.moveToNext());
		assertTrue(c.getString(0).startsWith(new SimpleDateFormat("yyyy-MM-dd").format(new Date())));
		c.close();
	}

	@Test
	public void dragWithinTodayKeepsTheShownOrderAfterReload() {
		long n = System.nanoTime();
		String first = "写项目周报" + n, second = "订会议室" + n, third = "回复客户邮件" + n;
		UserSteps.addTask(first);
		UserSteps.addTask(second);
		UserSteps.addTask(third);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		DragListView list = (DragListView) main.findViewById(R.id.lst_tasks);
		main.drop(positionOf(list, first), positionOf(list, second));
		assertEquals(Arrays.asList(second, first, third), orderOf(list, first, second, third));

		// A new activity reloads from the database. The old list's adapter plays no part in this
		// check.
		DragListView reloaded = (DragListView) Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.lst_tasks);
		assertEquals(Arrays.asList(second, first, third), orderOf(reloaded, first, second, third));
	}

	@Test
	public void lockOnRefusesWrongPatternAndOpensMainWithStoredOne() {
		// The lock switch and the stored pattern are written before the login is built. With the
		// lock on, setup must start nothing.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("pref_security_switch", true).putString("password", "01258").commit();
		PictureLoginActivity login = Robolectric.buildActivity(PictureLoginActivity.class).setup().get();
		assertNull(shadowOf(login).getNextStartedActivity());
		LocusPassWordView pad = (LocusPassWordView) login.findViewById(R.id.mLocusPassWordView);

		// Cells are numbered 0 to 8 row by row, as draw lays them out, so 0,3,6 is the left column
		// and does not match the stored value. The login shows a toast, starts nothing and stays
		// open.
		draw(pad, 0, 3, 6);
		assertEquals("密码好像不对哦,请重新输入", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(login.isFinishing());

		// The cells 0,1,2,5,8 spell the stored "01258", so the login starts MainActivity and
		// finishes.
		draw(pad, 0, 1, 2, 5, 8);
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertTrue(login.isFinishing());
	}

	@Test
	public void setPasswordStoresTwoAlikeAndRefusesTwoThatDiffer() {
		// A pattern must be drawn twice. A mismatched pair, 0,3,6,7 then 0,3,6, stores nothing and
		// keeps the screen open. Two equal draws store the cell indexes as a digit string and
		// finish.
		SetPasswordActivity set = Robolectric.buildActivity(SetPasswordActivity.class).setup().get();
		LocusPassWordView pad = (LocusPassWordView) set.findViewById(R.id.lpwv_set_password);
		draw(pad, 0, 3, 6, 7);
		draw(pad, 0, 3, 6);
		assertEquals("两次画的不一样哦,请重新设置", ShadowToast.getTextOfLatestToast());
		assertFalse(set.isFinishing());
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(set).getString("password", ""));

		draw(pad, 0, 3, 6, 7);
		draw(pad, 0, 3, 6, 7);
		assertEquals("0367", PreferenceManager.getDefaultSharedPreferences(set).getString("password", ""));
		assertTrue(set.isFinishing());
	}

	/** Draws a pattern over the pad's points, as a finger would. */
	private static void draw(View pad, int... points) {
		// The 3×3 grid is a square sized by the pad's shorter side and centred in the pad. With a
		// 300×400 pad, cell is 100, the x offset is 0 and the y offset is 50. Point 5 sits in
		// column 2, row 1, which gives x = 250 and y = 50 + 150 = 200.
		float cell = Math.min(pad.getWidth(), pad.getHeight()) / 3f;
		long t = SystemClock.uptimeMillis();
		for (int k = 0; k < points.length; k++) {
			float x = (pad.getWidth() - cell * 3) / 2 + cell * (points[k] % 3 + 0.5f);
			float y = (pad.getHeight() - cell * 3) / 2 + cell * (points[k] / 3 + 0.5f);
			// The first point sends ACTION_DOWN and the rest send ACTION_MOVE. All events share
			// one timestamp, and an empty points array sends nothing.
			pad.dispatchTouchEvent(MotionEvent.obtain(t, t, k == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
			// ACTION_UP at the last point ends the gesture, which is when the pad is expected to
			// judge the pattern.
			if (k == points.length - 1) {
				pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
			}
		}
	}

	/**
	 * Returns the first adapter position whose trimmed txttag text equals content, or -1. Header
	 * rows also carry txttag, so a content equal to a header title would match that header.
	 */
	private static int positionOf(DragListView list, String content) {
		for (int i = 0; i < list.getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (((TextView) row.findViewById(R.id.txttag)).getText().toString().trim().equals(content)) {
				return i;
			}
		}
		return -1;
	}

	/** The given tasks in the order the list shows them. */
	private static List<String> orderOf(DragListView list, String... contents) {
		// Keeps only rows whose trimmed text is one of contents, in adapter order. The result
		// therefore shows the relative order of just those tasks.
		List<String> order = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			String text = ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.txttag)).getText().toString().trim();
			if (Arrays.asList(contents).contains(text)) {
				order.add(text);
			}
		}
		return order;
	}

	/** The day header above a row. */
	private static String groupOf(DragListView list, int position) {
		// Walks upward from position inclusive, so a header row returns its own title. Null comes
		// back when no header lies above, and for position -1 the loop never runs.
		for (int i = position; i >= 0; i--) {
			View row = list.getAdapter().getView(i, null, list);
			if (row.findViewById(R.id.txtid) == null) {
				return ((TextView) row.findViewById(R.id.txttag)).getText().toString().trim();
			}
		}
		return null;
	}
}

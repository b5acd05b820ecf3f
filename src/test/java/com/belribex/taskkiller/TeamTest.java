package com.belribex.taskkiller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.belribex.Zxing.qrc.CaptureActivity;
import com.belribex.stubserver.StubServer;
import com.belribex.utils.DBHelper;

/**
 * Team to-dos between two phones (the logon name switched between them): joining by scan, members, delegating,
 * reporting, closing and deleting, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class TeamTest {
	/**
	 * Logon names are phone numbers; the owner's number also serves as the team_id the member row
	 * is filed under in the delegation test.
	 */
	static final String OWNER = "13900000001";
	static final String MEMBER = "13900000002";
	static final String CONTACT = "13900000003";
	StubServer server;

	@Before
	public void setUp() throws Exception {
		server = new StubServer().start(80);
		ProgressBars.allow();
		// AsyncTasks run where they are started; onPostExecute waits for the main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDown() {
		// Stopped after every test so the next setUp can bind port 80 again.
		server.stop();
	}

	@Test
	public void memberJoinsByScanningOwnersCodeAndIsRemoved() throws Exception {
		// Owner's half: open the team code dialog and pull the QR image out of the HTML its
		// WebView was given.
		logon(OWNER);
		TeamTodoListActivity ownerTodos = openTeamTodos();
		shadowOf(ownerTodos).clickMenuItem(R.id.menu_team_qrcode);
		WebView wvQRCode = (WebView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView().findViewById(R.id.wv_qrcode);
		String html = shadowOf(wvQRCode).getLastLoadDataWithBaseURL().data;
		// Takes the first double-quoted value of the markup as the image URL, which relies on the
		// src being the first quoted attribute; ImageIO then fetches and decodes it.
		BufferedImage code = ImageIO.read(new URL(html.split("\"")[1]));

		// Member's half: the batch-scan menu starts CaptureActivity, which is built from that very
		// intent and shown the owner's code as a camera frame.
		logon(MEMBER);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.menu_batch_scan);
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		showImage(capture, code);
		// The join request leaves on another thread, so the test polls until the server holds
		// exactly one member.
		await(() -> server.members.size() == 1);

		logon(OWNER);
		// A fresh team list as owner, so the member screen it opens reads the membership after the
		// join.
		ownerTodos = openTeamTodos();
		shadowOf(ownerTodos).clickMenuItem(R.id.menu_team_member);
		Intent membersIntent = shadowOf(ownerTodos).getNextStartedActivity();
		TeamMemberActivity members = Robolectric.buildActivity(TeamMemberActivity.class, membersIntent).setup().get();
		// row() drains the looper first, so the list has loaded from the server before it is
		// searched by the member's phone number.
		View row = row(members.findViewById(R.id.lst_team), MEMBER);
		assertNotNull(row);

		row.findViewById(R.id.img_delete_member).performClick();
		// Deleting asks for confirmation; only the positive button sends the removal.
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertNull(row(members.findViewById(R.id.lst_team), MEMBER));
		// A newly built member screen must also lack the row, so the check covers a reload and not
		// only the open adapter.
		members = Robolectric.buildActivity(TeamMemberActivity.class, membersIntent).setup().get();
		assertNull(row(members.findViewById(R.id.lst_team), MEMBER));
	}

	@Test
	public void delegatedTaskIsReportedThenClosedAndLeavesBothLists() {
		// The member is placed straight into the server's list instead of joining by scan; team_id
		// set to the owner's number ties it to the owner's team.
		Map<String, String> member = new HashMap<String, String>();
		member.put("team_id", OWNER);
		member.put("user_id", MEMBER);
		member.put("user_name", "李四");
		member.put("device_token", "");
		member.put("join_time", "2014-05-06 09:30:00");
		server.members.add(member);
		logon(OWNER);
		// nanoTime makes the content unique, since rows of other tests can remain in the app
		// database and lists are searched by this text.
		String content = "核对报价单" + System.nanoTime();
		TaskDetailActivity detail = openTask(content);
		shadowOf(detail).clickMenuItem(R.id.menu_delegate);
		// Lets the delegate dialog be posted before it is fetched as the latest one.
		idle();
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL); // 我的团队
		AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
		// The pick list shows each member as name followed by the phone number in brackets.
		assertEquals("李四(" + MEMBER + ")", shadowOf(pick).getItems()[0].toString());
		click(pick, DialogInterface.BUTTON_POSITIVE); // 确定 with no member chosen: asked to choose, nothing sent
		assertEquals("请先选择接受任务的成员", ShadowToast.getTextOfLatestToast());
		shadowOf(detail).clickMenuItem(R.id.menu_delegate);
		idle();
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
		pick = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(pick).clickOnItem(0);
		click(pick, DialogInterface.BUTTON_POSITIVE);
		await(() -> server.todos.size() == 1);

		logon(MEMBER);
		TeamTodoListActivity memberTodos = openTeamTodos();
		View row = row(memberTodos.findViewById(R.id.lst_team_todo_list), content);
		// The member sees the sender's number and the waiting status.
		assertEquals("来自:" + OWNER, text(row, R.id.txt_member_id));
		assertEquals("状态:待办理", text(row, R.id.txt_todo_status));
		contextMenu(row, 0); // 加入待办
		// Adding it to the member's list makes a second local tasks row with the same content,
		// next to the owner's copy, because both roles share this device's database; hence 2.
		assertEquals(2, count("SELECT id FROM tasks WHERE content=? AND status='0'", content));
		contextMenu(row, 1); // 反馈结果
		AlertDialog report = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(report).getView()).setText("已核对,无误");
		click(report, DialogInterface.BUTTON_POSITIVE);
		assertEquals("已核对,无误", server.todos.get(0).get("feedback"));

		logon(OWNER);
		TeamTodoListActivity ownerTodos = openTeamTodos();
		row = row(ownerTodos.findViewById(R.id.lst_team_todo_list), content);
		// As owner the row names the receiving member and waits for appraisal after the report.
		assertEquals("发给:李四", text(row, R.id.txt_member_id));
		assertEquals("状态:待评价", text(row, R.id.txt_todo_status));
		// Item 1 closes here, while for the member item 1 reported: the context menu differs by
		// role.
		contextMenu(row, 1); // 关闭待办
		AlertDialog close = ShadowAlertDialog.getLatestAlertDialog();
		((RatingBar) shadowOf(close).getView().findViewById(R.id.rtb_todo)).setRating(4);
		// The rating of 4 reaches the server as the string 4.0, the float's text form.
		click(close, DialogInterface.BUTTON_POSITIVE);
		assertEquals("4.0", server.todos.get(0).get("appraise"));
		assertNull(row(ownerTodos.findViewById(R.id.lst_team_todo_list), content));
		logon(MEMBER);
		assertNull(row(openTeamTodos().findViewById(R.id.lst_team_todo_list), content));
	}

	@Test
	public void taskDelegatedToContactIsSeenByThemUntilDeleted() {
		// Registers PhoneContacts under the contacts authority so the app's lookups of the picked
		// contact are answered by it.
		Robolectric.setupContentProvider(PhoneContacts.class, "com.android.contacts");
		logon(OWNER);
		String content = "寄样品" + System.nanoTime();
		TaskDetailActivity detail = openTask(content);
		shadowOf(detail).clickMenuItem(R.id.menu_delegate);
		idle();
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE); // 通讯录
		// The address-book choice starts a pick activity for result, which the test answers itself
		// with contact 7's URI.
		ShadowActivity.IntentForResult pick = shadowOf(detail).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		shadowOf(detail).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://com.android.contacts/contacts/7")));
		await(() -> server.todos.size() == 1);

		logon(CONTACT);
		assertNotNull(row(openTeamTodos().findViewById(R.id.lst_team_todo_list), content));

		logon(OWNER);
		TeamTodoListActivity ownerTodos = openTeamTodos();
		contextMenu(row(ownerTodos.findViewById(R.id.lst_team_todo_list), content), 0); // 删除待办
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertNull(row(ownerTodos.findViewById(R.id.lst_team_todo_list), content));
		logon(CONTACT);
		assertNull(row(openTeamTodos().findViewById(R.id.lst_team_todo_list), content));
	}

	/** The phone's contacts: contact 7 has the mobile number CONTACT. */
	public static class PhoneContacts extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		/**
		 * Answers by path only and ignores projection, selection and sort: a /contacts URI gets
		 * the one contact row with has_phone_number set, any other URI gets contact 7's phone
		 * rows.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			if (uri.getPath().startsWith("/contacts")) {
				MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "display_name", "has_phone_number" });
				cursor.addRow(new Object[] { 7, "王五", 1 });
				return cursor;
			}
			MatrixCursor cursor = new MatrixCursor(new String[] { "contact_id", "display_name", "data1", "data2" });
			cursor.addRow(new Object[] { 7, "王五", "010-12345678", 1 });
			cursor.addRow(new Object[] { 7, "王五", CONTACT, 2 });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		/**
		 * Writes do nothing: insert returns null, and delete and update report zero rows.
		 */
		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	/**
	 * Switching users is only this preference; commit writes synchronously, so the next screen
	 * built reads the new name.
	 */
	static void logon(String phone) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("user_logon_username", phone).commit();
	}

	/**
	 * Goes through MainActivity's menu so the list gets the intent the app itself builds; idle
	 * lets its load and the server's answer reach the list.
	 */
	private static TeamTodoListActivity openTeamTodos() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.menu_team_todo);
		TeamTodoListActivity todos = Robolectric.buildActivity(TeamTodoListActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		idle();
		return todos;
	}

	/** A task of my own list, opened as the main list opens it. */
	private static TaskDetailActivity openTask(String content) {
		// The row goes straight into the tasks table with status '0', the value the count query in
		// the delegation test matches.
		DBHelper dbHelper = new DBHelper(RuntimeEnvironment.getApplication());
		dbHelper.open();
		ContentValues values = new ContentValues();
		values.put("content", content);
		values.put("status", "0");
		values.put("tasktype", "0");
		values.put("priority", "0");
		values.put("createtime", "2014-05-06 09:30:00");
		values.put("nextwarningtime", "2014-05-06 09:30:00");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TaskDetailActivity.class);
		// insert returns the new row id, passed as the string extra the detail screen is opened
		// with.
		intent.putExtra("id", "" + dbHelper.insert("tasks", values));
		return Robolectric.buildActivity(TaskDetailActivity.class, intent).setup().get();
	}

	/** Long press on a row and choose the item of its context menu. */
	private static void contextMenu(View row, int item) {
		// The context menu shows as Robolectric's latest alert dialog, so the item is chosen there
		// and the looper drained for its result.
		row.performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		idle();
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	/** The list row showing the text, or null. */
	private static View row(View list, String text) {
		idle();
		// populateItems builds the child rows from the adapter; without it findItemContainingText
		// would have no rows to search.
		shadowOf((ListView) list).populateItems();
		return shadowOf((ListView) list).findItemContainingText(text);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Counts the rows sql matches with arg as its only parameter.
	 */
	private static int count(String sql, String arg) {
		DBHelper dbHelper = new DBHelper(RuntimeEnvironment.getApplication());
		dbHelper.open();
		Cursor c = dbHelper.rawQuery(sql, new String[] { arg });
		int n = c.getCount();
		c.close();
		return n;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for a request sent on its own thread to reach the server. */
	private static void await(Callable<Boolean> done) {
		try {
			// Polls up to 200 times at 25 ms, about five seconds, then checks once more so a
			// timeout fails as an assertion; any exception from the condition or the sleep also
			// becomes an AssertionError.
			for (int i = 0; i < 200 && !done.call(); i++) {
				Thread.sleep(25);
			}
			assertTrue(done.call());
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		// Drains the main looper so the result step that follows the request runs before the test
		// goes on.
		idle();
	}

	/** Holds the image before the scanner's camera: one NV21 preview frame whose Y plane is the image's grey. */
	private static void showImage(CaptureActivity capture, BufferedImage image) {
		// Reads the activity's private camera field by reflection, for its preview size and to
		// deliver the frame.
		Camera camera = ReflectionHelpers.getField(capture, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// NV21 holds width*height luma bytes then half as many chroma bytes; a 640x480 preview
		// gives 307200 + 153600 = 460800.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// 128 is neutral chroma, so the frame carries no colour.
		java.util.Arrays.fill(frame, (byte) 128);
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				// The image is scaled into a square of side height at the left; columns past it
				// get rgb -1, which is white. With a 640x480 preview and a 300-pixel code, x=240,
				// y=240 samples pixel (150,150).
				int rgb = x < size.height ? image.getRGB(x * image.getWidth() / size.height, y * image.getHeight() / size.height) : -1;
				// Luma is the plain mean of red, green and blue; white gives (255+255+255)/3 =
				// 255, stored as byte -1.
				frame[y * size.width + x] = (byte) (((rgb >> 16 & 0xff) + (rgb >> 8 & 0xff) + (rgb & 0xff)) / 3);
			}
		}
		// Delivers the frame to the scanner's preview callback as the camera would.
		shadowOf(camera).invokePreviewCallback(frame);
	}
}

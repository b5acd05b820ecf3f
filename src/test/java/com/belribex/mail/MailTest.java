/*
 * Drives the mail screens in Robolectric against a GreenMail server held by a StubServer, which is
 * started before each test and stopped after it. Each test delivers messages to a GreenMail user
 * and works the screens through menus, clicks and dialogs. It then checks what GreenMail received,
 * what the app's database holds, or which toasts and notifications appeared. Background work runs
 * inline, and idle() after each step lets its results reach the main thread. Addresses and
 * subjects carry a nanoTime suffix, so lookups by them find only the current test's data.
 */
package com.belribex.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belribex.stubserver.StubServer;
import com.belribex.taskkiller.AlarmInitReceiver;
import com.belribex.taskkiller.CooperateActivity;
import com.belribex.taskkiller.MainActivity;
import com.belribex.taskkiller.ProgressBars;
import com.belribex.taskkiller.R;
import com.belribex.taskkiller.TaskReportEditorActivity;
import com.belribex.utils.DBHelper;
import com.belribex.utils.DateTimeUtils;
import com.belribex.utils.FileUtils;
import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;

/**
 * The mail client against GreenMail: accounts, the mail list, a mail's detail, the mail check, and
 * the screens that send mail through the service account.
 */
@RunWith(RobolectricTestRunner.class)
public class MailTest {

	/**
	 * Created fresh in startServer and stopped in stopServer; its mail field is the GreenMail
	 * instance that the tests and helpers deliver to and read from.
	 */
	StubServer server;
	Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void startServer() throws Exception {
		server = new StubServer().start();
		ProgressBars.allow();
		// the tasks run their background part at once; their results wait for the main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void addedAccountListsItsMailWhichOpensRepliesForwardsAndDeletes() throws Exception {
		// The nanoTime suffix keeps this user and these subjects apart from anything else in
		// GreenMail or the database.
		String address = "li" + System.nanoTime() + "@taskapp.example";
		GreenMailUser user = server.mail.setUser(address, address, "mima123");
		String report = "周报" + System.nanoTime();
		String meeting = "会议纪要" + System.nanoTime();
		// The report, sent 60 minutes ago, is plain text. The meeting mail, sent 30 minutes ago,
		// carries plan.txt, whose content mail() sets to 下周一开会.
		user.deliver(mail(new InternetAddress("bob@taskapp.example", "王经理", "UTF-8"), report, "本周完成了合同审核", null, 60));
		user.deliver(mail(new InternetAddress("carol@taskapp.example"), meeting, "见附件", "plan.txt", 30));

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.menu_mail_list);
		MailListActivity list = Robolectric.buildActivity(MailListActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		shadowOf(list).clickMenuItem(R.id.menu_add_account);
		// The account screen is started for a result, and the same intent is handed back in
		// receiveResult below.
		Intent accountsIntent = shadowOf(list).getNextStartedActivityForResult().intent;
		MailAccountListActivity accounts = start(MailAccountListActivity.class, accountsIntent);
		addAccount(accounts, address, "mima123");
		// the probe fails with the login li…, then works with the whole address
		assertEquals("pop.taskapp.example:110", accountRow(accounts, address));
		// The saved row reads login, POP server, port and status, joined by commas the way
		// savedAccount builds it.
		assertEquals(address + ",pop.taskapp.example,110,0", savedAccount(address));

		accounts.finish();
		// Finishing the account screen and passing its result code back to the list stands in for
		// returning from that screen.
		shadowOf(list).receiveResult(accountsIntent, shadowOf(accounts).getResultCode(), null);
		idle();
		shadowOf(list).clickMenuItem(R.id.menu_refresh_mail);
		idle();
		// Only rows shown under this account's address are collected, so mail of other accounts
		// does not count.
		List<String> titles = titlesOf(list.getListView(), address);
		assertEquals(2, titles.size());
		assertTrue(titles.containsAll(Arrays.asList(meeting, report)));

		MailDetailActivity detail = open(list, report);
		// The body is read from the WebView's last loadDataWithBaseURL call, not from rendered
		// output.
		String body = shadowOf((WebView) detail.findViewById(R.id.wb_email_content)).getLastLoadDataWithBaseURL().data;
		assertTrue(body, body.contains("本周完成了合同审核"));
		// Opening the mail sends a notice to the sender, with the mail's subject quoted in the
		// notice's subject.
		assertNotNull(received("bob@taskapp.example", "idodo待办提醒：《" + report + "》邮件已查收"));

		detail.findViewById(R.id.btn_mail_detail_forward).performClick();
		// The forward dialog asks for the target address; the reply dialog below asks for the
		// reply text.
		answer("zhao@taskapp.example");
		assertNotNull(received("zhao@taskapp.example", "FW:" + report));
		detail.findViewById(R.id.btn_mail_detail_reply).performClick();
		answer("收到,周五前给意见");
		assertNotNull(received("bob@taskapp.example", "回复:" + report));

		detail.findViewById(R.id.btn_mail_detail_delete).performClick();
		// The delete asks for confirmation, and the positive button removes the mail from the
		// server and finishes the detail screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(detail.isFinishing());
		List<String> left = new ArrayList<String>();
		// After the delete, only the meeting mail should remain in this user's GreenMail inbox.
		for (StoredMessage m : server.mail.getManagers().getImapHostManager().getInbox(user).getMessages()) {
			left.add(m.getMimeMessage().getSubject());
		}
		assertEquals(Arrays.asList(meeting), left);

		// the other mail's attachment is saved and handed to a viewer
		MailDetailActivity withFile = open(list, meeting);
		TextView attachments = (TextView) withFile.findViewById(R.id.txt_mail_detail_attachments);
		assertEquals("plan.txt", attachments.getText().toString());
		attachments.performClick();
		idle();
		Intent view = shadowOf(withFile).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The viewer intent points at a saved file whose bytes are the attachment text.
		assertEquals("下周一开会", new String(Files.readAllBytes(new File(view.getData().getPath()).toPath()), "UTF-8"));
	}

	@Test
	public void mailOpenedAgainShowsTheSameTextAndWithTheServerDownEachActionSaysItFailed() throws Exception {
		String address = "sun" + System.nanoTime() + "@taskapp.example";
		GreenMailUser user = server.mail.setUser(address, address, "pw2016");
		// The account is stored directly, without the form, with the address as login, port 110
		// and status 0.
		new MailAccountManager(ctx).updateAccountConfig(address, "pop.taskapp.example", address, "pw2016", 0, 110);
		String notice = "通知" + System.nanoTime();
		// an older client's mail: GBK bytes sent as ISO-8859-1
		MimeMessage old = mail(new InternetAddress("qian@taskapp.example"), notice, "", "plan.txt", 10);
		((MimeBodyPart) ((Multipart) old.getContent()).getBodyPart(0)).setText(new String("明天放假".getBytes("GBK"), "ISO-8859-1"), "ISO-8859-1");
		// saveChanges is needed again after the body part is edited, so the headers match the new
		// content before delivery.
		old.saveChanges();
		user.deliver(old);
		MailListActivity list = start(MailListActivity.class, null);
		shadowOf(list).clickMenuItem(R.id.menu_refresh_mail);
		idle();
		// The first open fetches the mail from the server.
		open(list, notice);
		MailDetailActivity detail = open(list, notice); // the second time from the saved copy
		String body = shadowOf((WebView) detail.findViewById(R.id.wb_email_content)).getLastLoadDataWithBaseURL().data;
		assertTrue(body, body.contains("明天放假"));

		// Only GreenMail is stopped, so every later mail action fails, and each is expected to
		// show its own toast.
		server.mail.stop();
		detail.findViewById(R.id.btn_mail_detail_forward).performClick();
		answer("zhao@taskapp.example");
		assertEquals("邮件转发失败,稍后重试!", ShadowToast.getTextOfLatestToast());
		detail.findViewById(R.id.btn_mail_detail_reply).performClick();
		answer("好的");
		assertEquals("邮件回复失败,稍后重试!", ShadowToast.getTextOfLatestToast());
		detail.findViewById(R.id.txt_mail_detail_attachments).performClick();
		idle();
		assertEquals("附件下载失败,稍后重试!", ShadowToast.getTextOfLatestToast());
		// the list's long-press menu forwards too
		ListView lv = list.getListView();
		// The mail's position is found by its title in the adapter's data, not in row views.
		int pos = 0;
		while (!notice.equals(((MailListAdapter) lv.getAdapter()).getMail(pos).get(MailListAdapter.MAIL_TITLE))) {
			pos++;
		}
		// The position and id carry pos; the target view is the list's first child.
		final AdapterContextMenuInfo info = new AdapterContextMenuInfo(lv.getChildAt(0), pos, pos);
		// The anonymous subclass returns the prepared info from getMenuInfo, as a real long press
		// would attach it to the item.
		list.onContextItemSelected(new RoboMenuItem(MailListActivity.MENU_FORWORD_MAIL) {
			@Override
			public ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
		answer("zhao@taskapp.example");
		assertEquals("邮件转发失败,稍后重试!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void wrongPasswordMarksAccountFailedUntilEditedAndDeleteRemovesIt() throws Exception {
		String address = "wang" + System.nanoTime() + "@taskapp.example";
		server.mail.setUser(address, address, "right88");
		MailAccountListActivity accounts = start(MailAccountListActivity.class, null);
		addAccount(accounts, address, "wrong88");
		// With the wrong password the account is still listed, but its server line starts with
		// 连接失败:.
		assertTrue(accountRow(accounts, address).startsWith("连接失败:"));

		ListView lv = (ListView) accounts.findViewById(R.id.lst_mail_account_list);
		int pos = accountPosition(lv, address);
		// Clicking the row opens the edit form for that account, filled in with its address.
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
		AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(address, ((EditText) form.findViewById(R.id.edt_emailaccount)).getText().toString());
		((EditText) form.findViewById(R.id.edt_emailpwd)).setText("right88");
		form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// After the right password is saved, the row shows the server and port again.
		idle();
		assertEquals("pop.taskapp.example:110", accountRow(accounts, address));

		// The position is looked up again after the edit instead of reusing the earlier one.
		pos = accountPosition(lv, address);
		lv.getAdapter().getView(pos, null, lv).findViewById(R.id.img_del_mailaccount).performClick();
		// Confirming the delete must remove the account both from the list and from the
		// mail_account table.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertNull(accountRow(accounts, address));
		assertNull(savedAccount(address));
	}

	@Test
	public void bootAlarmChecksMailAndNotifiesOnlyNewMail() throws Exception {
		String address = "zhou" + System.nanoTime() + "@taskapp.example";
		GreenMailUser user = server.mail.setUser(address, address, "pw2015");
		new MailAccountManager(ctx).updateAccountConfig(address, "pop.taskapp.example", address, "pw2015", 0, 110);
		// The notification text is expected to show this subject with the apostrophe removed.
		String trip = "Don't forget 出差申请" + System.nanoTime();
		user.deliver(mail(new InternetAddress("hr@taskapp.example"), trip, "请审批", null, 5));

		// The boot broadcast is what schedules the repeating mail check.
		new AlarmInitReceiver().onReceive(ctx, new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
		// The check repeats every 15 minutes, given in milliseconds.
		assertEquals(15 * 60 * 1000, mailCheck(alarms).interval);
		alarms.fireAlarm(mailCheck(alarms));
		idle();
		// notification() reads the notification posted under the id R.string.app_name.
		Notification notification = notification();
		assertEquals("您收到1封新邮件", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(trip.replace("'", ""), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Tapping the notification opens the mail list.
		assertEquals(MailListActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		// the next check counts only the mail that came since
		String expense = "报销单" + System.nanoTime();
		user.deliver(mail(new InternetAddress("hr@taskapp.example"), expense, "请签字", null, 1));
		((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		alarms.fireAlarm(mailCheck(alarms));
		idle();
		// (the text is the newest by receive_time, to the second: both may share it here)
		assertEquals("您收到1封新邮件", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
	}

	/** The repeating alarm that broadcasts to MailCheckReceiver. */
	private static ShadowAlarmManager.ScheduledAlarm mailCheck(ShadowAlarmManager alarms) {
		// Picks the alarm whose PendingIntent targets MailCheckReceiver by class name; it returns
		// null when none is scheduled.
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if (alarm.operation != null && MailCheckReceiver.class.getName().equals(
					shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
				return alarm;
			}
		}
		return null;
	}

	private Notification notification() {
		return shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.string.app_name);
	}

	@Test
	public void cooperationAndTaskReportWithItsFileArrive() throws Exception {
		String proposal = "想和贵公司合作推广" + System.nanoTime();
		CooperateActivity cooperate = start(CooperateActivity.class, null);
		((EditText) cooperate.findViewById(R.id.edt_cooperator_content)).setText(proposal);
		cooperate.findViewById(R.id.btn_send_mail_to_us).performClick();
		idle();
		MimeMessage sent = received("contact@taskapp.example", "idodo待办寻求合作");
		assertEquals(proposal, sent.getContent());

		String content = "报价单审核" + System.nanoTime();
		// The task is inserted straight into the tasks table, and its new id also names its
		// attachment folder.
		String id = addTask(content);
		// getTaskDirFromDataDir creates the folder, so the file can be written right away.
		File file = new File(FileUtils.getTaskDirFromDataDir(id), "报价单.txt");
		FileWriter writer = new FileWriter(file);
		writer.write("单价100元");
		writer.close();
		Intent intent = new Intent(ctx, TaskReportEditorActivity.class);
		intent.putExtra("id", id);
		TaskReportEditorActivity editor = start(TaskReportEditorActivity.class, intent);
		answer("me@taskapp.example"); // asked for the address on the first use
		editor.findViewById(R.id.btn_send_by_email).performClick();
		idle();
		// A successful send closes the editor.
		assertTrue(editor.isFinishing());
		sent = received("me@taskapp.example", content);
		Multipart parts = (Multipart) sent.getContent();
		// The first part lists the attachment names after 附件:, one per line; the second part is
		// the file itself.
		assertTrue(((String) parts.getBodyPart(0).getContent()).contains("附件:\n报价单.txt"));
		assertEquals("报价单.txt", parts.getBodyPart(1).getFileName());
		assertEquals("单价100元", new String(parts.getBodyPart(1).getInputStream().readAllBytes(), "UTF-8"));

		server.mail.stop(); // the mail server can't be reached: the proposal is not reported as sent
		cooperate.findViewById(R.id.btn_send_mail_to_us).performClick();
		idle();
		assertEquals("发送失败,请稍后再试~", ShadowToast.getTextOfLatestToast());
		editor = start(TaskReportEditorActivity.class, intent); // nor is the task report, whose editor stays open
		editor.findViewById(R.id.btn_send_by_email).performClick();
		idle();
		assertEquals("待办发送失败,请稍后再试!", ShadowToast.getTextOfLatestToast());
		assertFalse(editor.isFinishing());
	}

	/**
	 * Builds a message for user.deliver: plain text when fileName is null, otherwise a multipart
	 * whose second part is a file named fileName that holds 下周一开会. The sent date lies minutesAgo
	 * minutes in the past, which puts the test mails in a time order.
	 */
	private static MimeMessage mail(InternetAddress from, String subject, String text, String fileName, int minutesAgo) throws Exception {
		MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
		message.setFrom(from);
		message.setSubject(subject, "UTF-8");
		message.setSentDate(new Date(System.currentTimeMillis() - minutesAgo * 60000L));
		if (fileName == null) {
			message.setText(text, "UTF-8");
		} else {
			MimeMultipart multipart = new MimeMultipart();
			MimeBodyPart textPart = new MimeBodyPart();
			textPart.setText(text, "UTF-8");
			multipart.addBodyPart(textPart);
			MimeBodyPart filePart = new MimeBodyPart();
			filePart.setText("下周一开会", "UTF-8");
			filePart.setFileName(fileName);
			multipart.addBodyPart(filePart);
			message.setContent(multipart);
		}
		// saveChanges fills in the MIME headers from the content set above.
		message.saveChanges();
		return message;
	}

	/**
	 * Adds an account through the list's menu and form, then idles so that the background work
	 * started by saving can finish.
	 */
	private void addAccount(MailAccountListActivity accounts, String address, String password) {
		shadowOf(accounts).clickMenuItem(R.id.menu_new_account);
		AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) form.findViewById(R.id.edt_emailaccount)).setText(address);
		((EditText) form.findViewById(R.id.edt_emailpwd)).setText(password);
		form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Types into the latest dialog's text field and presses its positive button. */
	private static void answer(String text) {
		// Needs a dialog whose custom view is an EditText; idle then runs whatever the positive
		// button started.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static <T extends Activity> T start(Class<T> type, Intent intent) {
		// setup runs the activity through create, start and resume, so its views exist when the
		// test touches them.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static MailDetailActivity open(MailListActivity list, String title) {
		ListView lv = list.getListView();
		// A row is built with getView for every position, so mails beyond the visible part of the
		// list are found too.
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			if (title.equals(text(row, R.id.txt_mail_title))) {
				lv.performItemClick(row, i, i);
				MailDetailActivity detail = start(MailDetailActivity.class, shadowOf(list).getNextStartedActivity());
				idle();
				return detail;
			}
		}
		// Reaching here means no row shows the title.
		throw new AssertionError(title + " not listed");
	}

	private static List<String> titlesOf(ListView lv, String address) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			if (address.equals(text(row, R.id.txt_email_account))) {
				titles.add(text(row, R.id.txt_mail_title));
			}
		}
		return titles;
	}

	/**
	 * Returns -1 when no row shows the address.
	 */
	private static int accountPosition(ListView lv, String address) {
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			if (address.equals(text(lv.getAdapter().getView(i, null, lv), R.id.txt_mail_address))) {
				return i;
			}
		}
		return -1;
	}

	/** The server line the account list shows for the address, null when not listed. */
	private static String accountRow(MailAccountListActivity accounts, String address) {
		ListView lv = (ListView) accounts.findViewById(R.id.lst_mail_account_list);
		int pos = accountPosition(lv, address);
		return pos < 0 ? null : text(lv.getAdapter().getView(pos, null, lv), R.id.txt_mail_popserver);
	}

	private String savedAccount(String address) {
		DBHelper dbHelper = new DBHelper(ctx);
		dbHelper.open();
		Cursor c = dbHelper.rawQuery("SELECT mail_account,pop_server,port,status FROM mail_account WHERE mail_address=?",
				new String[] { address });
		// The columns are joined by commas, e.g. a@x,pop.x,110,0; the result is null when no row
		// has the address.
		String row = c.moveToNext() ? c.getString(0) + "," + c.getString(1) + "," + c.getString(2) + "," + c.getString(3) : null;
		c.close();
		return row;
	}

	private String addTask(String content) {
		DBHelper dbHelper = new DBHelper(ctx);
		dbHelper.open();
		ContentValues task = new ContentValues();
		task.put("content", content);
		task.put("createtime", DateTimeUtils.getCurrentDateTime());
		task.put("nextwarningtime", DateTimeUtils.getCurrentDateTime());
		// The value that insert returns is turned into text and used as the task id.
		return "" + dbHelper.insert("tasks", task);
	}

	/** The mail GreenMail holds for the address with this subject, or null. */
	private MimeMessage received(String to, String subject) throws Exception {
		// Every received message is checked against every recipient, so To, Cc and Bcc all count;
		// the first match is returned.
		for (MimeMessage message : server.mail.getReceivedMessages()) {
			Address[] recipients = message.getAllRecipients();
			for (int i = 0; recipients != null && i < recipients.length; i++) {
				Address recipient = recipients[i];
				if (to.equals(((InternetAddress) recipient).getAddress()) && subject.equals(message.getSubject())) {
					return message;
				}
			}
		}
		return null;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static void idle() {
		// Runs everything queued on the main looper, where background results and posted dialog
		// work arrive.
		shadowOf(Looper.getMainLooper()).idle();
	}
}

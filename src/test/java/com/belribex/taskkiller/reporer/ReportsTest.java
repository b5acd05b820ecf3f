/*
 * Checks the analysis screens, the salary screen and the day summary by producing finished tasks
 * through the UI: add creates a task for today, and finish puts it in a category and picks a
 * duration index on its detail screen. Category names and task contents get a nanoTime suffix so
 * each test can pick out its own series, rows or ids. Chart screens are reached by clicking rows
 * of TaskAnalysisActivity or by building their intent, and their datasets are read from the
 * GraphicalView at the content root. A StubServer runs per test; the mail tests use its mail side
 * to receive a summary or to be down.
 */
package com.belribex.taskkiller.reporer;

import static com.belribex.taskkiller.UserSteps.query;
import static com.belribex.taskkiller.UserSteps.content;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.achartengine.GraphicalView;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.belribex.stubserver.StubServer;
import com.belribex.taskkiller.Category;
import com.belribex.taskkiller.MainActivity;
import com.belribex.taskkiller.MantainActivity;
import com.belribex.taskkiller.ProgressBars;
import com.belribex.taskkiller.R;
import com.belribex.taskkiller.SalaryActivity;
import com.belribex.taskkiller.TaskAnalysisActivity;
import com.belribex.taskkiller.TaskDetailActivity;
import com.belribex.taskkiller.TaskLineChartActivity;
import com.belribex.taskkiller.TaskListReportEditorActivity;
import com.belribex.taskkiller.TaskPieChartActivity;
import com.belribex.taskkiller.TasksAdapter;
import com.belribex.utils.DBHelper;
import com.belribex.utils.DateTimeUtils;

/**
 * The analysis screens and the work summary, on tasks finished here (durations by Duration index:
 * 3=0.5h, 6=1.5h, 7=2h, 8=3h, 9=5h, 10=8h). Other tests' rows stay in the DB: each test looks at its own
 * categories and tasks.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
	StubServer stub;

	@Before
	public void setUp() throws Exception {
		// Started on its default port; the mail tests read stub.mail.
		stub = new StubServer().start();
	}

	@After
	public void tearDown() {
		stub.stop();
	}

	@Test
	public void weekPieAndLineHoldEachCategorysHours() {
		// Durations 1.5h + 2h in a and 3h in b give pie values 3.5 and 3.0.
		String a = category("研发"), b = category("运维");
		finish(add("写接口"), a, 6);
		finish(add("评审"), a, 7);
		finish(add("修服务器"), b, 8);

		// Row 0 of the analysis menu opens the pie chart and row 2 the line chart, both over the
		// current week.
		CategorySeries pie = (CategorySeries) chart(analysisRow(0), TaskPieChartActivity.class);
		assertEquals(3.5, pieValue(pie, a), 0.001);
		assertEquals(3.0, pieValue(pie, b), 0.001);

		XYMultipleSeriesDataset line = (XYMultipleSeriesDataset) chart(analysisRow(2), TaskLineChartActivity.class);
		int categories = new Category(RuntimeEnvironment.getApplication()).getCategories().length;
		// One series per category in Category's order, then the total load series last.
		assertEquals(categories + 1, line.getSeriesCount());
		for (int i = 0; i < categories; i++) {
			XYSeries series = line.getSeriesAt(i);
			assertEquals(7, series.getItemCount()); // x=0 is today, x=6 six days ago
			if (series.getTitle().equals(a) || series.getTitle().equals(b)) {
				// All three tasks finished today, so their hours sit at x=0 and x=1 stays zero.
				assertEquals(series.getTitle().equals(a) ? 3.5 : 3.0, series.getY(0), 0.001);
				assertEquals(0, series.getY(1), 0.001);
			}
		}
		XYSeries total = line.getSeriesAt(categories);
		assertEquals("总负荷", total.getTitle());
		// At least a's 3.5 plus b's 3.0; other tests' tasks finished today can add more.
		assertTrue(total.getY(0) >= 6.5);
	}

	@Test
	public void pastRangePieAndLineHoldOnlyItsDays() {
		String a = category("测试");
		finish(add("回归"), a, 7); // today, after the range
		String yesterday = add("联调");
		finish(yesterday, a, 6);
		// Its createtime is moved to yesterday, so only its 1.5h falls in the range ending
		// yesterday while the 2h task stays today, outside it.
		new DBHelper(RuntimeEnvironment.getApplication()).open().execSQL("UPDATE tasks SET createtime='"
				+ DateTimeUtils.getDateStr(-1) + " 10:00:00' WHERE id=" + yesterday);

		CategorySeries pie = (CategorySeries) chart(range(TaskPieChartActivity.class), TaskPieChartActivity.class);
		assertEquals(1.5, pieValue(pie, a), 0.001);
		XYMultipleSeriesDataset line = (XYMultipleSeriesDataset) chart(range(TaskLineChartActivity.class), TaskLineChartActivity.class);
		// Line series follow Category's order, so the index of a in that list finds its series.
		XYSeries series = line.getSeriesAt(List.of(new Category(RuntimeEnvironment.getApplication()).getCategories()).indexOf(a));
		assertEquals(1.5, series.getY(0), 0.001); // x=0 is the range's last day
		assertEquals(0, series.getY(1), 0.001);
	}

	@Test
	public void mostConsumingListIsOrderedByDuration() {
		String c = category("杂务");
		// Durations 3h, 8h and 5h must come back as big, middle, small.
		String small = add("抄水表"), big = add("搬家"), middle = add("装柜子");
		finish(small, c, 8);
		finish(big, c, 10);
		finish(middle, c, 9);

		Activity list = Robolectric.buildActivity(MostConsumeTasksActivity.class, analysisRow(4)).setup().get();
		ListView lst = (ListView) list.findViewById(R.id.lstv_analysis);
		List<String> mine = new ArrayList<String>();
		// Every row must be no longer than the row before it across the whole list, not only these
		// three.
		double last = Double.MAX_VALUE;
		for (int i = 0; i < lst.getAdapter().getCount(); i++) {
			View row = lst.getAdapter().getView(i, null, lst);
			String time = text(row, R.id.txt_consume_time);
			// Drops the three-character prefix and the two-character unit, leaving the number of
			// hours.
			double hours = Double.parseDouble(time.substring(3, time.length() - 2)); // 耗时:<d>小时
			assertTrue(hours <= last);
			last = hours;
			String id = text(row, R.id.txt_most_consume_id);
			if (id.equals(big) || id.equals(middle) || id.equals(small)) {
				mine.add(id);
				assertEquals("类别:" + c, text(row, R.id.txt_consume_category));
			}
		}
		assertEquals(List.of(big, middle, small), mine);
	}

	@Test
	public void longestKeptListCountsTheFinishedCopiesOfARepeatingTask() {
		String c = category("健身");
		String id = add("跳绳");
		TaskDetailActivity detail = open(id);
		detail.findViewById(R.id.txt_task_repeat).performClick();
		// Daily repeat is set before finishing, so the same id can be finished three times, which
		// the persisting list shows as 3 days.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 按天重复
		finish(id, c, 3);
		finish(id, c, 3);
		finish(id, c, 3);
		// The stored content, unique through add's nanoTime suffix, identifies the row.
		String content = content(id);

		Activity list = Robolectric.buildActivity(PersistingTaskActivity.class, analysisRow(6)).setup().get();
		ListView lst = (ListView) list.findViewById(R.id.lstv_analysis);
		int found = -1;
		for (int i = 0; i < lst.getAdapter().getCount(); i++) {
			View row = lst.getAdapter().getView(i, null, lst);
			// Rows read as their position plus one, a dot and the content.
			if (text(row, R.id.txt_analysis_task).equals((i + 1) + "." + content)) {
				assertEquals("坚持:3天", text(row, R.id.txt_persisting_days));
				assertEquals("类别:" + c, text(row, R.id.txt_persisting_task_type));
				found = i;
			}
		}
		assertTrue(found >= 0);
		// Clicking the found row opens the detail screen with the task's id.
		lst.performItemClick(lst.getAdapter().getView(found, null, lst), found, found);
		Intent detailIntent = shadowOf(list).getNextStartedActivity();
		assertEquals(TaskDetailActivity.class.getName(), detailIntent.getComponent().getClassName());
		assertEquals(id, String.valueOf(detailIntent.getExtras().get("id")));
	}

	@Test
	public void salaryNeedsTheNetworkAndShowsTheEstimate() {
		finish(add("交电费"), category("家务"), 3);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network: the salary row must only toast and start nothing.
		shadowOf(cm).setActiveNetworkInfo(null);
		TaskAnalysisActivity analysis = Robolectric.buildActivity(TaskAnalysisActivity.class).setup().get();
		// Row 7 of the analysis menu is the salary estimate.
		clickRow(analysis, 7);
		assertNull(shadowOf(analysis).getNextStartedActivity());
		assertEquals("需要上网才能使用哦，赶紧打开网络吧...", ShadowToast.getTextOfLatestToast());

		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		clickRow(analysis, 7);
		Intent intent = shadowOf(analysis).getNextStartedActivity();
		assertEquals(SalaryActivity.class.getName(), intent.getComponent().getClassName());
		Activity salary = Robolectric.buildActivity(SalaryActivity.class, intent).setup().get();
		String avg = text(salary, R.id.txt_user_avg_salary);
		// Four digits followed by the currency sign, and between 3000 and 7000.
		assertTrue(avg, avg.matches("\\d{4}元"));
		int value = Integer.parseInt(avg.substring(0, 4));
		assertTrue(value >= 3000 && value <= 7000);
		// Counts come straight from the tasks table, so they include other tests' rows.
		assertEquals(count("status=1") + "个", text(salary, R.id.txt_task_finished_count));
		assertEquals(count("status=0") + "个", text(salary, R.id.txt_task_todo_count));
	}

	@Test
	public void salaryRatesNoFinishedTaskFullAndSharesItsPng() {
		// Removes every finished task so the rating is worked out with none.
		new DBHelper(RuntimeEnvironment.getApplication()).open().execSQL("DELETE FROM tasks WHERE status=1");
		Activity salary = Robolectric.buildActivity(SalaryActivity.class).setup().get();
		assertEquals(5, ((RatingBar) salary.findViewById(R.id.ratebar_self)).getRating(), 0.001);

		salary.findViewById(R.id.btn_share_salary).performClick();
		// The share button starts a chooser; the share intent itself is its EXTRA_INTENT.
		Intent share = shadowOf(salary).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("file", stream.getScheme());
		// The stream is a file URI to a non-empty PNG.
		assertTrue(new File(stream.getPath()).length() > 0);
		assertEquals("image/png", share.getType());
	}

	@Test
	public void daySummaryListsFinishedTasksItsFilterNarrowsThemAndMailsIt() throws Exception {
		String x = category("项目"), y = category("采购");
		String a = add("画原型"), b = add("买显示器");
		finish(a, x, 7);
		finish(b, y, 3);

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.menu_day_summary);
		Activity summary = Robolectric.buildActivity(WorkSummaryActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		assertFalse(listed(summary, a)); // no filter yet: only 工作
		// Checking x and y adds both to the filter.
		filter(summary, x, y);
		assertTrue(listed(summary, a));
		assertTrue(listed(summary, b));
		filter(summary, y); // unchecks 采购
		assertTrue(listed(summary, a));
		assertFalse(listed(summary, b));

		ListView lst = (ListView) summary.findViewById(R.id.lst_work_summary);
		// One row in all: once y is unchecked, only a passes the filter.
		assertEquals(1, lst.getAdapter().getCount());
		assertTrue(text(lst.getAdapter().getView(0, null, lst), R.id.txt_status).endsWith(" 完成"));
		lst.performItemClick(lst.getAdapter().getView(0, null, lst), 0, 0);
		// Clicking the row opens the detail screen of a.
		assertEquals(a, String.valueOf(shadowOf(summary).getNextStartedActivity().getExtras().get("id")));

		shadowOf(summary).clickMenuItem(R.id.action_send_by_mail);
		Intent mailIntent = shadowOf(summary).getNextStartedActivity();
		assertEquals(TaskListReportEditorActivity.class.getName(), mailIntent.getComponent().getClassName());
		Activity editor = Robolectric.buildActivity(TaskListReportEditorActivity.class, mailIntent).setup().get();
		((EditText) editor.findViewById(R.id.edt_task_list_email)).setText("leader@taskapp.example");
		ProgressBars.allow();
		// the send runs its background part at once; its result waits for the main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		editor.findViewById(R.id.btn_send_tasklist_by_email).performClick();
		// Waits up to ten seconds for one message at the mail server, then idles so the send's
		// result finishes the editor.
		assertTrue(stub.mail.waitForIncomingEmail(10000, 1));
		shadowOf(Looper.getMainLooper()).idle();

		MimeMessage mail = stub.mail.getReceivedMessages()[0];
		assertEquals("leader@taskapp.example", mail.getAllRecipients()[0].toString());
		// The subject ends with a one-day range, today to today, each with its weekday character
		// from weekDay().
		assertTrue(mail.getSubject(), mail.getSubject().endsWith("日总结(" + today() + " 周" + weekDay() + "~" + today() + " 周" + weekDay() + ")"));
		String body = (String) ((MimeMultipart) mail.getContent()).getBodyPart(0).getContent();
		// The first body line is the number 1, the date, two spaces, the stored content and the
		// finished mark.
		assertTrue(body, body.startsWith("1." + today() + "  " + content(a) + "(完成)\n"));
		assertTrue(editor.isFinishing());
	}

	@Test
	public void summaryMailThatFailsSaysSoAndKeepsTheEditorOpen() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TaskListReportEditorActivity.class);
		intent.putExtra("EMAIL_TITLE", "日总结");
		intent.putExtra("EMAIL_CONTENT", "1.画原型(完成)");
		Activity editor = Robolectric.buildActivity(TaskListReportEditorActivity.class, intent).setup().get();
		((EditText) editor.findViewById(R.id.edt_task_list_email)).setText("leader@taskapp.example");
		stub.mail.stop(); // the mail server is down
		ProgressBars.allow();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		editor.findViewById(R.id.btn_send_tasklist_by_email).performClick();
		// idle runs the failed send's result on the main thread, which toasts and leaves the
		// editor open.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("总结发送失败,请稍后再试!", ShadowToast.getTextOfLatestToast());
		assertFalse(editor.isFinishing());
	}

	/** Checks (or unchecks) the named categories in the filter dialog and confirms. */
	private static void filter(Activity summary, String... names) {
		shadowOf(summary).clickMenuItem(R.id.action_filter_summary);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); // lays the list out: its rows set the pre-checks
		List<String> categories = List.of(new Category(summary).getCategories());
		for (String name : names) {
			// Clicking a row toggles it; the indexes come from Category's list, which relies on
			// the dialog listing categories in that order.
			shadowOf(dialog).clickOnItem(categories.indexOf(name));
		}
		// The positive button applies the checks and the idle reloads the list.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean listed(Activity summary, String id) {
		ListView lst = (ListView) summary.findViewById(R.id.lst_work_summary);
		for (int i = 0; i < lst.getAdapter().getCount(); i++) {
			// Matches on the id column of each row, built fresh from the adapter.
			if (id.equals(text(lst.getAdapter().getView(i, null, lst), R.id.txt_summary_task_id))) {
				return true;
			}
		}
		return false;
	}

	/** Clicks a row of the analysis menu and returns the intent it sends. */
	private static Intent analysisRow(int position) {
		TaskAnalysisActivity analysis = Robolectric.buildActivity(TaskAnalysisActivity.class).setup().get();
		clickRow(analysis, position);
		return shadowOf(analysis).getNextStartedActivity();
	}

	private static void clickRow(TaskAnalysisActivity analysis, int position) {
		ListView lst = (ListView) analysis.findViewById(R.id.lstv_analysis);
		// The adapter's view of the row is passed as the clicked view, and the position doubles as
		// the id.
		lst.performItemClick(lst.getAdapter().getView(position, null, lst), position, position);
	}

	/** The chart screen's intent for the eight days before today. */
	private static Intent range(Class<? extends Activity> screen) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
		// Eight days back to yesterday, so tasks made today fall outside the range.
		intent.putExtra("startDate", DateTimeUtils.getDateStr(-8));
		intent.putExtra("endDate", DateTimeUtils.getDateStr(-1));
		intent.putExtra("lineType", "WEEK");
		return intent;
	}

	/** The dataset the chart screen shows. */
	private static Object chart(Intent intent, Class<? extends Activity> screen) {
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		// The chart is the content root's first child, and its dataset is what the screen
		// computed.
		return ((GraphicalView) content.getChildAt(0)).getDataset();
	}

	private static double pieValue(CategorySeries pie, String category) {
		for (int i = 0; i < pie.getItemCount(); i++) {
			if (category.equals(pie.getCategory(i))) {
				return pie.getValue(i);
			}
		}
		// A missing category fails with its name in the message.
		throw new AssertionError(category + " not in the pie");
	}

	/** A new category with a unique name. */
	private static String category(String name) {
		// The nanoTime suffix keeps names apart from other tests' categories that stay in the
		// database.
		name = name + System.nanoTime();
		// Category.add must report success for the new name.
		assertTrue(new Category(RuntimeEnvironment.getApplication()).add(name));
		return name;
	}

	/** Adds a task for today through MantainActivity and returns its id. */
	private static String add(String content) {
		// Unique content, so the id lookup below finds only this task.
		content = content + System.nanoTime();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MantainActivity.class);
		intent.putExtra("OPERATE_TYPE", "ADD");
		intent.putExtra("DATE", TasksAdapter.TODAY);
		MantainActivity mantain = Robolectric.buildActivity(MantainActivity.class, intent).setup().get();
		((EditText) mantain.findViewById(R.id.edt_taskContent)).setText(content);
		shadowOf(mantain).clickMenuItem(0); // 确定 (MantainActivity.SAVE)
		// The content is placed into the SQL text as it stands.
		Cursor c = query("SELECT id FROM tasks WHERE content='" + content + "'");
		assertTrue(c.moveToNext());
		String id = c.getString(0);
		c.close();
		return id;
	}

	/** Puts the task in the category and finishes it on its detail screen with the duration of that index. */
	private static void finish(String id, String category, int duration) {
		TaskDetailActivity detail = open(id);
		detail.findViewById(R.id.txt_task_category).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog())
				.clickOnItem(List.of(new Category(detail).getCategories()).indexOf(category));
		shadowOf(detail).clickMenuItem(R.id.menu_finish);
		// The finish dialog's item index is the duration, so index 7 records 2h.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(duration);
		// Finishing closes the detail screen.
		assertTrue(detail.isFinishing());
	}

	private static TaskDetailActivity open(String id) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TaskDetailActivity.class);
		intent.putExtra("id", id);
		return Robolectric.buildActivity(TaskDetailActivity.class, intent).setup().get();
	}

	private static int count(String where) {
		// where is pasted into the SQL text as given.
		Cursor c = query("SELECT COUNT(id) FROM tasks WHERE " + where);
		c.moveToNext();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	private static String today() {
		return LocalDate.now().toString();
	}

	private static char weekDay() {
		// getValue runs from 1 for Monday to 7 for Sunday, so minus one indexes the seven
		// characters.
		return "一二三四五六日".charAt(LocalDate.now().getDayOfWeek().getValue() - 1);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}

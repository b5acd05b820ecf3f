/*
 * Drives the feedback, poster and mall screens end to end under Robolectric, against a stub server
 * that each test starts and then stops. Background tasks run inline, but their results wait on the
 * paused main looper. Tests therefore step the looper with idle() or runOneTask() to choose when a
 * list learns of new data. write() finishes a writer screen the caller opened and returns to it,
 * and rows() renders a feedback list as one comparable string. The offline cases null the active
 * network and check that the screen keeps its data while the server's counts stay put.
 */
package com.belribex.taskkiller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.belribex.stubserver.StubServer;
import com.belribex.utils.NetworkUtils;

/**
 * The feedback board between two phones, my posters, and the mall's tabs.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackMallTest {
	/**
	 * A new stub per test, so the post and poster counts asserted below belong to this test's
	 * instance.
	 */
	StubServer server;

	@Before
	public void setUp() throws Exception {
		// start returns the server itself; port 80 is the default for the plain http address the
		// poster test requests.
		server = new StubServer().start(80);
		// Runs before any activity is built, because it patches the drawable inflater's
		// constructor map that spinner drawables are looked up in.
		ProgressBars.allow();
		// AsyncTask background work now runs at once on the calling thread; the result callbacks
		// still queue on the main looper until it is stepped.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Granted before any screen is created, so a screen that checks this permission finds it
		// held.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
	}

	@After
	public void tearDown() {
		// Stopping here lets the next test's setUp start a new server on the same port.
		server.stop();
	}

	@Test
	public void threadIsWrittenRepliedToAndTheReplierDeletesOneReply() {
		// The nanoTime suffix makes the topic unique, so the text lookup below finds this test's
		// thread among any others.
		String topic = "希望能按项目分组" + System.nanoTime();
		// The model set here is what the thread row shows as its user in the expected rows.
		ShadowBuild.setModel("MI 3");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.menu_feedback);
		FeedbackActivity board = Robolectric.buildActivity(FeedbackActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		board.findViewById(R.id.btn_feedback).performClick();
		write(board, topic, false);
		ListView threads = (ListView) board.findViewById(R.id.lst_feedback);
		// populateItems lays rows out as child views, so the text search has views to look in.
		shadowOf(threads).populateItems();
		shadowOf(threads).performItemClick(shadowOf(threads).findIndexOfItemContainingText(topic));
		ShadowActivity.IntentForResult open = shadowOf(board).getNextStartedActivityForResult();

		// Replies written under this second model carry it as their user and show the delete icon
		// (true); the thread row, written under the first model, shows none (false).
		ShadowBuild.setModel("HUAWEI P7"); // another phone answers
		FeedbackDetailActivity detail = Robolectric.buildActivity(FeedbackDetailActivity.class, open.intent).setup().get();
		detail.findViewById(R.id.btn_fk_write).performClick();
		// The quick reply is the first canned phrase, which is the first reply's text in the
		// expected rows.
		write(detail, null, true);
		detail.findViewById(R.id.btn_fk_write).performClick();
		write(detail, "再加个按客户分组", false);
		ListView posts = (ListView) detail.findViewById(R.id.lst_fk_detail);
		// Rows read content|user|floor|delete icon; the thread row's floor is hidden, so that
		// field is empty, and the replies are numbered 1 and 2.
		assertEquals("[" + topic + "|MI 3||false, 我支持，顶一下！|HUAWEI P7|1楼|true, 再加个按客户分组|HUAWEI P7|2楼|true]", rows(posts));

		// Child 0 is the thread row, so child 1 is the first reply.
		posts.getChildAt(1).findViewById(R.id.img_fk_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// 3 is the thread plus two replies; stepping one task at a time, at most 10, stops as soon
		// as the delete has reached the server.
		for (int i = 0; i < 10 && server.posts.size() == 3; i++) {
			shadowOf(Looper.getMainLooper()).runOneTask(); // up to the button's message: the delete, its result still to come
		}
		// ListView keeps the count from its last change notice; if the adapter's count moved
		// first, the next layout would throw IllegalStateException.
		assertEquals(posts.getCount(), posts.getAdapter().getCount()); // the rows change only with the list's notice
		idle();
		// The deleted reply is gone and the remaining one is renumbered as floor 1.
		assertEquals("[" + topic + "|MI 3||false, 再加个按客户分组|HUAWEI P7|1楼|true]", rows(posts));
		assertEquals(2, server.posts.size());
	}

	@Test
	public void feedbackWrittenOfflineStaysToBeSent() {
		FeedbackActivity board = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		board.findViewById(R.id.btn_feedback).performClick();
		FeedbackWriterActivity writer = Robolectric.buildActivity(FeedbackWriterActivity.class,
				shadowOf(board).getNextStartedActivityForResult().intent).setup().get();
		((EditText) writer.findViewById(R.id.edt_feedback_content)).setText("希望能导出日历");
		// A null active network puts the writer offline before saving.
		shadowOf((ConnectivityManager) writer.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		writer.findViewById(R.id.btn_feedback_save).performClick();
		idle();
		// An offline save leaves the writer open with its text intact and posts nothing, unlike
		// write(), where the writer must finish.
		assertFalse(writer.isFinishing());
		assertEquals("希望能导出日历", text(writer.getWindow().getDecorView(), R.id.edt_feedback_content));
		assertEquals(0, server.posts.size());
	}

	@Test
	public void posterDeletedOfflineStaysListed() {
		server.addPoster("13900000001", "出售", "二手打印机");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyPosterActivity.class);
		// The poster JSON is fetched while still online and handed over as the json extra; the
		// network is cut only after the screen is built.
		intent.putExtra("json", NetworkUtils.request("http://www.poster-service.example/servlet/PosterServlet?action=query&phone=13900000001"));
		MyPosterActivity mine = Robolectric.buildActivity(MyPosterActivity.class, intent).setup().get();
		ListView list = (ListView) mine.findViewById(R.id.lst_my_poster);
		shadowOf((ConnectivityManager) mine.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// getView with a null convertView inflates a fresh row from the adapter, so its delete
		// icon can be clicked without laying the list out.
		list.getAdapter().getView(0, null, list).findViewById(R.id.img_delete_poster).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(1, server.posters.size());
	}

	@Test
	public void mallShowsOneTabPerConfiguredRow() {
		// Each line of MALL_LIST is title,address; these two lines should become two tabs in this
		// order.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(PrivateMallActivity.MALL_LIST,
				"办公用品,http://www.mall.example/office\n图书,http://www.mall.example/books").commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.menu_private_mall);
		PrivateMallActivity mall = Robolectric.buildActivity(PrivateMallActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// Robolectric's TabHost keeps the tabs in its shadow
		List<TabHost.TabSpec> tabs = ReflectionHelpers.getField(shadowOf(mall.getTabHost()), "tabSpecs");
		assertEquals(2, tabs.size());
		// tab() joins the indicator label and the address the tab's WebView last loaded.
		assertEquals("办公用品 http://www.mall.example/office", tab(tabs.get(0)));
		assertEquals("图书 http://www.mall.example/books", tab(tabs.get(1)));

		// refresh and Back act on the visible tab
		WebView office = (WebView) ((ViewGroup) shadowOf(tabs.get(0)).getContentView()).getChildAt(0);
		// Each tab's content is a ViewGroup whose first child is its WebView, the same lookup
		// tab() uses.
		WebView books = (WebView) ((ViewGroup) shadowOf(tabs.get(1)).getContentView()).getChildAt(0);
		// Tab 0 is current after setup, so the refresh goes to the office WebView.
		shadowOf(mall).clickMenuItem(R.id.menu_private_mall_refresh);
		assertEquals(1, shadowOf(office).getReloadInvocations());
		mall.getTabHost().setCurrentTab(1);
		shadowOf(books).setCanGoBack(true); // a link followed there (Robolectric's WebView loads no page)
		// onKeyDown is called directly; with canGoBack true, Back must step the current tab's
		// WebView back.
		mall.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(books).getGoBackInvocations());
	}

	/** Writes in the writer screen the caller opened (a quick reply when quick) and comes back to the caller. */
	private static void write(Activity caller, String text, boolean quick) {
		// Precondition: the caller has just started a writer for a result, and this consumes that
		// intent.
		ShadowActivity.IntentForResult write = shadowOf(caller).getNextStartedActivityForResult();
		FeedbackWriterActivity writer = Robolectric.buildActivity(FeedbackWriterActivity.class, write.intent).setup().get();
		if (quick) {
			// Tapping the quick-input text opens a list dialog, and item 0 is picked.
			writer.findViewById(R.id.txt_quick_input).performClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		} else {
			((EditText) writer.findViewById(R.id.edt_feedback_content)).setText(text);
		}
		writer.findViewById(R.id.btn_feedback_save).performClick();
		// Runs the save's queued result; only then may the writer finish.
		idle();
		assertTrue(writer.isFinishing());
		// Returns to the caller with RESULT_CANCELED and no data; the reload the caller starts on
		// return is checked next.
		shadowOf(caller).receiveResult(write.intent, Activity.RESULT_CANCELED, null);
		// the reload's result is still to come: the rows change only with the list's notice
		ListView list = (ListView) caller.findViewById(caller instanceof FeedbackActivity ? R.id.lst_feedback : R.id.lst_fk_detail);
		assertEquals(list.getCount(), list.getAdapter().getCount());
		// Delivers the reload's result so the list holds the new post before the test goes on.
		idle();
	}

	/** Each post as content|user|floor|has delete icon. */
	private static String rows(ListView list) {
		// getChildCount counts the rows populateItems laid out, not the adapter's items.
		shadowOf(list).populateItems();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// A hidden floor is written as empty, so the thread row reads content|user||false.
			sb.append(i > 0 ? ", " : "").append(text(row, R.id.txt_fk_detail_content)).append('|').append(text(row, R.id.txt_fk_detail_user))
					.append('|').append(row.findViewById(R.id.txt_floor).getVisibility() == View.VISIBLE ? text(row, R.id.txt_floor) : "")
					.append('|').append(row.findViewById(R.id.img_fk_delete).getVisibility() == View.VISIBLE);
		}
		return "[" + sb + "]";
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** A tab's title and the address its browser loaded. */
	private static String tab(TabHost.TabSpec tab) {
		WebView browser = (WebView) ((ViewGroup) shadowOf(tab).getContentView()).getChildAt(0);
		return shadowOf(tab).getIndicatorLabel() + " " + shadowOf(browser).getLastLoadedUrl();
	}

	private static void idle() {
		// Runs every task due on the paused main looper, including tasks those tasks post, until
		// none is left.
		shadowOf(Looper.getMainLooper()).idle();
	}
}

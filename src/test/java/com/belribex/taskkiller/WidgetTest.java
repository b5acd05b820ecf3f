/*
 * Exercises the home-screen widget of today's tasks and the screen-on reminder with Robolectric,
 * doing the launcher's part by hand: creating the widget, showing the views its provider built and
 * binding TodayTasksUpdateService for the list rows. Tasks are added through MantainActivity, so
 * they go through the app's own save path, and the widget list is read by applying each
 * RemoteViews the bound factory returns. The reminder test builds ScreenNotifyService, sends
 * ACTION_SCREEN_ON broadcasts and reads the latest toast, toggling the notifications_unlock_screen
 * preference between them.
 */
package com.belribex.taskkiller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import android.app.Application;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.widget.IRemoteViewsFactory;

/**
 * What runs beside the app: the home-screen widget of today's tasks and the screen-on reminder.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	@Test
	public void widgetListsTodaysTasksAddsForTodayAndOpensARow() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String tomorrow = "体检" + System.nanoTime();
		// A task dated tomorrow, which must not be among today's rows.
		save(addIntent(TasksAdapter.TOMMORROW), tomorrow);

		// the launcher's part: place the widget, show the views its provider built, bind its list service
		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		// createWidget runs the provider for a new widget id; the views it built are read back
		// from the provider and applied to a host view.
		int widgetId = shadowOf(manager).createWidget(TaskListWidgetProvider.class, R.layout.task_list_widget_form);
		AppWidgetHostView widget = new AppWidgetHostView(app);
		widget.updateAppWidget(((TaskListWidgetProvider) shadowOf(manager).getAppWidgetProviderFor(widgetId)).views);
		// Binding the service yields the IRemoteViewsFactory the rows are asked from.
		IRemoteViewsFactory rows = IRemoteViewsFactory.Stub.asInterface(
				Robolectric.setupService(TodayTasksUpdateService.class).onBind(new Intent(app, TodayTasksUpdateService.class)));

		widget.findViewById(R.id.img_widget_add).performClick();
		Intent add = shadowOf(app).getNextStartedActivity();
		assertEquals(MantainActivity.class.getName(), add.getComponent().getClassName());
		// The add button opens MantainActivity with the DATE extra set to today's literal.
		assertEquals("今天", add.getStringExtra("DATE"));
		String today = "交周报" + System.nanoTime();
		save(add, today);

		// after notifyWidget the launcher asks the list again
		rows.onDataSetChanged();
		ListView list = (ListView) widget.findViewById(R.id.lst_today_task);
		List<String> listed = new ArrayList<String>();
		// Each row's RemoteViews is inflated against the list to read its txttag text.
		for (int i = 0; i < rows.getCount(); i++) {
			listed.add(((TextView) rows.getViewAt(i).apply(app, list).findViewById(R.id.txttag)).getText().toString());
		}
		assertTrue(listed.contains(today));
		assertFalse(listed.contains(tomorrow));

		// An adapter over the same factory gives the list real child views to click.
		list.setAdapter(new HostAdapter(rows));
		int position = listed.indexOf(today);
		list.setSelection(position);
		// Measure and layout at 480x800 create the list's children; without them getChildAt would
		// return null.
		widget.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		widget.layout(0, 0, 480, 800);
		// getChildAt counts from the first visible row, hence the subtraction.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
		Intent open = shadowOf(app).getNextStartedActivity();
		TaskDetailActivity detail = Robolectric.buildActivity(TaskDetailActivity.class, open).setup().get();
		assertEquals(today, ((TextView) detail.findViewById(R.id.txt_task_content)).getText().toString());
	}

	@Test
	public void screenOnRemindsOfTodaysTasksOnlyWithThePreferenceOn() {
		Application app = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// Guarantees at least one task for today before the count is read.
		save(addIntent(TasksAdapter.TODAY), "取快递" + System.nanoTime());
		// started at boot; it listens for the screen coming on
		ServiceController<ScreenNotifyService> service = Robolectric.buildService(ScreenNotifyService.class).create();

		// commit writes at once, so the next broadcast already sees the preference.
		prefs.edit().putBoolean("notifications_unlock_screen", true).commit();
		String shown = screenOn(app);
		assertTrue(shown, shown.matches("今天还有\\d+件待办事项！-idodo"));
		// The count is taken from the toast because other tests' tasks may also be counted;
		// stripping every non-digit from a text of 3 tasks leaves 3.
		int count = Integer.parseInt(shown.replaceAll("\\D", ""));
		save(addIntent(TasksAdapter.TODAY), "还图书" + System.nanoTime());
		// One more task for today must raise the count by exactly one.
		assertEquals("今天还有" + (count + 1) + "件待办事项！-idodo", screenOn(app));

		prefs.edit().putBoolean("notifications_unlock_screen", false).commit();
		// Reset so any toast counted below comes from the following broadcast only.
		ShadowToast.reset();
		screenOn(app);
		assertEquals(0, ShadowToast.shownToastCount());
		service.destroy();
	}

	private static String screenOn(Application app) {
		// idle lets the receivers run; the latest toast can be an earlier one when this broadcast
		// shows none.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowToast.getTextOfLatestToast();
	}

	private static Intent addIntent(String date) {
		Intent add = new Intent(RuntimeEnvironment.getApplication(), MantainActivity.class);
		add.putExtra("OPERATE_TYPE", "ADD");
		add.putExtra("DATE", date);
		return add;
	}

	private static void save(Intent add, String content) {
		MantainActivity mantain = Robolectric.buildActivity(MantainActivity.class, add).setup().get();
		((EditText) mantain.findViewById(R.id.edt_taskContent)).setText(content);
		// Clicking SAVE is the whole step; callers read the outcome from the database or the
		// screens.
		shadowOf(mantain).clickMenuItem(MantainActivity.SAVE);
	}

	/** The launcher's adapter over the widget's list service (RemoteViewsAdapter's part). */
	private static class HostAdapter extends BaseAdapter {
		private final IRemoteViewsFactory rows;

		HostAdapter(IRemoteViewsFactory rows) {
			this.rows = rows;
		}

		/**
		 * RemoteException is rethrown unchecked because BaseAdapter's methods declare none.
		 */
		public int getCount() {
			try {
				return rows.getCount();
			} catch (RemoteException e) {
				throw new RuntimeException(e);
			}
		}

		/**
		 * The item click below needs only positions and views, so no item objects are kept.
		 */
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				return rows.getViewAt(position).apply(parent.getContext(), parent);
			} catch (RemoteException e) {
				throw new RuntimeException(e);
			}
		}
	}
}

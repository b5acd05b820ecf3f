/*
 * Checks the finished-tasks list and the category manager through their screens in Robolectric:
 * tasks are finished in TaskDetailActivity, then undone or deleted by long press and context menu,
 * and categories are added, renamed and deleted from CategoryManagerActivity. Results are read
 * back from list rows, from task detail labels and, through UserSteps.query, from the database.
 * row() drains the main looper and populates the list before searching it, so every check sees the
 * rows after the last action.
 */
package com.belribex.taskkiller;

import static com.belribex.taskkiller.UserSteps.query;
import static com.belribex.taskkiller.UserSteps.addTask;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;


/**
 * The finished tasks list (undo, delete) and the category manager (rename, delete).
 */
@RunWith(RobolectricTestRunner.class)
public class CategoryFinishedTest {

	@Test
	public void finishedTaskUndoneReturnsToOpenListAndDeletedIsGone() {
		String undone = "归还图书" + System.nanoTime();
		String deleted = "扔旧报纸" + System.nanoTime();
		// finish returns the id it was given, so adding and finishing can be chained.
		finish(addTask(undone));
		String deletedId = finish(addTask(deleted));

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.menu_finished_tasks);
		FinishedTasksActivity finished = Robolectric.buildActivity(FinishedTasksActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		ListView list = finished.getListView();

		contextMenu(row(list, undone), 1); // 尚未完成
		assertNull(row(list, undone));
		// A fresh MainActivity is built so its open-task list is loaded after the undo.
		assertNotNull(row((ListView) Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.lst_tasks), undone));

		contextMenu(row(list, deleted), 0); // 删除待办
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertNull(row(list, deleted));
		// The task is removed from the database, not just hidden from the list.
		assertFalse(exists("SELECT id FROM tasks WHERE id=?", deletedId));
	}

	@Test
	public void categoryRenamedAndDeletedMovesItsTasksToPersonal() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		ListView prefs = settings.getListView();
		ListAdapter prefAdapter = prefs.getAdapter();
		// Taps the category_manager row by matching the Preference object, as PreferenceActivity
		// expects.
		for (int i = 0; i < prefAdapter.getCount(); i++) {
			if (prefAdapter.getItem(i) == settings.findPreference("category_manager")) {
				prefs.performItemClick(prefAdapter.getView(i, null, prefs), i, prefAdapter.getItemId(i));
			}
		}
		CategoryManagerActivity manager = Robolectric.buildActivity(CategoryManagerActivity.class,
				shadowOf(settings).getNextStartedActivity()).setup().get();
		ListView list = (ListView) manager.findViewById(R.id.lstv_categories);
		String reading = "读书会" + System.nanoTime();
		String gym = "健身房" + System.nanoTime();
		for (String name : new String[] { reading, gym }) {
			((EditText) manager.findViewById(R.id.edt_category_name)).setText(name);
			manager.findViewById(R.id.imgb_add_category).performClick();
			assertNotNull(row(list, name));
		}

		String id = addTask("办年卡" + System.nanoTime());
		TaskDetailActivity detail = open(id);
		detail.findViewById(R.id.txt_task_category).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog())
				.clickOnItem(Arrays.asList(new Category(RuntimeEnvironment.getApplication()).getCategories()).indexOf(gym));
		assertEquals("类别:" + gym, text(open(id), R.id.txt_task_category));

		// Called first to drain the looper and populate the list so the row can be found by text.
		row(list, reading);
		shadowOf(list).clickFirstItemContainingText(reading);
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		String club = "读书小组" + System.nanoTime();
		((EditText) shadowOf(rename).getView()).setText(club);
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertNotNull(row(list, club));
		assertNull(row(list, reading));

		row(list, gym).findViewById(R.id.imgb_delete_category).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertNull(row(list, gym));
		// Deleting a category moves its tasks to 个人.
		assertEquals("类别:个人", text(open(id), R.id.txt_task_category));
	}

	@Test
	public void recycledCategoryRowShowsAndDeletesItsOwnCategory() {
		CategoryManagerActivity manager = Robolectric.buildActivity(CategoryManagerActivity.class).setup().get();
		String trip = "出差" + System.nanoTime();
		((EditText) manager.findViewById(R.id.edt_category_name)).setText(trip);
		manager.findViewById(R.id.imgb_add_category).performClick();
		ListView list = (ListView) manager.findViewById(R.id.lstv_categories);
		ListAdapter adapter = list.getAdapter();
		// Passing row 0's view as convertView makes the adapter reuse it for the last row, so the
		// test covers a recycled view showing and deleting the new category.
		View row = adapter.getView(adapter.getCount() - 1, adapter.getView(0, null, list), list);
		assertEquals(trip, ((TextView) row.findViewById(R.id.txt_category_name)).getText().toString());

		row.findViewById(R.id.imgb_delete_category).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(exists("SELECT id FROM category WHERE category=?", trip));
	}

	/** Finishes the task in its detail, 1 hour spent. */
	private static String finish(String id) {
		TaskDetailActivity detail = open(id);
		shadowOf(detail).clickMenuItem(R.id.menu_finish);
		// Choosing an item of the spent-time dialog completes the finish.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
		return id;
	}

	private static TaskDetailActivity open(String id) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TaskDetailActivity.class);
		intent.putExtra("id", id);
		return Robolectric.buildActivity(TaskDetailActivity.class, intent).setup().get();
	}

	/** Long press on a row and choose the item of its context menu. */
	private static void contextMenu(View row, int item) {
		row.performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		idle();
	}

	/** The list row showing the text, or null. */
	private static View row(ListView list, String text) {
		idle();
		// Creates the row views so findItemContainingText can search their text; null is returned
		// when no row holds it.
		shadowOf(list).populateItems();
		return shadowOf(list).findItemContainingText(text);
	}

	private static String text(TaskDetailActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static boolean exists(String sql, String arg) {
		// UserSteps.query gives a cursor; one row is enough to count as found.
		Cursor c = query(sql, arg);
		boolean found = c.moveToNext();
		c.close();
		return found;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}

/*
 * Lists finished tasks in a pull-to-refresh list, opens TaskDetailActivity on tap, and offers a
 * context menu to delete a task, mark it as not finished, or move it to another category. Each
 * action writes the "tasks" table through a short-lived DBHelper and then rebuilds the adapter
 * with loadAdapter, which also runs on every onResume. Context actions find their task by the menu
 * position within adapter.getAllTasks().
 */
package com.belribex.taskkiller;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.belribex.taskkiller.listview.PullToRefreshListView;
import com.belribex.utils.DBHelper;
import com.belribex.utils.FileUtils;
import com.belribex.utils.StrUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.Map;

public class FinishedTasksActivity extends ListActivity {
	FinishedTasksAdapter adapter;
	int whichCategory = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pull_listview);
		((PullToRefreshListView) this.getListView()).setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				new GetDataTask().execute();
			}
		});
		// onResume runs right after onCreate and replaces this adapter through loadAdapter.
		adapter = new FinishedTasksAdapter(this, 15);
		this.setListAdapter(adapter);
		this.getListView().setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				menu.setHeaderTitle("操作");
				// These items are later matched by their title text, not by item id, so the titles
				// must stay identical to the strings in onContextItemSelected.
				menu.addSubMenu(0, 1, 1, "删除待办");
				menu.addSubMenu(0, 2, 1, "尚未完成");
				menu.addSubMenu(0, 3, 1, "更换分类");
			}
		});
		this.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				TextView txtvId = (TextView) view.findViewById(R.id.txt_task_id);
				// A row without this view, or with an empty id, opens nothing.
				if (txtvId != null) {
					String taskId = "" + txtvId.getText();
					if (StrUtils.isEmpty(taskId)) {
						return;
					}

					TextView txtvContent = (TextView) view.findViewById(R.id.txttag);
					String taskContent = txtvContent.getText().toString();

					TextView txtvCategory = (TextView) view.findViewById(R.id.txt_category);
					String category = txtvCategory.getText().toString();

					TextView txtvFinishedTime = (TextView) view.findViewById(R.id.txt_duration);
					String finishedTime = txtvFinishedTime.getText().toString();

					// The detail screen receives the text as shown in the row, not values re-read
					// from the database.
					Intent intent = new Intent(FinishedTasksActivity.this,
							TaskDetailActivity.class);
					intent.putExtra("content", taskContent);
					intent.putExtra("category", category);
					intent.putExtra("finishedTime", finishedTime);
					intent.putExtra("id", taskId);
					startActivity(intent);
					FinishedTasksActivity.this.overridePendingTransition(R.anim.slide_in_from_right,
							R.anim.slide_out_from_left);
				}
			}
		});

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		if (item.getItemId() == android.R.id.home) {
			finish();
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info;
		try {
			// A menu whose info is not an AdapterContextMenuInfo is left unhandled.
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
			return false;
		}
		if ("删除待办".equals(item.getTitle())) {
			deleteFinishedTask(info.position);
		}

		if ("更换分类".equals(item.getTitle())) {
			Map<String, Object> map = adapter
					.getAllTasks().get(info.position);
			String taskId = "" + map.get("id");
			changeCategory(taskId);
		}

		if ("尚未完成".equals(item.getTitle())) {
			Map<String, Object> map = adapter
					.getAllTasks().get(info.position);
			String taskId = "" + map.get("id");
			updateTaskStatus(taskId);
			// Reloads so the list reflects the status just written.
			loadAdapter();
		}
		// Handled items still fall through to the superclass, whose result is returned.
		return super.onContextItemSelected(item);
	}

	private void deleteFinishedTask(final int position) {
		new AlertDialog.Builder(this)
				.setTitle("删除待办")
				.setMessage("确定要删除该待办吗？")
				.setIcon(android.R.drawable.ic_dialog_info)
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@SuppressLint("CommitPrefEdits")
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The position is captured when the dialog opens and looked up
								// again only on confirm.
								Map<String, Object> map = adapter
										.getAllTasks().get(position);
								// A non-numeric id makes parseInt throw here.
								int taskId = Integer.parseInt("" + map.get("id"));
								delete(taskId);
								// The task's files are removed after its row is deleted.
								FileUtils.deleteTaskFiles("" + taskId);
								loadAdapter();
							}
						}).setNegativeButton("取消", null).show();
	}

	private void delete(int id) {
		DBHelper dbHelper = new DBHelper(this);
		dbHelper.open();
		// Deletes only from tasks; no other table is touched here.
		dbHelper.delete("tasks", "id = '" + id + "'", null);
		dbHelper.closeclose();
	}

	public void loadAdapter() {
		adapter = new FinishedTasksAdapter(this, 20);
		this.setListAdapter(adapter);
	}

	private void updateCategory(String tId, String newCategoryName) {
		Category category = new Category(this);
		// The chosen name is mapped back to an id through Category, and the id is stored as a
		// string.
		String newCategoryId = category.getCategoryIdByName(newCategoryName);

		DBHelper dbHelper = new DBHelper(this);
		dbHelper.open();
		ContentValues initialValues = new ContentValues();
		initialValues.put("category_id", "" + newCategoryId);
		dbHelper.update("tasks", initialValues, "id =" + tId, null);
		dbHelper.closeclose();
	}

	private void updateTaskStatus(String tId) {
		DBHelper dbHelper = new DBHelper(this);
		dbHelper.open();
		// Sets status to 0, the value the "尚未完成" menu action writes.
		String sql = "UPDATE tasks SET status=0 WHERE id=" + tId;
		dbHelper.execSQL(sql);
		dbHelper.closeclose();
	}

	private void changeCategory(String taskId) {
		final String tId = taskId;
		Category category = new Category(this);
		final String[] items = category.getCategories();

		String categoryName = category.getCategoryNameByTaskId(taskId);
		// Preselects the task's current category; if no name matches, whichCategory keeps its
		// value from an earlier call, which starts at 0.
		for (int i = 0; i < items.length; i++) {
			if (items[i].equals(categoryName)) {
				whichCategory = i;
				break;
			}
		}

		new AlertDialog.Builder(this)
				.setSingleChoiceItems(items, whichCategory,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Tapping a choice applies it at once and closes the dialog; there
								// is no confirm button.
								updateCategory(tId, items[which]);
								loadAdapter();
								dialog.dismiss();
							}
						}).setTitle("选择新分类")
				.setIcon(android.R.drawable.ic_dialog_info).show();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilding on every resume shows changes made while another screen was open.
		loadAdapter();
		MobclickAgent.onPageStart(getLocalClassName());
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getLocalClassName());
		MobclickAgent.onPause(this);
	}

	private class GetDataTask extends AsyncTask<Void, Void, String[]> {
		@Override
		protected String[] doInBackground(Void... params) {
			// The adapter is built off the UI thread and only assigned to the field; it is
			// attached to the list in onPostExecute, and the null result goes unused.
			adapter = new FinishedTasksAdapter(FinishedTasksActivity.this, 9999);
			return null;
		}

		@Override
		protected void onPostExecute(String[] result) {
			FinishedTasksActivity.this.setListAdapter(adapter);
			((PullToRefreshListView) FinishedTasksActivity.this.getListView()).onRefreshComplete();
			super.onPostExecute(result);
		}
	}
}

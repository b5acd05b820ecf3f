package com.belribex.taskkiller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.belribex.Zxing.qrc.CaptureActivity;
import com.belribex.backup.BackupManager;
import com.belribex.mail.MailListActivity;
import com.belribex.taskkiller.reporer.WorkSummaryActivity;
import com.umeng.analytics.MobclickAgent;

/**
 * 主界面：按今天、明天、后天、以后再说分组的待办列表，可拖动排序或改期
 */
public class MainActivity extends ActionBarActivity implements DropListener {

	DragListView lstTasks;
	TasksAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);
		lstTasks = (DragListView) findViewById(R.id.lst_tasks);
		adapter = new TasksAdapter(this);
		lstTasks.setAdapter(adapter);
		lstTasks.setDropListener(this);
		lstTasks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 分组标题没有txtid
				TextView txtId = (TextView) view.findViewById(R.id.txtid);
				if (txtId != null) {
					Intent intent = new Intent(MainActivity.this, TaskDetailActivity.class);
					intent.putExtra("id", txtId.getText().toString());
					startActivity(intent);
					overridePendingTransition(R.anim.slide_in_from_right,
							R.anim.slide_out_from_left);
				}
			}
		});
		findViewById(R.id.btn_add_task).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(MainActivity.this)
						.setTitle("添加到")
						.setIcon(android.R.drawable.ic_dialog_info)
						.setItems(TasksAdapter.dayGroups, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(MainActivity.this, MantainActivity.class);
								intent.putExtra("OPERATE_TYPE", "ADD");
								intent.putExtra("DATE", TasksAdapter.dayGroups[which]);
								startActivity(intent);
							}
						}).show();
			}
		});
		// 登录后自动备份数据：runBackup自己检查登录和网络
		new BackupManager(this, "").runBackup();
	}

	@Override
	public void drop(int from, int to) {
		adapter.swap(adapter.getItem(from), from, to);
	}

	@Override
	public void onDeleteClicked(int position) {
		TextView txtId = (TextView) adapter.getItem(position).findViewById(R.id.txtid);
		String id = txtId.getText().toString();
		new Alarm(this).cancelAlarm(id);
		new TaskUtils(this).deleteTask(id);
		adapter.realoadData();
		adapter.notifyDataSetChanged();
		TaskListWidgetProvider.notifyWidget(this);
		Toast.makeText(this, "待办已删除", Toast.LENGTH_SHORT).show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_activity, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;
		switch (item.getItemId()) {
		case R.id.menu_settings:
			intent = new Intent(this, SettingsActivity.class);
			break;
		case R.id.menu_finished_tasks:
			intent = new Intent(this, FinishedTasksActivity.class);
			break;
		case R.id.menu_task_analysis:
			intent = new Intent(this, TaskAnalysisActivity.class);
			break;
		case R.id.menu_day_summary:
			intent = new Intent(this, WorkSummaryActivity.class);
			intent.putExtra("SUMMARY_TYPE", "DAY");
			break;
		case R.id.menu_week_summary:
			intent = new Intent(this, WorkSummaryActivity.class);
			intent.putExtra("SUMMARY_TYPE", "WEEK");
			break;
		case R.id.menu_month_summary:
			intent = new Intent(this, WorkSummaryActivity.class);
			intent.putExtra("SUMMARY_TYPE", "MONTH");
			break;
		case R.id.menu_team_todo:
			intent = new Intent(this, TeamTodoListActivity.class);
			break;
		case R.id.menu_feedback:
			intent = new Intent(this, FeedbackActivity.class);
			break;
		case R.id.menu_private_mall:
			intent = new Intent(this, PrivateMallActivity.class);
			break;
		case R.id.menu_mail_list:
			intent = new Intent(this, MailListActivity.class);
			break;
		case R.id.menu_batch_scan:
			intent = new Intent(this, CaptureActivity.class);
			intent.putExtra(Constant.SCAN_TYPE, Constant.BATCH_SCAN);
			break;
		}
		if (intent != null) {
			startActivity(intent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		adapter.realoadData();
		adapter.notifyDataSetChanged();
		TaskListWidgetProvider.notifyWidget(this);
		MobclickAgent.onPageStart(getLocalClassName());
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getLocalClassName());
		MobclickAgent.onPause(this);
	}
}

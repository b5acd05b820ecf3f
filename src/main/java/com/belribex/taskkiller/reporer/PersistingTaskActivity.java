/*
 * Lists repeating tasks from a PersistingTaskAdapter built from the "startDate" intent extra, and
 * opens TaskDetailActivity for a tapped row with a slide animation. It also reports page start and
 * end to the analytics agent and starts the push agent.
 */
package com.belribex.taskkiller.reporer;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.belribex.taskkiller.R;
import com.belribex.taskkiller.TaskDetailActivity;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

/**
 * 坚持最久的重复待办
 */
public class PersistingTaskActivity extends ActionBarActivity {
	ListView lstvAnalysisList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mostconsume_tasks);

		lstvAnalysisList = (ListView) findViewById(R.id.lstv_analysis);
		lstvAnalysisList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The task id is read from the row's text view, not from the id argument, so every
				// row layout must contain txt_persisting_task_id.
				TextView txvId = (TextView) view.findViewById(R.id.txt_persisting_task_id);
				Intent intent = new Intent(PersistingTaskActivity.this, TaskDetailActivity.class);
				intent.putExtra("id", txvId.getText());
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_from_left);
			}
		});

		// The up arrow is enabled only on API level 11 and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		PushAgent.getInstance(this).onAppStart();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A new adapter is set on every onStart, so the list reloads whenever the screen becomes
		// visible again, such as after returning from the detail screen.
		lstvAnalysisList.setAdapter(new PersistingTaskAdapter(this, getIntent().getStringExtra("startDate")));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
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

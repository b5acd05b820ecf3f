/*
 * Shows a ranked list of long-running tasks from a start date passed in the launching intent.
 * onCreate binds the list and loads it, and onStart loads it again through loadData, which builds
 * a new MostConsumeTasksAdapter each time. Tapping a row reads the task id the adapter wrote into
 * that row and opens TaskDetailActivity with a slide animation. The up button and the back key
 * both finish the activity, the back key with the reverse slide. onResume and onPause report page
 * start and end to the analytics agent in matching pairs.
 */
package com.belribex.taskkiller.reporer;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.Menu;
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
 * 耗费时间最多的任务
 */
public class MostConsumeTasksActivity extends ActionBarActivity {
	ListView lstvAnalysisList;
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mostconsume_tasks);
		
		lstvAnalysisList = (ListView) findViewById(R.id.lstv_analysis);
		loadData();
		
		lstvAnalysisList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The id comes from the row's own TextView, not from the position, so it
						// has to match what the adapter wrote there; getText yields a
						// CharSequence, so the "id" extra is stored as a CharSequence.
						TextView txvId = (TextView) view.findViewById(R.id.txt_most_consume_id);
						Intent intent = new Intent(MostConsumeTasksActivity.this, TaskDetailActivity.class);
						intent.putExtra("id", txvId.getText());
						MostConsumeTasksActivity.this.startActivity(intent);
						MostConsumeTasksActivity.this.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_from_left);
					}
				});
	
		// show the app icon in the ActionBar as an up button
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);			
		}
		PushAgent.getInstance(this).onAppStart();
		
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.most_consume_tasks, menu);
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		if (item.getItemId() == android.R.id.home) {
			finish();
			handled = true;
		} else {
			// Handle your other action bar items...
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key so the default handling does not also run, and the
		// custom exit animation replaces the default one.
		if (keyCode == KeyEvent.KEYCODE_BACK){
			finish();
			//设置切换动画，从左边进入，右边退出
			overridePendingTransition(R.anim.umeng_fb_slide_in_from_left, R.anim.umeng_fb_slide_out_from_right);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void loadData(){
		// startDate is passed through unchanged; the adapter appends a midnight time to it for its
		// query.
		String startDate = getIntent().getStringExtra("startDate");
		
		MostConsumeTasksAdapter adapter = new MostConsumeTasksAdapter(this, startDate);
		lstvAnalysisList.setAdapter(adapter);
	}


	@Override
	protected void onStart() {
		super.onStart();
		// Rebuilds the adapter whenever the activity becomes visible again, so coming back from
		// the detail screen runs the query afresh.
		loadData();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(getLocalClassName()); //统计页面
		MobclickAgent.onResume(this);       //统计时长
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getLocalClassName());
		MobclickAgent.onPause(this);
	}


	

}

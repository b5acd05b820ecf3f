/*
 * Shows one line chart for the date range sent by TaskAnalysisActivity. onCreate reads the Intent
 * extras startDate, endDate and lineType once and hands them to CategoryLine, whose chart view
 * becomes the whole content of the screen. Leaving through Up or Back finishes the activity.
 */
package com.belribex.taskkiller;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.belribex.taskkiller.reporer.CategoryLine;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

public class TaskLineChartActivity extends ActionBarActivity {
	
	CategoryLine categoryLineWeek;
	CategoryLine categoryLineMonth;
	
	View view;
	
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String lineType = getIntent().getStringExtra("lineType");
		
		String sDate = getIntent().getStringExtra("startDate");
		String eDate = getIntent().getStringExtra("endDate");
		
		// Only the exact value "WEEK" selects the week title. MONTH, any other value or a missing
		// extra selects the month title, and the dates are passed unchanged in both cases.
		if("WEEK".equals(lineType)){
			categoryLineWeek = new CategoryLine(this,sDate,eDate,"最近一周压力曲线");
			view = categoryLineWeek.getChartView();
		}else{
			categoryLineMonth = new CategoryLine(this,sDate,eDate,"最近一月压力曲线");
			view = categoryLineMonth.getChartView();
		}
		
		setContentView(view);
		// Show the Up button in the action bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		PushAgent mPushAgent = PushAgent.getInstance(this);
		mPushAgent.onAppStart();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.category_line, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean b = false;
		switch (item.getItemId()) {		
		case android.R.id.home:
			this.finish();
			b = true;
			break;
		default:
			b= super.onOptionsItemSelected(item);
		}
		
		return b;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b = false;
		// Back finishes the activity with slide animations in the opposite direction to the ones
		// TaskAnalysisActivity uses when it opens this screen, and the key is reported as handled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {	
			this.finish();
			b = true;
			overridePendingTransition(
					R.anim.umeng_fb_slide_in_from_left,
					R.anim.umeng_fb_slide_out_from_right);				
		}	
		// Keys other than Back get the default handling.
		if(!b){
			b =  super.onKeyDown(keyCode, event);
		}
		return b;
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		// As in TaskAnalysisActivity, page start and page end are paired across onResume and
		// onPause so that each visit is timed.
		MobclickAgent.onPageStart(this.getLocalClassName());
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(this.getLocalClassName());
		MobclickAgent.onPause(this);
	}
}

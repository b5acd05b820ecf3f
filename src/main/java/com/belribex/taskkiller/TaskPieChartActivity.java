/*
 * Shows a category pie chart for the date range passed in the intent. CategoryPie builds a
 * GraphicalView that becomes the whole content view. The "lineType" extra picks the weekly chart
 * only when it is "WEEK"; any other value, including none, gives the monthly one. Back and the Up
 * arrow both close the screen, Back with a slide animation. Resume and pause report the page
 * through MobclickAgent.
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

import com.belribex.taskkiller.reporer.CategoryPie;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import org.achartengine.GraphicalView;

public class TaskPieChartActivity extends ActionBarActivity {
	GraphicalView view;
	CategoryPie categoryPieMonth; // 分类饼状图
	CategoryPie categoryPieWeek; // 分类饼状图
	
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 类型
		String lineType = getIntent().getStringExtra("lineType");
		// 开始日期
		String sDate = getIntent().getStringExtra("startDate");
		// 结束日期
		String eDate = getIntent().getStringExtra("endDate");
		
		// 周一次数报表	
		if("WEEK".equals(lineType)) {
			// Only one of the two CategoryPie fields is set per launch; the other stays null.
			categoryPieWeek = new CategoryPie(this, sDate, eDate, "最近一周心电图");
			view = categoryPieWeek.getChartView();
		} 
		// 月一次数报表	
		else {
			// 月份次数报表	
			categoryPieMonth = new CategoryPie(this, sDate, eDate, "最近一月心电图");
			view = categoryPieMonth.getChartView();
		}

	    // The chart view is the entire layout, with no XML wrapper around it.
	    setContentView(view);
	    
	    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
	    	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    }
	    
		// Reports the app start to the push SDK each time this screen is created.
		PushAgent mPushAgent = PushAgent.getInstance(this);
		// sdk开启应用统计功能
		mPushAgent.onAppStart();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.task_pie_chart, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_settings) {
			// The settings item is consumed here without doing anything.
			return true;
		} else if (android.R.id.home == id) {
			this.finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
			// Called right after finish, so it sets the animation for this screen's exit.
			this.overridePendingTransition(R.anim.umeng_fb_slide_in_from_left, R.anim.umeng_fb_slide_out_from_right);
			result = true;
		} else // 系统默认处理按钮
			result = super.onKeyDown(keyCode, event);
		
		return result;
    }
	
	@Override
    public void onResume() {
    	super.onResume();
    	// onPageStart here and onPageEnd in onPause name the page by the activity's local class
    	// name, so the two calls stay paired.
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

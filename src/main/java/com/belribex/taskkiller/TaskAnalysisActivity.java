/*
 * Shows a fixed menu of analyses and opens the chart or report screen for the row that was tapped.
 * The row order comes from TaskAnalysisAdapter, so the positions in the click switch must stay in
 * step with its titles. Each branch builds dates with DateTimeUtils.getDateStr and puts them in
 * the Intent as startDate, endDate and lineType for the target screen to read. The activity also
 * reports page visits to the analytics agent and notifies the push agent at startup.
 */
package com.belribex.taskkiller;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.belribex.taskkiller.reporer.CategoryLine;
import com.belribex.taskkiller.reporer.CategoryPie;
import com.belribex.taskkiller.reporer.MostConsumeTasksActivity;
import com.belribex.taskkiller.reporer.PersistingTaskActivity;
import com.belribex.utils.DateTimeUtils;
import com.belribex.utils.NetworkUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

public class TaskAnalysisActivity extends ActionBarActivity {

	CategoryLine categoryLine;
	CategoryPie categoryPieWeek;
	CategoryPie categoryPieMonth;
	
	/**
	 * These values are sent as lineType. TaskLineChartActivity compares lineType against the
	 * literal "WEEK", so WEEK must keep exactly that value.
	 */
	String WEEK="WEEK";
	String MONTH="MONTH";
	
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task_analysis);
		
		ListView lstvAnalysisList = (ListView) findViewById(R.id.lstv_analysis);
		TaskAnalysisAdapter myListAdapter = new TaskAnalysisAdapter(this, lstvAnalysisList);
		
		lstvAnalysisList.setAdapter(myListAdapter);
		lstvAnalysisList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long id) {
				String sWeek;
				String eWeek;
				String sMonth;
				String eMonth;
				// Positions 0 and 1 open the pie chart and positions 2 and 3 open the line chart,
				// with getDateStr offsets of -7 or -30 for the start and 0 for the end. Positions
				// 4 and 5 open the most time-consuming report with only a start date. Position 6
				// passes offset 0 to the persisting-task report. Position 7 needs a network
				// connection.
				switch (position) {
				case 0:
					sWeek = DateTimeUtils.getDateStr(-7);
					eWeek = DateTimeUtils.getDateStr(0);
					Intent i = new Intent(TaskAnalysisActivity.this, TaskPieChartActivity.class);
					i.putExtra("startDate", sWeek);
					i.putExtra("endDate", eWeek);
					i.putExtra("lineType", WEEK);
					startActivity(i);
					break;
				case 1:
					sMonth = DateTimeUtils.getDateStr(-30);
					eMonth = DateTimeUtils.getDateStr(0);
					Intent i2 = new Intent(TaskAnalysisActivity.this, TaskPieChartActivity.class);
					i2.putExtra("startDate", sMonth);
					i2.putExtra("endDate", eMonth);
					i2.putExtra("lineType", MONTH);
					startActivity(i2);
					break;
				case 2:
					// A failure while building or starting the screen is only logged under the tag
					// oncreate, and the user stays on this list.
					try {
						sWeek = DateTimeUtils.getDateStr(-7);
						eWeek = DateTimeUtils.getDateStr(0);
						Intent i3 = new Intent(TaskAnalysisActivity.this, TaskLineChartActivity.class);
						i3.putExtra("startDate", sWeek);
						i3.putExtra("endDate", eWeek);
						i3.putExtra("lineType", WEEK);
						startActivity(i3);
					} catch (Exception ex) {
						
						Log.d("oncreate", ex.getMessage());
					}
					break;
				case 3:
					try {
						sMonth = DateTimeUtils.getDateStr(-30);
						eMonth = DateTimeUtils.getDateStr(0);
						Intent i4 = new Intent(TaskAnalysisActivity.this, TaskLineChartActivity.class);
						i4.putExtra("startDate", sMonth);
						i4.putExtra("endDate", eMonth);
						i4.putExtra("lineType", MONTH);
						startActivity(i4);
					} catch (Exception ex) {
						Log.d("oncreate", ex.getMessage());
					}
					break;
				case 4:
					try {
						sWeek = DateTimeUtils.getDateStr(-7);
						Intent i5 = new Intent(TaskAnalysisActivity.this, MostConsumeTasksActivity.class);
						i5.putExtra("startDate", sWeek);
						startActivity(i5);
					} catch (Exception ex) {
						Log.d("oncreate", ex.getMessage());
					}
					break;
				case 5:
					try {
						sMonth = DateTimeUtils.getDateStr(-30);
						Intent i6 = new Intent(TaskAnalysisActivity.this, MostConsumeTasksActivity.class);
						i6.putExtra("startDate", sMonth);
						startActivity(i6);
					} catch (Exception ex) {
						Log.d("oncreate", ex.getMessage());
					}
					break;
				case 6:
					try {
						 sMonth = DateTimeUtils.getDateStr(0);
						 
						Intent i7 = new Intent(TaskAnalysisActivity.this, PersistingTaskActivity.class);
						i7.putExtra("startDate", sMonth);
						startActivity(i7);
					} catch (Exception ex) {
						Log.d("oncreate", ex.getMessage());
					}
					break;
				case 7:
					// Without a connection, only a toast is shown and no screen starts.
					if(NetworkUtils.isNetworkConnected(TaskAnalysisActivity.this)){
						Intent iSalary = new Intent(TaskAnalysisActivity.this, SalaryActivity.class);
						startActivity(iSalary);
					}else{						
						Toast.makeText(TaskAnalysisActivity.this, "需要上网才能使用哦，赶紧打开网络吧...", Toast.LENGTH_LONG).show();
					}
				default:
					break;
				}
				// This runs after every branch, so the slide animation is requested even when no
				// activity was started.
				overridePendingTransition(
						R.anim.slide_in_from_right,  
			            R.anim.slide_out_from_left);
			}
			
		});
		// Show the Up button in the action bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		PushAgent mPushAgent = PushAgent.getInstance(this);		
		mPushAgent.onAppStart();	
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No menu is inflated here, so the action bar shows only the Up button.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean lb = true;
		int id = item.getItemId();
		// The settings id is consumed with no action and still returns true.
		if (id == R.id.action_settings) {		
		} else if (id == android.R.id.home) {
			// Up closes this screen and returns to the one that started it.
			this.finish();			
		} else {
			lb = super.onOptionsItemSelected(item);
		}
		return lb;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Page start and page end are paired in onResume and onPause so that the analytics agent
		// can time each visit.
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

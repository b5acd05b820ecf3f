/*
 * Shows a statistics screen: an average-salary string from SalaryUtils, counts taken from the
 * local "tasks" table, and a read-only self-rating. Each count helper opens its own DBHelper, runs
 * one aggregate query and closes it, and getSelfRating calls getTaskFinishedTotal for its divisor.
 * The share button captures the screen to a temp file and sends it with a text that embeds
 * currentSalary, which onCreate sets before the button can be tapped.
 */
package com.belribex.taskkiller;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.belribex.utils.DBHelper;
import com.belribex.utils.FileUtils;
import com.belribex.utils.ScreenShot;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.io.File;

public class SalaryActivity extends ActionBarActivity {
/**
 * Set in onCreate and read by openSharePanel for the share text.
 */
String currentSalary = "";
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_salary);
		
		TextView txtUserAvgSalary = (TextView) findViewById(R.id.txt_user_avg_salary);
		currentSalary = SalaryUtils.getUserAvgSalay(this);
		txtUserAvgSalary.setText(currentSalary);
		
		Button shareButton = (Button) findViewById(R.id.btn_share_salary);
		shareButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openSharePanel();
			}
		});
		
		TextView txtTaskTotal = (TextView) findViewById(R.id.txt_task_total);
		// getTaskTotal returns the count as a String, while the other two helpers return ints.
		txtTaskTotal.setText(getTaskTotal() + "个");
		TextView txtTaskFinishedCount = (TextView) findViewById(R.id.txt_task_finished_count);
		txtTaskFinishedCount.setText(getTaskFinishedTotal() + "个");
		TextView txtTaskTodoCount = (TextView) findViewById(R.id.txt_task_todo_count);
		txtTaskTodoCount.setText(getTaskTodoTotal() + "个");
		RatingBar selfRatingBar = (RatingBar) findViewById(R.id.ratebar_self);
		selfRatingBar.setRating(getSelfRating());
		selfRatingBar.setClickable(false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		PushAgent.getInstance(this).onAppStart();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding any items, so the action bar shows only the up arrow.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
        boolean result = true;
        // The settings id is consumed with no action, and true is returned.
        if (id == R.id.action_settings) {
        	
        } else if (id == android.R.id.home) {
            finish();
        }else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
	}
	private void openSharePanel(){
    	String content = "我惊呆了！idodo待办用户的平均工资惊人地达到了" + currentSalary + "，都是什么人啊！？我连平均工资都不到，现在才觉得对不起家人,对不起党和国家，给大家拖后腿了~";
		// Uses a fixed file name, so each share overwrites the previous screenshot.
		File picFile = new File(FileUtils.getTempDir()+File.separator+"shoot_pic.png");
    	// The screenshot is written before the intent is built, so the file exists when the
    	// receiving app opens the stream.
    	ScreenShot.shoot(SalaryActivity.this, picFile);
		// 允许file://地址传给其他应用
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
		Uri imageUri = Uri.fromFile(picFile);
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, content);
        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        shareIntent.setType("image/png");
        // Lets the chosen app read the attached image.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(shareIntent, "分享"));
	}
	private String getTaskTotal() {
		DBHelper dbHelper = new DBHelper(this);
		dbHelper.open();
		// COUNT(ID) counts only rows whose ID is not null, and the alias c is the column read
		// back.
		String sql = "SELECT COUNT(ID) c FROM tasks";
		Cursor cursor = dbHelper.rawQuery(sql, null);
		// An aggregate query with no GROUP BY always yields exactly one row, so a single
		// moveToNext lands on it.
		cursor.moveToNext();
		String total = cursor.getString(cursor.getColumnIndexOrThrow("c"));
		cursor.close();
		dbHelper.closeclose();
		return total;
	}
	
	private int getTaskFinishedTotal() {
		DBHelper dbHelper = new DBHelper(this);
		dbHelper.open();
		// Tasks with a status other than 0 or 1 are counted only in the total.
		String sql = "SELECT COUNT(ID) c FROM tasks where status=1";
		Cursor cursor = dbHelper.rawQuery(sql, null);
		cursor.moveToNext();
		int total = cursor.getInt(cursor.getColumnIndexOrThrow("c"));
		cursor.close();
		dbHelper.closeclose();
		return total;
	}
	private int getTaskTodoTotal() {
		DBHelper dbHelper = new DBHelper(this);
		dbHelper.open();
		String sql = "SELECT COUNT(ID) c FROM tasks where status=0";
		Cursor cursor = dbHelper.rawQuery(sql, null);
		cursor.moveToNext();
		int total = cursor.getInt(cursor.getColumnIndexOrThrow("c"));
		cursor.close();
		dbHelper.closeclose();
		return total;
	}
	
	// Rating out of 5, lowered by the average day gap (up to 5 days) between creation and warning time of finished tasks
	private float getSelfRating() {
		DBHelper dbHelper = new DBHelper(this);
		dbHelper.open();
		// Cutting both times to the date before julianday gives whole-day differences. Only
		// finished tasks whose creation date is 1 to 5 days after their warning date add to the
		// sum. When none match, SUM gives NULL, and getFloat reads that as 0.
		String sql = "select sum(julianday(strftime('%Y-%m-%d',createtime))-julianday(strftime('%Y-%m-%d',nextwarningtime))) s from tasks where status=1 and julianday(strftime('%Y-%m-%d',createtime))-julianday(strftime('%Y-%m-%d',nextwarningtime))>0 and julianday(strftime('%Y-%m-%d',createtime))-julianday(strftime('%Y-%m-%d',nextwarningtime))<=5";
		Cursor cursor = dbHelper.rawQuery(sql, null);
		cursor.moveToNext();
		float sum = cursor.getFloat(cursor.getColumnIndexOrThrow("s"));
		cursor.close();
		// This opens a second DBHelper while the first one is still open.
		int total = getTaskFinishedTotal();
		// The sum is averaged over all finished tasks, including those outside the range. For
		// example, a sum of 6 over 4 finished tasks gives 1.5, so the rating is 3.5; with no
		// finished task the rate is 0.
		float rate = total > 0 ? sum/total : 0;
		dbHelper.closeclose();
		
		// Clamping keeps rate between 0 and 5, so the rating returned is also between 0 and 5.
		if(rate > 5){
			rate = 5;
		}
		if(rate < 0){
			rate = 0;
		}
		return 5 - rate;
	}
	@Override
	public void onResume() {
		super.onResume();
		// Page tracking is keyed by the local class name and paired with the end call in onPause.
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

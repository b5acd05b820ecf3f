/*
 * Shows a day, week or month summary of tasks, chosen by the SUMMARY_TYPE extra, and lets the user
 * step between periods, filter by category and send the summary by mail. The current period lives
 * in startDate and endDate as date-only strings. The previous/next handlers shift them, and every
 * path ends in loadData, which rebuilds the title, the range label and a new WorkSummaryAdapter
 * that queries the database. Mail text is built from the adapter's current workList, so it matches
 * what the list shows. The category filter is saved under Constant.WORK_SUMMARY_FILTER, which the
 * adapter reads when it queries.
 */
package com.belribex.taskkiller.reporer;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belribex.taskkiller.Category;
import com.belribex.taskkiller.Constant;
import com.belribex.taskkiller.R;
import com.belribex.taskkiller.RepeatSetting;
import com.belribex.taskkiller.TaskDetailActivity;
import com.belribex.taskkiller.TaskListReportEditorActivity;
import com.belribex.utils.DateTimeUtils;
import com.belribex.utils.DialogHelper;
import com.belribex.utils.SPUtils;
import com.belribex.utils.StrUtils;
import com.umeng.analytics.MobclickAgent;

/***
 * 工作总结工作
 * 
 */
public class WorkSummaryActivity extends ActionBarActivity {

	/**
	 * Replaced on every loadData call. getSummaryContent reads its workList, and onCreate has
	 * already set it before any menu action can run.
	 */
	WorkSummaryAdapter adapter;
	TextView txtTitle;
	TextView txtDateRange;
	ListView workSummaryList;
	/**
	 * startDate and endDate hold date-only strings. The handlers append a time part before passing
	 * them to DateTimeUtils and strip it again with getOnlyDate.
	 */
	String startDate;
	String endDate;
	/**
	 * Any value other than DAY or WEEK, including a missing extra, is treated as a month period in
	 * every branch of this class.
	 */
	String periodStr;

	int whichCategory = 0;
	String selectTaskId = "";
	String filterStr = "";
	ProgressDialog myProgressDialog;

	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_work_summary);

		// Picks the first period. DAY uses today for both ends, WEEK uses the first and last dates
		// of the current week, and anything else uses the current month.
		periodStr = getIntent().getStringExtra("SUMMARY_TYPE");
		if ("DAY".equals(periodStr)) {
			startDate = DateTimeUtils.getCurrentDate();
			endDate = startDate;
		} else if ("WEEK".equals(periodStr)) {
			startDate = DateTimeUtils.getCurrentWeekFirstDate(DateTimeUtils
					.getCurrentDate());
			endDate = DateTimeUtils.getCurrentWeekLastDate(DateTimeUtils
					.getCurrentDate());
		} else {
			// The month from getCurrentMonth is reduced by one before it is passed here. The
			// navigation handlers use the same convention, so keep them in step.
			startDate = DateTimeUtils.getFirstDayOfMonth(
					DateTimeUtils.getCurrentYear(DateTimeUtils
							.getCurrentDateTime()),
					DateTimeUtils.getCurrentMonth() - 1);
			endDate = DateTimeUtils.getLastDayOfMonth(
					DateTimeUtils.getCurrentYear(DateTimeUtils
							.getCurrentDateTime()),
					DateTimeUtils.getCurrentMonth() - 1);
		}

		workSummaryList = (ListView) findViewById(R.id.lst_work_summary);
		txtTitle = (TextView) findViewById(R.id.txt_title);
		txtDateRange = (TextView) findViewById(R.id.txt_task_date_range);

		ImageView imgPrev = (ImageView) findViewById(R.id.img_prev);
		ImageView imgNext = (ImageView) findViewById(R.id.img_next);
		// Steps back one period and reloads. In the week branch each end is first snapped to its
		// week boundary and then shifted, so the range stays a whole week.
		imgPrev.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				if ("DAY".equals(periodStr)) {
					startDate = DateTimeUtils.getOnlyDate(DateTimeUtils
							.addDay(startDate + " 00:00:00", -1));
					endDate = startDate;
				} else if ("WEEK".equals(periodStr)) {
					startDate = DateTimeUtils
							.getOnlyDate(DateTimeUtils.addWeek(
									DateTimeUtils
											.getCurrentWeekFirstDate(startDate)
											+ " 00:00:00", -1));
					endDate = DateTimeUtils.getOnlyDate(DateTimeUtils.addWeek(
							DateTimeUtils.getCurrentWeekLastDate(endDate)
									+ " 23:59:59", -1));
				} else {
					// For months, only startDate is shifted. endDate is recomputed as the last day
					// of the new start month, so the end always matches the start month whatever
					// its length.
					startDate = DateTimeUtils.getOnlyDate(DateTimeUtils
							.addMonth(startDate + " 00:00:00", -1));
					endDate = DateTimeUtils
							.getLastDayOfMonth(
									DateTimeUtils
											.getCurrentYear(startDate
													+ " 00:00:00"),
									DateTimeUtils.getCurrentMonth(startDate
											+ " 00:00:00") - 1);
				}

				loadData();

			}
		});

		// Mirrors the previous-period handler with a step of +1. A change to one branch needs the
		// same change here.
		imgNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if ("DAY".equals(periodStr)) {
					startDate = DateTimeUtils.getOnlyDate(DateTimeUtils
							.addDay(startDate + " 00:00:00", 1));
					endDate = startDate;
				} else if ("WEEK".equals(periodStr)) {
					startDate = DateTimeUtils
							.getOnlyDate(DateTimeUtils.addWeek(
									DateTimeUtils
											.getCurrentWeekFirstDate(startDate)
											+ " 00:00:00", 1));
					endDate = DateTimeUtils.getOnlyDate(DateTimeUtils.addWeek(
							DateTimeUtils.getCurrentWeekLastDate(endDate)
									+ " 23:59:59", 1));
				} else {
					startDate = DateTimeUtils.getOnlyDate(DateTimeUtils
							.addMonth(startDate + " 00:00:00", 1));
					endDate = DateTimeUtils
							.getLastDayOfMonth(
									DateTimeUtils
											.getCurrentYear(startDate
													+ " 00:00:00"),
									DateTimeUtils.getCurrentMonth(startDate
											+ " 00:00:00") - 1);
				}

				loadData();
			}
		});

		// This first load happens before the item click listener is attached. onStart, which
		// follows onCreate, loads again.
		loadData();

		workSummaryList.setOnItemClickListener(listItemClickListener);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.work_summary_activity_actionbar, menu);

		// Forces every inflated menu item into the action bar instead of the overflow menu.
		for (int i = 0; i < menu.size(); i++) {
			MenuItemCompat.setShowAsAction(menu.getItem(i),
					MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
			return true;
		}

		// Hands the current title and text to the editor screen instead of sending them directly,
		// so the user can edit them first.
		if (id == R.id.action_send_by_mail) {
			Intent intent = new Intent(WorkSummaryActivity.this,
					TaskListReportEditorActivity.class);
			intent.putExtra("EMAIL_TITLE", getSummaryTitle());
			intent.putExtra("EMAIL_CONTENT", getSummaryContent());
			startActivity(intent);
		}
		if (id == R.id.action_filter_summary) {
			setSummaryFilter();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key finishes with a slide to the right, the reverse of the animation used when
		// a task detail is opened.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			finish();
			overridePendingTransition(R.anim.slide_in_from_left,
					R.anim.slide_out_from_right);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Joins the visible title and the range label, for example a week title followed by (start
	 * 周X~end 周Y).
	 */
	private String getSummaryTitle() {
		return "" + txtTitle.getText() + txtDateRange.getText();
	}

	/**
	 * Numbers each item from 1 in list order. Completed items (status "1") show their last date
	 * and (完成); others show (进行中) and no date. Each item is followed by its progress lines, items
	 * are separated by a blank line, and a fixed footer ends the text. Two items read 1.<date>
	 * A(完成), a newline, its progress, a blank line, then 2.  B(进行中) and its progress. With no
	 * items only the footer remains.
	 */
	private String getSummaryContent() {
		String result = "";
		String tmpStr = "";
		int count = adapter.workList.size();
		for (int i = 0; i < count; i++) {
			Work work = adapter.workList.get(i);
			if ("1".equals(work.status)) {
				tmpStr = "(完成)";
				tmpStr = (i + 1)
						+ "."
						+ DateTimeUtils.getOnlyDate(work.getLastDatetime())
						+ "  " + work.getTaskContent() + tmpStr + "\n"
						+ adapter.getProgressesStr(work);
			} else {
				tmpStr = "(进行中)";
				tmpStr = (i + 1) + "." + "  " + work.getTaskContent()
						+ tmpStr + "\n" + adapter.getProgressesStr(work);
			}
			if ("".equals(result)) {
				result = tmpStr;
			} else {
				result = result + "\n\n" + tmpStr;
			}
		}
		result = result
				+ "\n\n\nidodo待办--能写工作总结的待办提醒"
				+ "\n";
		return result;
	}

	/**
	 * Returns one flag per category name, true where that name appears in the saved
	 * comma-separated filter. An empty filter leaves every flag false. As a side effect, it stores
	 * the raw saved string in filterStr. Example: categories [工作, 学习, 生活] with the filter 学习,工作
	 * give [true, true, false].
	 */
	private boolean[] getSelectedCategory(String[] categoryies) {

		boolean[] result = new boolean[categoryies.length];
		filterStr = SPUtils.getString(this, Constant.WORK_SUMMARY_FILTER, "");
		if (!StrUtils.isEmpty(filterStr)) {
			String[] tmpCategoriesArray = StrUtils
					.stringToArray(filterStr, ",");
			for (int i = 0; i < categoryies.length; i++) {
				for (int j = 0; j < tmpCategoriesArray.length; j++)
					if (categoryies[i].equals(tmpCategoriesArray[j]))
						result[i] = true;
			}
		}

		return result;

	}

	/**
	 * Opens a multi-choice dialog pre-checked from the saved filter. The checks are kept in
	 * categorySelected, and only the confirm button writes them back, so cancelling leaves the
	 * saved filter as it was.
	 */
	private void setSummaryFilter() {
		Category category = new Category(this);
		final String[] categoryies = category.getCategories();

		final boolean[] categorySelected = getSelectedCategory(categoryies);

		new AlertDialog.Builder(this)
				.setTitle("选择工作类别")
				.setMultiChoiceItems(categoryies, categorySelected,
						new DialogInterface.OnMultiChoiceClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which, boolean isChecked) {
								if (isChecked)// 判断是否选中，并赋值给数组中具体项
									categorySelected[which] = true;
								else
									categorySelected[which] = false;
							}
						})
				.setPositiveButton("确认", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String tmpStr = "";

						// Joins the checked names in category order, separated by commas. Checking
						// none saves an empty string, which the adapter treats as the default 工作
						// category.
						for (int i = 0; i < categorySelected.length; i++) {
							if (categorySelected[i])
								if (StrUtils.isEmpty(tmpStr))
									tmpStr = categoryies[i];
								else
									tmpStr = tmpStr + "," + categoryies[i];
						}
						SPUtils.putString(getApplicationContext(),
								Constant.WORK_SUMMARY_FILTER, tmpStr);
						// The adapter reads the filter only when it is constructed, so a reload is
						// needed for the new choice to take effect.
						loadData();

					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						DialogHelper.close(dialog, true);
						dialog.dismiss();

					}
				}).show();

	}

	@Override
	protected void onStart() {
		// Rebuilds the list each time the activity becomes visible again, so task changes made on
		// other screens appear.
		super.onStart();
		loadData();

	}

	/**
	 * 加载数据
	 */
	private void loadData() {
		// The three branches differ only in how the title is built. Each one writes the range
		// label and replaces the adapter, whose constructor runs the query with the current dates.
		if ("DAY".equals(periodStr)) {
			String titleStr = startDate + "日总结";
			txtTitle.setText(titleStr);
			try {
				// dayForWeek is treated as 1-based, hence the -1 when indexing
				// RepeatSetting.WEEKS. A failure here is caught, so only the range label stays
				// stale while the title and list still update.
				txtDateRange.setText("(" + startDate + " 周"
						+ RepeatSetting.WEEKS[DateTimeUtils
								.dayForWeek(startDate) - 1]
						+ "~"
						+ endDate
						+ " 周"
						+ RepeatSetting.WEEKS[DateTimeUtils
								.dayForWeek(endDate) - 1] + ")");
			} catch (Exception e) {
				e.printStackTrace();
			}
			adapter = new WorkSummaryAdapter(this, startDate, endDate, titleStr);
			workSummaryList.setAdapter(adapter);
		} else if ("WEEK".equals(periodStr)) {

			// Builds the week title from the year of startDate and the week-of-year number of
			// startDate.
			String titleStr = DateTimeUtils.getCurrentYear(startDate + " 00:00:00") + "年第"
					+ DateTimeUtils.getCurrentDateWeekOfYear(startDate) + "周总结";
			txtTitle.setText(titleStr);
			try {
				txtDateRange.setText("(" + startDate + " 周"
						+ RepeatSetting.WEEKS[DateTimeUtils
								.dayForWeek(startDate) - 1]
						+ "~"
						+ endDate
						+ " 周"
						+ RepeatSetting.WEEKS[DateTimeUtils
								.dayForWeek(endDate) - 1] + ")");
			} catch (Exception e) {
				e.printStackTrace();
			}
			adapter = new WorkSummaryAdapter(this, startDate, endDate, titleStr);
			workSummaryList.setAdapter(adapter);

		} else {

			// Builds the month title from the year and month of startDate.
			String titleStr = DateTimeUtils.getCurrentYear(startDate + " 00:00:00")
					+ "年"
					+ DateTimeUtils.getCurrentMonth(startDate + " 00:00:00")
					+ "月份总结";
			txtTitle.setText(titleStr);
			try {
				txtDateRange.setText("(" + startDate + " 周"
						+ RepeatSetting.WEEKS[DateTimeUtils
								.dayForWeek(startDate) - 1]
						+ "~"
						+ endDate
						+ " 周"
						+ RepeatSetting.WEEKS[DateTimeUtils
								.dayForWeek(endDate) - 1] + ")");
			} catch (Exception e) {
				e.printStackTrace();
			}
			adapter = new WorkSummaryAdapter(this, startDate, endDate, titleStr);
			workSummaryList.setAdapter(adapter);
		}
	}

	/**
	 * Opens the task detail for a tapped row, passing the id that the adapter wrote into the row's
	 * txt_summary_task_id view.
	 */
	private AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (position >= 0) {
				TextView txvId = (TextView) view
						.findViewById(R.id.txt_summary_task_id);
				Intent intent = new Intent(WorkSummaryActivity.this,
						TaskDetailActivity.class);
				intent.putExtra("id", txvId.getText());
				startActivity(intent);

				// Slides in from the right, the reverse of the back-key animation.
				WorkSummaryActivity.this.overridePendingTransition(
						R.anim.slide_in_from_right,
						R.anim.slide_out_from_left);
			}

		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// These page and session tracking calls are paired with the ones in onPause.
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

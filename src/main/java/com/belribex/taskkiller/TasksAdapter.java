/*
 * Shows open tasks in four groups, today, tomorrow, the day after and later, each as a header row
 * followed by the tasks read from the tasks and category tables. Every row is inflated once into
 * itemViews, and getView returns those stored views. A drag reorder enters through swap. It finds
 * the group date above the source and the drop point by scanning upward in itemViews for a header
 * label, then writes the new date and position to the database. updateSort then rewrites
 * alert_before for every row from its list index, and each query sorts by that column.
 */
package com.belribex.taskkiller;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belribex.utils.CalendarView;
import com.belribex.utils.DBHelper;
import com.belribex.utils.DateTimeUtils;
import com.belribex.utils.Lunar;
import com.belribex.utils.StrUtils;
import com.belribex.utils.VerticalProgressBar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adapter whose rows are pre-built views kept in itemViews; taskList and itemViews share indices
 * only right after realoadData, because swap edits itemViews alone.
 */
public class TasksAdapter extends BaseAdapter {
	// 分四组显示列表 - 今天、明天、后天、以后再说

	public static String TODAY = "今天";
	public static String TOMMORROW = "明天";
	public static String AFTERTOMMORROW = "后天";
	public static String FUTURE = "以后再说";
	/**
	 * Same order as the headers added in buildGroupTaskList. The labels are matched against
	 * trimmed header text in makeItemView, getToTagDate and getFromTagDate, so a changed label
	 * still matches as long as it comes from these fields.
	 */
	public static String[] dayGroups = { TODAY, TOMMORROW, AFTERTOMMORROW, FUTURE };

	/**
	 * Header maps hold only a "DATE" key; task maps always hold "content", and makeItemView uses
	 * that key to tell the two kinds apart.
	 */
	List<Map<String, Object>> taskList = null;
	LayoutInflater inflater;
	Context ctx;
	/**
	 * calendar, canlendarTitle and strDate are shared between selectDate, its button listeners and
	 * CalendarItemClickListener, so only one date dialog works correctly at a time.
	 */
	CalendarView calendar;
	TextView canlendarTitle;
	/**
	 * Date picked in the dialog. selectDate resets it to getDateStr(3), the calendar click
	 * listener overwrites it, and the OK button reads it.
	 */
	String strDate;
	/**
	 * One inflated view per row in display order; swap removes and reinserts views here directly,
	 * and updateSort reads task ids back out of them.
	 */
	List<View> itemViews;

	public TasksAdapter(Context ctx) {
		this.ctx = ctx;
		strDate = DateTimeUtils.getDateStr(3);
		// Loads data immediately so getCount and getView work right after construction.
		realoadData();
	}

	/**
	 * Queries all four groups again and re-inflates every row; callers must still call
	 * notifyDataSetChanged, as the dialog's OK handler does.
	 */
	public void realoadData() {
		taskList = buildGroupTaskList();
		itemViews = new ArrayList<View>();
		for (int i = 0; i < taskList.size(); i++) {
			itemViews.add(makeItemView(taskList.get(i)));
		}

	}

	@Override
	public int getCount() {
		// Counts itemViews rather than taskList because a drag changes itemViews without touching
		// taskList.
		return itemViews.size();
	}

	@Override
	public View getItem(int position) {
		return itemViews.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Handles a finished drag. Given [TODAY(0), A(1), TOMORROW(2), B(3)], dragging B from 3 to 2
	 * sets isUp. getToTagDate scans from 1 and meets TODAY, and getFromTagDate scans from 2 and
	 * meets TOMORROW, so the dates differ and B is moved to today.
	 */
	public void swap(View item, int srcPosition, int destPosition) {

		Alarm alarm = new Alarm(ctx);
		boolean isUp = false;
		if (srcPosition > destPosition) {
			isUp = true;
		}

		// Both scans run before the item is removed from itemViews, so their indices refer to the
		// list as it was when the drag started.
		String dateTo = getToTagDate(destPosition, isUp);
		String dateFrom = getFromTagDate(srcPosition, isUp);

		TextView txtId = (TextView) item.findViewById(R.id.txtid);
		String id = txtId.getText().toString();

		// When dateTo compares as 1 against getDateStr(2), the exact date comes from a dialog and
		// the view stays at its old index until OK. Otherwise the view is moved now.
		if (DateTimeUtils.compareDate(dateTo, DateTimeUtils.getDateStr(2)) == 1) {
			selectDate(dateTo, dateFrom, id, srcPosition, destPosition, alarm,
					item);
		} else {
			// Removed first so that destPosition, used by the insert in moveTaskToDate, indexes
			// the shortened list.
			itemViews.remove(item);
			moveTaskToDate(dateTo, dateFrom, id, srcPosition, destPosition,
					alarm, item);
		}

		// Runs as soon as swap returns, also on the dialog path before the user has confirmed any
		// date.
		TaskListWidgetProvider.notifyWidget(ctx);

	}

	/**
	 * Opens a calendar dialog. On OK the task moves to the picked date, provided it is after
	 * getDateStr(2), and the list is then rebuilt from the database.
	 */
	private void selectDate(String dateTo, final String dateFrom, final String id,
			final int srcPosition, final int destPosition, final Alarm alarm, final View item) {

		View selectDateView = LayoutInflater.from(ctx).inflate(
				R.layout.select_date_form, null);

		// Reset on every opening so an earlier pick does not carry over as the default.
		strDate = DateTimeUtils.getDateStr(3);
		calendar = (CalendarView) selectDateView
				.findViewById(R.id.alert_setting_calendar);
		calendar.setDate(DateTimeUtils.StringToDate(strDate, "yyyy-MM-dd"));
		calendar.setWidthFactor(0.85);

		canlendarTitle = (TextView) selectDateView
				.findViewById(R.id.calendarCenter);
		// getYearAndmonth must return year and month joined by '-'; parts 0 and 1 become the
		// title.
		String[] ya = calendar.getYearAndmonth().split("-");
		canlendarTitle.setText(ya[0] + "年" + ya[1] + "月");

		ImageButton cLeftButton = (ImageButton) selectDateView
				.findViewById(R.id.calendarLeft);
		cLeftButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				calendar.clickLeftMonth();
				String[] ya = calendar.getYearAndmonth().split("-");
				canlendarTitle.setText(ya[0] + "年" + ya[1] + "月");
			}
		});
		ImageButton cRightButton = (ImageButton) selectDateView
				.findViewById(R.id.calendarRight);
		cRightButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				calendar.clickRightMonth();
				String[] ya = calendar.getYearAndmonth().split("-");
				canlendarTitle.setText(ya[0] + "年" + ya[1] + "月");
			}
		});
		calendar.setOnItemClickListener(new CalendarItemClickListener());

		new AlertDialog.Builder(ctx)
				.setTitle("选择日期")
				.setIcon(android.R.drawable.ic_dialog_info)
				.setView(selectDateView)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						// strDate is read at click time, so it holds the last date tapped in the
						// calendar, or the default if none was tapped.
						String selectDate = strDate;
						// Checked again because the calendar allows any date; a rejected date
						// leaves the database untouched and only shows the toast.
						if (DateTimeUtils.compareDate(selectDate,
								DateTimeUtils.getDateStr(2)) == 1) {
							itemViews.remove(item);
							moveTaskToDate(selectDate, dateFrom, id, srcPosition, destPosition, alarm, item);
						} else {
							Toast.makeText(
									ctx,
									"日期必须在" + DateTimeUtils.getDateStr(2)
											+ "之后哦~", Toast.LENGTH_LONG).show();
						}
						// Runs in both branches. It replaces the in-memory order with the stored
						// order, which also puts the dragged row back where it was when the date
						// was rejected.
						realoadData();
						notifyDataSetChanged();
						dialog.dismiss();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancel only closes the dialog; the item was never removed, so itemViews
						// still matches the screen.
						dialog.dismiss();
					}
				}).show();
	}

	/**
	 * Writes the new date and position for one task, cancels its alarm, reinserts the view at
	 * destPosition and renumbers all rows. The caller must already have removed item from
	 * itemViews.
	 */
	public void moveTaskToDate(String dateTo, String dateFrom, String id,
			int srcPosition, int destPosition, Alarm alarm, View item) {
		// Same group date means a reorder inside a group, so only alert_before changes and
		// nextwarningtime keeps its time of day.
		if (dateTo.equals(dateFrom)) {
			moveTask(id, dateTo, destPosition, false);
		} else {
			moveTask(id, dateTo, destPosition, true);
		}

		alarm.cancelAlarm(id);
		((TextView) item.findViewById(R.id.txttag))
				.setTextColor(Color.BLACK);
		// Must run before updateSort, which reads task ids from itemViews and writes each row's
		// index as its new alert_before.
		itemViews.add(destPosition, item);
		updateSort();
		// No realoadData here, so the screen shows the reinserted view and not a fresh query.
		notifyDataSetChanged();
	}

	/**
	 * Stores the tapped date and updates the title from its first two '-' separated parts, the
	 * same way the month arrows do.
	 */
	class CalendarItemClickListener implements CalendarView.OnItemClickListener {
		@Override
		public void OnItemClick(Date date) {
			strDate = DateTimeUtils.getFormatDate(date);
			String[] ya = strDate.split("-");
			canlendarTitle.setText(ya[0] + "年" + ya[1] + "月");
		}
	}

	/**
	 * Builds a task row when the map has "content", otherwise a header row from "DATE". The header
	 * shows the date, weekday and, for the first three groups, the lunar date.
	 */
	private View makeItemView(Map<String, Object> task) {
		if (inflater == null) {
			inflater = (LayoutInflater) ctx
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		final View itemView;
		if (task.get("content") != null) {
			itemView = inflater.inflate(R.layout.task_list_item, null);

			TextView txvContent = (TextView) itemView.findViewById(R.id.txttag);

			TextView txtId = (TextView) itemView.findViewById(R.id.txtid);

			TextView txtCategory = (TextView) itemView
					.findViewById(R.id.txt_category_type);
			// Leading spaces only pad the text on screen; the category must not be null, or
			// toString throws.
			txtCategory.setText("  " + task.get("category").toString()); // 和内容空格空开一点距离

			VerticalProgressBar progressBar = (VerticalProgressBar) itemView
					.findViewById(R.id.prgress_current);
			String strPercent = "" + task.get("percent");
			// Defaults to 0 unless StrUtils reports the text as non-empty, in which case parseInt
			// must accept it as an integer.
			int percent = 0;
			if (StrUtils.isNotEmpty(strPercent)) {
				percent = Integer.parseInt(strPercent);
			}
			progressBar.setProgress(percent);
			
			String content = "  " + task.get("content").toString(); // 和数字空格空开一点距离
			txvContent.setText(content);

			String tId = task.get("id").toString();
			txtId.setText(tId);

			// Task types at or above RepeatSetting.REPEAT_DAY render in bold.
			String taskType = "" + task.get("tasktype").toString();
			if (!StrUtils.isEmpty(taskType)) {
				if (Integer.parseInt(taskType) >= RepeatSetting.REPEAT_DAY) {
					txvContent.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
				}
			}
			TextView txvPriority = (TextView) itemView
					.findViewById(R.id.txtpriority);
			// Priority "0" gets a red marker. The same string indexes Constant.PRIORITY, so it
			// must be a valid index into that array.
			String strPriority = "0";
			if (task.get("priority") != null || "null".equals(task.get("priority"))) {
				strPriority = task.get("priority").toString();
			}
			
			if ("0".equals(strPriority)) {
				txvPriority.setBackgroundColor(Color.RED);
			} else {
				txvPriority.setBackgroundColor(Color.WHITE);
			}

			TextView txvPriorityMeans = (TextView) itemView
					.findViewById(R.id.txt_priority_means);
			txvPriorityMeans.setText(Constant.PRIORITY[Integer
					.parseInt(strPriority)]);

			ImageView imgAlermState = (ImageView) itemView
					.findViewById(R.id.img_alert_state);

			// The alarm icon is shown only when alert_time is non-empty; with no plan time the
			// icon keeps its visibility from the layout.
			String planTime = "" + task.get("nextwarningtime");
			if (StrUtils.isNotEmpty(planTime)) {
				String alertTime = "" + task.get("alert_time");

				if (StrUtils.isEmpty(alertTime)) {
					imgAlermState.setVisibility(View.GONE);
				} else {
					imgAlermState.setVisibility(View.VISIBLE);
				}
			}

			TextView txvDelayDays = (TextView) itemView
					.findViewById(R.id.txt_delay_days_tips);
			// The delay badge appears only when the plan date is past and datetimeDifferentDays
			// gives a positive count n, shown as 延n天; in every other case it is hidden but keeps
			// its space.
			if (StrUtils.isNotEmpty(planTime)) {
				if (DateTimeUtils.isPastDate(DateTimeUtils
						.getOnlyDate(planTime))) {
					long days = DateTimeUtils.datetimeDifferentDays(
							DateTimeUtils.getCurrentDateTime(), planTime);
					if (days > 0){
						txvDelayDays.setText("延" + days + "天");
						txvDelayDays.setVisibility(View.VISIBLE);
					} else {
						txvDelayDays.setVisibility(View.INVISIBLE);
					}
					
				} else {
					txvDelayDays.setVisibility(View.INVISIBLE);
				}
			} else {
				txvDelayDays.setVisibility(View.INVISIBLE);
			}

		} else {
			itemView = inflater.inflate(R.layout.task_list_tag_item, null); // 标题视图
			TextView txvTag = (TextView) itemView.findViewById(R.id.txttag);
			// Spaces pad the label on screen; tag.trim() below and the trim in the tag-date scans
			// strip them again so the labels match the constants.
			String tag = "  " + task.get("DATE").toString(); // 和日空格空开一点距离
			txvTag.setText(tag);

			TextView txvDate = (TextView) itemView.findViewById(R.id.txt_date);
			String tmpTag = tag.trim(); // 然后去掉这几个空格，以下为了比较

			// Date text is the group's date, 周 plus RepeatSetting.WEEKS[dayForWeek - 1]
			// (dayForWeek counts from 1), then the lunar date. On an exception the trace is
			// printed and the text keeps its layout default.
			if (TODAY.equals(tmpTag)) {
				String tmpStr = "";
				try {
					Calendar cal = Calendar.getInstance();
					cal.setTime(DateTimeUtils
							.StringToDateTime(DateTimeUtils.getCurrentDateTime()));
					Lunar lunar = new Lunar(cal);
					String lunarStr = "农历" + lunar.toSimpleString();
					tmpStr = "(" + DateTimeUtils.getDateStr(0) + " 周"
							+ RepeatSetting.WEEKS[DateTimeUtils.dayForWeek(DateTimeUtils.getDateStr(0)) - 1] + " " + lunarStr + ")";
					txvDate.setText(tmpStr);
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else if (TOMMORROW.equals(tmpTag)) {
				String tmpStr = "";
				try {
					Calendar cal = Calendar.getInstance();
					cal.setTime(DateTimeUtils.StringToDateTime(DateTimeUtils.addDay(DateTimeUtils.getCurrentDateTime(), 1)));
					Lunar lunar = new Lunar(cal);
					String lunarStr = "农历" + lunar.toSimpleString();
					tmpStr = "(" + DateTimeUtils.getDateStr(1) + " 周"
							+ RepeatSetting.WEEKS[DateTimeUtils.dayForWeek(DateTimeUtils.getDateStr(1)) - 1] + " " + lunarStr + ")";
					txvDate.setText(tmpStr);
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else if (AFTERTOMMORROW.equals(tmpTag)) {
				String tmpStr = "";
				try {
					Calendar cal = Calendar.getInstance();
					cal.setTime(DateTimeUtils.StringToDateTime(DateTimeUtils.addDay(DateTimeUtils.getCurrentDateTime(), 2)));
					Lunar lunar = new Lunar(cal);
					String lunarStr = "农历" + lunar.toSimpleString();
					tmpStr = "(" + DateTimeUtils.getDateStr(2) + " 周"
							+ RepeatSetting.WEEKS[DateTimeUtils.dayForWeek(DateTimeUtils.getDateStr(2)) - 1] + " " + lunarStr + ")";
					txvDate.setText(tmpStr);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				String tmpStr = "";
				try {
					tmpStr = "(" + DateTimeUtils.getDateStr(3) + " 周"
							+ RepeatSetting.WEEKS[DateTimeUtils.dayForWeek(DateTimeUtils.getDateStr(3)) - 1] + " ......)";
				} catch (Exception e) {
					e.printStackTrace();
				}
				txvDate.setText(tmpStr);
			}
		}

		return itemView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored and the stored view is returned, so position must be below
		// itemViews.size().
		return itemViews.get(position);
	}

	/**
	 * Returns the list from the last realoadData; reorders made by swap are not reflected until
	 * the next reload.
	 */
	public List<Map<String, Object>> getAllTasks() {
		return taskList;
	}

	/**
	 * Adds all four headers even when a group is empty, so the list always has at least four rows
	 * and index 0 is the TODAY header.
	 */
	private List<Map<String, Object>> buildGroupTaskList() {
		// 显示四组列表
		List<Map<String, Object>> tmpTaskList = new ArrayList<Map<String, Object>>();
		// -------------------------------------------------------------------------------------
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("DATE", TODAY);
		tmpTaskList.add(map);
		tmpTaskList.addAll(getAllTodayTasks());
		// -------------------------------------------------------------------------------------
		Map<String, Object> map1 = new HashMap<String, Object>();
		map1.put("DATE", TOMMORROW);
		tmpTaskList.add(map1);
		tmpTaskList.addAll(getAllTomarrowTasks());
		// -------------------------------------------------------------------------------------
		Map<String, Object> map2 = new HashMap<String, Object>();
		map2.put("DATE", AFTERTOMMORROW);
		tmpTaskList.add(map2);
		tmpTaskList.addAll(getAllAfterTomarrowTasks());
		// -------------------------------------------------------------------------------------
		Map<String, Object> map3 = new HashMap<String, Object>();
		map3.put("DATE", FUTURE);
		tmpTaskList.add(map3);
		tmpTaskList.addAll(getAllFutureTasks());

		return tmpTaskList;

	}

	/**
	 * Unlike the other groups, today also takes overdue tasks and stores extra keys (attachment,
	 * contenttype, warningtype) in each map.
	 */
	private List<Map<String, Object>> getAllTodayTasks() {
		List<Map<String, Object>> tasks = new ArrayList<Map<String, Object>>();
		DBHelper dbHelper = new DBHelper(ctx);
		String strDate = DateTimeUtils.getDateStr(0);
		
		/*
		 * 今天及之前未完成的任务，排序按照自定义的字段alert_before，这样就支持了拖动排序，
		 * 可以每天自己调整任务的优先级显示顺序
		 */
		dbHelper.open();
		// substr(nextwarningtime,1,10) takes the yyyy-MM-dd part, the same form moveTask writes.
		// Any open task dated on or before today lands here, in alert_before order.
		String sql = "SELECT t.id,content,priority,tasktype,attachment_name,content_type,percent,nextwarningtime,warningtype,alert_time,"
				+ " c.category as category FROM tasks t,category c"
				+ " WHERE t.category_id=c.id and status=0 and substr(nextwarningtime,1,10)<='"
				+ strDate + "' order by alert_before";
		Cursor returnCursor = dbHelper.rawQuery(sql, null);

		while (returnCursor.moveToNext()) {
			String id = returnCursor.getString(returnCursor
					.getColumnIndexOrThrow("id"));
			String content = returnCursor.getString(returnCursor
					.getColumnIndexOrThrow("content"));
			String alert_time = returnCursor.getString(returnCursor
					.getColumnIndexOrThrow("alert_time"));
			String priority = returnCursor.getString(returnCursor
					.getColumnIndexOrThrow("priority"));
			String nextwarningtime = returnCursor.getString(returnCursor
					.getColumnIndexOrThrow("nextwarningtime"));
			String warningtype = returnCursor.getString(returnCursor
					.getColumnIndexOrThrow("warningtype"));
			String tasktype = returnCursor.getString(returnCursor
					.getColumnIndexOrThrow("tasktype"));
			String attachment = returnCursor.getString(returnCursor
					.getColumnIndexOrThrow("attachment_name"));
			String contentType = returnCursor.getString(returnCursor
					.getColumnIndexOrThrow("content_type"));

			String category = returnCursor.getString(returnCursor
					.getColumnIndexOrThrow("category"));
			String percent = returnCursor.getString(returnCursor
					.getColumnIndexOrThrow("percent"));
			
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("content", content);
			map.put("priority", priority);
			map.put("nextwarningtime", nextwarningtime);
			map.put("warningtype", warningtype);
			map.put("tasktype", tasktype);
			map.put("attachment", attachment);
			map.put("contenttype", contentType);
			map.put("alert_time", alert_time);
			map.put("category", category);
			map.put("percent", percent);
			map.put("id", id);

			tasks.add(map);
		}

		returnCursor.close();
		dbHelper.closeclose();
		return tasks;
	}

	/**
	 * Tasks whose nextwarningtime falls exactly on getDateStr(1), ordered by alert_before.
	 */
	private List<Map<String, Object>> getAllTomarrowTasks() {
		List<Map<String, Object>> tasks = new ArrayList<Map<String, Object>>();
		DBHelper dbHelper = new DBHelper(ctx);

		String strDate = DateTimeUtils.getDateStr(1);

		dbHelper.open();
		String sql = "SELECT t.id,content,priority,tasktype,nextwarningtime,warningtype,alert_time ,percent,"
				+ " c.category as category FROM tasks t,category c WHERE t.category_id=c.id and status=0 and strftime('%Y-%m-%d',nextwarningtime)='"
				+ strDate + "' order by alert_before";

		Cursor returnCursor = dbHelper.rawQuery(sql, null);

		while (returnCursor.moveToNext()) {
			String id = returnCursor.getString(returnCursor
					.getColumnIndexOrThrow("id"));
			String content = returnCursor.getString(returnCursor
					.getColumnIndexOrThrow("content"));
			String priority = returnCursor.getString(returnCursor
					.getColumnIndexOrThrow("priority"));
			String nextwarningtime = returnCursor.getString(returnCursor
					.getColumnIndexOrThrow("nextwarningtime"));
			String alertTime = returnCursor.getString(returnCursor
					.getColumnIndexOrThrow("alert_time"));

			String tasktype = returnCursor.getString(returnCursor
					.getColumnIndexOrThrow("tasktype"));
			String category = returnCursor.getString(returnCursor
					.getColumnIndexOrThrow("category"));
			String percent = returnCursor.getString(returnCursor
					.getColumnIndexOrThrow("percent"));

			Map<String, Object> map = new HashMap<String, Object>();
			map.put("content", content);
			map.put("priority", priority);
			map.put("nextwarningtime", nextwarningtime);
			map.put("alert_time", alertTime);
			map.put("tasktype", tasktype);
			map.put("id", id);
			map.put("category", category);
			map.put("percent", percent);
			tasks.add(map);
		}

		dbHelper.closeclose();
		return tasks;
	}

	/**
	 * Tasks dated exactly getDateStr(2), ordered by alert_before.
	 */
	private List<Map<String, Object>> getAllAfterTomarrowTasks() {
		List<Map<String, Object>> tasks = new ArrayList<Map<String, Object>>();
		DBHelper dbHelper = new DBHelper(ctx);

		String strDate = DateTimeUtils.getDateStr(2);

		dbHelper.open();
		String sql = "SELECT t.id,content,priority,tasktype,nextwarningtime,warningtype,alert_time,percent,"
				+ " c.category as category FROM tasks t,category c WHERE t.category_id=c.id and status=0 and strftime('%Y-%m-%d',nextwarningtime)='"
				+ strDate + "' order by alert_before";

		Cursor returnCursor = dbHelper.rawQuery(sql, null);

		while (returnCursor.moveToNext()) {
			String id = returnCursor.getString(returnCursor
					.getColumnIndexOrThrow("id"));
			String content = returnCursor.getString(returnCursor
					.getColumnIndexOrThrow("content"));
			String priority = returnCursor.getString(returnCursor
					.getColumnIndexOrThrow("priority"));
			String nextwarningtime = returnCursor.getString(returnCursor
					.getColumnIndexOrThrow("nextwarningtime"));
			String alertTime = returnCursor.getString(returnCursor
					.getColumnIndexOrThrow("alert_time"));

			String tasktype = returnCursor.getString(returnCursor
					.getColumnIndexOrThrow("tasktype"));
			String category = returnCursor.getString(returnCursor
					.getColumnIndexOrThrow("category"));
			String percent = returnCursor.getString(returnCursor
					.getColumnIndexOrThrow("percent"));

			Map<String, Object> map = new HashMap<String, Object>();
			map.put("content", content);
			map.put("priority", priority);
			map.put("nextwarningtime", nextwarningtime);
			map.put("alert_time", alertTime);
			map.put("tasktype", tasktype);
			map.put("id", id);
			map.put("category", category);
			map.put("percent", percent);
			tasks.add(map);
		}

		dbHelper.closeclose();

		return tasks;
	}

	private List<Map<String, Object>> getAllFutureTasks() {
		List<Map<String, Object>> tasks = new ArrayList<Map<String, Object>>();
		DBHelper dbHelper = new DBHelper(ctx);

		String strDate = DateTimeUtils.getDateStr(2);

		dbHelper.open();
		// Everything after getDateStr(2) is sorted first by day, then by alert_before, so dragged
		// positions only decide order within a single day.
		String sql = "SELECT t.id,content,priority,tasktype,nextwarningtime,warningtype,alert_time , c.category as category,percent"
				+ " FROM tasks t,category c WHERE t.category_id=c.id and status=0 and strftime('%Y-%m-%d',nextwarningtime)>'"
				+ strDate
				+ "' order by strftime('%Y-%m-%d',nextwarningtime) ASC,alert_before";

		Cursor returnCursor = dbHelper.rawQuery(sql, null);

		while (returnCursor.moveToNext()) {
			String id = returnCursor.getString(returnCursor
					.getColumnIndexOrThrow("id"));
			String content = returnCursor.getString(returnCursor
					.getColumnIndexOrThrow("content"));
			String priority = returnCursor.getString(returnCursor
					.getColumnIndexOrThrow("priority"));
			String nextwarningtime = returnCursor.getString(returnCursor
					.getColumnIndexOrThrow("nextwarningtime"));
			String alertTime = returnCursor.getString(returnCursor
					.getColumnIndexOrThrow("alert_time"));

			String tasktype = returnCursor.getString(returnCursor
					.getColumnIndexOrThrow("tasktype"));
			String category = returnCursor.getString(returnCursor
					.getColumnIndexOrThrow("category"));
			String percent = returnCursor.getString(returnCursor
					.getColumnIndexOrThrow("percent"));

			Map<String, Object> map = new HashMap<String, Object>();
			map.put("content", content);
			map.put("priority", priority);
			map.put("nextwarningtime", nextwarningtime);
			map.put("alert_time", alertTime);
			map.put("tasktype", tasktype);
			map.put("id", id);
			map.put("category", category);
			map.put("percent", percent);

			tasks.add(map);
		}

		dbHelper.closeclose();
		return tasks;
	}

	/**
	 * Walks upward to the nearest header and returns that group's date, or "" if no header is
	 * reached. A downward drag starts at position itself: in [TODAY, A, TOMORROW, B], dropping A
	 * at 2 scans TOMORROW first, and after the remove and insert A sits below TOMORROW.
	 */
	private String getToTagDate(int position, boolean isUp) {
		String date = "";

		for (int i = (isUp) ? position - 1 : position; i >= 0; i--) {
			TextView txvContent = (TextView) itemViews.get(i).findViewById(
					R.id.txttag);
			String tmp = txvContent.getText().toString().trim();
			if (TODAY.equals(tmp)) {
				date = DateTimeUtils.getDateStr(0);
				break;
			}
			if (TOMMORROW.equals(tmp)) {
				date = DateTimeUtils.getDateStr(1);
				break;
			}
			if (AFTERTOMMORROW.equals(tmp)) {
				date = DateTimeUtils.getDateStr(2);
				break;
			}
			if (FUTURE.equals(tmp)) {
				date = DateTimeUtils.getDateStr(3);
				break;
			}
		}

		return date;
	}

	private String getFromTagDate(int position, boolean isUp) {
		String date = "";
		// Always starts just above position, where the dragged task still sits, so the first
		// header reached is the group it came from.
		for (int i = position - 1; i >= 0; i--) {
			TextView txvContent = (TextView) itemViews.get(i).findViewById(
					R.id.txttag);
			String tmp = txvContent.getText().toString().trim();
			if (TODAY.equals(tmp)) {
				date = DateTimeUtils.getDateStr(0);
				break;
			}
			if (TOMMORROW.equals(tmp)) {
				date = DateTimeUtils.getDateStr(1);
				break;
			}
			if (AFTERTOMMORROW.equals(tmp)) {
				date = DateTimeUtils.getDateStr(2);
				break;
			}
			if (FUTURE.equals(tmp)) {
				date = DateTimeUtils.getDateStr(3);
				break;
			}
		}
		return date;
	}

	/**
	 * With changeDate, the task is set to midnight of moveToDate and finish_time to
	 * getLastTimeOfDay of that moment. alert_before gets the drop index, which updateSort
	 * overwrites right after.
	 */
	private void moveTask(String tId, String moveToDate, int position,
			final boolean changeDate) {
		DBHelper dbHelper = new DBHelper(ctx);

		dbHelper.open();

		ContentValues initialValues = new ContentValues();
		if (changeDate) {
			initialValues.put("nextwarningtime",
					moveToDate + " " + "00:00:00");
			initialValues.put(
					"finish_time",
					DateTimeUtils.getLastTimeOfDay(moveToDate + " 00:00:00"));
		}
		initialValues.put("alert_before", Integer.valueOf(position)); // 目的位置
		// tId is put directly into the where clause, so it must be a numeric id string.
		dbHelper.update("tasks", initialValues, "id =" + tId, null);
		dbHelper.closeclose();
	}

	/**
	 * Renumbers every row of the list by its list index, so the order shown is the order stored.
	 * Header rows are skipped because their layout has no txtid view, so findViewById returns null.
	 */
	private void updateSort() {
		DBHelper dbHelper = new DBHelper(ctx);

		dbHelper.open();

		// Indices count header rows too, so values within a group start above zero and skip
		// numbers; ORDER BY alert_before only needs them to increase.
		for (int i = 0; i < itemViews.size(); i++) {
			TextView txtId = (TextView) itemViews.get(i).findViewById(
					R.id.txtid);

			if (txtId != null) {
				String id = txtId.getText().toString();

				String sql = "update tasks set alert_before=" + i
						+ " where id=" + id;
				dbHelper.execSQL(sql);
			}
		}
		dbHelper.closeclose();
	}
}

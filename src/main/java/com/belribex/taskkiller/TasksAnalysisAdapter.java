/*
 * Backs a ListView of finished tasks (status=1) grouped by day. getTasks reads the tasks newest
 * first, with their category, and inserts a header map before each new date, producing one flat
 * list of header and task maps. refreshData turns every map into a ready-made View, so getView
 * just returns the view at that position. Header rows read as today, yesterday or the day before
 * when they match those dates, and otherwise show the date itself.
 */
package com.belribex.taskkiller;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belribex.utils.DBHelper;
import com.belribex.utils.DateTimeUtils;
import com.belribex.utils.StrUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TasksAnalysisAdapter extends BaseAdapter {
	Context ctx;
	static final String CONTENTTYPE = "CONTENT";
	static final String TAGTYPE = "TAG";
	/**
	 * Map key telling the row kind apart: CONTENTTYPE marks a task row, while a header row stores
	 * its date string here instead.
	 */
	static final String DATATYPE = "datatype";
	/**
	 * Parallel to tasks, one prebuilt view per map at the same position.
	 */
	List<View> itemViews;
	ListView listView;
	List<Map<String, Object>> tasks = null;

	public TasksAnalysisAdapter(Context ctx, ListView listView) {
		this.ctx = ctx;
		this.listView = listView;
		refreshData();
	}

	/**
	 * Rebuilds both lists from the database and inflates every row at once, so the work grows with
	 * the number of finished tasks.
	 */
	public void refreshData() {
		tasks = getTasks();
		itemViews = new ArrayList<View>();
		for (int i = 0; i < tasks.size(); ++i) {
			itemViews.add(makeItemView(tasks.get(i))); // 添加一个一个试图
		}
	}

	@Override
	public int getCount() {
		return itemViews.size();
	}

	/**
	 * Returns the row's View, not its data. The data map sits at the same position in getAllTasks.
	 */
	@Override
	public View getItem(int position) {
		return itemViews.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private View makeItemView(Map<String, Object> task) {
		View itemView;
		LayoutInflater inflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Header maps hold a date rather than CONTENTTYPE under DATATYPE, so they fall to the else
		// branch.
		if (CONTENTTYPE.equals(task.get(DATATYPE))) {
			itemView = inflater.inflate(R.layout.finished_task_item, null);
			TextView txvContent = (TextView) itemView
					.findViewById(R.id.txttag);
			txvContent.setText(task.get("content")
					.toString());
			txvContent
					.setTextColor(0xff888888);
			txvContent.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
			TextView txvCreateTime = (TextView) itemView
					.findViewById(R.id.txt_duration);
			txvCreateTime
					.setText(task.get("createtime").toString());
			txvCreateTime
					.setTextColor(0xffcccccc);
			txvCreateTime.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
			
			TextView txvCategory = (TextView) itemView
					.findViewById(R.id.txt_category);
			String tmpStr = task.get("category") + "";
			if(StrUtils.isEmpty(tmpStr)){
				txvCategory.setText("");//设置文本
			}else{
				txvCategory.setText(tmpStr);//设置文本
			}
			
			txvCategory
			        .setTextColor(0xffcccccc);
			txvCategory.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);

			TextView txvPriority = (TextView) itemView.findViewById(R.id.txtpriority);
			String strPriority = "0";
			if (task.get("priority") != null
					|| "null".equals(task.get("priority"))) {
				strPriority = task.get("priority").toString();
			}
			// Priority "0" gets a white marker and any other value gets a red one.
			if ("0".equals(strPriority)) {
				txvPriority.setBackgroundColor(Color.WHITE);
			} else {
				txvPriority.setBackgroundColor(Color.RED);
			}
		} else {
			itemView = inflater.inflate(R.layout.finished_task_tag, null);
			TextView txvContent = (TextView) itemView
					.findViewById(R.id.txtdatetag);
			txvContent.setText(task.get("content")
					.toString());
		}
		return itemView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return itemViews.get(position);
	}

	private List<Map<String, Object>> getTasks() {

		List<Map<String, Object>> tasks = new ArrayList<Map<String, Object>>();

		DBHelper dbHelper = new DBHelper(ctx);// 打开数据库
		dbHelper.open();

		// The left join keeps tasks that have no category. Descending createtime order keeps each
		// day's tasks adjacent, which the header logic below relies on.
		String sql = "select tasks.id as id,content,createtime,priority,category_id,category from tasks "
				+ "left join category on tasks.category_id=category.id where status=1 order by createtime desc";
		Cursor returnCursor = dbHelper.rawQuery(sql, null);

		// A header is added whenever a row's date differs from the previous row's date. For
		// example, rows from today 10:00, today 09:00 and two days ago give: a "today" header, two
		// tasks, a "day before" header, then one task.
		String previousTag = "";
		while (returnCursor.moveToNext()) {
			String createtime = returnCursor.getString(returnCursor
					.getColumnIndexOrThrow("createtime"));
			String tmpDate = DateTimeUtils.getOnlyDate(createtime);
			Map<String, Object> map;
			if(!previousTag.equals(tmpDate)){
				previousTag = tmpDate;
				map = new HashMap<String, Object>();
				// The reference dates for today, yesterday and the day before (offsets 0, -1 and
				// -2) are recomputed for each new header.
				String t0 = DateTimeUtils.getDateStr(0);
				String t1 = DateTimeUtils.getDateStr(-1);
				String t2 = DateTimeUtils.getDateStr(-2);
				if(tmpDate.equalsIgnoreCase(t0)){
					map.put("content", "今天");
				}else if(tmpDate.equalsIgnoreCase(t1)){
					map.put("content", "昨天");
				}else if(tmpDate.equalsIgnoreCase(t2)){
					map.put("content", "前天");
				}else{
					map.put("content", tmpDate);
				}
				// Header rows carry an empty createtime; makeItemView reads only their content.
				map.put("createtime", "");
				map.put(DATATYPE, tmpDate);
				tasks.add(map);
	
			}
			String id = returnCursor.getString(returnCursor.getColumnIndexOrThrow("id"));
			String content = returnCursor.getString(returnCursor.getColumnIndexOrThrow("content"));
			String priority = returnCursor.getString(returnCursor.getColumnIndexOrThrow("priority"));
			String category = returnCursor.getString(returnCursor.getColumnIndexOrThrow("category"));
			map = new HashMap<String, Object>();
			map.put("content", content);
			map.put("createtime", createtime);
			map.put("priority", priority);
			map.put("category", category);
			map.put("id", id);
			map.put(DATATYPE, CONTENTTYPE);
			tasks.add(map);
		}
		returnCursor.close();

		dbHelper.closeclose();
		return tasks;
	}

	/**
	 * Returns the live list itself, not a copy, in the same order as the views.
	 */
	public List<Map<String, Object>> getAllTasks() {
		return tasks;
	}

}

/*
 * Queries up to 20 top-level tasks with status 1 created since a given date, ordered from the
 * longest duration, and renders each one as a numbered row. The constructor runs the query once
 * into a list of string maps keyed content, duration, categoryId, status and id, and getCount,
 * getItem and getView all read that list. getView builds each row through getItem. getItem
 * inflates a fresh layout, fills in the title, category name, status, duration and task id, and
 * shades the first three rows red.
 */
package com.belribex.taskkiller.reporer;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belribex.taskkiller.Category;
import com.belribex.taskkiller.R;
import com.belribex.utils.DBHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adapter listing the finished tasks that took the most time
 */
public class MostConsumeTasksAdapter extends BaseAdapter {

	Context ctx;
	LayoutInflater inflater;
	ListView listView;

	View itemView = null;
	
	List<Map<String, String>> titles;
	String startDate;
	public MostConsumeTasksAdapter(Context ctx, String startDate) {
		this.ctx = ctx;
		this.startDate = startDate;
		// loadData reads ctx and startDate, so both must be assigned before this call.
		this.titles = loadData();
		inflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		itemView = null;
	}
	
	public int getCount() {

		return titles.size();

	}

	public View getItem(int position) {
		itemView = inflater.inflate(R.layout.most_consume_tasks_item, null);
		TextView txvTitle = (TextView) itemView.findViewById(R.id.txt_analysis_task);
		// Numbering starts at 1: position 0 becomes "1." and position 9 becomes "10.".
		String numStr = position+1 + ".";
		String s = numStr + titles.get(position).get("content");
		txvTitle.setText(s);
		

		Category category = new Category(ctx);
		TextView txvCategory = (TextView) itemView.findViewById(R.id.txt_consume_category);
		txvCategory.setText("类别:"+category.getCategoryNameById(titles.get(position).get("categoryId")));

		TextView txvStatus = (TextView) itemView.findViewById(R.id.txt_consume_status_value);
		txvStatus.setText(titles.get(position).get("status"));
		TextView txvTime = (TextView) itemView.findViewById(R.id.txt_consume_time);
		txvTime.setText("耗时:"+titles.get(position).get("duration")+"小时");
		// Colour is chosen by the rank prefix: "1.", "2." and "3." give red of 255, 200 and 100.
		// "10." or "11." do not start with "1." at index 0, so those rows stay black.
		if(s.indexOf("1.")==0){
			txvTitle.setTextColor(Color.rgb(255, 0, 0));
			txvTime.setTextColor(Color.rgb(255, 0, 0));
			txvCategory.setTextColor(Color.rgb(255, 0, 0));
		}else if(s.indexOf("2.")==0){
			txvTitle.setTextColor(Color.rgb(200, 0, 0));
			txvTime.setTextColor(Color.rgb(200, 0, 0));
			txvCategory.setTextColor(Color.rgb(200, 0, 0));
		}else if(s.indexOf("3.")==0){
			txvTitle.setTextColor(Color.rgb(100, 0, 0));
			txvTime.setTextColor(Color.rgb(100, 0, 0));
			txvCategory.setTextColor(Color.rgb(100, 0, 0));
		}else{
			txvTitle.setTextColor(Color.rgb(0, 0, 0));
			txvTime.setTextColor(Color.rgb(0, 0, 0));
			txvCategory.setTextColor(Color.rgb(0, 0, 0));
		}
		
		// The task id is written into the row so the activity's click listener can read it back
		// from the view.
		TextView txvId = (TextView) itemView.findViewById(R.id.txt_most_consume_id);
		txvId.setText(titles.get(position).get("id"));

		return itemView;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		// convertView is not reused; every call inflates a new row through getItem.
		return getItem(position);

	}
	
	private List<Map<String, String>> loadData(){
		List<Map<String, String>> tmpTitles = new ArrayList<Map<String, String>>();
		// Top-level means parent_id is null, -1 or -9999. Duration is rounded to two decimals, and
		// the descending order together with LIMIT keeps only the 20 longest.
		String sql = "select id,content,category_id,status,round(duration,2) as duration from tasks where status=1 and createtime>=?  and (ifnull(parent_id,-1)=-1 or parent_id=-9999) order by duration desc LIMIT 20";
		DBHelper dbHelper = new DBHelper(ctx);
		dbHelper.open();
		// Midnight is appended so the lower bound on createtime starts at the beginning of the
		// start day.
		Cursor returnCursor = dbHelper.rawQuery(sql, new String[] { startDate + " 00:00:00" });
		while(returnCursor.moveToNext()){
			
			String content = returnCursor.getString(returnCursor.getColumnIndex("content"));
			String duration = returnCursor.getString(returnCursor.getColumnIndex("duration"));
			String categoryId = returnCursor.getString(returnCursor.getColumnIndex("category_id"));
			String id = returnCursor.getString(returnCursor.getColumnIndex("id"));
			String status = returnCursor.getString(returnCursor.getColumnIndex("status"));
			
			Map<String, String> map = new HashMap<String, String>();
			
			map.put("content", content);
			map.put("duration", duration);
			map.put("categoryId", categoryId);
			map.put("status", status);
			map.put("id", id);
			
			tmpTitles.add(map);
		}
		returnCursor.close();
		dbHelper.closeclose();
		return tmpTitles;
	}
	
	

}

/*
 * Lists up to 20 task contents from tasks with status 1 and a tasktype above
 * RepeatSetting.REPEAT_DAY, grouped by content and ranked by how many rows each group has. The
 * constructor runs this query once into string maps whose content is prefixed with the rank.
 * getView recycles convertView and fills in the title, the parent id, the category name and the
 * count, which is shown as days. It then colours the row from the rank prefix.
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
import com.belribex.taskkiller.RepeatSetting;
import com.belribex.utils.DBHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adapter listing the repeating tasks finished most often
 */
public class PersistingTaskAdapter extends BaseAdapter {

	Context ctx;
	LayoutInflater inflater;
	ListView listView;

	View itemView = null;
	
	List<Map<String, String>> titles;
	String startDate;
	public PersistingTaskAdapter(Context ctx, String startDate) {
		this.ctx = ctx;
		this.startDate = startDate;
		this.titles = loadData();
		inflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		itemView = null;
	}
	
	public int getCount() {

		return titles.size();

	}

	public View getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		
		if (convertView == null){
			// A recycled row keeps its old text and colours, so every field and the colour branch
			// below are set again on each call.
			convertView = inflater.inflate(R.layout.persisting_tasks_item, null);
		}
		TextView txvTitle = (TextView) convertView.findViewById(R.id.txt_analysis_task);
		String s = titles.get(position).get("content");
		
		txvTitle.setText(s);
		TextView txvTaskId = (TextView) convertView.findViewById(R.id.txt_persisting_task_id);
		// This view receives the group's parent_id, not the task's own id.
		txvTaskId.setText(titles.get(position).get("pid"));
		
		Category category = new Category(ctx);
		TextView txvTaskType = (TextView) convertView.findViewById(R.id.txt_persisting_task_type);
		txvTaskType.setText("类别:"+category.getCategoryNameById(titles.get(position).get("categoryId")));
		TextView txvTaskNum = (TextView) convertView.findViewById(R.id.txt_persisting_days);
		txvTaskNum.setText("坚持:"+titles.get(position).get("num")+"天");
		
		// The rank prefix was added in loadData. Rows 1 to 3 get red of 255, 200 and 100, while
		// "10." and later ranks do not match "1." at index 0 and stay black.
		if(s.indexOf("1.")==0){
			txvTitle.setTextColor(Color.rgb(255, 0, 0));
			txvTaskNum.setTextColor(Color.rgb(255, 0, 0));
			txvTaskType.setTextColor(Color.rgb(255, 0, 0));
		}else if(s.indexOf("2.")==0){
			txvTitle.setTextColor(Color.rgb(200, 0, 0));
			txvTaskNum.setTextColor(Color.rgb(200, 0, 0));
			txvTaskType.setTextColor(Color.rgb(200, 0, 0));
		}else if(s.indexOf("3.")==0){
			txvTitle.setTextColor(Color.rgb(100, 0, 0));
			txvTaskNum.setTextColor(Color.rgb(100, 0, 0));
			txvTaskType.setTextColor(Color.rgb(100, 0, 0));
		}else{
			txvTitle.setTextColor(Color.rgb(0, 0, 0));
			txvTaskNum.setTextColor(Color.rgb(0, 0, 0));
			txvTaskType.setTextColor(Color.rgb(0, 0, 0));
		}
		return convertView;
	}
	
	private List<Map<String, String>> loadData(){
		List<Map<String, String>> tmpTitles = new ArrayList<Map<String, String>>();
		// Rows are grouped by their content text, so tasks with identical text are counted
		// together. num is the number of rows in each group and orders the result, and LIMIT keeps
		// the top 20.
		String sql = "select content,round(sum(duration),2) as duration_sum,count(id) as num,id,tasktype,category_id,parent_id from tasks where status=1 and tasktype>"+RepeatSetting.REPEAT_DAY+" group by content order by num desc LIMIT 20";
		DBHelper dbHelper = new DBHelper(ctx);
		dbHelper.open();
		Cursor returnCursor = dbHelper.rawQuery(sql, null);
		int count=0;
		while(returnCursor.moveToNext()){
			// count is the rank in query order, starting at 1; for example, the third row's
			// content becomes "3." followed by the text.
			count++;
			String content = returnCursor.getString(returnCursor.getColumnIndex("content"));
			String duration = returnCursor.getString(returnCursor.getColumnIndex("duration_sum"));
			String pid = returnCursor.getString(returnCursor.getColumnIndex("parent_id"));
			String taskType= returnCursor.getString(returnCursor.getColumnIndex("tasktype"));
			String num = returnCursor.getString(returnCursor.getColumnIndex("num"));
			String categoryId = returnCursor.getString(returnCursor.getColumnIndex("category_id"));
			
			Map<String, String> map = new HashMap<String, String>();
			
			map.put("content", count + "."+ content);
			map.put("duration", duration);
			map.put("pid", pid);
			map.put("type", taskType);
			map.put("categoryId", categoryId);
			map.put("num", num);
			
			tmpTitles.add(map);
		}
		returnCursor.close();
		dbHelper.closeclose();
		
		return tmpTitles;
	}
	
	

}

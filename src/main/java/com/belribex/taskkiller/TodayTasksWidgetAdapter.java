/*
 * Builds row views for a plain ListView from open tasks whose nextwarningtime date part is on or
 * before today's date, ordered by alert_before. realoadData runs the query, copies the result into
 * taskList and inflates every row at once, and getView then returns those views by position. Each
 * row shows the content indented by two spaces and the task id. Repeating task types are shown in
 * bold, and a priority bar is red for priority "0" and white otherwise.
 */
package com.belribex.taskkiller;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belribex.utils.DBHelper;
import com.belribex.utils.DateTimeUtils;
import com.belribex.utils.StrUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TodayTasksWidgetAdapter extends BaseAdapter {
	List<Map<String,Object>> taskList=null;
	Context ctx;
	List<View> itemViews;
	LayoutInflater inflater;
	public TodayTasksWidgetAdapter(Context ctx){
		this.ctx=ctx;
		this.realoadData();
	}
	/**
	 * Call this again after the table changes and before notifyDataSetChanged, since views are
	 * built only here and are never recycled.
	 */
	public void realoadData(){
		this.taskList=buildGroupTaskList();		
		itemViews=new ArrayList<View>();
		for(int i=0;i<taskList.size();i++){
			itemViews.add(makeItemView(this.taskList.get(i)));
		}
	}
	@Override
	public int getCount() {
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
    private View makeItemView(Map<String,Object> task){
    	//调用R.layout.task_list_item.xml
    	if(inflater==null){
    		inflater=(LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	}
    	
    	// Stays null for a task with null content, and getView then returns that null for its
    	// position.
    	View itemView=null;
    	
    	if(task.get("content")!=null){
    		itemView=inflater.inflate(R.layout.task_list_item, null);
    		
    		TextView txvContent=(TextView)itemView.findViewById(R.id.txttag);
    		TextView txtId=(TextView)itemView.findViewById(R.id.txtid);
    		txvContent.setText("  "+task.get("content").toString());
    		
    		String tId=task.get("id").toString();
    		txtId.setText(tId);
			
    		String taskType=""+task.get("tasktype").toString();

			// Bold when tasktype parses to at least RepeatSetting.REPEAT_DAY; an empty type keeps
			// normal weight.
			if(!StrUtils.isEmpty(taskType)&&Integer.parseInt(taskType)>=RepeatSetting.REPEAT_DAY){
				txvContent.setTypeface(Typeface.DEFAULT,Typeface.BOLD);
			}
    		
    		
    		TextView txvPriority=(TextView)itemView.findViewById(R.id.txtpriority);
    		// Defaults to "0" when the priority text is empty, so such a row gets the red bar.
    		String strPriority="0";
    		
			if(StrUtils.isNotEmpty(""+task.get("priority"))){
				strPriority=task.get("priority").toString();				
			}
    		
    		if("0".equals(strPriority))
    		{
    			txvPriority.setBackgroundColor(Color.RED);
    		}else{
    			txvPriority.setBackgroundColor(Color.WHITE);
    		}
    	}
    	return itemView;
    }
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return itemViews.get(position);
	}
	
	public List<Map<String, Object>> getAllTasks(){
		return this.taskList;
	}
	/**
	 * Copies the query result into a new list, so taskList does not share the list that
	 * getAllTodayTasks returned.
	 */
	private List<Map<String, Object>> buildGroupTaskList(){
		List<Map<String, Object>> tmpTaskList=new ArrayList<Map<String, Object>>();
		
		List<Map<String, Object>> todayTaskList=getAllTodayTasks();
		tmpTaskList.addAll(todayTaskList);
		return tmpTaskList;
	}
	private List<Map<String, Object>> getAllTodayTasks(){
		List<Map<String, Object>> tasks=new ArrayList<Map<String,Object>>();
		DBHelper dbHelper=new DBHelper(ctx);
		String strDate=DateTimeUtils.getDateStr(0);
		dbHelper.open();
		
		// This is the same query the widget service runs, so this list and the widget show the
		// same tasks in the same order.
		String sql="SELECT id,content,priority,tasktype FROM tasks WHERE status=0 and substr(nextwarningtime,1,10)<='"+strDate+"' order by alert_before";
		Cursor returnCursor=dbHelper.rawQuery(sql, null);
		while (returnCursor.moveToNext()) {
			 String id=returnCursor.getString(returnCursor.getColumnIndexOrThrow("id"));
	         String content=returnCursor.getString(returnCursor.getColumnIndexOrThrow("content"));
			 String priority=returnCursor.getString(returnCursor.getColumnIndexOrThrow("priority"));
			 String tasktype=returnCursor.getString(returnCursor.getColumnIndexOrThrow("tasktype"));
			 Map<String, Object> map=new HashMap<String, Object>();
			 map.put("content", content);
			 map.put("priority", priority);
			 map.put("tasktype", tasktype);
			 map.put("id", id);
			 tasks.add(map);
		}
		returnCursor.close();
		dbHelper.closeclose();
		return tasks;
	}
}

/*
 * Holds one task's fields, either passed in directly or loaded from the tasks table together with
 * the task's progress reports. The Context constructor runs the query at once, so the object is
 * filled by the time construction returns. Only the field constructor sets operator, manager and
 * operate_time, and only the Context constructor sets ctx and createtime.
 */
package com.belribex.taskkiller;

import android.content.Context;
import android.database.Cursor;

import com.belribex.utils.DBHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unused")
public class Task {
	
	String id;
	String content;
	String operator;
	String manager;
	String operate_time;
	Context ctx;
	String createtime;
	
	/**
	 * Holds the progress reports, newest first, each as a map with reporttime and reportcontent.
	 * It stays null when the task row is not found or when the field constructor was used.
	 */
	List<Map<String, String>> progress;
	public List<Map<String, String>> getProgress() {
		return progress;
	}
	public String getId() {
		return id;
	}
	public String getContent() {
		return content;
	}
	public String getOperator() {
		return operator;
	}
	public String getManager() {
		return manager;
	}
	
	public String getOperate_time() {
		return operate_time;
	}
	public Task(String id, String content, String operator, String manager,
			String operate_time) {
		super();
		this.id = id;
		this.content = content;
		this.operator = operator;
		this.manager = manager;
		this.operate_time = operate_time;
	}
	
	public Task(Context context, String taskId){
		ctx = context;
		id = taskId;
		
		loadData(taskId);
	}
	
	private void loadData(String taskId) {
	    DBHelper dbHelper = new DBHelper(ctx);
		dbHelper.open();
		Cursor c = dbHelper.findList("tasks", 
				new String[]{"id","content","createtime"}, 
				"id =" + taskId, 
				null, 
				null, 
				null, 
				null);
		// Only the first matching row is used. When no row matches, id keeps the value passed in
		// and content and createtime stay null.
		if(c.moveToNext()){
			id = c.getString(c.getColumnIndexOrThrow("id"));
			content = c.getString(c.getColumnIndexOrThrow("content"));
			createtime = c.getString(c.getColumnIndexOrThrow("createtime"));
			
			//load the progresss of this task
			Cursor c2 = dbHelper.findList("progress", 
					new String[]{"id","reportcontent","reporttime"},
					"taskid =" +taskId,
					null, 
					null, 
					null, 
					"reporttime desc");
		
			this.progress = new ArrayList<Map<String, String>>();
			while(c2.moveToNext()){
				// A report row that fails to read is printed and skipped, so the remaining reports
				// still load.
				try{
					Map<String, String> item = new HashMap<String, String>();
					String reportcontent = c2.getString(c2.getColumnIndexOrThrow("reportcontent"));
					String reporttime = c2.getString(c2.getColumnIndexOrThrow("reporttime"));
					item.put("reporttime", reporttime);
					item.put("reportcontent", reportcontent);
					progress.add(item);
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
			c2.close();
		}
		
		c.close();
		dbHelper.closeclose();
	}
}

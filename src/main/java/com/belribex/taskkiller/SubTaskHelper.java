/*
 * Reads and writes rows of the sub_task table for one parent task. Every method opens its own
 * DBHelper, runs one SQL statement with the ids placed directly in the text, and closes the helper
 * before it returns, so no connection is held between calls. Ids are passed as strings and must be
 * numeric for the SQL to parse.
 */
package com.belribex.taskkiller;

import android.content.Context;
import android.database.Cursor;

import com.belribex.utils.DBHelper;
import com.belribex.utils.DateTimeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SubTaskHelper{
	Context ctx;
	String taskId;
	
	public SubTaskHelper(Context ctx, String taskId){
		this.ctx = ctx;
		this.taskId = taskId;
	}
	
	/**
	 * Returns one map for each sub_task row of taskId, with the keys id, content, status and
	 * finish_time, all as strings. The list is empty when the task has no sub-tasks.
	 */
	public List<Map<String, String>> getSubTasks(){	
		 List<Map<String, String>> list = new ArrayList<Map<String, String>>();  
		 
		 DBHelper dbHelper = new DBHelper(ctx);
		 dbHelper.open();
		
		String sql = "SELECT * from sub_task WHERE task_id=" + taskId;
		Cursor cursor = dbHelper.rawQuery(sql, null);
		while(cursor.moveToNext()){
			String content = cursor.getString(cursor.getColumnIndexOrThrow("content"));
			String id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
			String status = cursor.getString(cursor.getColumnIndexOrThrow("status"));
			String finish_time = cursor.getString(cursor.getColumnIndexOrThrow("finish_time"));
			Map<String, String> row = new HashMap<String, String>();
			row.put("id", id);
			row.put("content", content);
			row.put("status", status);
			row.put("finish_time", finish_time);
			list.add(row);	 
		}
		cursor.close();
		dbHelper.closeclose();
		return list;
	}
	
	/**
	 * Returns the empty string when no row has that id; otherwise it returns the stored value,
	 * which may be null.
	 */
	public String getSubTaskFinishTime(String subTaskId){
		String finish_time = "";
		DBHelper dbHelper = new DBHelper(ctx);
		dbHelper.open();
		String sql = "SELECT finish_time from sub_task WHERE id=" + subTaskId;
		Cursor cursor = dbHelper.rawQuery(sql, null);
		if(cursor.moveToNext()){
			finish_time = cursor.getString(cursor.getColumnIndexOrThrow("finish_time"));
		}
		cursor.close();
		dbHelper.closeclose();
		return finish_time;
	}
	
	/**
	 * New rows start with status 0, meaning open, and the current time as create_time. The id that
	 * is returned comes from DBHelper.getNextKeyId for the sub_task table.
	 */
	public int add(String taskId, String content){
		DBHelper dbHelper = new DBHelper(ctx);
		dbHelper.open();
		
		// escape single quotes so the text stays inside its SQL literal
		String safeContent = content == null ? null : content.replace("'", "''");
		String sql = "INSERT INTO sub_task(task_id,content,create_time,status)"
				+" VALUES(" + taskId + ",'" + safeContent + "','" + DateTimeUtils.getCurrentDateTime() + "',0)";
		dbHelper.execSQL(sql);
		int id = dbHelper.getNextKeyId("sub_task");
		dbHelper.closeclose();
		return id;
	}
	
	public void delete(String subTaskId){
		DBHelper dbHelper = new DBHelper(ctx);
		dbHelper.open();
		String sql = "DELETE FROM sub_task WHERE id=" +subTaskId;
		dbHelper.execSQL(sql);
		dbHelper.closeclose();
	}
	
	public void deleteAllSubTask(){
		DBHelper dbHelper = new DBHelper(ctx);
		dbHelper.open();
		String sql = "DELETE FROM sub_task WHERE task_id=" + taskId;
		dbHelper.execSQL(sql);
		dbHelper.closeclose();
	}
	
	/**
	 * Finishing sets status 1 and stamps the current time; reopening sets status 0 and clears
	 * finish_time to ''. For example, finish("5", false) runs UPDATE sub_task SET
	 * status=0,finish_time='' WHERE id=5.
	 */
	public void finish(String subTaskId, boolean isFinished){
		int status = isFinished? 1 : 0;
		String sql = isFinished?
				"UPDATE sub_task SET status=" + status + ",finish_time='"+ DateTimeUtils.getCurrentDateTime() +"' WHERE id=" + subTaskId
				: "UPDATE sub_task SET status=" + status + ",finish_time='' WHERE id=" + subTaskId;
		DBHelper dbHelper = new DBHelper(ctx);
		dbHelper.open();
		dbHelper.execSQL(sql);
		dbHelper.closeclose();
	}
	
}

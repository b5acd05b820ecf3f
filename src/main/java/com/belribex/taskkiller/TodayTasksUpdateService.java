/*
 * Feeds a home-screen collection widget with open tasks whose nextwarningtime date part is on or
 * before today's date string, ordered by alert_before. The service hands out a factory that
 * requeries the tasks table in onCreate and in every onDataSetChanged. It builds one RemoteViews
 * row per task, showing the content and a priority marker, with a fill-in intent that carries the
 * task id to TaskDetailActivity. Rows live in the service field sList, which every factory it
 * creates shares.
 */
package com.belribex.taskkiller;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.belribex.utils.DBHelper;
import com.belribex.utils.DateTimeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TodayTasksUpdateService extends RemoteViewsService {
	
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new ListRemoteViewsFactory(this.getApplicationContext(), intent);
	}
	
	class ListRemoteViewsFactory implements RemoteViewsFactory {
		private final Context mContext;
		
		public ListRemoteViewsFactory(Context context,Intent intent) {
			mContext = context;
			
			// Prepares a Looper only when the calling thread has none, since Looper.prepare throws
			// if called a second time on the same thread.
			if (Looper.myLooper() == null) {
				Looper.prepare();
			}
		}
		
		private void loadTodayList(){

	        // Cleared first so that each refresh replaces the rows instead of appending to them.
	        sList.clear();
			DBHelper dbHelper=new DBHelper(this.mContext);
			String strDate=DateTimeUtils.getDateStr(0);
			
	        dbHelper.open();
	        // substr(nextwarningtime,1,10) keeps the first ten characters and compares them as
	        // text with strDate.
	        String sql="SELECT id,content,priority,tasktype FROM tasks WHERE status=0 and substr(nextwarningtime,1,10)<='"+strDate+"' order by alert_before";
			        Cursor returnCursor=dbHelper.rawQuery(sql, null);
			        while (returnCursor.moveToNext()) {
			        	String id=returnCursor.getString(returnCursor.getColumnIndexOrThrow("id"));
			        	String content=returnCursor.getString(returnCursor.getColumnIndexOrThrow("content"));
			        	String priority=returnCursor.getString(returnCursor.getColumnIndexOrThrow("priority"));
			        	String tasktype=returnCursor.getString(returnCursor.getColumnIndexOrThrow("tasktype"));
			        	Map<String, String> map=new HashMap<String, String>();
			        	map.put("content", content);
			        	map.put("priority", priority);
			        	map.put("tasktype", tasktype);
			        	map.put("id", id);
			        	sList.add(map);
			        }
			        returnCursor.close();
			        dbHelper.closeclose();	
		}
		@Override
		public void onCreate() {
			loadTodayList();
		}
		
		@Override
		public void onDataSetChanged() {
			loadTodayList();
		}
		
		@Override
		public void onDestroy() {
			
		}
		
		@Override
		public int getCount() {
			return sList.size();
		}
		
		@Override
		public RemoteViews getViewAt(int position) {
			RemoteViews rv=null;
			// Positions outside sList give null instead of throwing.
			if(position<0||position>=sList.size()){
				return rv;
			}
			String content=sList.get(position).get("content");
			rv = new RemoteViews(mContext.getPackageName(),R.layout.task_list_item_widget);
					
			String strId=sList.get(position).get("id");
			rv.setTextViewText(R.id.txtid, strId);
			
			// Priority must parse as an int; 0 shows the marker, and any other value hides it
			// while keeping its space (INVISIBLE, not GONE).
			int priority=Integer.parseInt(sList.get(position).get("priority"));
			if(priority==0){
				rv.setViewVisibility(R.id.txt_widget_priority, View.VISIBLE);
			}else{
				rv.setViewVisibility(R.id.txt_widget_priority, View.INVISIBLE);
			}
			rv.setTextViewText(R.id.txttag, content);
			
			Intent intent = new Intent();
			intent.putExtra("id", strId);
			
			intent.setComponent(new ComponentName("com.belribex.taskkiller","com.belribex.taskkiller.TaskDetailActivity"));
			// A fill-in intent is merged into the pending intent template set on the widget's
			// collection view, so the click only fires when such a template exists; the "id" extra
			// names the task.
			rv.setOnClickFillInIntent(R.id.task_list_item_row, intent);
			
			return rv;
		}
		
		@Override
		public RemoteViews getLoadingView() {
			// Returning null makes the widget host use its default loading view.
			return null;
		}
		
		@Override
		public int getViewTypeCount(){
			return 1;	
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public boolean hasStableIds() {
			return true;
		}
		
	}
	
	ArrayList<Map<String, String>> sList=new ArrayList<Map<String,String>>();
}

/*
 * Builds one row view for each open task (status 0) whose createtime is not later than
 * DateTimeUtils.getDateStr(1). Each row shows the task content and an alert-on or alert-off icon,
 * depending on whether a next warning time is stored. Tapping a row opens a dialog with a 24-hour
 * time picker. Setting a time writes it as HH:MM:00 to the task's nextwarningtime column, and
 * cancelling the reminder writes an empty string. After either write the adapter requeries,
 * rebuilds every row view and is set on the ListView again. The query result is kept in tasksArray
 * so that a clicked position maps back to the task shown in that row.
 */
package com.belribex.taskkiller;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.belribex.utils.DBHelper;
import com.belribex.utils.DateTimeUtils;
import com.belribex.utils.StrUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TodayTaskAdapter extends BaseAdapter{
	List<Map<String,Object>> tasksList=null;
	Context ctx;
	/**
	 * Prebuilt row views, one per task in query order; getView hands these out and ignores
	 * convertView.
	 */
	View[] itemViews;
	String tId="";
	ListView listView;

	public TodayTaskAdapter(Context ctx,ListView lstv){
		this.ctx=ctx;
		this.listView=lstv;
		this.refreshData();
	}
	/**
	 * Requeries and inflates every row again; this has to run before notifyDataSetChanged so that
	 * getCount reports the new array length.
	 */
	private void refreshData(){
		
		List<Map<String,Object>> tasks=this.getTodayTask();
		
		itemViews=new View[tasks.size()];
		
		for(int i=0;i<itemViews.length;i++){
			itemViews[i]=makeItemView(tasks.get(i));
		}
	}

	@Override
	public int getCount() {
		return itemViews.length;
	}

	@Override
	public View getItem(int position) {
		return itemViews[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
    private View makeItemView(final Map<String,Object> taskItem) {
      //使用View的对象itemView与task_alert_item.xml文件组件
        View itemView = ((LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.task_alert_item, null);
        TextView txvContent=(TextView)itemView.findViewById(R.id.txt_feedback_user);
        txvContent.setText(taskItem.get("content").toString());
		ImageView imgView=((ImageView)itemView.findViewById(R.id.imgtask_alert));
		// A null and an empty nextwarningtime both count as no reminder, and the empty string is
		// what the cancel button writes.
		if(taskItem.get("nextwarningtime")!=null&&!"".equals(taskItem.get("nextwarningtime").toString())){
			imgView.setImageDrawable(ctx.getResources().getDrawable(R.drawable.alert_on));
		}else{
			imgView.setImageDrawable(ctx.getResources().getDrawable(R.drawable.alert_off));
		}
		// The listener is set on the ListView, not on the row, so each row built replaces it and
		// the one left is from the last row; it looks tasks up by position in tasksArray, so it
		// serves every row alike.
		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position,
					long id) {
				
				LayoutInflater factory = LayoutInflater.from(ctx);

				View alertSelectorView = factory.inflate(R.layout.alert_selector, null);
				TimePicker tp=(TimePicker)alertSelectorView.findViewById(R.id.tm_picker);
				tp.setIs24HourView(true);
				
				// tasksArray is filled in the same order as itemViews, so position picks the task
				// shown in the clicked row.
				Map<String,Object> tskItem=tasksArray.get(position);
				tId=tskItem.get("id").toString();

				if(tskItem.get("nextwarningtime")!=null&&!"".equals(tskItem.get("nextwarningtime").toString())){
					// Expects the hour and minute separated by ':', e.g. "08:30:00" gives hour 8
					// and minute 30; a value with no ':' leaves no timeParts[1].
					String[] timeParts=StrUtils.stringToArray(tskItem.get("nextwarningtime").toString(), ":"); 
					tp.setCurrentHour(Integer.parseInt(timeParts[0]));
					tp.setCurrentMinute(Integer.parseInt(timeParts[1]));
					mHour=Integer.parseInt(timeParts[0]);
					mMinute=Integer.parseInt(timeParts[1]);
					}
				else{
					// With no reminder, the picker starts at getHourStr(1) on the hour, the
					// values mHour and mMinute hold.
					tp.setCurrentHour(Integer.parseInt(DateTimeUtils.getHourStr(1)));
					tp.setCurrentMinute(0);
					mHour=Integer.parseInt(DateTimeUtils.getHourStr(1));
					mMinute=0;					
				}
				// mHour and mMinute are adapter fields that track the picker, and the set button
				// reads them only when it is pressed.
				tp.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener(){

					@Override
					public void onTimeChanged(TimePicker view, int hourOfDay,
							int minute) {
						mHour=hourOfDay;
						mMinute=minute;
					}
				
				});
				
				// Captured as final so the button callbacks can use it; it is the id of the
				// clicked task.
				final String tId=tasksArray.get(position).get("id").toString();
		        AlertDialog builder = new AlertDialog.Builder(ctx)
		        .setTitle("设置待办提醒时间")
		        .setIcon(android.R.drawable.ic_dialog_info)
		        .setView(alertSelectorView)
		        .setNegativeButton("返回", null)
		        .setNeutralButton("取消提醒", new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		            	updateNextWarningTime(tId,"");
		                dialog.dismiss();
		                refreshData();
		                TodayTaskAdapter.this.notifyDataSetChanged();
		                // The adapter is set again to make the ListView take the rebuilt row views.
		                listView.setAdapter(TodayTaskAdapter.this); 
		            }
		        }).setPositiveButton("设定", new DialogInterface.OnClickListener() { 
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		            	String sHour="";
		            	String sMinute="";
		            	// Both parts are zero-padded to two digits, e.g. mHour 7 and mMinute 5
		            	// become "07:05:00"; seconds are always 00.
		            	if(mHour<10){
		            		sHour="0"+mHour;
		            	}else{
		            		sHour=mHour+"";
		            	}
		            	if(mMinute<10){
		            		sMinute="0"+mMinute;
		            	}else{
		            		sMinute=mMinute+"";
		            	}
		            	String aTime = sHour+":"+sMinute+":"+"00";
		            	updateNextWarningTime(tId,aTime);
		            	refreshData();
		                dialog.dismiss();
		                TodayTaskAdapter.this.notifyDataSetChanged();
		                listView.setAdapter(TodayTaskAdapter.this);
		            }
		        }).show();
			}
			
		});
		return itemView;
  }	
    @Override 
    public View getView(int position, View convertView, ViewGroup parent) {
        return  itemViews[position];
    }
    
    List<Map<String,Object>> tasksArray=null;
    /**
     * Reads all five columns as strings into one map per row, ordered newest createtime first.
     */
    private List<Map<String,Object>> getTodayTask(){
		List<Map<String, Object>> tasks=new ArrayList<Map<String,Object>>();
		DBHelper dbHelper=new DBHelper(ctx);
		dbHelper.open();
		String[] columns=new String[]{"id","content","nextwarningtime","createtime","priority"};
		// The date is spliced into the SQL as quoted text, so createtime is compared as a string.
		String strWhere="createtime<='"+DateTimeUtils.getDateStr(1)+"' and status=0";
		Cursor returnCursor=dbHelper.findList("tasks", columns, strWhere, null, null, null, "createtime desc");
		while (returnCursor.moveToNext()) {
			 String id=returnCursor.getString(returnCursor.getColumnIndexOrThrow("id"));
	         String content=returnCursor.getString(returnCursor.getColumnIndexOrThrow("content"));
			 String createtime=returnCursor.getString(returnCursor.getColumnIndexOrThrow("createtime"));
			 String nextWarningTime=returnCursor.getString(returnCursor.getColumnIndexOrThrow("nextwarningtime"));
			 String priority=returnCursor.getString(returnCursor.getColumnIndexOrThrow("priority"));
			 Map<String, Object> map=new HashMap<String, Object>();
			 map.put("content", content);
			 map.put("createtime", createtime);
			 map.put("nextwarningtime", nextWarningTime);
			 map.put("priority", priority);
			 map.put("id", id);
			 tasks.add(map);
		}
		returnCursor.close();
		dbHelper.closeclose();
		// Kept so the click handler can map a position to the same task row.
		tasksArray=tasks;
		return tasks;
    }
    public List<Map<String, Object>> getAllTasks(){
    	return tasksList;
    }
	/**
	 * Current picker time, set when the dialog opens and on every picker change.
	 */
	int mHour;
	int mMinute;
    /**
     * Writes alertDateTime into nextwarningtime of the row with this id; an empty alertDateTime
     * clears the reminder. The id goes into the where clause unquoted.
     */
    private void updateNextWarningTime(String tId,String alertDateTime){
		DBHelper dbHelper=new DBHelper(ctx);
		dbHelper.open();
		ContentValues initialValues = new ContentValues();
        initialValues.put("nextwarningtime", ""+alertDateTime);
    	dbHelper.update("tasks", initialValues,"id ="+tId, null);
		dbHelper.closeclose();
    }
}

/*
 * Shows the sub-tasks of one task in a ListView and builds one row view for each sub-task ahead of
 * time, keeping them in itemViews. Rows come from SubTaskHelper.getSubTasks. Each row's checkbox
 * and delete icon write through the same helper, then every row is rebuilt from the database, so
 * after any change the views match what is stored. The adapter keeps the ListView so that a
 * deletion can set this adapter on the list again and force a full reload.
 */
package com.belribex.taskkiller;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belribex.utils.StrUtils;

import java.util.List;
import java.util.Map;

public class SubTaskAdapter extends BaseAdapter {
	/**
	 * Holds one prebuilt view per entry of items, at the same index. refreshData replaces both
	 * together, so their lengths always match.
	 */
	View[] itemViews;
	String taskId;
	List<Map<String, String>> items = null;
	Context ctx;
	SubTaskHelper helper;
	ListView listView;
	
	public SubTaskAdapter(Context context, String taskId, ListView listView) {
		ctx = context;
		this.taskId = taskId;
		helper = new SubTaskHelper(context, taskId);
		this.listView = listView;
		refreshData(taskId);
	}

	/**
	 * Re-reads all sub-tasks and rebuilds every row view. getCount reads the new array length, so
	 * the list must be notified afterwards. The parameter is not used, because the query runs for
	 * the helper's own task id.
	 */
	private void refreshData(String taskId) {
		items = helper.getSubTasks();
		itemViews = new View[items.size()];
		for (int i = 0; i < itemViews.length; i++) {
			itemViews[i] = makeItemView(items.get(i));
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
	
	/**
	 * Inflates a row and binds it to one sub-task map. The id, content and status values must be
	 * non-null, because toString is called on them.
	 */
	private View makeItemView(final Map<String, String> item) {
		LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View itemView = inflater.inflate(R.layout.task_sub_item, null);

		final TextView txvContent = (TextView) itemView.findViewById(R.id.txt_sub_task_content);
        txvContent.setText(item.get("content").toString());
        
        final TextView txvFinishTime = (TextView) itemView.findViewById(R.id.txt_subtask_finishtime);
        txvFinishTime.setText(StrUtils.Null2Blank(item.get("finish_time")));
        
        final String subTaskId = item.get("id").toString();
        TextView txtSubTaskId = (TextView) itemView.findViewById(R.id.txt_subtask_id);
        txtSubTaskId.setText(subTaskId);
        
        CheckBox chkFinish = (CheckBox) itemView.findViewById(R.id.chk_finish_it);
        
        String status = item.get("status").toString();
        // Status "1" marks a finished sub-task, shown checked, grey and struck through with its
        // finish time. Any other value, such as the 0 that add writes, is shown as open with the
        // time hidden.
        if("1".equals(status)){
        	chkFinish.setChecked(true);
        	txvContent.setTextColor(Color.GRAY);
			txvContent.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
			txvFinishTime.setVisibility(View.VISIBLE);
        }else{
        	chkFinish.setChecked(false);
        	txvContent.setTextColor(Color.BLACK);
			txvContent.getPaint().setFlags(0);
			txvFinishTime.setVisibility(View.GONE);
        }
        
        //完成状态改变的监听事件
        chkFinish.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				
					//设置样式和本地更新
					if(isChecked){
						txvContent.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
						txvContent.setTextColor(Color.GRAY);
						// The finish time is read back after the update, so the row shows exactly
						// the value stored by finish.
						helper.finish(subTaskId, true);
						txvFinishTime.setText(StrUtils.Null2Blank(helper.getSubTaskFinishTime(subTaskId)));
						txvFinishTime.setVisibility(View.VISIBLE);
					}else{
						txvContent.getPaint().setFlags(0);
						txvContent.setTextColor(Color.BLACK);
						helper.finish(subTaskId, false);
						txvFinishTime.setVisibility(View.GONE);
					}
					
					//重新读取所有子任务并设置为相应的完成状态
					refreshData(taskId);
					notifyDataSetChanged();
			}
        });
        
        ImageView imgBtnDelete = (ImageView)itemView.findViewById(R.id.img_delete_subtask);
        
        //为删除按钮添加删除事件
        imgBtnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				new AlertDialog.Builder(ctx).setTitle("删除该子任务吗？")  
	             .setIcon(android.R.drawable.ic_dialog_info)  
	             .setPositiveButton("删除", new DialogInterface.OnClickListener() {  
	                 @Override  
	                 public void onClick(DialogInterface dialog, int which) {  
	                	 // The row is deleted before refreshData so that the new items no longer
	                	 // contain it. Setting the same adapter on the list again makes the
	                	 // ListView reload every row.
	                	 SubTaskAdapter.this.helper.delete(subTaskId);
	                	 refreshData(taskId);
	                	 listView.setAdapter(listView.getAdapter());
	                     dialog.dismiss();
	                 }  
	                 
	             })  
	             .setNeutralButton("取消", new DialogInterface.OnClickListener() {  
	                 @Override  
	                 public void onClick(DialogInterface dialog, int which) {  
	                	dialog.dismiss();
	                 }  
	             }).show();
			}
		});
        
		return itemView;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Always the prebuilt view for the position: a view the list offers for reuse belongs to
		// another row.
		return itemViews[position];
	}
	
	/**
	 * Returns the list loaded by the most recent refreshData, so its contents change after every
	 * toggle or delete.
	 */
	public List<Map<String,String>> getSubTasks(){	
		return items;
	}
}

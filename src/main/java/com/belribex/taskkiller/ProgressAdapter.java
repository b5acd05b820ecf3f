/*
 * Shows the progress entries of one task in a ListView. getTaskProgress reads rows of the
 * "progress" table for the task, sorted by reporttime descending, into maps. refreshData builds
 * one row view per map up front, and getView hands out those prebuilt views. Each row's delete
 * icon asks for confirmation. deleteProgress then removes the database row, plus the recording or
 * photo file for types "1" and "2". The data is rebuilt, and the same adapter is reattached so the
 * list redraws.
 */
package com.belribex.taskkiller;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belribex.utils.DBHelper;
import com.belribex.utils.DateTimeUtils;
import com.belribex.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProgressAdapter extends BaseAdapter {

	Context ctx;
	/**
	 * Index-aligned with progresses; getCount, getItem and getView all read this array.
	 */
	View[] itemViews;
	ListView listView;
	List<Map<String, Object>> progresses = null;
	/**
	 * Kept so a delete can reload the list for the same task.
	 */
	String taskId;

	public ProgressAdapter(Context context, String tId, ListView lvProgress) {
		this.ctx = context;
		this.taskId = tId;
		this.listView = lvProgress;
		// The database query and all row inflation happen here, on the calling thread.
		this.refreshData(tId);
	}

	private void refreshData(String tId) {
		this.progresses = getTaskProgress(tId);
		// An empty result gives a zero-length array and an empty list.
		itemViews = new View[progresses.size()];
		for (int i = 0; i < itemViews.length; i++) {
			itemViews[i] = makeItemView(progresses.get(i));
		}
	}

	public int getCount() {
		return itemViews.length;
	}

	public View getItem(int position) {
		return itemViews[position];
	}

	public long getItemId(int position) {
		return position;
	}

	private View makeItemView(final Map<String, Object> progressItem) {
		LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View itemView = inflater.inflate(R.layout.progress_item, null);

		TextView txvContent = (TextView) itemView.findViewById(R.id.txt_feedback_user);
		txvContent.setText(progressItem.get("reportcontent").toString());

		TextView txvReportTime = (TextView) itemView.findViewById(R.id.txt_feedback_content);
		// Drops the last three characters of reporttime, so a 19-character value shows as 16. A
		// null value, or one shorter than three characters, throws here outside the try.
		String tmpDateTime = progressItem.get("reporttime").toString()
				.substring(0, progressItem.get("reporttime").toString().length() - 3);
		try {
			// dayForWeek's result minus one indexes RepeatSetting.WEEKS. Any parse or index
			// exception is caught, and the text view then keeps its layout default.
			txvReportTime.setText(tmpDateTime + " 周" + RepeatSetting.WEEKS[DateTimeUtils.dayForWeek(tmpDateTime) - 1]);
		} catch (Exception e) {
			e.printStackTrace();
		}

		TextView txtProgressId = (TextView) itemView.findViewById(R.id.txt_feedback_id);
		txtProgressId.setText(progressItem.get("id").toString());

		ImageView imgBtnDelete = (ImageView) itemView.findViewById(R.id.imgtask_alert);
		imgBtnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(ctx).setTitle("删掉该数据吗？").setIcon(android.R.drawable.ic_dialog_info)
						.setPositiveButton("是", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int i) {
								// The id comes from the map captured when this row was built, not
								// from the view's position.
								String progressId = progressItem.get("id").toString();
								deleteProgress(progressId);
								// The list is reloaded from the database so itemViews and
								// progresses match the remaining rows.
								refreshData(taskId);
								// Setting the same adapter again makes the ListView drop its
								// current views and call getCount and getView anew.
								listView.setAdapter(listView.getAdapter());
								dialog.dismiss();
							}
						}).setNeutralButton("否", new DialogInterface.OnClickListener() {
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
		// Each position has its own prebuilt row; a recycled convertView holds another entry and
		// its delete button.
		return itemViews[position];
	}

	public List<Map<String, Object>> getTaskProgress(String taskId) {
		List<Map<String, Object>> progress = new ArrayList<Map<String, Object>>();
		DBHelper dbHelper = new DBHelper(this.ctx);
		dbHelper.open();
		Cursor returnCursor = dbHelper.findList(
				"progress",
				new String[] { "id", "taskid", "reportcontent", "reportuserid", "reporttime", "type" },
				"taskid=?", new String[] { taskId }, null, null, "reporttime desc");
		// Only id, reportcontent, reporttime and type are copied into each map, even though taskid
		// and reportuserid are also selected.
		while (returnCursor.moveToNext()) {
			String id = returnCursor.getString(returnCursor.getColumnIndexOrThrow("id"));
			String content = returnCursor.getString(returnCursor.getColumnIndexOrThrow("reportcontent"));
			String reporttime = returnCursor.getString(returnCursor.getColumnIndexOrThrow("reporttime"));
			String type = returnCursor.getString(returnCursor.getColumnIndexOrThrow("type"));
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("reportcontent", content);
			map.put("reporttime", reporttime);
			map.put("type", type);
			map.put("id", id);
			progress.add(map);
		}
		returnCursor.close();

		// The helper is closed after the cursor, once every value has been copied into plain maps.
		dbHelper.closeclose();
		return progress;
	}

	public List<Map<String, Object>> getTaskProgresses() {
		// Returns the list from the latest refreshData without querying again.
		return this.progresses;
	}

	private void deleteProgress(String id) {
		DBHelper dbHelper = new DBHelper(this.ctx);
		dbHelper.open();

		// 删除关联的本地文件
		String sql = "select id,reportcontent,type from progress where id=?";
		Cursor cursor = dbHelper.rawQuery(sql, new String[] { id });
		if (cursor.moveToNext()) {
			String type = cursor.getString(cursor.getColumnIndexOrThrow("type"));
			String content = cursor.getString(cursor.getColumnIndexOrThrow("reportcontent"));
			// Type "1" maps to the record directory and "2" to the picture directory; any other
			// type only loses its database row.
			if ("1".equals(type)) {// 录音，删除本地录音文件
				deleteRecordFile(content);
			}
			if ("2".equals(type)) {// 照片，删除本地图片文件
				deletePhotoFile(content);
			}
		}

		// 删除记录
		dbHelper.delete("progress", "id = ?", new String[] { id });
		cursor.close();

		dbHelper.closeclose();
	}

	private void deleteRecordFile(String fileName) {
		// The path is the directory, a separator and the stored name; for example, name "a.amr"
		// becomes <record dir>/a.amr.
		String fullName = FileUtils.getRecordDir() + File.separator + fileName;
		FileUtils.deleteFile(fullName);
	}

	private void deletePhotoFile(String fileName) {
		String fullName = FileUtils.getPicDir() + File.separator + fileName;
		FileUtils.deleteFile(fullName);
	}

}

/*
 * Builds list rows for one task's progress reports, read from the local "progress" table newest
 * first. The constructor loads every record at once through refreshData, which inflates one View
 * per record into itemViews. getView returns those prebuilt views by position, so the row count is
 * fixed when the adapter is created.
 */
package com.belribex.taskkiller;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belribex.utils.DBHelper;
import com.belribex.utils.DateTimeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FinishedProgressAdapter extends BaseAdapter {

	Context ctx;
	ListView listView;
	String taskId;
	List<Map<String, Object>> progressList = null;
	View itemViews[];

	public FinishedProgressAdapter(Context context, String tId, ListView listView) {
		this.ctx = context;
		this.taskId = tId;
		this.listView = listView;
		refreshData(tId);
	}

	private void refreshData(String tId) {
		List<Map<String, Object>> progresses = getTaskProgress(tId);
		// The array is sized to the query result, so a task with no reports gives an empty list.
		itemViews = new View[progresses.size()];
		for (int i = 0; i < itemViews.length; i++) {
			itemViews[i] = makeItemView(progresses.get(i));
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

	private View makeItemView(Map<String, Object> progressItem) {
		LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View itemView = inflater.inflate(R.layout.finished_progress_item, null);
		TextView txvContent = (TextView) itemView.findViewById(R.id.txt_feedback_user);
		txvContent.setText(progressItem.get("reportcontent").toString());

		TextView txvReportTime = (TextView) itemView.findViewById(R.id.txt_feedback_content);
		// Drops the last three characters of the stored time, e.g. a value ending "10:15:30"
		// becomes "...10:15"; a null value or one shorter than three characters throws here.
		String tmpDateTime = progressItem.get("reporttime").toString().substring(0, progressItem.get("reporttime").toString().length() - 3);

		try {
			// dayForWeek's result minus one indexes RepeatSetting.WEEKS; any exception, such as a
			// parse failure or an index outside the array, is only printed and leaves this text
			// view unset.
			txvReportTime.setText(tmpDateTime + " 周"
						+ RepeatSetting.WEEKS[DateTimeUtils.dayForWeek(tmpDateTime) - 1]);
		} catch (Exception e) {
			e.printStackTrace();
		}

		TextView txtProgressId = (TextView) itemView.findViewById(R.id.txt_feedback_id);
		txtProgressId.setText(progressItem.get("id").toString());
		return itemView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each position has its own prebuilt row; a recycled convertView belongs to another entry.
		return itemViews[position];
	}

	public List<Map<String, Object>> getTaskProgress(String taskId) {
		List<Map<String, Object>> progress = new ArrayList<Map<String, Object>>();

		// Opens a helper for this single query and closes the cursor before the helper.
		DBHelper dbHelper = new DBHelper(ctx);
		dbHelper.open();

		// The task id is concatenated straight into the selection, and rows come back sorted by
		// reporttime descending.
		Cursor cursor = dbHelper.findList("progress", new String[] { "id",
				"taskid", "reportcontent", "reportuserid", "reporttime",
				"type" }, "taskid=" + taskId, null, null, null, "reporttime desc");
		while (cursor.moveToNext()) {
			// Columns are looked up by name, and getColumnIndexOrThrow throws if one is missing;
			// taskid and reportuserid are selected but not copied into the map.
			String id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
			String content = cursor.getString(cursor.getColumnIndexOrThrow("reportcontent"));
			String reporttime = cursor.getString(cursor.getColumnIndexOrThrow("reporttime"));
			String type = cursor.getString(cursor.getColumnIndexOrThrow("type"));
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("reportcontent", content);
			map.put("reporttime", reporttime);
			map.put("type", type);
			map.put("id", id);

			progress.add(map);
		}
		cursor.close();
		dbHelper.closeclose();
		return progress;
	}
	
	public List<Map<String, Object>> getTaskProgresses() {
		return progressList;
	}

}

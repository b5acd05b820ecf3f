/*
 * Holds one task's fields and its progress reports, which the constructor loads from the progress
 * table straight away. loadProgress collects each report into a map keyed reportcontent,
 * reporttime, type and id, newest first. getProgress returns that list itself rather than a copy.
 */
package com.belribex.taskkiller.reporer;

import android.content.Context;
import android.database.Cursor;

import com.belribex.utils.DBHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A task together with its progress reports
 */
class Work {

	String id;
	String status;
	String taskContent;
	List<Map<String, Object>> progress;
	//context
	Context ctx;
	String lastDatetime;
	String nextWarningtime;

	public Work(Context ctx, String id,
			String content, String status, String lastDatetime,
			String nextWarningtime) {
		// progress must exist before loadProgress runs at the end of the constructor, because
		// loadProgress appends to it; ctx must also be set first.
		progress = new ArrayList<Map<String, Object>>();
		this.id = id;
		taskContent = content;
		this.ctx = ctx;
		this.status = status;
		this.lastDatetime = lastDatetime;
		this.nextWarningtime = nextWarningtime;
		loadProgress(id);
	}

	public String getLastDatetime() {
		return lastDatetime;
	}

	public void setLastDatetime(String lastDatetime) {
		this.lastDatetime = lastDatetime;
	}

	public String getNextWarningtime() {
		return nextWarningtime;
	}

	public void setNextWarningtime(String nextWarningtime) {
		this.nextWarningtime = nextWarningtime;
	}

	public String getId() {
		return id;
	}

	public String getStatus() {
		return status;
	}

	public String getTaskContent() {
		return taskContent;
	}

	public List<Map<String, Object>> getProgress() {
		return progress;
	}

	private void loadProgress(String taskId) {
		DBHelper dbHelper = new DBHelper(ctx);
		dbHelper.open();
		// Selects the reports whose taskid equals the given id, ordered by reporttime descending.
		Cursor returnCursor = dbHelper.findList("progress",
				new String[] { "id", "taskid", "reportcontent",
						"reportuserid", "reporttime", "type" }, "taskid="
						+ taskId, null, null, null, "reporttime desc");
		String id;
		String content, reporttime, type;
		while (returnCursor.moveToNext()) {
			// getColumnIndexOrThrow throws IllegalArgumentException when a column is absent
			// instead of returning -1.
			id = returnCursor.getString(returnCursor
					.getColumnIndexOrThrow("id"));
			content = returnCursor.getString(returnCursor
					.getColumnIndexOrThrow("reportcontent"));
			reporttime = returnCursor.getString(returnCursor
					.getColumnIndexOrThrow("reporttime"));
			type = returnCursor.getString(returnCursor
					.getColumnIndexOrThrow("type"));

			Map<String, Object> map = new HashMap<String, Object>();
			map.put("reportcontent", content);
			map.put("reporttime", reporttime);
			map.put("type", type);
			map.put("id", id);

			progress.add(map);
		}
		returnCursor.close();
		dbHelper.closeclose();
	}
}

/*
 * Deletes one task and everything tied to its id. It first reads the task row to remove the
 * attachment file when content_type is "1", then deletes the task row and its progress rows. Next
 * it removes subtasks through SubTaskHelper, and finally deletes matching recording, picture and
 * data-folder files.
 */
package com.belribex.taskkiller;

import android.content.Context;
import android.database.Cursor;

import com.belribex.utils.DBHelper;
import com.belribex.utils.FileUtils;

import java.io.File;

public class TaskUtils {

	Context ctx;

	public TaskUtils(Context ctx) {
		this.ctx = ctx;
	}

	public void deleteTask(String id) {
		DBHelper dbHelper = new DBHelper(ctx);// 打开数据库
		dbHelper.open();
		String sql = "";
		sql = "SELECT content_type,attachment_name FROM tasks WHERE id=?";
		Cursor cursor = dbHelper.rawQuery(sql, new String[] { id });
		// No row for the id leaves the cursor empty, so no attachment is removed and the deletes
		// below match nothing. Only content_type "1" has an attachment file in the task's
		// directory.
		if (cursor.moveToNext()) {
			String cType = cursor.getString(cursor.getColumnIndexOrThrow("content_type"));
			String aName = cursor.getString(cursor.getColumnIndexOrThrow("attachment_name"));
			if ("1".equals(cType)) {
				// 把文件也删除掉
				String fileName = FileUtils.getTaskDirFromDataDir(id) + File.separator + aName;
				FileUtils.deleteFile(fileName);
			}
		}
		// These deletes come after the lookup because the attachment name is read from the very
		// row being deleted.
		dbHelper.delete("tasks", "id = ?", new String[] { id });
		dbHelper.delete("progress", "taskid=?", new String[] { id });
		cursor.close();
		dbHelper.closeclose();
		
		// Subtasks are removed through their own helper after this database handle is closed.
		SubTaskHelper subTaskHelper = new SubTaskHelper(ctx,id);
		subTaskHelper.deleteAllSubTask();
		
		// Recordings are matched by name with the pattern "task_<id>_*" (RecorderActivity's names) and
		// pictures with "task_<id>*", then the task's data-folder files are removed as well.
		File[] files = FileUtils.getRecordFilesByPatten("task_" + id + "_*");
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				files[i].delete();
			}
		}
		files = FileUtils.getPicFilesByPatten("task_" + id + "*");
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				files[i].delete();
			}
		}
		files = FileUtils.getAllFilesInData("" + id);
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				files[i].delete();
			}
		}
		

	}

}

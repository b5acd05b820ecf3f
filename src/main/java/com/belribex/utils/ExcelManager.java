/*
 * Writes tasks into a one-sheet .xls file in the temp directory using the jxl library. export
 * creates the workbook and a header row, then exportTask fills one row per task that was created
 * after the given date. It queries tasks joined with their category and, for each task, its
 * progress entries. The workbook is written and closed only if it was created. The File for the
 * computed path is returned either way.
 */
package com.belribex.utils;

import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

/**
 * 描述：excel工作类
 * 
 */
public class ExcelManager {
	// xls文档对象
	WritableWorkbook wwb = null;
	/**
	 * Set by export before exportTask runs; exportTask writes into it and would fail if called on
	 * its own.
	 */
	WritableSheet ws;
	Context ctx;

	public ExcelManager(Context ctx) {
		super();
		this.ctx = ctx;
	}

	/**
	 * 描述：导出
	 * 
	 * @param date
	 * @param range
	 * @param mailto
	 */
	public File export(String date, String range,String mailto) {
		// Named after the current date, so a second export on the same day targets the same path.
		String fileName = FileUtils.getTempDir() + File.separator + "idodo("+DateTimeUtils.getCurrentDate()+").xls";
		
		try {
			wwb = Workbook.createWorkbook(new File(fileName));
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (wwb != null) {
			ws = wwb.createSheet("待办清单", 0);

			// The header sits in row 0, and exportTask starts data at row 1.
			String[] topic = { "序号", "内容", "进展", "工作量(小时)", "状态", "类别", "日期" };
			for (int i = 0; i < topic.length; i++) {
				Label labelC = new Label(i, 0, topic[i]);
				try {
					ws.addCell(labelC);
				} catch (RowsExceededException e) {
					e.printStackTrace();
				} catch (WriteException e) {
					e.printStackTrace();
				}
			}
			// 导出任务
			exportTask(date, range);
		}

		// If createWorkbook failed, wwb is null here and there is nothing to write.
		try {
			if (wwb != null) {
				wwb.write();
				wwb.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (WriteException e) {
			e.printStackTrace();
		}

		// Returned even when workbook creation failed, in which case the file may not exist.
		return new File(fileName);
		
	}
	

	/**
	 * 描述：导出创建时间晚于指定日期的任务
	 * 
	 * @param date
	 * @param range
	 * @return
	 */
	private String exportTask(String date, String range) {
		String tmpStr = "";
		// Always empty here, but still spliced between the join condition and the createtime
		// filter.
		String condition = "";
		DBHelper dbHelper = new DBHelper(ctx);

		dbHelper.open();

		// 获取创建时间大于date的任务
		String rangeSql = "";
		if (!StrUtils.isEmpty(range)) {
			// range is a comma-separated list of category ids inserted verbatim into the IN
			// clause.
			rangeSql = " and category_id in (" + range + ")";
		}
		String sql = "SELECT " + "t.id,"// 0
				+ "t.content as content," // 1 内容
				+ "t.createtime as createtime," // 2 创建时间
				+ "t.status as status,"// 3 状态
				+ "t.duration as duration," // 4 持续时间
				+ "t.category_id as category_id," // 5 类别ID
				+ "c.category as category" // 6
				+ " FROM tasks t,category c "// 表
				+ "WHERE " + "t.category_id=c.id" + " " + condition
				+ " and createtime>?" + rangeSql
				+ " ORDER BY createtime asc";
		// Appending " 00:00:00" makes a date-only argument mean the start of that day; createtime
		// is compared as text.
		Cursor returnCursor = dbHelper.rawQuery(sql, new String[] { date + " 00:00:00" });
		int row = 0;
		while (returnCursor.moveToNext()) {
			String id = returnCursor.getString(returnCursor
					.getColumnIndexOrThrow("id"));
			String content = returnCursor.getString(returnCursor
					.getColumnIndexOrThrow("content"));
			String createtime = returnCursor.getString(returnCursor
					.getColumnIndexOrThrow("createtime"));
			String status = returnCursor.getString(returnCursor
					.getColumnIndexOrThrow("status"));
			String duration = returnCursor.getString(returnCursor
					.getColumnIndexOrThrow("duration"));
			String category = returnCursor.getString(returnCursor
					.getColumnIndexOrThrow("category"));

			// Incremented before writing, so the first task lands on row 1 under the header and
			// the row number doubles as the 序号 value.
			row += 1;
			try {
				Label rowNumCell = new Label(0, row, row + "");
				ws.addCell(rowNumCell);

				Label contentCell = new Label(1, row, content);
				ws.addCell(contentCell);
				// Runs one progress query per exported task, with the task id concatenated into
				// the SQL.
				String pSql = "SELECT * FROM progress WHERE taskid=" + id;
				Cursor pCursor = dbHelper.rawQuery(pSql, null);
				String cellStr = "";
				while (pCursor.moveToNext()) {
					String dateStr = pCursor.getString(pCursor
							.getColumnIndexOrThrow("reporttime"));
					String contentStr = pCursor.getString(pCursor
							.getColumnIndexOrThrow("reportcontent"));
					// Every entry is prefixed with a newline, so the cell text starts with a line
					// break; a task with no progress gets an empty cell.
					cellStr = cellStr + "\n" + dateStr + ":" + contentStr;
				}
				pCursor.close();
				Label progressCell = new Label(2, row, cellStr);
				ws.addCell(progressCell);

				Label durationCell;
				if (!StrUtils.isEmpty(duration)) {
					// "####.00" always prints two decimals and no leading zero, e.g. 1.5 becomes
					// "1.50" and 0.25 becomes ".25". A non-numeric duration throws
					// NumberFormatException, which these catch blocks do not handle.
					DecimalFormat df1 = new DecimalFormat("####.00");
					durationCell = new Label(3, row,
							df1.format(Double.parseDouble(duration)));
				} else {
					durationCell = new Label(3, row, duration);
				}
				ws.addCell(durationCell);

				Label statusCell;
				// Any status other than "0", including null, is shown as 完成.
				if ("0".equals(status)) {
					statusCell = new Label(4, row, "未完成");
				} else {
					statusCell = new Label(4, row, "完成");
				}
				ws.addCell(statusCell);

				Label categoryCell = new Label(5, row, category);
				ws.addCell(categoryCell);

				Label dateCell = new Label(6, row,
						DateTimeUtils.getOnlyDate(createtime));
				ws.addCell(dateCell);
			} catch (RowsExceededException e) {
				e.printStackTrace();
			} catch (WriteException e) {
				e.printStackTrace();
			}
		}
		returnCursor.close();
		dbHelper.closeclose();

		return tmpStr;
	}

}

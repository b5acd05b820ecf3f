/*
 * Supplies the rows for the work summary list. Its constructor queries the tasks for one date
 * range and the saved category filter into workList. getView turns each Work into a row showing
 * id, content, status and a read-only rating. The activity also reads workList and
 * getProgressesStr to build its mail text, so the mail follows the same order as the list.
 */
package com.belribex.taskkiller.reporer;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.belribex.taskkiller.Category;
import com.belribex.taskkiller.Constant;
import com.belribex.taskkiller.R;
import com.belribex.taskkiller.RepeatSetting;
import com.belribex.utils.DBHelper;
import com.belribex.utils.DateTimeUtils;
import com.belribex.utils.SPUtils;
import com.belribex.utils.StrUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WorkSummaryAdapter extends BaseAdapter {

	Context ctx;
	String startDate;
	String endDate;
	String title;
	List<Work> workList = new ArrayList<Work>();
	/**
	 * Sized once, from the loaded item count. getView stores each row it builds at that row's
	 * position.
	 */
	View[] itemViews;

	public WorkSummaryAdapter(Context ctx, String startDate, String endDate,
			String title) {
		super();
		this.ctx = ctx;
		this.startDate = startDate;
		this.endDate = endDate;
		this.title = title;


		// Must run before itemViews is sized; otherwise the array would have length zero.
		loadData(startDate, endDate);

		itemViews = new View[workList.size()];
	}


	@Override
	public int getCount() {
		return workList.size();
	}

	@Override
	public Object getItem(int position) {

		return workList.get(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	/**
	 * Inflates a fresh row on every call and ignores convertView, so no state carries over from a
	 * recycled row.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.work_summary_item, null);
		Work work = workList.get(position);

		TextView txvContent = (TextView) view.findViewById(R.id.txt_task_content);
		TextView txvId = (TextView) view.findViewById(R.id.txt_summary_task_id);
		txvId.setText(work.getId());
		txvContent.setText(work.getTaskContent());

		TextView txvStatus = (TextView) view.findViewById(R.id.txt_status);
		TextView txvStatusValue = (TextView) view
				.findViewById(R.id.txt_status_value);
		RatingBar ratingBar = (RatingBar) view.findViewById(R.id.work_ratingBar);

		// Status "1" means completed. txt_status_value gets 1 or 0, and the rating bar is shown
		// only for completed items.
		if ("1".equals(work.getStatus())) {
			txvStatusValue.setText("1");
			txvStatus.setText(DateTimeUtils.getOnlyDate(work.getLastDatetime())
					+ " 完成");
			ratingBar.setVisibility(View.VISIBLE);
		} else {
			txvStatusValue.setText("0");
			txvStatus.setText("正在进行中");
			ratingBar.setVisibility(View.GONE);
		}
		
		String lastTime = work.getLastDatetime();
		String nextWarningTime = work.getNextWarningtime();
		
		
		// Scores how close completion came to the reminder time: the absolute day difference
		// between nextWarningTime and lastTime is subtracted from 5, with a floor of 0. Example: 2
		// days apart gives 3 stars, 7 days gives 0, and an empty last time gives 0.
		if (StrUtils.isEmpty(lastTime))
			ratingBar.setRating(0);
		else {
			long num = Math.abs(DateTimeUtils.datetimeDifferentDays(nextWarningTime,
					lastTime));
			if (num > 5)
				ratingBar.setRating(0);
			else
				ratingBar.setRating(5 - num);
		}
		
		// Disabled so the rating is display-only and cannot be changed by touch.
		ratingBar.setEnabled(false);

		itemViews[position] = view;
		return view;
	}

	public List<Work> getWorkList() {
		return this.workList;
	}

	public View[] getItemViews() {
		return itemViews;
	}


	/**
	 * Appends the matching rows to workList without clearing it first.
	 */
	public void loadData(String startDate, String endDate){
		Category category = new Category(ctx);
		category.getCategoryIdByName("工作");
		String categoryStr = getCategoryStr();
		// When the filter joins to an empty string, the query falls back to the single category
		// 工作.
		if (StrUtils.isEmpty(categoryStr))
			categoryStr = "'工作'";

		DBHelper dbHelper = new DBHelper(ctx);
		dbHelper.open();
		// Selects completed tasks whose last_datetime falls between the start of startDate and the
		// end of endDate. It also selects unfinished tasks with percent above zero whose
		// operate_time is on or after the start of startDate, with no upper bound. The bounds are
		// text comparisons against the stored date-time strings. Completed rows come first (status
		// desc), and within each group the oldest last_datetime comes first.
		String sql = "SELECT t.id,content,status,nextwarningtime,last_datetime from tasks t,category c "
				+ "where t.category_id=c.id "
				+ "and ((last_datetime>='"
				+ startDate
				+ " 00:00:00' and last_datetime<='"
				+ endDate
				+ " 23:59:59' and status=1 ) "
				+ " or (percent>0 and status=0 and operate_time>='"
				+ startDate
				+ " 00:00:00') ) "
				+ " and (c.category in ("
				+ categoryStr
				+ ")) " + "order by status desc,last_datetime asc";

		Cursor cursor = dbHelper.rawQuery(sql, null);

		while (cursor.moveToNext()) {
			String id = cursor
					.getString(cursor.getColumnIndexOrThrow("id"));
			String content = cursor.getString(cursor
					.getColumnIndexOrThrow("content"));
			String status = cursor.getString(cursor
					.getColumnIndexOrThrow("status"));
			String lastDatetime = cursor.getString(cursor
					.getColumnIndexOrThrow("last_datetime"));
			
			String nextwarningtime = cursor.getString(cursor
					.getColumnIndexOrThrow("nextwarningtime"));

			Work work = new Work(ctx, id, content, status, lastDatetime,nextwarningtime);
			workList.add(work);

		}
		// Closes the cursor before the helper, once every row has been copied into Work objects.
		cursor.close();

		dbHelper.closeclose();
		
		
	}
	

	/**
	 * 返回用于SQL in子句的类别列表，单引号已转义
	 */
	private String getCategoryStr() {
		String[] array = StrUtils.stringToArray(
				SPUtils.getString(ctx, Constant.WORK_SUMMARY_FILTER, ""), ",");

		String tmpStr = "";

		for (int i = 0; i < array.length; i++) {
			String quoted = "'" + String.valueOf(array[i]).replace("'", "''") + "'";
			if (StrUtils.isEmpty(tmpStr))
				tmpStr = quoted;
			else
				tmpStr = tmpStr + "," + quoted;

		}
		return tmpStr;
	}
	
	/**
	 * Turns each progress entry into date(周X):content, one per line, in the order getProgress
	 * returns them. If the weekday lookup fails, the date is kept without its suffix. An item with
	 * no progress gives an empty string.
	 */
	public String getProgressesStr(Work work) {
		String content = "";
		List<Map<String, Object>> progress = work.getProgress();
		for (int i = 0; i < progress.size(); i++) {
			String dateStr = DateTimeUtils.getOnlyDate(progress.get(i)
					.get("reporttime")
					+ "");
			try {
				dateStr = dateStr
						+ "(周"
						+ RepeatSetting.WEEKS[DateTimeUtils.dayForWeek(dateStr) - 1]
						+ ")";
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (content.equals(""))
				content = dateStr + ":" + progress.get(i).get("reportcontent");
			else {
				
				content = content + "\n" + dateStr + ":"
						+ progress.get(i).get("reportcontent");
			}

		}
		return content;

	}

}

/*
 * Supplies eight fixed analysis titles to the ListView in TaskAnalysisActivity. That activity's
 * click handler maps each row position to a report, so reordering the titles changes which report
 * a row opens.
 */
package com.belribex.taskkiller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class TaskAnalysisAdapter extends BaseAdapter {

	Context ctx;
	List<Map<String, Object>> titles = null;
	String[] listTitles;

	ListView listView;

	public TaskAnalysisAdapter(Context context, ListView listView) {
		ctx = context;
		listTitles = new String[] { "最近一周在忙啥？", "最近一月在忙啥？", "最近一周压力如何？", "最近一月压力如何？",
				"最近一周最耗时的事情是？", "最近一月最耗时的事情是？", "坚持最久的事情是？", "执行力评估" };
		this.listView = listView;
}
	@Override
	public int getCount() {
		return listTitles.length;
	}

	@Override
	public Object getItem(int position) {
		// The position itself is returned as the item, because no data object backs a row.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A new row view is inflated on every call, and rows differ only in their title text.
		LayoutInflater inflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View itemView = inflater.inflate(R.layout.task_analysis_item, null);

		TextView txvTitle = (TextView) itemView
				.findViewById(R.id.txt_analysis_task);
		txvTitle.setText(listTitles[position]);

		return itemView;
	}

	public List<Map<String, Object>> getAllTasks() {
		return this.titles;
	}
}

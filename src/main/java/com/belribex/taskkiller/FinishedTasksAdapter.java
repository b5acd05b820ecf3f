/*
 * Builds every list row for finished tasks once, when the adapter is constructed, and then serves
 * those prebuilt views by position. loadTasks reads tasks with status=1 joined to their category,
 * newest last_datetime first. Each row becomes a map in tasks and a view in itemViews, so both
 * lists share positions. A date header row is inserted before the first task of each new date.
 * makeItemView picks the layout from the map's datatype entry: content rows get struck-through
 * grey text, a star rating, a duration and a priority colour, and every other map gets the
 * date-header layout.
 */
package com.belribex.taskkiller;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.belribex.utils.DBHelper;
import com.belribex.utils.DateTimeUtils;
import com.belribex.utils.StrUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FinishedTasksAdapter extends BaseAdapter {

    Context ctx;
    static final String TAGTYPE = "TAG";
    static final String CONTENTTYPE = "CONTENT";
    static final String DATATYPE = "datatype";
    LayoutInflater inflater;
    List<View> itemViews = new ArrayList<View>();
    /**
     * Holds both header maps and task maps in display order, parallel to itemViews.
     */
    List<Map<String, Object>> tasks = new ArrayList<Map<String, Object>>();

    /**
     * Caps the number of task rows fetched; header rows are added on top of this count.
     */
    int top = 0;

    public FinishedTasksAdapter(Context ctx,int top) {
        this.ctx=ctx;
        this.top=top;
        loadTasks();
    }

    @Override
    public int getCount() {
        return itemViews.size();
    }

    @Override
    public View getItem(int position) {
        return itemViews.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Is called once per map from loadTasks, so each view is inflated exactly once.
     */
    private View makeItemView(Map<String, Object> task) {
        View itemView;
        if (inflater == null) {
            inflater = (LayoutInflater) ctx.getSystemService(ctx.LAYOUT_INFLATER_SERVICE);
        }
        if (CONTENTTYPE.equals(task.get(FinishedTasksAdapter.DATATYPE))) {
            // 使用LayoutInflater为组件加载布局
            itemView = inflater.inflate(R.layout.finished_task_item, null);
            // 获取itemView中显示名字的TextView
            TextView txvContent = (TextView) itemView.findViewById(R.id.txttag);
            String content = task.get("content").toString();
            txvContent.setText(content);
            txvContent.setTextColor(Color.GRAY);
            txvContent.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);

            //rateBar
            RatingBar ratingBar = (RatingBar) itemView.findViewById(R.id.ratebar_self);
            String lastTime = "" + task.get("lastDateTime");
            String nextWarningTime = "" + task.get("nextwarningtime");

            // The rating shrinks as the gap between last completion and next warning grows. For
            // example, a 2-day gap gives 5 - 2 = 3 stars, and any gap over 5 days gives 0.
            if (StrUtils.isEmpty(lastTime)) {
                ratingBar.setRating(0);
            } else {
                long num = Math.abs(DateTimeUtils.datetimeDifferentDays(nextWarningTime, lastTime));
                if (num > 5) {
                    ratingBar.setRating(0);
                } else {
                    ratingBar.setRating(5 - num);
                }
            }
            // The bar only displays the computed value, so touches are disabled.
            ratingBar.setEnabled(false);

            // 设置数字格式
            DecimalFormat df = new DecimalFormat();
            String style = "0.00";//定义要显示的数字的格式
            df.applyPattern(style);  // 将格式应用于格式化器
            // loadTasks replaces an empty duration with "0", so parsing gets at least that. A
            // value such as "1.5" shows as "1.50"; non-numeric text throws NumberFormatException.
            String duration = df.format(Double.parseDouble("" + task.get("duration")));
            TextView txvDuration = (TextView) itemView.findViewById(R.id.txt_duration);
            txvDuration.setText(duration + "小时");
            txvDuration.setTextColor(Color.LTGRAY);
            txvDuration.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);

            //类目
            TextView txvCategory = (TextView) itemView.findViewById(R.id.txt_category);

            // The task id is written into its own TextView so the row view carries it.
            TextView txvId = (TextView) itemView.findViewById(R.id.txt_task_id);
            String tid = "" + task.get("id");
            txvId.setText(tid);

            String tmpStr = "" + task.get("category");
            if (StrUtils.isEmpty(tmpStr)) {
                txvCategory.setText("");
            } else {
                txvCategory.setText(tmpStr);
            }

            txvCategory.setTextColor(Color.LTGRAY);
            txvCategory.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);

            TextView txvPriority = ((TextView) itemView.findViewById(R.id.txtpriority));
            // A missing priority stays "0". "0" gives a white background, and any other value
            // gives red.
            String strPriority = "0";
            if (task.get("priority") != null || "null".equals(task.get("priority"))) {
                strPriority = task.get("priority").toString();
            }
            if ("0".equals(strPriority)) {
                txvPriority.setBackgroundColor(Color.WHITE);
            } else {
                txvPriority.setBackgroundColor(Color.RED);
            }
        } else {
            // Header maps store a date, not CONTENTTYPE, under datatype, so they land here.
            itemView = inflater.inflate(R.layout.finished_task_tag, null);
            // 获取itemView中显示名字的TextView
            TextView txvContent = (TextView) itemView.findViewById(R.id.txtdatetag);
            txvContent.setText(task.get("content").toString());
        }
        return itemView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored because every row view already exists in itemViews.
        return itemViews.get(position);
    }

    /**
     * 加载任务，时间倒序排列
     */
    private List<Map<String, Object>> loadTasks() {
        DBHelper dbHelper = new DBHelper(ctx);
        dbHelper.open();
        //读取状态=完成
        String sql = "select tasks.id as id,content,createtime,priority,"
                + "category,duration,last_datetime,nextwarningtime,attachment_name from tasks,category"
                + " where tasks.category_id=category.id and status=1 order by last_datetime desc"
                + " limit 0," + top;
        Cursor returnCursor = dbHelper.rawQuery(sql, null);
        // Starts empty so the first task always gets a header, unless its date string is itself
        // empty.
        String previousTag = "";
        while (returnCursor.moveToNext()) {

            String createtime = returnCursor.getString(returnCursor.getColumnIndexOrThrow("createtime"));
            String lastTime = returnCursor.getString(returnCursor.getColumnIndexOrThrow("last_datetime"));
            String attachment = returnCursor.getString(returnCursor.getColumnIndexOrThrow("attachment_name"));
            String tmpDate = DateTimeUtils.getOnlyDate(lastTime);

            Map<String, Object> map;

            // Rows are sorted by last_datetime descending, so tasks sharing a date are adjacent
            // and each date gets one header.
            if (!previousTag.equals(tmpDate)) {
                previousTag = tmpDate;
                map = new HashMap<String, Object>();
                // Today, yesterday and the day before are recomputed for each header and compared
                // as date strings. Those dates get a relative label; older dates show the plain
                // date and weekday.
                String t0 = DateTimeUtils.getDateStr(0);
                String t1 = DateTimeUtils.getDateStr(-1);
                String t2 = DateTimeUtils.getDateStr(-2);
                if (tmpDate.equalsIgnoreCase(t0)) {
                    //显示“今天”
                    map.put("content", "今天(" + DateTimeUtils.getDateStr(0) + " " + DateTimeUtils.getWeekDay(t0) + ")");
                } else if (tmpDate.equalsIgnoreCase(t1)) {
                    //显示“昨天”
                    map.put("content", "昨天(" + DateTimeUtils.getDateStr(-1) + " " + DateTimeUtils.getWeekDay(t1) + ")");
                } else if (tmpDate.equalsIgnoreCase(t2)) {
                    //显示“前天”
                    map.put("content", "前天(" + DateTimeUtils.getDateStr(-2) + " " + DateTimeUtils.getWeekDay(t2) + ")");
                } else {
                    //显示的是日期
                    map.put("content", tmpDate + " " + DateTimeUtils.getWeekDay(tmpDate));
                }
                map.put("createtime", "");
                // Storing the date here, rather than CONTENTTYPE, routes this map to the header
                // layout.
                map.put(FinishedTasksAdapter.DATATYPE, tmpDate);
                tasks.add(map);
                itemViews.add(makeItemView(map));
            }

            String id = returnCursor.getString(returnCursor.getColumnIndexOrThrow("id"));
            String content = returnCursor.getString(returnCursor.getColumnIndexOrThrow("content"));
            String priority = returnCursor.getString(returnCursor.getColumnIndexOrThrow("priority"));
            String category = returnCursor.getString(returnCursor.getColumnIndexOrThrow("category"));
            String duration = returnCursor.getString(returnCursor.getColumnIndexOrThrow("duration"));
            lastTime = returnCursor.getString(returnCursor.getColumnIndexOrThrow("last_datetime"));
            String nextwarningtime = returnCursor.getString(returnCursor.getColumnIndexOrThrow("nextwarningtime"));

            if (StrUtils.isEmpty(duration)) {
                duration = "0";
            }
            map = new HashMap<String, Object>();
            map.put("content", content);
            map.put("createtime", createtime);
            map.put("priority", priority);
            map.put("duration", duration);
            map.put("category", category);
            map.put("id", id);
            map.put("lastDateTime", lastTime);
            map.put("nextwarningtime", nextwarningtime);
            map.put("attachment", attachment);
            map.put(FinishedTasksAdapter.DATATYPE, CONTENTTYPE);
            tasks.add(map);
            itemViews.add(makeItemView(map));
        }
        // The cursor and database are closed only after all views are built. loadTasks runs only
        // from the constructor, so new data needs a new adapter.
        returnCursor.close();
        dbHelper.closeclose();
        return tasks;
    }

    /**
     * Returns the live list, including header maps, at the same positions as the views.
     */
    public List<Map<String, Object>> getAllTasks() {
        return tasks;
    }
}

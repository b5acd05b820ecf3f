/*
 * Builds a line chart of finished-task hours per day, with one series per category plus a final
 * total series, over the days counting back from endDate. The constructor loads the category names
 * and the display parameters. getChartView builds the dataset, then the renderer, which reads the
 * dataset's series count, and passes both to the chart library. Each point comes from its own
 * SQLite query that opens and closes a DBHelper.
 */
package com.belribex.taskkiller.reporer;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;

import com.belribex.taskkiller.Category;
import com.belribex.utils.ColorUtils;
import com.belribex.utils.DBHelper;
import com.belribex.utils.DateTimeUtils;
import com.belribex.utils.DisplayUtil;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class CategoryLine {
	private Context ctx;
	XYMultipleSeriesDataset mDataset;
	XYMultipleSeriesRenderer mRenderer;
	int[] colors;
	private String[] serieCaptions;
	String[] categories;
	String title;
	String startDate;
	String endDate;
	/**
	 * Supplies fontScale, which buildRenderer uses to convert sp text sizes to pixels.
	 */
	MySystemParams params;
	public CategoryLine(Context ctx, String startDate, String endDate, String title) {
		this.ctx = ctx;
		this.title = title;
		this.startDate = startDate;
		this.endDate = endDate;
		Category category=new Category(ctx);
		categories = category.getCategories();
		// The cast needs ctx to be an Activity; any other Context throws ClassCastException here.
		params = MySystemParams.getInstance((Activity) ctx);
	}

	/**
	 * Order matters: buildRenderer loops over mDataset.getSeriesCount(), so the dataset must exist
	 * first.
	 */
	public GraphicalView getChartView() {
		mDataset = buildDataset();
		mRenderer = buildRenderer();
		return ChartFactory.getLineChartView(ctx, mDataset, mRenderer);
	}
	private XYMultipleSeriesDataset buildDataset() {
		mDataset = new XYMultipleSeriesDataset();
		for(int ci=0;ci<categories.length;ci++){
			XYSeries series = new XYSeries(categories[ci]);
			// x runs from 0 to num-1, so num 7 yields endDate and the six days before it; num 0
			// leaves the series empty.
			int num=(int) DateTimeUtils.datetimeDifferentDays(endDate,startDate);
			for (int i = 0; i < num; i++) {
				// Points count back from endDate: x=0 is endDate, x=2 is two days before it.
				String dtStr=DateTimeUtils.getOnlyDate(DateTimeUtils.addDay(endDate, -i));
				double value = getSumValue(categories[ci],dtStr);
				series.add(i, value);
			}
			mDataset.addSeries(series);
		}
		//增加总数
		int num=(int) DateTimeUtils.datetimeDifferentDays(endDate,startDate);
		// Added last, so its index equals categories.length and buildRenderer gives it the next
		// color index.
		XYSeries series = new XYSeries("总负荷");
		for (int i = 0; i < num; i++) {
			String dtStr=DateTimeUtils.getOnlyDate(DateTimeUtils.addDay(endDate, -i));
			double value = getAllSumValue(dtStr);
			series.add(i, value);
		}
		mDataset.addSeries(series);
		
		
		return mDataset;
	}

	/**
	 * Sums the durations of tasks with status 1 whose joined category name equals category and
	 * whose createtime date part equals dateStr, rounded to two decimals.
	 */
	private double getSumValue(String category,String dateStr) {
		double value = 0;
		String sql = "select round(sum(duration),2) as duration_sum from tasks t,category c where t.category_id=c.id and c.category=? and  status=1 and strftime('%Y-%m-%d',createtime)=?";
		DBHelper dbHelper=new DBHelper(ctx);
		dbHelper.open();
		Cursor returnCursor = dbHelper.rawQuery(sql, new String[] { category, dateStr });
		// An aggregate query without GROUP BY returns one row even when nothing matches, with a
		// NULL sum in that case.
		if (returnCursor.moveToNext()) {
			value = returnCursor.getDouble(returnCursor.getColumnIndex("duration_sum"));
		}
		returnCursor.close();
		dbHelper.closeclose();
		return value;
	}
	/**
	 * Same sum as getSumValue but across all categories; the date is written into the SQL text, so
	 * no bind arguments are passed.
	 */
	private double getAllSumValue(String dateStr) {
		double value = 0;
		String sql = "select round(sum(duration),2) as duration_sum from tasks where status=1 and strftime('%Y-%m-%d',createtime)='"+dateStr+"'";
		DBHelper dbHelper=new DBHelper(ctx);
		dbHelper.open();
		Cursor returnCursor = dbHelper.rawQuery(sql, null);
		if (returnCursor.moveToNext()) {
			value = returnCursor.getDouble(returnCursor.getColumnIndex("duration_sum"));
		}
		returnCursor.close();
		dbHelper.closeclose();
		return value;
	}
	private XYMultipleSeriesRenderer buildRenderer() {
		XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer() ;
		// Adds one XYSeriesRenderer per series, in dataset order; the chart pairs each series with
		// the renderer at the same index.
		for(int ci=0;ci<mDataset.getSeriesCount();ci++){
			
			mRenderer.setOrientation(XYMultipleSeriesRenderer.Orientation.HORIZONTAL);
			mRenderer.setXTitle("日期");
			mRenderer.setYTitle("用时(小时)");
			mRenderer.setAxisTitleTextSize(DisplayUtil.sp2px(15 ,params.fontScale));
			mRenderer.setChartTitle(title);
			mRenderer.setChartTitleTextSize(DisplayUtil.sp2px(20,params.fontScale));
			mRenderer.setBackgroundColor(Color.WHITE);
			mRenderer.setLabelsTextSize(DisplayUtil.sp2px(10,params.fontScale));
			mRenderer.setLegendTextSize(DisplayUtil.sp2px(15,params.fontScale));		 //图例文字大小
			mRenderer.setPointSize(10f);
			mRenderer.setYAxisMin(0.0);	//y轴最小值
			// Fixed to 0–24 hours, so a day's total above 24 is drawn past the top.
			mRenderer.setYAxisMax(24.0);	//y轴最大值
			mRenderer.setYLabels(10);
			// Caps the initial x range at 5, showing endDate (x=0) and up to five earlier days.
			mRenderer.setXAxisMax(5.0);		// x轴最大值
			mRenderer.setShowGrid(true);
			mRenderer.setMarginsColor(Color.WHITE);
			// No numeric x labels, so only the date text labels added below appear.
			mRenderer.setXLabels(0);
			mRenderer.setMargins(new int[]{20,30,15,20});
			XYSeriesRenderer r = new XYSeriesRenderer();
			r.setColor(ColorUtils.getColorByIndex(ci));
			r.setPointStyle(PointStyle.CIRCLE);
			r.setFillPoints(true);
			r.setDisplayChartValues(true);	// 显示点上的数值
			r.setChartValuesSpacing(15);	// 点上数值和点LINE之间的间距
			r.setChartValuesTextSize(25);
			r.setLineWidth(3);
			mRenderer.addSeriesRenderer(r);
		}
		// Recomputes the same num as buildDataset so that label i lines up with point i.
		int num=(int) DateTimeUtils.datetimeDifferentDays(endDate,startDate);
		for (int i = 0; i < num; i++) {
			String dtStr=DateTimeUtils.getOnlyDate(DateTimeUtils.addDay(endDate, -i));
			// Turns "2023-05-06" into "05-06(weekday)"; x indexes match the dataset, counting back
			// from endDate.
			String lable=dtStr.substring(dtStr.indexOf("-")+1)+"("+DateTimeUtils.getWeekDay(dtStr)+")";//显示日期和星期几
			mRenderer.addXTextLabel(i, lable);
		}
		return mRenderer;
	}
}

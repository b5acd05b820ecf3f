/*
 * Builds a pie chart of finished-task hours per category between startDate and endDate. The
 * constructor calls initCategory, which fills three parallel arrays (values, captions, colors)
 * from one grouped SQLite query and then replaces category ids with names. execute wraps those
 * arrays as an Intent that opens a chart screen, and getChartView wraps them as an embeddable
 * view.
 */
package com.belribex.taskkiller.reporer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;

import com.belribex.taskkiller.Category;
import com.belribex.utils.ColorUtils;
import com.belribex.utils.DBHelper;
import com.belribex.utils.DisplayUtil;
import com.belribex.utils.StrUtils;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;

public class CategoryPie {
	private Context ctx;
	private double[] values;
	int[] colors;
	private String[] serieCaptions;
	String title;
	String startDate;
	String endDate;
	MySystemParams params;
	public CategoryPie(Context ctx, String startDate, String endDate, String title) {
		this.ctx = ctx;
		this.title = title;
		this.startDate = startDate;
		this.endDate = endDate;
		// ctx must be an Activity for this cast; initCategory runs here because execute and
		// getChartView read the arrays it fills.
		params = MySystemParams.getInstance((Activity) ctx);
		initCategory();
	}

	public Intent execute() {
		DefaultRenderer renderer = buildCategoryRenderer(colors);
		// Slice i uses caption i and value i, and its renderer comes from colors[i], so the three
		// arrays must stay aligned by index.
		CategorySeries categorySeries = new CategorySeries("Vehicles Chart");
		for (int i = 0; i < values.length; i++) {
			categorySeries.add(serieCaptions[i], values[i]);
		}
		Intent intent = ChartFactory.getPieChartIntent(ctx, categorySeries,renderer, title);
		return intent;
	}

	public GraphicalView getChartView() {
		DefaultRenderer renderer = buildCategoryRenderer(colors);
		CategorySeries categorySeries = new CategorySeries("Vehicles Chart");
		for (int i = 0; i < values.length; i++) {
			categorySeries.add(serieCaptions[i], values[i]);
		}
		return ChartFactory.getPieChartView(ctx, categorySeries, renderer);
	}

	protected DefaultRenderer buildCategoryRenderer(int[] colors) {
		DefaultRenderer renderer = new DefaultRenderer();
		renderer.setBackgroundColor(Color.WHITE);
		renderer.setApplyBackgroundColor(true);
		renderer.setLabelsTextSize(DisplayUtil.sp2px(15, params.fontScale));
		renderer.setChartTitle("单位:小时");
		renderer.setChartTitleTextSize(DisplayUtil.sp2px(15, params.fontScale));
		renderer.setLegendTextSize(DisplayUtil.sp2px(15,params.fontScale));
		renderer.setLegendHeight(50);
		renderer.setDisplayValues(true);
		renderer.setShowGrid(true);
		// Adds one renderer per color, which is one per slice, in query row order.
		for (int color : colors) {
			SimpleSeriesRenderer r = new SimpleSeriesRenderer();
			r.setColor(color);
			renderer.addSeriesRenderer(r);
		}
		return renderer;
	}

	private double[] initCategory() {
		DBHelper dbHelper=new DBHelper(ctx);
		dbHelper.open();
		// Groups by category_id, so each non-null category gives one row with its rounded hour
		// total.
		String sql = "select round(sum(duration),2) as duration_sum,category_id from tasks where status=1 and createtime>=? and createtime<=? and category_id is not null group by category_id";
		// Finished tasks created from the start of startDate to the end of endDate count.
		Cursor returnCursor = dbHelper.rawQuery(sql, new String[] { startDate + " 00:00:00", endDate + " 23:59:59" });
		// All three arrays are sized by the row count, so their lengths always match.
		values=new double[returnCursor.getCount()];
		serieCaptions=new String[returnCursor.getCount()];
		colors=new int[returnCursor.getCount()];
		int i = 0;
		int k=0;
		while (returnCursor.moveToNext()) {
			values[i]=returnCursor.getDouble(returnCursor.getColumnIndex("duration_sum"));
			String c_id=returnCursor.getString(returnCursor.getColumnIndex("category_id"));
			if(StrUtils.isEmpty(c_id)){
				// Holds the raw id for now; the loop below replaces it with a name.
				serieCaptions[i]="";
			}else{
				serieCaptions[i]=c_id;
			}
			colors[i]=ColorUtils.getColorByIndex(k);
			k++;
			// k wraps to 0 at the palette length, so with a five-color palette the sixth slice
			// reuses the first color.
			if(k>=ColorUtils.colors.length)k=0;
			i++;
		}
		returnCursor.close();
		dbHelper.closeclose();
		Category category=new Category(this.ctx);
		for(i=0;i<serieCaptions.length;i++){
			String tmp=serieCaptions[i];
			String tmpName=category.getCategoryNameById(tmp);
			// An id with no name, including the empty caption from a blank id, gets the fixed
			// fallback caption.
			if(StrUtils.isEmpty(tmpName)){
				serieCaptions[i]="未分类";
			}else{
				serieCaptions[i]=category.getCategoryNameById(tmp);
			}
		}
		// The constructor ignores this return value; callers read the fields.
		return values;
	}
}

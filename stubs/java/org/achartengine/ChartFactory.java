// Stand-in for the achartengine chart library (org.achartengine.ChartFactory): the chart views it makes are
// plain GraphicalViews holding the dataset and renderer they are handed.
package org.achartengine;

import android.content.Context;
import android.content.Intent;

import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory {

	public static GraphicalView getLineChartView(Context context, XYMultipleSeriesDataset dataset,
			XYMultipleSeriesRenderer renderer) {
		return new GraphicalView(context, dataset, renderer);
	}

	public static GraphicalView getPieChartView(Context context, CategorySeries dataset, DefaultRenderer renderer) {
		return new GraphicalView(context, dataset, renderer);
	}

	// 没有图表界面可开, 返回一个空的Intent
	public static Intent getPieChartIntent(Context context, CategorySeries dataset, DefaultRenderer renderer,
			String activityTitle) {
		return new Intent();
	}
}

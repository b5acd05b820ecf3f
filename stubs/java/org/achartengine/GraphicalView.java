// Stand-in for the achartengine chart view (org.achartengine.GraphicalView): a plain View that carries the
// dataset and renderer it was handed and draws the chart title and the values as lines of text.
package org.achartengine;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.DefaultRenderer;

public class GraphicalView extends View {
	private Object dataset;
	private DefaultRenderer renderer;

	/**
	 * Takes the dataset and renderer directly, unlike achartengine, whose GraphicalView is built
	 * around a chart object that ChartFactory makes.
	 */
	public GraphicalView(Context context, Object dataset, DefaultRenderer renderer) {
		super(context);
		this.dataset = dataset;
		this.renderer = renderer;
	}

	// CategorySeries 或 XYMultipleSeriesDataset
	public Object getDataset() {
		return dataset;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (renderer.isApplyBackgroundColor()) {
			canvas.drawColor(renderer.getBackgroundColor());
		}
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		paint.setTextSize(renderer.getChartTitleTextSize());
		float y = paint.getTextSize() * 1.5f;
		canvas.drawText(renderer.getChartTitle(), 10, y, paint);
		paint.setTextSize(renderer.getLabelsTextSize());
		for (String line : getLines()) {
			y += paint.getTextSize() * 1.5f;
			canvas.drawText(line, 10, y, paint);
		}
	}

	private List<String> getLines() {
		List<String> lines = new ArrayList<String>();
		if (dataset instanceof CategorySeries) {
			CategorySeries series = (CategorySeries) dataset;
			for (int i = 0; i < series.getItemCount(); i++) {
				lines.add(series.getCategory(i) + ": " + series.getValue(i));
			}
		} else if (dataset instanceof XYMultipleSeriesDataset) {
			XYMultipleSeriesDataset multiple = (XYMultipleSeriesDataset) dataset;
			for (int i = 0; i < multiple.getSeriesCount(); i++) {
				XYSeries series = multiple.getSeriesAt(i);
				StringBuilder line = new StringBuilder(series.getTitle() + ":");
				// Only y values are listed and x is dropped: points (1,3) and (2,5) in series "A"
				// give "A: 3.0 5.0".
				for (int k = 0; k < series.getItemCount(); k++) {
					line.append(" ").append(series.getY(k));
				}
				lines.add(line.toString());
			}
		}
		return lines;
	}
}

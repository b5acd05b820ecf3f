// Stand-in for the achartengine chart settings (org.achartengine.renderer.DefaultRenderer): keeps what
// GraphicalView draws (title, text sizes, background); the other settings are taken and not used.
package org.achartengine.renderer;

import android.graphics.Color;

public class DefaultRenderer {
	private String chartTitle = "";
	private float chartTitleTextSize = 15;
	private float labelsTextSize = 10;
	private int backgroundColor = Color.BLACK;
	private boolean applyBackgroundColor = false;

	public void setChartTitle(String title) {
		chartTitle = title;
	}

	public String getChartTitle() {
		return chartTitle;
	}

	public void setChartTitleTextSize(float textSize) {
		chartTitleTextSize = textSize;
	}

	public float getChartTitleTextSize() {
		return chartTitleTextSize;
	}

	public void setLabelsTextSize(float textSize) {
		labelsTextSize = textSize;
	}

	public float getLabelsTextSize() {
		return labelsTextSize;
	}

	public void setBackgroundColor(int color) {
		backgroundColor = color;
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}

	public void setApplyBackgroundColor(boolean apply) {
		applyBackgroundColor = apply;
	}

	public boolean isApplyBackgroundColor() {
		return applyBackgroundColor;
	}

	public void setLegendTextSize(float textSize) {
	}

	public void setLegendHeight(int height) {
	}

	public void setDisplayValues(boolean display) {
	}

	public void setShowGrid(boolean showGrid) {
	}

	/**
	 * Drops the series renderer, unlike achartengine, which keeps it to give each series its own
	 * colour and style.
	 */
	public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
	}
}

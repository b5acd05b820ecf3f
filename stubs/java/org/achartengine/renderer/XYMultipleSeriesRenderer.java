// Stand-in for the achartengine line chart settings (org.achartengine.renderer.XYMultipleSeriesRenderer): the
// axis settings are taken and not used, the chart view draws plain text.
package org.achartengine.renderer;

public class XYMultipleSeriesRenderer extends DefaultRenderer {

	public enum Orientation {
		HORIZONTAL, VERTICAL
	}

	public void setOrientation(Orientation orientation) {
	}

	public void setXTitle(String title) {
	}

	public void setYTitle(String title) {
	}

	public void setAxisTitleTextSize(float textSize) {
	}

	public void setPointSize(float size) {
	}

	public void setYAxisMin(double min) {
	}

	public void setYAxisMax(double max) {
	}

	public void setYLabels(int yLabels) {
	}

	public void setXAxisMax(double max) {
	}

	public void setMarginsColor(int color) {
	}

	public void setXLabels(int xLabels) {
	}

	public void setMargins(int[] margins) {
	}

	public void addXTextLabel(double x, String text) {
	}
}

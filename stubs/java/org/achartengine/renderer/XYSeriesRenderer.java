// Stand-in for the achartengine line series settings (org.achartengine.renderer.XYSeriesRenderer): taken and
// not used, the chart view draws plain text.
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer extends SimpleSeriesRenderer {

	public void setPointStyle(PointStyle style) {
	}

	public void setFillPoints(boolean fill) {
	}

	public void setDisplayChartValues(boolean display) {
	}

	public void setChartValuesSpacing(float spacing) {
	}

	public void setChartValuesTextSize(float textSize) {
	}

	public void setLineWidth(float lineWidth) {
	}
}

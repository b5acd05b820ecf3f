// Stand-in for the achartengine series settings (org.achartengine.renderer.SimpleSeriesRenderer): taken and
// not used, the chart view draws plain text.
package org.achartengine.renderer;

public class SimpleSeriesRenderer {

	public void setColor(int color) {
	}
}

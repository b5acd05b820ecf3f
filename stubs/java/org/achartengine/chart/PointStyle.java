// Stand-in for the achartengine point styles (org.achartengine.chart.PointStyle): the one the app uses.
package org.achartengine.chart;

public enum PointStyle {
	CIRCLE
}

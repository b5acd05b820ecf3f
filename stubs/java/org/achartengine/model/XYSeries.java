// Stand-in for the achartengine line data (org.achartengine.model.XYSeries): holds the points it is given.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYSeries {
	private String title;
	private List<Double> xs = new ArrayList<Double>();
	private List<Double> ys = new ArrayList<Double>();

	public XYSeries(String title) {
		this.title = title;
	}

	public void add(double x, double y) {
		xs.add(x);
		ys.add(y);
	}

	public String getTitle() {
		return title;
	}

	public int getItemCount() {
		return ys.size();
	}

	public double getX(int index) {
		return xs.get(index);
	}

	public double getY(int index) {
		return ys.get(index);
	}
}

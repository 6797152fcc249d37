// Stand-in for achartengine's org.achartengine.model.SeriesSelection: the chart point a touch picked.
package org.achartengine.model;

public class SeriesSelection {
	private final double xValue;
	private final double value;

	public SeriesSelection(double xValue, double value) {
		this.xValue = xValue;
		this.value = value;
	}

	public double getXValue() {
		return xValue;
	}

	public double getValue() {
		return value;
	}
}

// Stand-in for achartengine's org.achartengine.chart.PointStyle: the point shapes the charts use.
package org.achartengine.chart;

public enum PointStyle {
	/** A dot as wide as the series' point stroke width. */
	POINT,
	/** A circle with the chart's point size as radius. */
	CIRCLE
}

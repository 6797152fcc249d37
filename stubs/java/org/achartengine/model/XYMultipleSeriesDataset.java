// Stand-in for achartengine's org.achartengine.model.XYMultipleSeriesDataset: the series of a chart;
// series i is drawn with series renderer i.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesDataset {
	private final List<XYSeries> series = new ArrayList<XYSeries>();

	public synchronized void addSeries(XYSeries s) {
		series.add(s);
	}

	public synchronized void removeSeries(int index) {
		series.remove(index);
	}

	public synchronized void clear() {
		series.clear();
	}

	public synchronized int getSeriesCount() {
		return series.size();
	}

	public synchronized XYSeries getSeriesAt(int index) {
		return series.get(index);
	}
}

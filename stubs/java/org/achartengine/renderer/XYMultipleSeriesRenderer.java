// Stand-in for achartengine's org.achartengine.renderer.XYMultipleSeriesRenderer: the look of a
// whole chart (ranges, margins, labels, colours, touch settings) and one renderer per series.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class XYMultipleSeriesRenderer {
	private final List<XYSeriesRenderer> renderers = new ArrayList<XYSeriesRenderer>();

	private boolean applyBackgroundColor = false;
	private int backgroundColor = Color.BLACK;
	private int marginsColor = Color.BLACK;
	private float axisTitleTextSize = 12;
	private float labelsTextSize = 10;
	private boolean showLegend = true;
	/** top, left, bottom, right in pixels */
	private int[] margins = { 20, 30, 10, 20 };
	private float pointSize = 3;
	private int labelsColor = Color.LTGRAY;
	private int axesColor = Color.LTGRAY;
	private Integer xLabelsColor;
	private Integer yLabelsColor;
	private double xAxisMin = Double.NaN, xAxisMax = Double.NaN;
	private double yAxisMin = Double.NaN, yAxisMax = Double.NaN;
	private final Map<Double, String> yTextLabels = new TreeMap<Double, String>();
	private Paint.Align yLabelsAlign = Paint.Align.CENTER;
	private int xLabels = 5, yLabels = 5;
	private boolean clickEnabled = false;
	private int selectableBuffer = 15;
	private boolean zoomXEnabled = true, zoomYEnabled = true;
	private double[] panLimits;

	public void addSeriesRenderer(XYSeriesRenderer renderer) {
		renderers.add(renderer);
	}

	public void removeSeriesRenderer(XYSeriesRenderer renderer) {
		renderers.remove(renderer);
	}

	public void removeAllRenderers() {
		renderers.clear();
	}

	public int getSeriesRendererCount() {
		return renderers.size();
	}

	public XYSeriesRenderer getSeriesRendererAt(int index) {
		return renderers.get(index);
	}

	public boolean isApplyBackgroundColor() {
		return applyBackgroundColor;
	}

	public void setApplyBackgroundColor(boolean apply) {
		applyBackgroundColor = apply;
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(int color) {
		backgroundColor = color;
	}

	public int getMarginsColor() {
		return marginsColor;
	}

	public void setMarginsColor(int color) {
		marginsColor = color;
	}

	/** Kept only: the charts here draw no axis titles. */
	public void setAxisTitleTextSize(float size) {
		axisTitleTextSize = size;
	}

	public float getLabelsTextSize() {
		return labelsTextSize;
	}

	public void setLabelsTextSize(float size) {
		labelsTextSize = size;
	}

	/** Kept only: the series here have no titles, so no legend is drawn. */
	public void setShowLegend(boolean show) {
		showLegend = show;
	}

	public int[] getMargins() {
		return margins;
	}

	public void setMargins(int[] margins) {
		this.margins = margins;
	}

	public float getPointSize() {
		return pointSize;
	}

	public void setPointSize(float size) {
		pointSize = size;
	}

	public void setLabelsColor(int color) {
		labelsColor = color;
	}

	public int getAxesColor() {
		return axesColor;
	}

	public void setAxesColor(int color) {
		axesColor = color;
	}

	public int getXLabelsColor() {
		return xLabelsColor != null ? xLabelsColor : labelsColor;
	}

	public void setXLabelsColor(int color) {
		xLabelsColor = color;
	}

	public int getYLabelsColor(int scale) {
		return yLabelsColor != null ? yLabelsColor : labelsColor;
	}

	/** The charts here have one Y scale, so scale is not used. */
	public void setYLabelsColor(int scale, int color) {
		yLabelsColor = color;
	}

	public double getXAxisMin() {
		return xAxisMin;
	}

	public void setXAxisMin(double min) {
		xAxisMin = min;
	}

	public double getXAxisMax() {
		return xAxisMax;
	}

	public void setXAxisMax(double max) {
		xAxisMax = max;
	}

	public double getYAxisMin() {
		return yAxisMin;
	}

	public void setYAxisMin(double min) {
		yAxisMin = min;
	}

	public double getYAxisMax() {
		return yAxisMax;
	}

	public void setYAxisMax(double max) {
		yAxisMax = max;
	}

	public void addYTextLabel(double y, String text) {
		yTextLabels.put(y, text);
	}

	public void clearYTextLabels() {
		yTextLabels.clear();
	}

	public Map<Double, String> getYTextLabels() {
		return yTextLabels;
	}

	public Paint.Align getYLabelsAlign(int scale) {
		return yLabelsAlign;
	}

	/** The charts here have one Y scale, so scale is not used. */
	public void setYLabelsAlign(Paint.Align align, int scale) {
		yLabelsAlign = align;
	}

	public int getXLabels() {
		return xLabels;
	}

	/** Number of automatic X labels; 0 draws none. */
	public void setXLabels(int count) {
		xLabels = count;
	}

	public int getYLabels() {
		return yLabels;
	}

	/** Number of automatic Y labels; 0 draws none (text labels are still drawn). */
	public void setYLabels(int count) {
		yLabels = count;
	}

	public boolean isClickEnabled() {
		return clickEnabled;
	}

	public void setClickEnabled(boolean enabled) {
		clickEnabled = enabled;
	}

	public int getSelectableBuffer() {
		return selectableBuffer;
	}

	/** How far, in pixels, a touch may be from a point and still pick it. */
	public void setSelectableBuffer(int buffer) {
		selectableBuffer = buffer;
	}

	/** Kept only: the chart view does not zoom. */
	public void setZoomEnabled(boolean x, boolean y) {
		zoomXEnabled = x;
		zoomYEnabled = y;
	}

	public double[] getPanLimits() {
		return panLimits;
	}

	/** xmin, xmax, ymin, ymax that dragging the chart may not go past. */
	public void setPanLimits(double[] limits) {
		panLimits = limits;
	}
}

// Stand-in for achartengine's org.achartengine.renderer.BasicStroke: the dash pattern of a series line.
package org.achartengine.renderer;

public class BasicStroke {
	/** A plain line. */
	public static final BasicStroke SOLID = new BasicStroke(null);
	/** A short-dashed line. */
	public static final BasicStroke DASHED2 = new BasicStroke(new float[] { 6, 6 });

	private final float[] intervals;

	public BasicStroke(float[] intervals) {
		this.intervals = intervals;
	}

	/** On/off lengths in pixels, or null for a plain line. */
	public float[] getIntervals() {
		return intervals;
	}
}

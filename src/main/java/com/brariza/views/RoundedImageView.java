/*
 * Draws the ImageView's content clipped to the largest circle centred in the view, and adds a
 * white ring when borderWidth is positive. Subclasses set borderWidth directly, and onDraw reads
 * it on every frame. The reused path and paint are only touched inside onDraw.
 */
package com.brariza.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形头像：图片按控件内切圆裁剪后显示，borderWidth大于0时外加白色边框
 */
public class RoundedImageView extends ImageView {
	protected int borderWidth = 0;
	private Path path = new Path();
	private Paint paintBorder = new Paint(Paint.ANTI_ALIAS_FLAG);

	public RoundedImageView(Context context) {
		super(context);
	}

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		// Uses the shorter side so the circle fits inside the view, for example 120x80 gives
		// radius 40 about (60, 40).
		float radius = Math.min(getWidth(), getHeight()) / 2f;
		path.reset();
		// The clip is shrunk by borderWidth so the ring drawn below covers the band outside the
		// image instead of covering the image.
		path.addCircle(cx, cy, radius - borderWidth, Path.Direction.CW);
		// save/restore limits the clip to super.onDraw, so the ring below can draw outside the
		// clip circle.
		canvas.save();
		canvas.clipPath(path);
		super.onDraw(canvas);
		canvas.restore();
		if (borderWidth > 0) {
			paintBorder.setColor(Color.WHITE);
			paintBorder.setStyle(Paint.Style.STROKE);
			paintBorder.setStrokeWidth(borderWidth);
			// A stroke is centred on its circle, so radius - borderWidth/2 makes the ring span
			// exactly radius - borderWidth to radius. For radius 50 and width 4 it is drawn at 48
			// and covers 46 to 50.
			canvas.drawCircle(cx, cy, radius - borderWidth / 2f, paintBorder);
		}
	}
}

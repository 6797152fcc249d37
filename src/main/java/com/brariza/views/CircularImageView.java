/*
 * A RoundedImageView whose border width can be changed after construction; setBorderWidth stores
 * the pixel width in the inherited borderWidth field and asks for a redraw, so the inset clip and
 * white ring in RoundedImageView.onDraw follow the new value.
 */
package com.brariza.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 带白色边框的圆形头像
 */
public class CircularImageView extends RoundedImageView {

	public CircularImageView(Context context) {
		super(context);
	}

	public CircularImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 设置边框宽度（像素）
	 */
	public void setBorderWidth(int borderWidth) {
		this.borderWidth = borderWidth;
		// Without invalidate the old clip and stroke would stay on screen until something else
		// redraws the view.
		invalidate();
	}
}

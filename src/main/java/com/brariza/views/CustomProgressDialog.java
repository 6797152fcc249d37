/*
 * Progress dialog built from a custom style and layout, centred in its window, that runs a looping
 * loading animation on its image. The factory method sets content and gravity, and the animation
 * starts whenever the window focus changes.
 */
package com.brariza.views;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.brimetra.brariza.R;

public class CustomProgressDialog extends Dialog {
	private Context mContext;

	public CustomProgressDialog(Context context) {
		super(context);
		this.mContext = context;
	}

	public CustomProgressDialog(Context context, int theme) {
		super(context, theme);
		this.mContext = context;
	}

	public static CustomProgressDialog createDialog(Context context) {
		CustomProgressDialog cpd = new CustomProgressDialog(context, R.style.CustomProgressDialog);
		cpd.setContentView(R.layout.custom_progress_dialog);
		cpd.getWindow().getAttributes().gravity = Gravity.CENTER;
		return cpd;
	}

	
	/**
	 * Runs on both gaining and losing focus and restarts the animation each time, using the
	 * context kept by the constructor.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		super.onWindowFocusChanged(hasFocus);

		ImageView imageView = (ImageView) findViewById(R.id.iv_my_progress_dialog_process);
		// Returns quietly when the content view lacks this image, as with a dialog built through
		// the constructors without the layout.
		if (imageView == null) {
			return;
		}
		Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(
				mContext, R.anim.loading);

		imageView.startAnimation(hyperspaceJumpAnimation);

	}

}

/*
 * Presents day/night buttons and small/middle/big font buttons, all handled by this class's
 * onClick. build wires the five buttons and highlights the current choices read from
 * BRARIZAApplication.isChangeBrightness and fontSize. onClick reports the tapped choice to the
 * listener found in onActivityCreated. The code here only reads those application fields and never
 * writes them.
 */
package com.brariza.dialogs;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brariza.interfaces.IDialogDoneListener;
import com.brariza.utils.BRARIZAApplication;
import com.brimetra.brariza.R;

import eu.inmite.android.lib.dialogs.BaseDialogFragment;

@SuppressLint("InflateParams")
public class InformationContentBottomDialogFragment extends
		BaseDialogFragment implements View.OnClickListener {

	/**
	 * Null when neither the target fragment nor the activity implements IDialogDoneListener; every
	 * button in onClick calls it.
	 */
	IDialogDoneListener mListener;

	/**
	 * Kept as a field so switchBtnBackground1 and switchBtnBackground2 can find the buttons after
	 * build returns.
	 */
	private View v;
	private ImageView imageView;
	private TextView mode;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Fragment targetFragment = getTargetFragment();
		if ((targetFragment != null)
				&& (targetFragment instanceof IDialogDoneListener)) {
			mListener = (IDialogDoneListener) targetFragment;
		} else if (getActivity() instanceof IDialogDoneListener) {
			mListener = (IDialogDoneListener) getActivity();
		}
	}

	@Override
	protected Builder build(Builder builder) {

		v = getActivity().getLayoutInflater().inflate(
				R.layout.information_content_bottom_dialog, null);
		builder.setView(v);

		imageView = (ImageView) v
				.findViewById(R.id.iv_information_content_bottom_dialog_night);
		mode = (TextView) v.findViewById(R.id.mode);

		// Five slots: the mode pair fills 0–1 and the size trio fills 2–4, so fontSize n is
		// highlighted at tv[n + 1].
		TextView[] tv = new TextView[5];
		// iButton1 and iButton2 are declared below, but as instance fields they are initialized at
		// construction, before build runs.
		for (int i = 0; i < iButton1.length; i++) {
			tv[i] = (TextView) v.findViewById(iButton1[i]);
			tv[i].setOnClickListener(this);
		}
		for (int i = 0; i < iButton2.length; i++) {
			tv[i + 2] = (TextView) v.findViewById(iButton2[i]);
			tv[i + 2].setOnClickListener(this);
		}

		// True marks the night button tv[1] and shows brightness1; false marks the day button
		// tv[0] and shows brightness.
		if (BRARIZAApplication.isChangeBrightness) {
			mode.setText(R.string.night_mode);
			imageView.setImageResource(R.drawable.brightness1);
			tv[1].setBackgroundResource(R.drawable.tv_month_sel);
			tv[1].setTextColor(getResources().getColor(R.color.white));
		} else {
			mode.setText(R.string.day_mode);
			tv[0].setBackgroundResource(R.drawable.tv_today_sel);
			tv[0].setTextColor(getResources().getColor(R.color.white));
			imageView.setImageResource(R.drawable.brightness);
		}

		// 高亮当前字号对应的按钮
		switch (BRARIZAApplication.fontSize) {
		// fontSize 1, 2 and 3 mark tv[2], tv[3] and tv[4] with the same backgrounds as
		// iBackground2; any other value marks none.
		case 1:
			tv[2].setBackgroundResource(R.drawable.tv_today_sel);
			tv[2].setTextColor(getResources().getColor(R.color.white));
			break;
		case 2:
			tv[3].setBackgroundResource(R.drawable.tv_week_sel);
			tv[3].setTextColor(getResources().getColor(R.color.white));
			break;
		case 3:
			tv[4].setBackgroundResource(R.drawable.tv_month_sel);
			tv[4].setTextColor(getResources().getColor(R.color.white));
			break;
		}


		builder.setNegativeButton(R.string.cancel, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		return builder;
	}

	/**
	 * Parallel to iBackground1: index 0 is day and 1 is night, matching the flag of
	 * switchBtnBackground1.
	 */
	private int[] iButton1 = { R.id.tv_information_content_bottom_dialog_day_time,
			R.id.tv_information_content_bottom_dialog_night_time, };
	private int[] iBackground1 = { R.drawable.tv_today_sel,
			R.drawable.tv_month_sel, };

	private int[] iButton2 = { R.id.tv_information_content_bottom_dialog_font_small,
			R.id.tv_information_content_bottom_dialog_font_middle,
			R.id.tv_information_content_bottom_dialog_font_big };
	private int[] iBackground2 = { R.drawable.tv_today_sel,
			R.drawable.tv_week_sel, R.drawable.tv_month_sel };

	/**
	 * Gives button flag its selected background and white text, and resets the rest of the group
	 * to transparent with green_title_bg text; for example, flag 1 selects night and clears day.
	 */
	private void switchBtnBackground1(int flag) {
		for (int i = 0; i < iButton1.length; i++) {
			TextView tvTemp = (TextView) v.findViewById(iButton1[i]);
			if (i == flag) {
				tvTemp.setBackgroundResource(iBackground1[i]);
				tvTemp.setTextColor(getResources().getColor(R.color.white));
			} else {
				tvTemp.setBackgroundResource(R.drawable.transparent);
				tvTemp.setTextColor(getResources().getColor(R.color.green_title_bg));
			}
		}
	}

	/**
	 * The same scheme for the size trio: flag 0, 1 and 2 select small, middle and big.
	 */
	private void switchBtnBackground2(int flag) {
		for (int i = 0; i < iButton2.length; i++) {
			TextView tvTemp = (TextView) v.findViewById(iButton2[i]);
			if (i == flag) {
				tvTemp.setBackgroundResource(iBackground2[i]);
				tvTemp.setTextColor(getResources().getColor(R.color.white));
			} else {
				tvTemp.setBackgroundResource(R.drawable.transparent);
				tvTemp.setTextColor(getResources().getColor(R.color.green_title_bg));
			}
		}
	}

	@Override
	public void onClick(View v) {

		// Each button restyles its group, sends a fixed code with a null value (1 day, 2 night, 3
		// small, 4 middle, 5 big font) and dismisses; an unknown id does nothing.
		switch (v.getId()) {
		case R.id.tv_information_content_bottom_dialog_day_time:
			switchBtnBackground1(0);
			mListener.onDialogDone(1, null);
			dismiss();
			break;
		case R.id.tv_information_content_bottom_dialog_night_time:
			switchBtnBackground1(1);
			mListener.onDialogDone(2, null);
			dismiss();
			break;
		case R.id.tv_information_content_bottom_dialog_font_small:
			switchBtnBackground2(0);
			mListener.onDialogDone(3, null);
			dismiss();
			break;
		case R.id.tv_information_content_bottom_dialog_font_middle:
			switchBtnBackground2(1);
			mListener.onDialogDone(4, null);
			dismiss();
			break;
		case R.id.tv_information_content_bottom_dialog_font_big:
			switchBtnBackground2(2);
			mListener.onDialogDone(5, null);
			dismiss();
			break;
		}
	}
}

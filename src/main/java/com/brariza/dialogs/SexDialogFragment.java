/*
 * Offers male, female and cancel choices in a dialog and passes the choice to a listener under the
 * IDialogDoneListener.SEX code. The listener is resolved once the activity exists, preferring a
 * target fragment and otherwise the activity.
 */
package com.brariza.dialogs;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.brariza.interfaces.IDialogDoneListener;
import com.brimetra.brariza.R;

import eu.inmite.android.lib.dialogs.BaseDialogFragment;

/**
 * 性别
 * 
 */
public class SexDialogFragment extends BaseDialogFragment implements
		View.OnClickListener {

	IDialogDoneListener mListener;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Fragment targetFragment = getTargetFragment();
		// A target fragment that implements the interface takes priority over the activity; if
		// neither implements it, mListener stays null.
		if ((targetFragment != null)
				&& (targetFragment instanceof IDialogDoneListener)) {
			mListener = (IDialogDoneListener) targetFragment;
		} else if (getActivity() instanceof IDialogDoneListener) {
			mListener = (IDialogDoneListener) getActivity();
		}
	}

	@Override
	protected Builder build(Builder builder) {
		View v = getActivity().getLayoutInflater().inflate(
				R.layout.sex_dialog, null);
		v.findViewById(R.id.tv_sex_dialog_male).setOnClickListener(this);
		v.findViewById(R.id.tv_sex_dialog_female).setOnClickListener(this);
		v.findViewById(R.id.tv_sex_dialog_cancel).setOnClickListener(this);
		builder.setView(v);
		return builder;
	}

	@Override
	public void onClick(View v) {
		// 1 = 男, 2 = 女, 以代码2返回
		switch (v.getId()) {
		case R.id.tv_sex_dialog_male:
			mListener.onDialogDone(IDialogDoneListener.SEX, "1");
			break;
		case R.id.tv_sex_dialog_female:
			mListener.onDialogDone(IDialogDoneListener.SEX, "2");
			break;
		}
		// The cancel view matches no case, so tapping it only closes the dialog and sends no
		// callback.
		dismiss();
	}
}

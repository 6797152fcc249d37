/*
 * Asks for a weight in a text field with confirm and cancel buttons and hands the trimmed text to
 * a listener under the IDialogDoneListener.WEIGHT code. The listener is chosen in
 * onActivityCreated, preferring the target fragment over the activity. The soft keyboard is
 * requested after a delay once the view has been built.
 */
package com.brariza.dialogs;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.brariza.interfaces.IDialogDoneListener;
import com.brariza.utils.ShowInputMethod;
import com.brimetra.brariza.R;

import eu.inmite.android.lib.dialogs.BaseDialogFragment;

/**
 * 体重
 * 
 */
public class WeightDialogFragment extends BaseDialogFragment {

	IDialogDoneListener mListener;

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
		View v = getActivity().getLayoutInflater().inflate(
				R.layout.weight_dialog, null);
		final EditText et = (EditText) v.findViewById(R.id.et_weight_dialog);
		// The keyboard request is posted with ShowInputMethod.delayTime, so it runs after build
		// has returned.
		et.postDelayed(new Runnable() {

			@Override
			public void run() {
				ShowInputMethod.show(getActivity());

			}
		}, ShowInputMethod.delayTime);

		builder.setTitle(R.string.weight)
				.setView(v)
				.setPositiveButton(R.string.confirm, new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						// Trimming makes an entry of only spaces count as empty. The text is not
						// parsed, so the listener receives it as typed.
						String temp = et.getText().toString().trim();
						// 空输入不关闭对话框；否则以代码5返回
						if (!TextUtils.isEmpty(temp)) {
							mListener.onDialogDone(IDialogDoneListener.WEIGHT, temp);
							dismiss();
						}
					}
				})
				.setNegativeButton(R.string.cancel, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismiss();
					}
				});
		return builder;
	}
}

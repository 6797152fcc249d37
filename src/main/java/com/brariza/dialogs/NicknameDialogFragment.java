/*
 * Asks for a nickname: build inflates modify_nickname, opens the soft keyboard after
 * ShowInputMethod.delayTime, and adds confirm and cancel buttons. Confirm reports through the
 * listener picked in onActivityCreated (target fragment first, else the activity). Cancel closes
 * without reporting.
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
 * 昵称
 * 
 */
public class NicknameDialogFragment extends BaseDialogFragment {

	/**
	 * Null when neither the target fragment nor the activity implements IDialogDoneListener;
	 * confirming with text needs it set.
	 */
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
				R.layout.modify_nickname, null);
		final EditText et = (EditText) v.findViewById(R.id.et_modify_nickname);
		// Posted through the EditText, so the keyboard request runs on the UI thread after build
		// returns; getActivity() is read only when it runs.
		et.postDelayed(new Runnable() {

			@Override
			public void run() {
				ShowInputMethod.show(getActivity());
			}
		}, ShowInputMethod.delayTime);

		builder.setTitle(R.string.nickname)
				.setView(v)
				.setPositiveButton(R.string.confirm, new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						// Trimming drops surrounding spaces; for example, " ab " becomes "ab".
						String temp = et.getText().toString().trim();
						// Blank or whitespace-only input keeps the dialog open; otherwise the
						// trimmed nickname goes out as NICKNAME.
						if (!TextUtils.isEmpty(temp)) {
							mListener.onDialogDone(IDialogDoneListener.NICKNAME, temp);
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

/*
 * Shows a date picker that opens on today's date and reports the chosen date to a listener only
 * after the confirm button is pressed. onActivityCreated picks the listener, preferring the target
 * fragment and falling back to the hosting activity. The confirm handler sets flag before passing
 * the click on to the dialog, so the onDateSet that follows reports. Cancel clears flag, and
 * onDateSet reaches the listener only while flag is true.
 */
package com.brariza.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.DatePicker;

import com.brariza.interfaces.IDialogDoneListener;
import com.brimetra.brariza.R;

import java.util.Calendar;

public class BirthdayDialogFragment extends DialogFragment {

	/**
	 * Stays null when neither the target fragment nor the activity implements IDialogDoneListener,
	 * so one of them must implement it for a confirmed date to be delivered.
	 */
	IDialogDoneListener mListener;
	boolean flag = false;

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
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Seeds the picker with today's year, zero-based month and day of month.
		final Calendar c = Calendar.getInstance();
		DatePickerDialog dpd = new DatePickerDialog(getActivity(),
				new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {

						// DatePicker months are zero-based, so January arrives as 0 and is
						// reported as 1.
						int mon = monthOfYear + 1;
						// result fragment will be notified
						if (flag) {
							// BIRTHDAY with an unpadded year/month/day string, e.g. month 3 and day
							// 5 end in "/3/5".
							mListener.onDialogDone(IDialogDoneListener.BIRTHDAY, year + "/" + mon + "/"
									+ dayOfMonth);
						}
					}
				}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c
						.get(Calendar.DATE));

		dpd.setButton(DatePickerDialog.BUTTON_POSITIVE,
				getString(R.string.confirm), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						flag = true;
						// This listener replaces the dialog's own, which is what calls onDateSet on newer Android.
						((DatePickerDialog) dialog).onClick(dialog, which);
					}
				});
		dpd.setButton(DatePickerDialog.BUTTON_NEGATIVE,
				getString(R.string.cancel), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						flag = false;
					}
				});

		return dpd;
	}

}

package com.brariza.main;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.brariza.utils.LogUtils;
import com.brimetra.brariza.R;

import eu.inmite.android.lib.dialogs.BaseDialogFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class FreeDateFragment {

	/**
	 * Shared by every instance: each build() repoints these at its own layout, and
	 * DateSelectFragment writes into whichever views were built last.
	 */
	static TextView tvStartTime;
	static TextView tvEndTime;

	public interface DialogDoneListener {
		void onDialogDone(int code, String startTime, String endTime);
	}

	public static class DateSelectFragment extends DialogFragment {
		// 仅在点击确定后才更新日期
		boolean flag = false;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			Bundle bundle = getArguments();
			final int i = bundle.getInt("tag");

			Calendar calendar = Calendar.getInstance();
			// 创建一个DatePickerDialog实例，并把它返回
			DatePickerDialog dpd = new DatePickerDialog(getActivity(),
					new DatePickerDialog.OnDateSetListener() {

						@Override
						public void onDateSet(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {
							LogUtils.v(TAG, "onDateSet");
							// DatePicker months are zero-based, so monthOfYear 2 shows as "03".
							int month = monthOfYear + 1;
							// Only a confirm click sets flag, so a date set without it leaves the
							// text unchanged.
							if (flag) {
								String strMonth = month + "";
								// Pad month and day to two digits, e.g. month 3, day 7 give
								// yyyy-03-07, matching the yyyy-MM-dd text build() writes.
								if (month < 10) {
									strMonth = "0" + month;
								}
								String strDay = dayOfMonth + "";
								if (dayOfMonth < 10) {
									strDay = "0" + dayOfMonth;
								}
								// The "tag" argument picks the field: 1 is start, 2 is end, any
								// other value writes nothing.
								switch (i) {
								case 1:
									tvStartTime.setText(year + "-" + strMonth
											+ "-" + strDay);
									break;
								case 2:
									tvEndTime.setText(year + "-" + strMonth
											+ "-" + strDay);
									break;

								}
							}

						}
					}, calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH));
			// Cancel clears flag, so only this button lets onDateSet write a date.
			dpd.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.confirm),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							flag = true;
							((DatePickerDialog) arg0).onClick(arg0, arg1);
						}
					});
			dpd.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							flag = false;
						}
					});

			return dpd;
		}
	}

	public static class DateFragment extends BaseDialogFragment {
		DialogDoneListener ddl;

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// Use the target fragment, or else the host activity, as callback
			Fragment target = getTargetFragment();
			// The target fragment wins over the host activity; if neither implements
			// DialogDoneListener, ddl stays null.
			if (target != null && target instanceof DialogDoneListener)
				ddl = (DialogDoneListener) target;
			else if (getActivity() instanceof DialogDoneListener)
				ddl = (DialogDoneListener) getActivity();
		}

		@Override
		protected Builder build(Builder builder) {
			View v = getActivity().getLayoutInflater().inflate(
					R.layout.blood_pressure_free_date, null);
			// Both fields start at today's date in the same pattern the picker writes.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
					Locale.CHINA);
			String nowTime = sdf.format(new Date());
			tvStartTime = (TextView) v
					.findViewById(R.id.tv_blood_pressure_free_date_start);
			tvStartTime.setText(nowTime);
			tvEndTime = (TextView) v
					.findViewById(R.id.tv_blood_pressure_free_date_end);
			tvEndTime.setText(nowTime);

			v.findViewById(R.id.ll_blood_pressure_start_time)
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							DateSelectFragment dsf = new DateSelectFragment();
							Bundle args = new Bundle();
							args.putInt("tag", 1);
							dsf.setArguments(args);
							dsf.show(getFragmentManager(), "starttime");
						}
					});
			v.findViewById(R.id.ll_blood_pressure_end_time)
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							DateSelectFragment dsf = new DateSelectFragment();
							Bundle args = new Bundle();
							args.putInt("tag", 2);
							dsf.setArguments(args);
							dsf.show(getFragmentManager(), "endtime");
						}
					});
			builder.setView(v);
			builder.setPositiveButton(R.string.confirm,
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Code 0 marks confirm; the dates are passed as the shown text.
							ddl.onDialogDone(0, tvStartTime.getText()
									.toString(), tvEndTime.getText().toString());
							dismiss();
						}
					});
			builder.setNegativeButton(R.string.cancel,
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							dismiss();
						}
					});
			return builder;
		}
	}

	private static final String TAG = "ModifyFragment";
}

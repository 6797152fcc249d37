/*
 * Shows a titled list of names in a dialog and reports the tapped name and its index, or a cancel,
 * to the hosting activity. show packs the title and items into the fragment arguments, and build
 * reads them back when the dialog is created. The listener is looked up from the current activity
 * on each event. It is null when the activity does not implement IFamiliesDialogListener, and the
 * event is then dropped.
 */
package com.brariza.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brariza.interfaces.IFamiliesDialogListener;
import com.brimetra.brariza.R;

import eu.inmite.android.lib.dialogs.BaseDialogFragment;

/**
 * 选择家庭成员的列表对话框，结果回调给实现了IFamiliesDialogListener的Activity
 * 
 */
public class FamiliesListDialogFragment extends BaseDialogFragment {

	private static final String ARG_TITLE = "title";
	private static final String ARG_ITEMS = "items";

	/**
	 * Values go into an arguments Bundle rather than fields, so they are restored with the
	 * fragment when the framework recreates it.
	 */
	public static void show(FragmentActivity activity, String title,
			String[] items) {
		FamiliesListDialogFragment fragment = new FamiliesListDialogFragment();
		Bundle args = new Bundle();
		args.putString(ARG_TITLE, title);
		args.putStringArray(ARG_ITEMS, items);
		fragment.setArguments(args);
		fragment.show(activity.getSupportFragmentManager(), "families");
	}

	private IFamiliesDialogListener getListener() {
		if (getActivity() instanceof IFamiliesDialogListener) {
			return (IFamiliesDialogListener) getActivity();
		}
		return null;
	}

	@Override
	protected Builder build(Builder builder) {
		final String[] items = getArguments().getStringArray(ARG_ITEMS);
		View v = getActivity().getLayoutInflater().inflate(
				R.layout.families_list_dialog, null);
		((TextView) v.findViewById(R.id.tv_families_list_dialog_title))
				.setText(getArguments().getString(ARG_TITLE));
		ListView lv = (ListView) v.findViewById(R.id.lv_families_list_dialog);
		lv.setAdapter(new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_list_item_1, items));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Looked up before dismiss, so the activity is read while the fragment is still
				// attached.
				IFamiliesDialogListener listener = getListener();
				dismiss();
				if (listener != null) {
					// The index follows the order of the items array, so callers can map it back
					// to the list the names were built from.
					listener.onListItemSelected(items[position], position);
				}
			}
		});
		builder.setView(v).setNegativeButton(R.string.cancel,
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						IFamiliesDialogListener listener = getListener();
						dismiss();
						if (listener != null) {
							listener.onFamiliesDialogCancel();
						}
					}
				});
		return builder;
	}

	/**
	 * 按返回键或点对话框外取消时同样回调
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		IFamiliesDialogListener listener = getListener();
		if (listener != null) {
			listener.onFamiliesDialogCancel();
		}
	}
}

/*
 * Lists seven relation choices plus a cancel view, all routed to this class's onClick. A choice
 * sends RELATION with a fixed code string to the listener found in onActivityCreated (target
 * fragment first, else the activity). Cancel matches no case and sends nothing. No builder buttons
 * are added, so the inflated views are the only controls.
 */
package com.brariza.dialogs;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.brariza.interfaces.IDialogDoneListener;
import com.brimetra.brariza.R;

import eu.inmite.android.lib.dialogs.BaseDialogFragment;

/**
 * 关系
 * 
 */
public class RelationDialogFragment extends BaseDialogFragment implements
		View.OnClickListener {

	/**
	 * Null when neither the target fragment nor the activity implements IDialogDoneListener; any
	 * relation tap needs it set.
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
				R.layout.modify_relation, null);
		v.findViewById(R.id.tv_modify_relation_other).setOnClickListener(this);
		v.findViewById(R.id.tv_modify_relation_house_holder)
				.setOnClickListener(this);
		v.findViewById(R.id.tv_modify_relation_spouse)
				.setOnClickListener(this);
		v.findViewById(R.id.tv_modify_relation_child).setOnClickListener(this);
		v.findViewById(R.id.tv_modify_relation_parent).setOnClickListener(this);
		v.findViewById(R.id.tv_modify_relation_female_parents_in_law)
				.setOnClickListener(this);
		v.findViewById(R.id.tv_modify_relation_male_parents_in_law)
				.setOnClickListener(this);
		// Registered so that a cancel tap reaches onClick, falls through the switch and is
		// dismissed there.
		v.findViewById(R.id.tv_modify_relation_cancel)
				.setOnClickListener(this);
		builder.setView(v);
		return builder;
	}

	@Override
	public void onClick(View v) {
		// Every relation goes out as RELATION, with its value as a string from "0" to "6".
		switch (v.getId()) {
		// For example, other sends "0", spouse "2" and male in-law "6"; changing a code changes
		// what the listener receives.
		case R.id.tv_modify_relation_other:
			mListener.onDialogDone(IDialogDoneListener.RELATION, "0");
			break;
		case R.id.tv_modify_relation_house_holder:
			mListener.onDialogDone(IDialogDoneListener.RELATION, "1");
			break;
		case R.id.tv_modify_relation_spouse:
			mListener.onDialogDone(IDialogDoneListener.RELATION, "2");
			break;
		case R.id.tv_modify_relation_child:
			mListener.onDialogDone(IDialogDoneListener.RELATION, "3");
			break;
		case R.id.tv_modify_relation_parent:
			mListener.onDialogDone(IDialogDoneListener.RELATION, "4");
			break;
		case R.id.tv_modify_relation_female_parents_in_law:
			mListener.onDialogDone(IDialogDoneListener.RELATION, "5");
			break;
		case R.id.tv_modify_relation_male_parents_in_law:
			mListener.onDialogDone(IDialogDoneListener.RELATION, "6");
			break;
		}
		// Outside the switch, so every tap closes the dialog, whether or not it reported.
		dismiss();
	}
}

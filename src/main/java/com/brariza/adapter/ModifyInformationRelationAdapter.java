/*
 * Renders a single ListView row with a relation label, a relation icon and the text for one
 * relation code passed in at construction. getCount always returns 1, so getView only ever binds
 * position 0. The inflated view is reused through a ViewHolder kept in the view tag.
 */
package com.brariza.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brariza.utils.LogUtils;
import com.brimetra.brariza.R;

public class ModifyInformationRelationAdapter extends BaseAdapter {
	private static final String TAG = "ModifyInformationRelationAdapter";
	private LayoutInflater mInflater;
	/**
	 * Relation code as a string; no shown code changes it after construction, so a different code
	 * needs a new adapter.
	 */
	private String tag;

	public ModifyInformationRelationAdapter(Context context, String tag) {
		mInflater = LayoutInflater.from(context);
		this.tag = tag;
	}

	@Override
	public int getCount() {
		return 1;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		LogUtils.v(TAG, "realtion get view ");
		if (convertView == null) {
			convertView = mInflater.inflate(
					R.layout.modify_information_relation_lv_item, null);

			holder = new ViewHolder();
			holder.tvTag = (TextView) convertView
					.findViewById(R.id.tv_modify_information_relation_tag);
			holder.tvRelation = (TextView) convertView
					.findViewById(R.id.tv_modify_information_relation);
			holder.ivSymbol = (ImageView) convertView
					.findViewById(R.id.iv_modify_information_relation);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.tvTag.setText(R.string.relation);
		holder.ivSymbol
				.setImageResource(R.drawable.modify_information_relation);
		LogUtils.v(TAG, "tag = " + tag);
		// An empty or null code shows the "other" string, and so does any code outside "1" to "6":
		// for example, "7" reaches the final else. The checks are exact string matches, so " 1" or
		// "01" also falls through to "other".
		if (TextUtils.isEmpty(tag)) {
			holder.tvRelation.setText(R.string.other);
		} else if (tag.equals("1")) {
			holder.tvRelation.setText(R.string.house_holder);
		} else if (tag.equals("2")) {
			holder.tvRelation.setText(R.string.spouse);
		} else if (tag.equals("3")) {
			holder.tvRelation.setText(R.string.child);
		} else if (tag.equals("4")) {
			holder.tvRelation.setText(R.string.parent);
		} else if (tag.equals("5")) {
			holder.tvRelation.setText(R.string.female_parents_in_law);
		} else if (tag.equals("6")) {
			holder.tvRelation.setText(R.string.male_parents_in_law);
		} else {
			holder.tvRelation.setText(R.string.other);
		}

		return convertView;
	}

	static class ViewHolder {
		TextView tvTag;
		TextView tvRelation;
		ImageView ivSymbol;
	}
}

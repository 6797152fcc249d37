/*
 * Shows a fixed list of profile fields as ListView rows, one per label in the
 * modify_information_details string array. Each row's label comes from that array by position, and
 * getView picks the row's value and icon from a fixed map key for that same position. Rows reuse
 * their inflated views through a ViewHolder stored as the view tag, so every bind must overwrite
 * the text and icon an earlier row left behind.
 */
package com.brariza.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brimetra.brariza.R;

import java.util.Map;

public class ModifyInformationDetailsAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private Map<String, String> map;
	private String[] strTag;

	public ModifyInformationDetailsAdapter(Context context,
			Map<String, String> map) {
		mInflater = LayoutInflater.from(context);
		this.map = map;
		// The row count follows this array's length, so its order must match the position cases in
		// getView.
		strTag = context.getResources().getStringArray(
				R.array.modify_information_details);
	}

	@Override
	public int getCount() {
		return strTag.length;
	}

	@Override
	public Object getItem(int position) {
		// Rows carry no item object; callers identify a row only by its position, which getItemId
		// returns.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			convertView = mInflater.inflate(
					R.layout.modify_information_detail_lv_item, null);

			holder = new ViewHolder();
			holder.tvTag = (TextView) convertView
					.findViewById(R.id.tv_modify_information_relation_tag);
			holder.tvData = (TextView) convertView
					.findViewById(R.id.tv_modify_information_relation);
			holder.ivSymbol = (ImageView) convertView
					.findViewById(R.id.iv_modify_information_relation);
			// Storing the holder as the tag lets the else branch skip findViewById when a view is
			// recycled.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.tvTag.setText(strTag[position]);

		switch (position) {
		case 0:
			// A missing key sets null text, which clears any value a recycled row still shows.
			holder.tvData.setText(map.containsKey("familyUsername") ? map.get(
					"familyUsername").toString() : null);
			holder.ivSymbol
					.setImageResource(R.drawable.modify_information_nickname);
			break;
		case 1:
			holder.ivSymbol
					.setImageResource(R.drawable.modify_information_sex);
			// 1 = male, 2 = female
			switch (Integer.valueOf(map.containsKey("familyUserSex") ? map.get(
					"familyUserSex").toString() : "0")) {
			// A missing sex key is parsed as 0, which matches neither case and shows nothing;
			// a non-numeric value makes Integer.valueOf throw NumberFormatException.
			case 1:
				holder.tvData.setText(R.string.male);
				break;
			case 2:
				holder.tvData.setText(R.string.female);
				break;
			default:
				// Codes other than 1 and 2 clear the field, including the 0 used for a missing
				// key.
				holder.tvData.setText(null);
				break;
			}

			break;
		case 2:
			holder.tvData.setText(map.containsKey("familyUserBirthday") ? map.get(
					"familyUserBirthday").toString() : null);
			holder.ivSymbol
					.setImageResource(R.drawable.modify_information_birthday);
			break;
		case 3:
			holder.tvData.setText(map.containsKey("familyUserHeight") ? map.get(
					"familyUserHeight").toString() : null);
			holder.ivSymbol
					.setImageResource(R.drawable.modify_information_height);
			break;
		case 4:
			holder.tvData.setText(map.containsKey("familyUserWeight") ? map.get(
					"familyUserWeight").toString() : null);
			holder.ivSymbol
					.setImageResource(R.drawable.modify_information_weight);
			break;
		}

		return convertView;
	}

	static class ViewHolder {
		TextView tvTag;
		TextView tvData;
		ImageView ivSymbol;
	}

}

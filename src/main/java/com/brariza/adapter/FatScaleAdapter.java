/*
 * Shows one measurement per body composition record in a two-column row: the record's date and a
 * single value whose field and unit are picked by the flag given at construction. Rows are
 * recycled through a ViewHolder in the view tag, and the public position field marks one row for
 * the selected colours.
 */
package com.brariza.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brariza.data.FatData;
import com.brariza.utils.LogUtils;
import com.brimetra.brariza.R;

import java.util.List;

/**
 * 体脂秤数据列表适配器
 * 
 */
public class FatScaleAdapter extends BaseAdapter {
	private static final String TAG = "FatScaleAdapter";
	private Context mContext;
	private List<FatData> list;
	private LayoutInflater mInflater;
	/**
	 * Row drawn with the selected colours; -1 selects none. The caller sets it, and nothing here
	 * refreshes the list.
	 */
	public int position = -1;
	/**
	 * Fixed for the adapter's life, so one adapter shows one kind of value; showing another kind
	 * needs a new adapter.
	 */
	private int flag;

	/**
	 * @param context
	 * @param list
	 * @param flag 显示的数据项：1体重，2水分，3骨骼，4脂肪，5肌肉，6热量
	 */
	public FatScaleAdapter(Context context, List<FatData> list, int flag) {
		super();
		this.mContext = context;
		mInflater = LayoutInflater.from(mContext);
		this.list = list;
		this.flag = flag;
	}

	@Override
	public int getCount() {

		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids equal row positions, so they are not stable across list changes.
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(
					R.layout.fat_scale_details_lv_item, null);

			holder = new ViewHolder();
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.bmi = (TextView) convertView.findViewById(R.id.bmi);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		LogUtils.v(TAG, "wda getview");
		// Both branches set both backgrounds, so recycled rows never keep a stale highlight.
		if (this.position == position) {
			holder.time.setBackgroundColor(mContext.getResources().getColor(
					R.color.blue_blood_pressure_data_time_sel));
			
			holder.bmi.setBackgroundColor(mContext.getResources().getColor(
					R.color.green_blood_pressure_data_pulse_sel));
		} else {
			
			holder.time.setBackgroundColor(mContext.getResources().getColor(
					R.color.blue_blood_pressure_data_time));
			
			holder.bmi.setBackgroundColor(mContext.getResources().getColor(
					R.color.green_blood_pressure_data_pulse));
		}

		// Any flag outside 1 to 6 falls to default and writes no text into the row.
		switch (flag) {
		case 1:
			// replaceAll treats its first argument as a regex, here a single space, so every space
			// becomes a line break and a date and time separated by a space show on two lines.
			holder.time.setText(list.get(position).weightDate.replaceAll(" ", "\n"));
			float weight = list.get(position).weight;
			// No space goes before the unit: 65.5 becomes "65.5kg".
			holder.bmi.setText(new StringBuilder(String.valueOf(weight)).append(
						"kg").toString());
			break;
		case 2:
			holder.time.setText(list.get(position).weightDate.replaceAll(" ", "\n"));
			
			float waterValue = list.get(position).waterValue;
			holder.bmi.setText(
					new StringBuilder(
							String.valueOf(waterValue)).append(
							"%").toString());
			break;
		case 3:
			holder.time.setText(list.get(position).weightDate.replaceAll(" ", "\n"));
			float boneValue = list.get(position).boneValue;
			holder.bmi.setText(
					new StringBuilder(
							String.valueOf(boneValue)).append(
							"%").toString());
			break;
		case 4:
			holder.time.setText(list.get(position).weightDate.replaceAll(" ", "\n"));
			float fatValue = list.get(position).fatValue;
			holder.bmi.setText(
					new StringBuilder(
							String.valueOf(fatValue)).append(
							"%").toString());
			break;
		case 5:
			holder.time.setText(list.get(position).weightDate.replaceAll(" ", "\n"));
			float muscleValue = list.get(position).muscleValue;
			holder.bmi.setText(
					new StringBuilder(
							String.valueOf(muscleValue)).append(
							"%").toString());
			break;
		case 6:
			holder.time.setText(list.get(position).weightDate.replaceAll(" ", "\n"));
			float calorie = list.get(position).calorie;
			holder.bmi.setText(
					new StringBuilder(
							String.valueOf(calorie)).append(
							"Kcal").toString());
			break;
		default:
			break;
		}
		return convertView;
	}

	static class ViewHolder {
		TextView time;
		TextView bmi;
		
	}
}

/*
 * Lists weight records, one row each, with the date, weight, BMI and a status text derived from
 * the BMI. getView reuses inflated rows through a ViewHolder kept in the view tag. It paints all
 * four cells with either the selected or the normal colour set, depending on whether the row index
 * equals the public position field. Every bind sets the text and background of each cell plus the
 * status text colour, so a recycled view shows nothing from its previous row.
 */
package com.brariza.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brariza.data.WeightData;
import com.brariza.utils.LogUtils;
import com.brimetra.brariza.R;

import java.util.List;

public class WeightDetailsAdapter extends BaseAdapter {
	private static final String TAG = "WeightDetailsAdapter";
	private LayoutInflater mInflater;
	private List<WeightData> wds;
	private Context mContext;
	/**
	 * Index of the highlighted row; -1 matches no row, so all rows start with normal colours.
	 * Callers change this field directly, and the change shows on the next getView.
	 */
	public int position = -1;

	public WeightDetailsAdapter(Context context, List<WeightData> wds) {
		this.mContext = context;
		mInflater = LayoutInflater.from(mContext);
		this.wds = wds;
	}

	@Override
	public int getCount() {
		return wds.size();
	}

	@Override
	public Object getItem(int position) {
		return wds.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.weight_details_lv_item,
					null);

			holder = new ViewHolder();

			holder.tvStatus = (TextView) convertView
					.findViewById(R.id.tv_weight_details_lv_item_rate);
			holder.tvTime = (TextView) convertView
					.findViewById(R.id.tv_weight_details_lv_item_time);
			holder.tvWeight = (TextView) convertView
					.findViewById(R.id.tv_weight_details_lv_item_weight);
			holder.tvBMI = (TextView) convertView
					.findViewById(R.id.tv_weight_details_lv_item_bmi);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		LogUtils.v(TAG, "wda getview");

		// The method parameter shadows the field, so this.position is needed to compare the
		// highlight index with the row being bound.
		if (this.position == position) {
			holder.tvTime.setBackgroundColor(mContext.getResources().getColor(
					R.color.blue_blood_pressure_data_time_sel));
			holder.tvStatus.setBackgroundColor(mContext.getResources().getColor(
					R.color.yellow_blood_pressure_data_rate_sel));
			holder.tvWeight.setBackgroundColor(mContext.getResources().getColor(
					R.color.red_blood_pressure_data_blood_pressure_sel));
			holder.tvBMI.setBackgroundColor(mContext.getResources().getColor(
					R.color.green_blood_pressure_data_pulse_sel));
		} else {
			holder.tvTime.setBackgroundColor(mContext.getResources().getColor(
					R.color.blue_blood_pressure_data_time));
			holder.tvStatus.setBackgroundColor(mContext.getResources().getColor(
					R.color.yellow_blood_pressure_data_rate));
			holder.tvWeight.setBackgroundColor(mContext.getResources().getColor(
					R.color.red_blood_pressure_data_blood_pressure));
			holder.tvBMI.setBackgroundColor(mContext.getResources().getColor(
					R.color.green_blood_pressure_data_pulse));
		}

		holder.tvTime.setText(wds.get(position).date);
		// For example, a weight of 62.5 shows as "62.5 kg".
		holder.tvWeight.setText(String.valueOf(wds.get(position).weight)
				+ " kg");

		// For example, 25.0 meets bmi <= 25 and shows the well status, while 25.1 falls into the
		// next band.
		float bmi = wds.get(position).bmi;
		holder.tvBMI.setText(String.valueOf(bmi));
		// Bands are below 20, up to 25, up to 30, up to 35 and above 35. Text colour changes with
		// the band, so it always replaces the colour left by a recycled row.
		if (bmi < 20) {
			holder.tvStatus.setText(R.string.weight_status_too_light);
			holder.tvStatus.setTextColor(Color.rgb(255, 195, 0));
		} else if (20 <= bmi && bmi <= 25) {
			holder.tvStatus.setText(R.string.weight_status_well);
			holder.tvStatus.setTextColor(Color.rgb(255, 105, 105));
		} else if (25 < bmi && bmi <= 30) {
			holder.tvStatus.setText(R.string.weight_status_too_heavy);
			holder.tvStatus.setTextColor(Color.rgb(246, 57, 7));
		} else if (30 < bmi && bmi <= 35) {
			holder.tvStatus.setText(R.string.weight_status_fat);
			holder.tvStatus.setTextColor(Color.rgb(255, 0, 0));
		} else {
			// A NaN BMI fails every comparison above and also lands here.
			holder.tvStatus.setText(R.string.weight_status_too_fat);
			holder.tvStatus.setTextColor(Color.rgb(60, 200, 75));
		}

		return convertView;
	}

	static class ViewHolder {
		TextView tvTime;
		TextView tvWeight;
		TextView tvBMI;
		TextView tvStatus;
	}

}

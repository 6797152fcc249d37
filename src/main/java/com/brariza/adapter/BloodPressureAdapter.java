/*
 * Binds each blood pressure reading to one list row: the time, a "high/low mmHg" pair, the pulse
 * in bpm, and a status label chosen from both pressures. Rows are inflated once and then recycled
 * through a ViewHolder kept in the row's tag, so every call resets all the colours and texts it
 * uses. The public position field, set by the caller, picks one row to draw with the selected
 * background colours.
 */
package com.brariza.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brariza.data.BloodPressureData;
import com.brariza.utils.LogUtils;
import com.brimetra.brariza.R;

import java.util.ArrayList;

/**
 * 血压数据适配器
 * 
 */
public class BloodPressureAdapter extends BaseAdapter{
	
	private static final String TAG = "BloodPressureAdapter";
	private Context mContext;
	private ArrayList<BloodPressureData> bpds;
	private LayoutInflater mInflater;
	/**
	 * Index of the highlighted row; -1 matches no row because list indices start at 0. The adapter
	 * never redraws itself when this changes, so the caller has to refresh the list after setting
	 * it.
	 */
	public int position = -1;//点击某个item时变色
	
	public BloodPressureAdapter(Context context,
			ArrayList<BloodPressureData> bpds) {
		super();
		this.mContext = context;
		mInflater = LayoutInflater.from(mContext);
		this.bpds = bpds;
	}
	
	@Override
	public int getCount() {
		return bpds.size();
	}

	@Override
	public Object getItem(int position) {
		return bpds.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the row index, so ids shift whenever the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A null convertView means no row is free for reuse: inflate one and cache its four
		// TextViews in a holder, so later recycles skip findViewById.
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.bloodpressure_lv_item, null);
			
			holder = new ViewHolder();
			holder.tvStatus = (TextView) convertView
					.findViewById(R.id.tv_blood_pressure_lv_item_rate);
			holder.tvTime = (TextView) convertView
					.findViewById(R.id.tv_blood_pressure_lv_item_time);
			holder.tvBloodPressure = (TextView) convertView
					.findViewById(R.id.tv_blood_pressure_lv_item_blood_pressure);
			holder.tvPulse = (TextView) convertView
					.findViewById(R.id.tv_blood_pressure_lv_item_pulse);

			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		LogUtils.v(TAG,"bpa getview");
		// Both branches set all four backgrounds, so a recycled row that was once highlighted
		// loses the selected colours.
		if(this.position == position){
			holder.tvTime.setBackgroundColor(mContext.getResources().getColor(R.color.blue_blood_pressure_data_time_sel));
			holder.tvStatus.setBackgroundColor(mContext.getResources().getColor(R.color.yellow_blood_pressure_data_rate_sel));
			holder.tvBloodPressure.setBackgroundColor(mContext.getResources().getColor(R.color.red_blood_pressure_data_blood_pressure_sel));
			holder.tvPulse.setBackgroundColor(mContext.getResources().getColor(R.color.green_blood_pressure_data_pulse_sel));
		}else{
			holder.tvTime.setBackgroundColor(mContext.getResources().getColor(R.color.blue_blood_pressure_data_time));
			holder.tvStatus.setBackgroundColor(mContext.getResources().getColor(R.color.yellow_blood_pressure_data_rate));
			holder.tvBloodPressure.setBackgroundColor(mContext.getResources().getColor(R.color.red_blood_pressure_data_blood_pressure));
			holder.tvPulse.setBackgroundColor(mContext.getResources().getColor(R.color.green_blood_pressure_data_pulse));
		}
		holder.tvTime.setText(bpds.get(position).strTime);
		// Puts the high value first, e.g. 120.0 and 80.0 become "120.0/80.0 mmHg"; String.valueOf
		// of a float always keeps a decimal part.
		holder.tvBloodPressure.setText(
				new StringBuilder(String.valueOf(bpds.get(position).fHighPressure))
						.append("/").append(String.valueOf(bpds.get(position).fLowPressure))
						.append(" mmHg").toString());
		holder.tvPulse.setText(new StringBuilder(
						String.valueOf(bpds.get(position).fPulse))
						.append(" bpm").toString());
		
		// 血压状态
		float fLowBloodPressure = bpds.get(position).fLowPressure;
		float fHighBloodPressure = bpds.get(position).fHighPressure; 
		// The tests run in this order and the first match wins, so a low reading beats any high
		// one: 150/55 shows as low because 55 < 60 fires first.
		if ((fHighBloodPressure < 90 )
				|| (fLowBloodPressure < 60)) {
			holder.tvStatus.setText(R.string.low_blood_pressure);
			holder.tvStatus.setTextColor(mContext.getResources().getColor(R.color.low_pressure_text));
			
		} else if ((140 <= fHighBloodPressure && fHighBloodPressure <= 159 )
				|| (90 <= fLowBloodPressure && fLowBloodPressure <= 99)) {
			holder.tvStatus.setText(R.string.light_high);
			holder.tvStatus.setTextColor(mContext.getResources().getColor(R.color.light_high_pressure_text));
		} else if ((160 <= fHighBloodPressure && fHighBloodPressure <= 179 )
				|| (100 <= fLowBloodPressure && fLowBloodPressure <= 109)) {// 中度高血压
			holder.tvStatus.setText(R.string.middle_high);
			holder.tvStatus.setTextColor(mContext.getResources().getColor(R.color.middle_high_pressure_text));
		} else if ((fHighBloodPressure >= 180)
				|| (fLowBloodPressure >= 110)) { // 重度高血压
			holder.tvStatus.setText(R.string.serious_high);
			holder.tvStatus.setTextColor(mContext.getResources().getColor(R.color.serious_high_pressure_text));
		} else if((90<= fHighBloodPressure && fHighBloodPressure <= 120)
				&&(60<= fLowBloodPressure && fLowBloodPressure <= 80)){// 血压正常
			holder.tvStatus.setText(R.string.well_blood_pressure);
			holder.tvStatus.setTextColor(mContext.getResources().getColor(R.color.well_pressure_text));
		} else if ((120< fHighBloodPressure && fHighBloodPressure <140)
				|| (80< fLowBloodPressure && fLowBloodPressure <90)) {
			holder.tvStatus.setText(R.string.normal_high);
			holder.tvStatus.setTextColor(mContext.getResources().getColor(R.color.normal_high_pressure_text));
		} else if ((fHighBloodPressure >= 140) || (fLowBloodPressure >= 90)) {
			holder.tvStatus.setText(R.string.high_blood_pressure);
			holder.tvStatus.setTextColor(mContext.getResources().getColor(R.color.high_pressure_text));
		} else {
			holder.tvStatus.setText(R.string.abnormal_blood_pressure);
			holder.tvStatus.setTextColor(mContext.getResources().getColor(R.color.abnormal_pressure_text));
		}
		
		return convertView;
	}

	static class ViewHolder {
		TextView tvStatus;
		TextView tvTime;
		TextView tvBloodPressure;
		TextView tvPulse;
	}
}
